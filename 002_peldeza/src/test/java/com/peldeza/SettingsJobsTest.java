/*
 * Exercises the settings endpoints of the running gateway through the shared rest template. It
 * covers status, the configured and stored fragment names, per-instance fragment statistics and
 * the external URI. Tests that store fragments give each a userName made unique by
 * System.nanoTime(), so they can run on a store that earlier tests already filled. The statistics
 * test edits the hr entry of the live ApplicationSettings map and puts it back in a finally block,
 * because later requests and tests read the same map.
 */
package com.peldeza;

import static org.assertj.core.api.Assertions.assertThat;

import com.peldeza.settings.ApplicationSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/**
 * The jobs T1–T5 of /api/settings.
 */
public class SettingsJobsTest extends GatewayContextTest {

    @Autowired
    private ApplicationSettings applicationSettings;

    /**
     * Reads hr's statistics afresh on each call; the tests read its count and gatewayUp entries.
     */
    private Map<?, ?> hrStats() {
        return rest.getForObject("/api/settings/fragmentStats/hr", Map.class);
    }

    /**
     * Asserts 201 Created, so a failed store stops the calling test here rather than at a later
     * count check.
     */
    private void storeFragment(String instance) {
        Map<String, Object> fragment = new HashMap<>();
        fragment.put("userName", "t" + System.nanoTime());
        assertThat(rest.postForEntity("/api/v1/fragment/" + instance + "/Users", fragment, Map.class).getStatusCode())
                .isEqualTo(HttpStatus.CREATED);
    }

    @Test
    public void statusAnswersOk() {   // T1
        assertThat(rest.getForObject("/api/settings/status", Map.class).get("status")).isEqualTo("OK");
    }

    @Test
    public void fragmentNamesListsTheConfiguredInstances() {   // T2
        // containsOnly fails if any other name appears, so instances that only have stored
        // fragments, such as t3only, must not show up in this list.
        assertThat(rest.getForObject("/api/settings/fragmentNames", List.class)).containsOnly("hr", "ad");
    }

    @Test
    public void fragmentNamesAllAddsTheNamesOfStoredFragments() {   // T3
        storeFragment("t3only");
        assertThat(rest.getForObject("/api/settings/fragmentNamesAll", List.class)).contains("hr", "ad", "t3only");
    }

    @Test
    public void fragmentStatsCountsHrFragmentsAndSaysWhetherTheServiceAnswers() throws IOException {   // T4
        // The count is checked relative to before because other tests also store hr fragments;
        // JSON numbers may arrive as Integer or Long, hence the Number cast.
        long before = ((Number) hrStats().get("count")).longValue();
        storeFragment("hr");
        Map<?, ?> stats = hrStats();
        assertThat(((Number) stats.get("count")).longValue()).isEqualTo(before + 1);
        assertThat(stats.get("gatewayUp")).isEqualTo(true);

        Map<String, String> hr = applicationSettings.getFragments().get("hr");
        String port = hr.get("port");
        // The new port goes straight into the settings map the server reads, so the next stats
        // request probes a port where nothing listens.
        hr.put("port", String.valueOf(freePort()));
        try {   // hr's service stopped: nothing listens on its port
            assertThat(hrStats().get("gatewayUp")).isEqualTo(false);
        } finally {
            // Restores the original port even when the assertion fails, so later tests still reach
            // hr.
            hr.put("port", port);
        }
    }

    @Test
    public void externaluriAnswersThisHostsAddressAndPort() throws IOException {   // T5
        assertThat(rest.getForObject("/api/settings/externaluri", Map.class).get("externalURI"))
                .isEqualTo(InetAddress.getLocalHost().getHostAddress() + ":" + PORT);
    }
}
