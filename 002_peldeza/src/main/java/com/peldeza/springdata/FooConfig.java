/*
 * Declares a FooService bean by constructing FooServiceImpl directly; Spring still injects that
 * instance's @Autowired field because it manages the returned object.
 */
package com.peldeza.springdata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FooConfig {
    private static final Logger log = LoggerFactory.getLogger(FooConfig.class);

    @Bean
    public FooService fooService() {
        return new FooServiceImpl();
    }
}
