package com.peldeza;

import static com.peldeza.UserStoreJobsTest.saveUser;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The jobs A1–A6 of /api/v1: the Javers history of users and fragments, and DELETE /Users. The
 * fragments come from a scan of hr (served at /api/v1/fragment/hrsrc), which stores each as
 * hr_ID; each test removes the source fragment it scanned, so that later scans do not meet it.
 */
public class AuditJobsTest extends GatewayContextTest {

    /** The changes of /person or /oneperson that concern this user. */
    private List<Map<?, ?>> changesOf(String url, Object id) {
        List<?> changes = rest.getForObject(url, List.class);
        return changes.stream().map(c -> (Map<?, ?>) c)
                      .filter(c -> id.equals(((Map<?, ?>) c.get("globalId")).get("cdoId")))
                      .collect(Collectors.toList());
    }

    /** The user saved again with another lastname, a second Javers commit. */
    private Map<String, Object> changeLastname(Map<String, Object> user, String lastname) {
        Map<String, Object> changed = new HashMap<>(user);
        changed.put("lastname", lastname);
        return saveUser(rest, changed);
    }

    /** The hr id of a new fragment of hrsrc, once a scan of hr has stored it as hr_ID. */
    private String scannedHrFragment(String userName) {
        Map<String, Object> fragment = new HashMap<>();
        fragment.put("userName", userName);
        String id = (String) rest.postForObject("/api/v1/fragment/hrsrc/Users", fragment, Map.class).get("id");
        assertThat(rest.getForEntity("/api/v1/previewscansheets/hr?save=true", String.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        return id;
    }

    @Test
    public void personListsTheChangesOfAllUsers() {   // A1
        Map<String, Object> user = saveUser(rest, "A1");
        changeLastname(user, "Changed");
        List<Map<?, ?>> changes = changesOf("/api/v1/person", user.get("id"));
        assertThat(changes).extracting(c -> (Object) c.get("changeType")).contains("NewObject", "ValueChange");
        assertThat(changes).extracting(c -> (Object) c.get("right")).contains("Changed");
    }

    @Test
    public void onepersonListsTheChangesOfTheLastFiveCommitsOfOneUser() {   // A2
        Map<String, Object> user = saveUser(rest, "A2");
        for (int i = 1; i <= 6; i++) {
            user = changeLastname(user, "Last" + i);
        }
        List<?> all = rest.getForObject("/api/v1/oneperson?person=" + user.get("id"), List.class);
        List<Map<?, ?>> changes = changesOf("/api/v1/oneperson?person=" + user.get("id"), user.get("id"));
        assertThat(changes).hasSameSizeAs(all);
        Set<Object> commits = new HashSet<>();
        changes.forEach(c -> commits.add(((Map<?, ?>) c.get("commitMetadata")).get("id")));
        assertThat(commits).hasSize(5);
        assertThat(changes).extracting(c -> (Object) c.get("right")).contains("Last6").doesNotContain("Last1");
    }

    @Test
    public void usersnapListsTheSnapshotsOfOneUser() {   // A3
        Map<String, Object> user = saveUser(rest, "A3");
        changeLastname(user, "Changed");
        List<?> snapshots = rest.getForObject("/api/v1/usersnap?userid=" + user.get("id"), List.class);
        assertThat(snapshots).hasSize(2);
        assertThat(((Map<?, ?>) ((Map<?, ?>) snapshots.get(0)).get("state")).get("lastname")).isEqualTo("Changed");
    }

    @Test
    public void fragmenthistoryListsTheSnapshotsOfAFragmentOr404() {   // A4
        String id = scannedHrFragment("a4" + System.nanoTime());
        try {
            ResponseEntity<List> byPath = rest.getForEntity("/api/v1/fragmenthistory/hr/" + id, List.class);
            assertThat(byPath.getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(byPath.getBody()).isNotEmpty();
            Map<?, ?> globalId = (Map<?, ?>) ((Map<?, ?>) byPath.getBody().get(0)).get("globalId");
            assertThat(globalId.get("cdoId")).isEqualTo("hr_" + id);
            assertThat(rest.getForObject("/api/v1/fragmenthistory?id=hr_" + id, List.class)).isEqualTo(byPath.getBody());

            ResponseEntity<String> none = rest.getForEntity("/api/v1/fragmenthistory/hr/none" + System.nanoTime(), String.class);
            assertThat(none.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
            assertThat(none.getBody()).contains("\"message\"");
        } finally {
            rest.delete("/api/v1/fragment/hrsrc/Users/" + id);
        }
    }

    @Test
    public void shadowsListsTheShadowsOfAFragmentOr404() {   // A5
        String userName = "a5" + System.nanoTime();
        String id = scannedHrFragment(userName);
        try {
            ResponseEntity<List> shadows = rest.getForEntity("/api/v1/shadows/hr/" + id, List.class);
            assertThat(shadows.getStatusCode()).isEqualTo(HttpStatus.OK);
            Map<?, ?> it = (Map<?, ?>) ((Map<?, ?>) shadows.getBody().get(0)).get("it");
            assertThat(it.get("id")).isEqualTo("hr_" + id);
            assertThat(it.get("userName")).isEqualTo(userName);

            assertThat(rest.getForEntity("/api/v1/shadows/hr/none" + System.nanoTime(), String.class).getStatusCode())
                    .isEqualTo(HttpStatus.NOT_FOUND);
        } finally {
            rest.delete("/api/v1/fragment/hrsrc/Users/" + id);
        }
    }

    /**
     * Removes the users of every test class; each class makes its own before it asserts, and a
     * later scan, such as another class's, matches anew the stored fragments whose user is gone.
     */
    @Test
    public void deleteUsersRemovesEveryUser() {   // A6
        Map<String, Object> saved = saveUser(rest, "A6");
        String id = scannedHrFragment("a6" + System.nanoTime());
        try {
            ResponseEntity<String> deleted = rest.exchange("/api/v1/Users", HttpMethod.DELETE, null, String.class);

            assertThat(deleted.getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
            assertThat(rest.getForEntity("/audited-users/findUserById/" + saved.get("id"), String.class).getStatusCode())
                    .isEqualTo(HttpStatus.NOT_FOUND);
            assertThat(rest.getForObject("/api/v1/Users", Map.class).get("totalResults")).isEqualTo(0);
            assertThat(rest.getForEntity("/api/v1/previewscansheets/hr?save=true", String.class).getStatusCode())
                    .isEqualTo(HttpStatus.OK);
        } finally {
            rest.delete("/api/v1/fragment/hrsrc/Users/" + id);
        }
    }
}
