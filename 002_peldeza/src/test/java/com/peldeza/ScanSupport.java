package com.peldeza;

import static org.assertj.core.api.Assertions.assertThat;

import com.peldeza.persistence.repository.AutoUserRepo;
import com.peldeza.persistence.repository.UserFragmentRepo;
import com.peldeza.policy.PolicyChangeController;
import com.peldeza.settings.ApplicationSettings;
import com.peldeza.stepsdsl.FragmentMatchResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Helpers for the scan tests: hr users posted to this program's own hrsrc store (what instance hr
 * reads), scans of hr, the result for one userName, and steps scripts added to the policy.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class ScanSupport extends GatewayContextTest {
    @Autowired
    protected AutoUserRepo autoUserRepo;
    @Autowired
    protected UserFragmentRepo userFragmentRepo;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    protected ApplicationSettings applicationSettings;
    @Autowired
    private PolicyChangeController policyChangeController;

    /** Posts an hr user with a name and a work email userName@example.com. */
    protected void postHrUser(String userName, String givenName, String familyName) {
        String json = "{\"userName\":\"" + userName + "\",\"name\":{\"givenName\":\"" + givenName +
                      "\",\"familyName\":\"" + familyName + "\"},\"emails\":[{\"value\":\"" + userName +
                      "@example.com\",\"type\":\"work\"}]}";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> created = rest.postForEntity("/api/v1/fragment/hrsrc/Users", new HttpEntity<>(json, headers), String.class);
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.CREATED);
    }

    /** Scans hr with the given query string ("" or "?save=true..."); one result per hrsrc user. */
    protected List<Map<String, Object>> scan(String query) {
        ResponseEntity<List> results = rest.getForEntity("/api/v1/previewscansheets/hr" + query, List.class);
        assertThat(results.getStatusCode()).isEqualTo(HttpStatus.OK);
        return results.getBody();
    }

    /** The one result whose scanned resource has this userName. */
    protected static Map<String, Object> resultFor(List<Map<String, Object>> results, String userName) {
        List<Map<String, Object>> mine = results.stream()
                .filter(r -> userName.equals(((Map) r.get("genericScimResource")).get("userName")))
                .collect(Collectors.toList());
        assertThat(mine).hasSize(1);
        return mine.get(0);
    }

    protected static List<Map<String, Object>> steps(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("stepRequestResponses");
    }

    protected static List<String> stepNames(Map<String, Object> result) {
        return steps(result).stream().map(s -> (String) s.get("stepName")).collect(Collectors.toList());
    }

    /** The preview action of the first step with this name. */
    protected static Map<String, Object> previewAction(Map<String, Object> result, String stepName) {
        return (Map<String, Object>) steps(result).stream()
                .filter(s -> stepName.equals(s.get("stepName"))).findFirst()
                .orElseThrow(() -> new AssertionError("no step " + stepName)).get("previewAction");
    }

    /**
     * The audit FragmentMatchResults saved for this userName, counted: read back they do not map
     * (their captured headers are a MultivaluedMap).
     */
    protected long auditCount(String userName) {
        return mongoTemplate.count(Query.query(Criteria.where("userName").is(userName)), FragmentMatchResult.class);
    }

    /** The users of a fragment store, as its SCIM list gives them. */
    protected List<Map<String, Object>> fragmentUsers(String instanceName, String userName) {
        Map<String, Object> list = rest.getForObject("/api/v1/fragment/" + instanceName + "/Users", Map.class);
        return ((List<Map<String, Object>>) list.get("Resources")).stream()
                .filter(u -> userName.equals(u.get("userName"))).collect(Collectors.toList());
    }

    /** Copies a test steps script (a resource under stepsscripts/) into the policy and reloads it. */
    protected Path installScript(String resource, String policyPath) {
        Path script = GROOVY_HOME.resolve(policyPath);
        try (InputStream in = getClass().getResourceAsStream("/stepsscripts/" + resource)) {
            Files.createDirectories(script.getParent());
            Path written = Files.createTempFile(GROOVY_HOME, "script", ".tmp");
            Files.copy(in, written, StandardCopyOption.REPLACE_EXISTING);
            // moved in whole, so the policy watcher never reads half a file
            Files.move(written, script, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        policyChangeController.runPolicyChange(script);
        return script;
    }

    protected void removeScript(Path script) {
        try {
            Files.deleteIfExists(script);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        policyChangeController.runPolicyChange(script);
    }

}
