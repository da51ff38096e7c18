/*
 * Smoke-tests a started program: the settings status answers 200 with OK, and /health reports
 * policy and watchDir UP, with policy listing a loaded steps script.
 */
package com.peldeza;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class StartTest extends GatewayContextTest {

    @Test
    public void startedProgramAnswersStatusAndHealth() {
        ResponseEntity<String> status = rest.getForEntity("/api/settings/status", String.class);
        assertThat(status.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(status.getBody()).contains("OK");

        Map<?, ?> health = rest.getForObject("/health", Map.class);
        Map<?, ?> policy = (Map<?, ?>) health.get("policy");
        assertThat(policy.get("status")).isEqualTo("UP");
        // The script name must be among the steps scripts the policy health entry lists.
        assertThat((Iterable<Object>) policy.get("stepsScripts")).contains("com.acme.processors.masksavematch");
        assertThat(((Map<?, ?>) health.get("watchDir")).get("status")).isEqualTo("UP");
    }
}
