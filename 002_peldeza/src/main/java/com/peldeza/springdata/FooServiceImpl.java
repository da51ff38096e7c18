/*
 * Implements FooService with no behaviour and only holds the ApplicationContext. Spring sets that
 * field after construction, so it is still null inside the constructor.
 */
package com.peldeza.springdata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class FooServiceImpl implements FooService {
    private static final Logger log = LoggerFactory.getLogger(FooServiceImpl.class);

    @Autowired
    private ApplicationContext applicationContext;
}
