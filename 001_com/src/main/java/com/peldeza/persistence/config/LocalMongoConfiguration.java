package com.peldeza.persistence.config;

import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.peldeza.persistence.repository.DateTimeAdapter;
import com.peldeza.persistence.repository.ObjectIdTypeAdapter;

import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.repository.mongo.MongoRepository;
import org.joda.time.DateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Reuses the MongoClient bean Spring injects instead of building one, so connection settings are
 * configured elsewhere.
 */
@Configuration
public class LocalMongoConfiguration extends BaseAbstractMongoConfiguration {
  private static final Logger log = LoggerFactory.getLogger(LocalMongoConfiguration.class);

  private final MongoClient mongoClient;
  private final MongoProperties mongoProperties;

  public LocalMongoConfiguration(MongoClient mongoClient, MongoProperties mongoProperties) {
    this.mongoClient = mongoClient;
    this.mongoProperties = mongoProperties;
  }

  @Override
  protected String getDatabaseName() {
    // The database name comes from Spring Boot's Mongo properties.
    return mongoProperties.getMongoClientDatabase();
  }

  @Override
  public Mongo mongo() {
    log.info("using production MongoClient");
    // Returns the shared injected client; this configuration never opens its own connection.
    return mongoClient;
  }

  /**
   * Javers keeps its history in the configured database and stores Joda DateTimes and ObjectIds
   * through the project's adapters. Two DateTimes are equal when they are the same instant: one
   * read back from MongoDB carries the default zone, one parsed from SCIM JSON its own offset.
   */
  @Bean
  public Javers javers() {
    return JaversBuilder.javers()
        .registerJaversRepository(new MongoRepository(mongoClient.getDatabase(getDatabaseName())))
        .registerValueTypeAdapter(new DateTimeAdapter())
        .registerValueTypeAdapter(new ObjectIdTypeAdapter())
        .registerValue(DateTime.class, (a, b) -> a == null ? b == null : b != null && a.isEqual(b))
        .build();
  }
}
