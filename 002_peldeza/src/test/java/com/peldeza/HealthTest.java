/*
 * Checks the /health indicators of the shared context. The first test reads /health after its
 * one-second cache has expired, then adds a fragment instance on a port nothing listens on and
 * waits for the fragment status to turn UNKNOWN, then breaks a policy file, waits for DOWN,
 * restores it and waits for UP. The second test registers a local HTTP server as a fragment
 * instance and records the visualsync-token headers the program sends it. putFragment changes the
 * live fragments map of ApplicationSettings, so each test removes its entry in a finally block to
 * keep it out of later tests. awaitHealth polls every 200 ms for up to 30 s.
 */
package com.peldeza;

import static org.assertj.core.api.Assertions.assertThat;

import com.peldeza.settings.ApplicationSettings;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * H1: /health's policy, watchDir and fragment indicators. hr and ad are served by this program, so
 * its fragment indicator calls its own /health, which sees its own visualsync-token and stops there.
 */
public class HealthTest extends GatewayContextTest {

    /**
     * The live settings bean; changes to its fragments map show on the next /health call.
     */
    @Autowired
    @Qualifier("applicationSettings")
    private ApplicationSettings applicationSettings;

    @Test
    public void healthShowsPolicyWatchDirAndFragments() throws Exception {
        Thread.sleep(1100); // /health keeps its answer for a second; the nested call must run anew
        Map<?, ?> health = rest.getForObject("/health", Map.class);
        assertThat(map(health.get("policy"))).containsKeys("root", "matchClasses", "attributeClasses", "stepsScripts")
                .containsEntry("status", "UP");
        assertThat(map(health.get("watchDir"))).containsEntry("status", "UP");
        Map<String, Object> fragment = map(health.get("fragment"));
        assertThat(fragment.get("status")).isEqualTo("UP");
        Map<String, Object> hr = map(fragment.get("hr"));
        // In the nested answer from hr the policy indicator is UNKNOWN.
        assertThat(map(hr.get("policy"))).containsEntry("status", "UNKNOWN");
        // No hr or ad entry in the nested fragment section, so the nested call went no further.
        assertThat(map(hr.get("fragment"))).doesNotContainKeys("hr", "ad");

        // freePort gives a port with no listener, so instance "dead" can never answer.
        putFragment("dead", freePort());
        try {
            // Polled, since an answer cached before the change can still come back for a while.
            awaitHealth(h -> "UNKNOWN".equals(map(h.get("fragment")).get("status")));
        } finally {
            applicationSettings.getFragments().remove("dead");
        }

        Path file = GROOVY_HOME.resolve("com/acme/policy/AdAttributes.groovy");
        byte[] original = Files.readAllBytes(file);
        try {
            // An unclosed class body, so the policy no longer compiles.
            Files.write(file, "class AdAttributes {".getBytes());
            Map<?, ?> down = awaitHealth(h -> "DOWN".equals(map(h.get("policy")).get("status")));
            assertThat(map(down.get("policy")).get("errors").toString()).contains("AdAttributes.groovy");
        } finally {
            // Restored in finally so later tests get the shipped file back even if the wait fails.
            Files.write(file, original);
        }
        // Waits until AdAttributes is listed again, not just for UP, so the policy is fully
        // reloaded before later tests run.
        awaitHealth(h -> "UP".equals(map(h.get("policy")).get("status"))
                && map(h.get("policy")).get("attributeClasses").toString().contains("AdAttributes"));
    }

    @Test
    public void eachFragmentIsSentTheCallersTokenBesideItsOwn() throws Exception {
        List<String> tokens = new CopyOnWriteArrayList<>();
        HttpServer recorder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        recorder.createContext("/health", exchange -> {
            // Adds every value of the header for each request the recorder receives.
            tokens.addAll(exchange.getRequestHeaders().get("visualsync-token"));
            byte[] body = "{\"status\":\"UP\"}".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        recorder.start();
        putFragment("recorder", recorder.getAddress().getPort());
        HttpHeaders headers = new HttpHeaders();
        headers.set("visualsync-token", "caller");
        try {
            // Returns as soon as the recorder has seen any token.
            Map<?, ?> health = awaitHealth(headers, h -> !tokens.isEmpty());
            // Exactly two tokens: the caller's and the program's own uuid as /health reports it; a
            // second call to the recorder would add more and fail this.
            assertThat(tokens).containsExactlyInAnyOrder("caller", (String) map(health.get("fragment")).get("uuid"));
        } finally {
            applicationSettings.getFragments().remove("recorder");
            recorder.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    /** Configures the fragment instance name at localhost:port; the caller removes it. */
    private void putFragment(String name, int port) {
        Map<String, String> fragment = new HashMap<>();
        fragment.put("host", "localhost");
        fragment.put("port", String.valueOf(port));
        fragment.put("uri", "/api/v1/fragment/" + name);
        applicationSettings.getFragments().put(name, fragment);
    }

    private Map<?, ?> awaitHealth(Predicate<Map<?, ?>> condition) throws InterruptedException {
        return awaitHealth(new HttpHeaders(), condition);
    }

    private Map<?, ?> awaitHealth(HttpHeaders headers, Predicate<Map<?, ?>> condition) throws InterruptedException {
        Map<?, ?> health = null;
        // Tries until 30 s have passed, sleeping 200 ms between tries; the last answer goes into
        // the failure message.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            health = rest.exchange("/health", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
            if (condition.test(health)) {
                return health;
            }
        }
        throw new AssertionError("/health never became as expected: " + health);
    }
}
