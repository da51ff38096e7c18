/*
 * Boots the Spring application, scanning the example package and com.peldeza while skipping types
 * marked IgnoreDuringScan, with MongoDB repositories taken from com.peldeza and Mongo auditing
 * switched on.
 */
package com.example.stepsapi;

import com.peldeza.IgnoreDuringScan;

import java.util.concurrent.ForkJoinPool;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.mongodb.config.EnableMongoAuditing;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@SpringBootApplication
@ComponentScan(basePackages = {"com.example.stepsapi", "com.peldeza"},
               excludeFilters = @ComponentScan.Filter(IgnoreDuringScan.class))
@EnableMongoRepositories("com.peldeza")
@EnableMongoAuditing
public class StepsapiApplication {

	public static void main(String[] args) {
		SpringApplication.run(StepsapiApplication.class, args);
	}

	// Pool offered as an injectable bean; the no-argument constructor sets its parallelism to the
	// number of available processors.
	@Bean
	public ForkJoinPool fragmentForkJoinPool() {
		return new ForkJoinPool();
	}

}
