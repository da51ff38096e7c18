/*
 * Runs scans of hr through /api/v1/previewscansheets with the ScanSupport helpers: users are
 * posted to the hrsrc store, scan returns one result per hrsrc user, and resultFor picks out one
 * by userName. A scan without save only previews, while save=true creates the user, its hr and ad
 * fragments, the ad user in adsrc and one audit record per scan; a later save replaces the ad user
 * only when the hr data changed. The userNames carry an s1- prefix and differ per test, because
 * every scan returns the users that earlier tests posted too. Errors are checked for a missing
 * instance, an unknown script, a policy that does not compile and a refused connection.
 */
package com.peldeza;

import static org.assertj.core.api.Assertions.assertThat;

import com.peldeza.persistence.domain.User;
import com.peldeza.stepsdsl.UserFragment;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * S1 and S2: scans of hr with the shipped steps script (policyMatch, else createNewUser, then
 * createReplace ad), and the list of steps scripts.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ScanTest extends ScanSupport {

    @Test
    public void previewGivesEachHrUserItsStepsAndWritesNothing() {
        postHrUser("s1-ann", "Ann", "Lee");
        postHrUser("s1-ben", "Ben", "Ray");
        // No query string, so nothing is saved.
        List<Map<String, Object>> results = scan("");
        for (String userName : new String[]{"s1-ann", "s1-ben"}) {
            Map<String, Object> result = resultFor(results, userName);
            assertThat(result.get("newUser")).isNotNull();
            assertThat(result.get("matchedUser")).isNull();
            // Neither user matches, so createNewUser runs between policyMatch and createReplace
            // ad.
            assertThat(stepNames(result)).containsExactly("policyMatch", "createNewUser", "createReplace ad");
            assertThat((List<String>) result.get("tags")).contains("START-policyMatch", "FINISH-policyMatch",
                    "START-createReplace ad", "FINISH-createReplace ad");
            Map<String, Object> post = previewAction(result, "createReplace ad");
            assertThat(post).containsEntry("method", "POST").containsEntry("actionNecessary", true);
            // The ad target is this program's own adsrc store on PORT, as GatewayContextTest
            // configures it.
            assertThat((String) post.get("uri")).endsWith(":" + PORT + "/api/v1/fragment/adsrc/Users/");
            assertThat((String) post.get("body")).contains("urn:ietf:params:scim:schemas:core:2.0:User",
                    "\"userName\" : \"" + userName + "\"", userName + "@example.com");

            // Each check shows the preview wrote nothing: no user, no hr fragment, no audit record
            // and no ad user.
            assertThat(autoUserRepo.findByUserName(userName)).isNull();
            assertThat(userFragmentRepo.findByUserNameAndInstanceName(userName, "hr")).isNull();
            assertThat(auditCount(userName)).isZero();
            assertThat(fragmentUsers("adsrc", userName)).isEmpty();
        }
    }

    @Test
    public void saveCreatesTheUserAndItsAdUserAndALaterSaveReplacesOnlyWhatChanged() {
        postHrUser("s1-cat", "Cat", "Poe");
        Map<String, Object> first = resultFor(scan("?save=true"), "s1-cat");
        assertThat(first.get("newUser")).isNotNull();
        assertThat(first.get("errorFree")).isEqualTo(true);
        User user = autoUserRepo.findByUserName("s1-cat");
        assertThat(user.getFirstname()).isEqualTo("Cat");
        assertThat(userFragmentRepo.findByUserNameAndInstanceName("s1-cat", "hr").getUserid()).isEqualTo(user.getId());
        assertThat(userFragmentRepo.findByUserNameAndInstanceName("s1-cat", "ad").getUserid()).isEqualTo(user.getId());
        assertThat(fragmentUsers("adsrc", "s1-cat")).hasSize(1);
        // Each saved scan adds one audit record: 1 now, 2 after the second save.
        assertThat(auditCount("s1-cat")).isEqualTo(1);

        // nothing changed: the same user, and no PUT needed
        Map<String, Object> second = resultFor(scan("?save=true"), "s1-cat");
        assertThat(second.get("newUser")).isNull();
        assertThat(((Map) second.get("matchedUser")).get("id")).isEqualTo(user.getId());
        // The user now matches, so createNewUser is left out.
        assertThat(stepNames(second)).containsExactly("policyMatch", "createReplace ad");
        // The ad user exists, so the action is a PUT, and nothing differs, so it is not necessary.
        assertThat(previewAction(second, "createReplace ad")).containsEntry("method", "PUT").containsEntry("actionNecessary", false);
        assertThat(((Map) second.get("userFragmentChanges")).get("processedFragmentIsChanged")).isEqualTo(false);
        assertThat(auditCount("s1-cat")).isEqualTo(2);

        // the hr fragment changes at its source: the ad user is replaced, and /Users shows it
        Map<String, Object> hr = new HashMap<>();
        // The hrsrc id is read from its list, since the PUT URL needs it.
        hr.put("id", fragmentUsers("hrsrc", "s1-cat").get(0).get("id"));
        hr.put("userName", "s1-cat");
        Map<String, Object> name = new HashMap<>();
        name.put("givenName", "Catherine");
        name.put("familyName", "Poe");
        hr.put("name", name);
        hr.put("emails", Collections.singletonList(Collections.singletonMap("value", "catherine@example.com")));
        rest.put("/api/v1/fragment/hrsrc/Users/" + hr.get("id"), hr);
        Map<String, Object> third = resultFor(scan("?save=true"), "s1-cat");
        // The hr data changed, so the PUT to ad is now necessary.
        assertThat(previewAction(third, "createReplace ad")).containsEntry("method", "PUT").containsEntry("actionNecessary", true);
        List<Map<String, Object>> adUsers = fragmentUsers("adsrc", "s1-cat");
        assertThat(adUsers).hasSize(1);
        assertThat((Map) adUsers.get(0).get("name")).containsEntry("givenName", "Catherine");
        assertThat(((List<Map>) adUsers.get(0).get("emails")).get(0)).containsEntry("value", "catherine@example.com");
        // The change reaches the stored ad fragment and the user shown at /api/v1/Users, not just
        // the adsrc store.
        UserFragment ad = userFragmentRepo.findByUserNameAndInstanceName("s1-cat", "ad");
        assertThat(ad.getName().getGivenName()).isEqualTo("Catherine");
        Map<String, Object> shown = rest.getForObject("/api/v1/Users/" + user.getId(), Map.class);
        assertThat((Map) shown.get("name")).containsEntry("givenName", "Catherine");
        assertThat(((List<Map>) shown.get("emails")).get(0)).containsEntry("value", "catherine@example.com");
    }

    @Test
    public void scanErrorsNameTheirCause() {
        ResponseEntity<Map> noSettings = rest.getForEntity("/api/v1/previewscansheets/nosettings", Map.class);
        assertThat(noSettings.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // With no settings for the instance, the detail names it and its null host, port and uri.
        assertThat((String) noSettings.getBody().get("detail")).contains("nosettings", "host: null", "port: null", "uri: null");

        postHrUser("s1-dan", "Dan", "Fox");
        // An unknown scriptName does not fail the request; each result carries a pipelineException
        // naming the script.
        Map<String, Object> unknown = resultFor(scan("?scriptName=com.acme.nosuch"), "s1-dan");
        assertThat(((Map) unknown.get("pipelineException")).get("message")).isEqualTo("steps script not found: com.acme.nosuch");

        // A policy that does not compile fails every scan with a 500; removeScript in finally
        // deletes it and reloads the policy.
        Path broken = installScript("Broken.groovy", "com/acme/policy/Broken.groovy");
        try {
            ResponseEntity<String> compileError = rest.getForEntity("/api/v1/previewscansheets/hr", String.class);
            assertThat(compileError.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
            assertThat(compileError.getBody()).contains("policy does not compile", "Broken.groovy");
        } finally {
            removeScript(broken);
        }

        int closedPort = freePort();
        // A copy of hr's settings, so hr itself is untouched; only the port changes, to one with
        // no listener.
        Map<String, String> down = new HashMap<>(applicationSettings.getFragments().get("hr"));
        down.put("port", String.valueOf(closedPort));
        applicationSettings.getFragments().put("hrdown", down);
        try {
            ResponseEntity<Map> refused = rest.getForEntity("/api/v1/previewscansheets/hrdown", Map.class);
            assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
            // The uri is still hr's, so the message holds the closed port together with the hrsrc
            // path.
            assertThat((String) refused.getBody().get("detail"))
                    .contains("connection to URL failed: http://localhost:" + closedPort + "/api/v1/fragment/hrsrc");
        } finally {
            applicationSettings.getFragments().remove("hrdown");
        }
    }

    @Test
    public void validScriptsListsTheShippedScript() {
        List<String> scripts = rest.getForObject("/api/v1/validScripts", List.class);
        // The shipped script appears among the valid script names.
        assertThat(scripts).contains("com.acme.processors.masksavematch");
    }
}
