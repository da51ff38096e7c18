/*
 * Supplies a fallback Jackson ObjectMapper bean, built by ObjectMapperFactory, for applications
 * that do not run as web applications.
 */
package com.peldeza.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldeza.startupconfig.ObjectMapperFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnNotWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JacksonConfig {
    private static final Logger log = LoggerFactory.getLogger(JacksonConfig.class);

    /**
     * Created only when no other ObjectMapper bean is registered and the context is not a web
     * application; otherwise this method is skipped.
     */
    @Bean
    @ConditionalOnMissingBean(ObjectMapper.class)
    @ConditionalOnNotWebApplication
    public ObjectMapper objectMapper() {
        log.info("Constructing non-web ObjectMapper");
        return ObjectMapperFactory.createObjectMapper();
    }



}
