/*
 * Builds the actuator health of this gateway by querying the /health endpoint of every configured
 * fragment and folding their reported statuses into one. health() reads the fragment map from the
 * settings and starts one healthStatus call per fragment key on the injected ForkJoinPool. It then
 * waits for all of them, so the response takes as long as the slowest fragment. Each call forwards
 * the incoming visualsync tokens plus this instance's uuid, and health() skips the calls entirely
 * when cycleFree rejects the incoming tokens. JacksonBucket carries each fragment's JSON reply
 * into the health details.
 */
package com.peldeza.restv1;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.peldeza.health.HealthBase;
import com.peldeza.settings.AppInfo;
import com.peldeza.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Gateway to aggregate health from all other defined fragments.
 * <p>
 * Note this is a synchronous aggregator, so health is rate-limited by the slowest fragments response.
 * This means if one fragment is down or taking too long, the health of this gateway will reflect it.
 * <p>
 * <pre>
 * {@code
 *  fragments:
 *     ad:
 *       blueVal: 12345
 *       host: localhost
 *       port: 8091
 *       auth: YOUR_TOKEN_HERE
 *     az:
 *       host: localhost
 *       port: 8092
 * }
 * </pre>
 *
 */
@Component
public class FragmentHealthIndicator extends HealthBase implements HealthIndicator {
    private static final Logger log = LoggerFactory.getLogger(FragmentHealthIndicator.class);
    /**
     * Header name under which this instance's uuid and every forwarded token are sent to the
     * fragments.
     */
    private static final String VISUALSYNC_TOKEN = "visualsync-token";
    private final ApplicationSettings applicationSettings;
    private final RestTemplateBuilder restTemplateBuilder;
    /**
     * Built once in the constructor and used by all the fragment calls that run in parallel.
     */
    private final RestTemplate restTemplate;

    /**
     * The parallel stream runs on this pool, so the pool's parallelism bounds how many fragments
     * are queried at once.
     */
    private final ForkJoinPool fragmentForkJoinPool;

    @Autowired
    public FragmentHealthIndicator(@Qualifier("applicationSettings") ApplicationSettings applicationSettings,
                                   RestTemplateBuilder restTemplateBuilder,
                                   HttpServletRequest context,
                                   AppInfo appInfo,
                                   ForkJoinPool fragmentForkJoinPool) {
        // HealthBase receives the app info and the request; the appInfo field and getVsyncHeaders
        // used below come from it.
        super(appInfo,context);
        this.applicationSettings = applicationSettings;
        this.restTemplateBuilder = restTemplateBuilder;
        this.restTemplate = restTemplateBuilder.build();
        this.fragmentForkJoinPool = fragmentForkJoinPool;
    }


