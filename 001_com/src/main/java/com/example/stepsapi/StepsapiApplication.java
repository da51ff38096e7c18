package com.example.stepsapi;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class StepsapiApplication {

	/**
	 * Boots the Spring context with the command-line arguments passed through unchanged.
	 */
	public static void main(String[] args) {
		SpringApplication.run(StepsapiApplication.class, args);
	}

}
