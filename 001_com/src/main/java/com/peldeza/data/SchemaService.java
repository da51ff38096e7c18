/*
 * Registers a Spring component that holds only a class logger and defines no methods.
 */
package com.peldeza.data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SchemaService {
    private static final Logger log = LoggerFactory.getLogger(SchemaService.class);
}