    @Override
    public Health health() {
        // Start of the interval reported as the "health time [ms]" detail.
        long startHealth = System.nanoTime();
        log.debug("/health");
//        check fragments via configuration
        Health.Builder hBuilder = new Health.Builder();
        // Keys are fragment names such as ad or az. A null map skips all fragment checks, and the
        // builder keeps its initial UNKNOWN status.
        Map<String, Map<String, String>> fragments = applicationSettings.getFragments();
        hBuilder.withDetail("uuid", appInfo.getInstanceUuid());
        if (fragments != null) {
            // Read once on the request thread: each check and fragment call gets its own enumeration.
            List<String> vsyncHeaders = Collections.list(getVsyncHeaders());
            // When cycleFree rejects the tokens, the else branch reports UP without contacting any
            // fragment.
            if (cycleFree(Collections.enumeration(vsyncHeaders))) {
                Set<String> fragmentKeys = fragments.keySet();

                // The keys come from a key set and are unique, so toConcurrentMap never meets a
                // duplicate key.
                List<String> fragmentKeysList = new ArrayList<>(fragmentKeys);
                // the parallel stream runs inside the injected pool instead of the common pool
                ForkJoinTask<ConcurrentMap<String, JacksonBucket>> futureCM = fragmentForkJoinPool.submit(() ->
                        fragmentKeysList.parallelStream().collect(Collectors.toConcurrentMap(
                                Function.identity(),
                                instanceName -> healthStatus(instanceName, Collections.enumeration(vsyncHeaders)))
                ));
                Map<String, JacksonBucket> healthResults;
                try {
                    // Blocks until every fragment call has returned. healthStatus turns request
                    // failures into DOWN buckets, so those failures do not surface as an
                    // ExecutionException here.
                    healthResults = futureCM.get();
                    // Each fragment's bucket becomes a detail under the fragment's name.
                    healthResults.keySet().forEach((key) -> hBuilder.withDetail(key, healthResults.get(key)));
                    // Counts the replies whose "status" field is "UP"; a reply without that field
                    // counts as not up.
                    long upcount = healthResults.keySet().stream().filter((key) -> "UP".equals(healthResults.get(key).getData().get(
                            "status"))).count();
                    // All up gives UP, some up gives UNKNOWN, none up gives DOWN. With 3 fragments
                    // and 2 UP, upcount 2 is below 3 and above 0, so the result is UNKNOWN. An
                    // empty fragment map gives 0 == 0 and so UP.
                    if (upcount == healthResults.size()) {
                        hBuilder.up();
                    } else if (upcount > 0) {
                        hBuilder.unknown();
                    } else {
                        hBuilder.down();
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // On interruption or a failed task, no fragment details are added and the
                    // builder keeps its initial UNKNOWN status.
                    log.warn("can't determine /health",e);
                }

            } else {
                hBuilder.up();
            }
        }
        // Nanoseconds become whole milliseconds by truncating division: 25_400_000 ns gives 25 ms.
        long millis = (System.nanoTime() - startHealth) / 1000 / 1000;
        log.info("/health finished [{} ms]",millis);
        hBuilder.withDetail("health time [ms]",millis);
        return hBuilder.build();
    }


    /**
     * Queries one fragment and always returns a bucket: the fragment's own JSON on success,
     * otherwise a bucket holding only a status. The enumeration is consumed here, so every call
     * needs a fresh one.
     */
    private JacksonBucket healthStatus(String instanceName, Enumeration<String> visualSyncHeaders) {
        // Create the HTTP headers.

        String host = applicationSettings.getSheetsHost(instanceName);
        String port = applicationSettings.getSheetsPort(instanceName);
        // Accept JSON so the reply can be bound to JacksonBucket.
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        headers.set(VISUALSYNC_TOKEN,appInfo.getInstanceUuid()); // vsync master always adds own token
        // The incoming tokens are added beside the instance uuid, so every instance on the way can
        // see its own token and stop a cycle.
        while (visualSyncHeaders.hasMoreElements()) {
            String incomingTokenVal = visualSyncHeaders.nextElement();
            headers.add(VISUALSYNC_TOKEN,incomingTokenVal);
        }

        // An Authorization bearer header is sent only to fragments that have an auth value in the
        // settings.
        if (applicationSettings.getSheetsAuth(instanceName) != null) {
            headers.set("Authorization","Bearer " + applicationSettings.getSheetsAuth(instanceName));
        }

        HttpEntity<String> headersEntity = new HttpEntity<>(headers);
        String url = "http://" + host + ":" + port + "/health";
        log.debug("sending  request: [{}] {}",instanceName,url);
        try {
            ResponseEntity<JacksonBucket> myHealth = restTemplate.exchange(url, HttpMethod.GET,headersEntity,JacksonBucket.class,"none");
            log.debug("received request: [{}] {}",instanceName,url);
            // An empty reply body counts as DOWN.
            return myHealth.getBody() != null ? myHealth.getBody() : statusBucket("DOWN");
        } catch (HttpClientErrorException hce) {
            if (hce.getStatusCode() == HttpStatus.NOT_FOUND) { // service may not be supporting health even though other endpoints exist
                return statusBucket("UP");
            }
            // Any other 4xx status counts as DOWN.
            return statusBucket("DOWN");
        } catch (RestClientException e) {
            // Server errors, connection failures and unreadable replies end up here; the stack
            // trace is logged only at trace level.
            log.info("[{}] {} is down ",instanceName,url);
            if (log.isTraceEnabled()) {
                log.trace("restexception is ",e);
            }
            return statusBucket("DOWN");
        }
    }

    /**
     * Builds a bucket shaped like a minimal fragment reply, so health() counts it exactly as it
     * counts a real one.
     */
    private JacksonBucket statusBucket(String status) {
        JacksonBucket jacksonBucket = new JacksonBucket();
        jacksonBucket.setData("status",status);
        return jacksonBucket;
    }


    // generic holder for any json properties returned by a fragment's /health
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JacksonBucket {

        /**
         * The any-setter puts every top-level property of a fragment reply here, and the
         * any-getter writes them back out flat. The health detail therefore shows the fragment's
         * fields as sent, though HashMap does not keep their order.
         */
        protected Map<String, Object> data = new HashMap<>();


        @JsonAnyGetter
        public Map<String, Object> getData() {
            return this.data;
        }

        @JsonAnySetter
        void setData(String name,Object value) {
            this.data.put(name,value);
        }

        @Override
        public String toString() {
            return "JacksonBucket{" +
                    ", data=" + data +
                    '}';
        }
    }
}
