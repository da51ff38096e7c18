/*
 * Supplies the MongoDB mapping setup shared by the Spring configurations that extend it, while
 * subclasses supply the database name and client.
 */
package com.peldeza.persistence.config;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.config.AbstractMongoConfiguration;
import org.springframework.data.mongodb.core.convert.CustomConversions;

@Configuration
public abstract class BaseAbstractMongoConfiguration extends AbstractMongoConfiguration
{
    private static final Logger log = LoggerFactory.getLogger(BaseAbstractMongoConfiguration.class);

    /**
     * Registers one converter, so Spring Data uses it whenever a PipelineException value has to be
     * written to MongoDB.
     */
    @Bean
    public CustomConversions customConversions() {
         log.info("mongo config register: PipelineExceptionWriteConverter");
        return new CustomConversions(Collections.singletonList(new PipelineExceptionWriteConverter()));
    }
}
