/*
 * Creates two separate MongoClients from the same Spring Boot MongoProperties. One is exposed as
 * the "mongo" bean, and the other is handed to a JongoUserOperations bean that is set to the
 * configured database. The password is copied while the first client is built, reused for the
 * second, and then zeroed. Both clients are closed when the context shuts down.
 */
package com.peldeza.data;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;

import java.net.UnknownHostException;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

@Configuration
@EnableConfigurationProperties(MongoProperties.class)
public class MongoJongoAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(MongoJongoAutoConfiguration.class);
    private final MongoProperties properties;
    private final MongoClientOptions options;
    private final Environment environment;

    private MongoClient mongo;
    /**
     * Copy of the configured password, filled by mongo() and zeroed once jongoUserOperations()
     * finishes.
     */
    private char[] password;
    private MongoClient jongoMongoClient;

    public MongoJongoAutoConfiguration(MongoProperties properties, ObjectProvider<MongoClientOptions> options,
                                       Environment environment) {
        this.properties = properties;
        // Null when no MongoClientOptions bean exists.
        this.options = options.getIfAvailable();
        this.environment = environment;
    }

    @PreDestroy
    public void close(){
        log.info("closing mongoClient...");
        // Either client may be null if its bean method never ran, for example when another
        // MongoClient bean caused mongo() to be skipped.
        if (mongo!=null) {
            mongo.close();
        }
        log.info("closing jongoMongoClient");
        if (jongoMongoClient!=null) {
            jongoMongoClient.close();
        }
    }

    @Bean
    @ConditionalOnMissingBean
    public MongoClient mongo() throws UnknownHostException {
        log.info("MongoJongo is configuring Mongo");
        // keep a copy of the password so the jongo client can be created with it later
        char[] password = properties.getPassword();
        if (password!=null) {
            // Cloned so that the copy stays intact whatever happens to the array held by
            // properties.
            this.password = password.clone();
        }
        mongo = properties.createMongoClient(options, environment);
        return mongo;
    }

    /**
     * Depending on "mongo" guarantees mongo() has run first, so the password copy is in place
     * before it is put back into properties.
     */
    @Bean
    @DependsOn("mongo")

    public JongoUserOperations jongoUserOperations() throws UnknownHostException {
        try {

            properties.setPassword(password);

            jongoMongoClient = properties.createMongoClient(options, environment);

            JongoUserOperations jongoUserOperations = new JongoUserOperations(jongoMongoClient);
            log.debug("mongo database name for jongoUserOperations is: " + properties.getMongoClientDatabase());
            jongoUserOperations.setDatabaseName(properties.getMongoClientDatabase());
            return jongoUserOperations;
        } finally {
            // Runs whether or not client creation throws, so the copy never outlives this call.
            clearPassword();
        }
    }

    private void clearPassword() {
        if (password == null) {
            return;
        }
        for (int i = 0; i < password.length; i++) {
            password[i] = 0;
        }
    }
}
