/*
 * Checks the SCIM view of scanned users. An hr user is posted, a saving scan stores it, and its
 * stored id is then read through the plain and the virtual user endpoints. The virtual reads must
 * report a lastRefreshed later than the stored one. Once the ad service is made unreachable, they
 * must add a warning that names ad. That part changes a stored fragment's location and the live
 * ApplicationSettings, and it restores both in a finally block for later tests.
 */
package com.peldeza;

import static org.assertj.core.api.Assertions.assertThat;

import com.peldeza.stepsdsl.UserFragment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * S4 and S5: the scanned users as SCIM, from the store (/Users) and refreshed from their
 * fragments' services (/virtual/Users, /VUsers).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class UsersViewTest extends ScanSupport {

    @Test
    public void usersShowAsScimWithFrontdoorAttributesAndMeta() {
        postHrUser("s4-eve", "Eve", "Moss");
        scan("?save=true");
        String id = autoUserRepo.findByUserName("s4-eve").getId();
        // The same checks run on the user as it appears in the list and as fetched by id.
        for (Map<String, Object> user : new Map[]{listed("/api/v1/Users", "s4-eve"), rest.getForObject("/api/v1/Users/" + id, Map.class)}) {
            assertThat(user).containsEntry("id", id).containsEntry("userName", "s4-eve")
                    .containsEntry("schemas", Collections.singletonList("urn:ietf:params:scim:schemas:core:2.0:User"));
            assertThat((Map) user.get("name")).containsEntry("givenName", "Eve").containsEntry("familyName", "Moss");
            assertThat(((List<Map>) user.get("emails")).get(0)).containsEntry("value", "s4-eve@example.com");
            Map<String, Object> meta = (Map) user.get("meta");
            assertThat(meta).containsEntry("resourceType", "User").containsKeys("created", "lastModified");
            // Only the ending is compared, so the check holds whatever host name the server puts
            // in front of the port.
            assertThat((String) meta.get("location")).endsWith(":" + PORT + "/api/v1/Users/" + id);
        }
    }

    @Test
    public void virtualUsersAreRefreshedFromTheirServicesAndWarnWhenOneIsDown() {
        postHrUser("s5-gus", "Gus", "Hill");
        scan("?save=true");
        String id = autoUserRepo.findByUserName("s5-gus").getId();
        // The stored user's lastRefreshed, used as the baseline that every virtual read must pass.
        DateTime stored = DateTime.parse((String) meta(rest.getForObject("/api/v1/Users/" + id, Map.class)).get("lastRefreshed"));
        for (String path : new String[]{"/api/v1/virtual/Users/" + id, "/api/v1/VUsers/" + id, "/api/v1/virtual/Users"}) {
            // Paths that end in the id answer a single user; the list path is searched by userName
            // through listed.
            Map<String, Object> meta = meta(path.endsWith(id) ? rest.getForObject(path, Map.class) : listed(path, "s5-gus"));
            assertThat(meta).doesNotContainKey("warning");
            assertThat(DateTime.parse((String) meta.get("lastRefreshed"))).isGreaterThan(stored);
            // For the list path, the expected location is the path plus the user's id.
            assertThat((String) meta.get("location")).endsWith(path.endsWith(id) ? path : path + "/" + id);
        }

        // the ad service is down: instance ad, and the user's ad fragment, move to a port where
        // nothing listens
        UserFragment ad = userFragmentRepo.findByUserNameAndInstanceName("s5-gus", "ad");
        // The original location, kept so the finally block can restore it.
        String location = ad.getMeta().getLocation();
        int closedPort = freePort();
        // Only the port between the colon and the next slash changes, for example :PORT/ becoming
        // :closedPort/.
        ad.getMeta().setLocation(location.replace(":" + PORT + "/", ":" + closedPort + "/"));
        userFragmentRepo.save(ad);
        // The instance setting moves as well, so both the fragment's location and instance ad
        // point at the closed port.
        applicationSettings.getFragments().get("ad").put("port", String.valueOf(closedPort));
        try {
            for (String path : new String[]{"/api/v1/virtual/Users/" + id, "/api/v1/VUsers/" + id, "/api/v1/virtual/Users"}) {
                Map<String, Object> meta = meta(path.endsWith(id) ? rest.getForObject(path, Map.class) : listed(path, "s5-gus"));
                assertThat((String) meta.get("warning")).contains("cannot be refreshed from [ad: http://localhost:" + closedPort + "/");
            }
        } finally {
            // Puts ad back on the test port and the fragment back on its saved location, so later
            // tests reach ad again.
            applicationSettings.getFragments().get("ad").put("port", String.valueOf(PORT));
            ad.getMeta().setLocation(location);
            userFragmentRepo.save(ad);
        }
    }

    private Map<String, Object> listed(String path, String userName) {
        // List responses hold their users under Resources.
        List<Map<String, Object>> users = (List<Map<String, Object>>) rest.getForObject(path, Map.class).get("Resources");
        // A missing user fails with a message naming the user and the path, rather than with a
        // NullPointerException.
        return users.stream().filter(u -> userName.equals(u.get("userName"))).findFirst()
                .orElseThrow(() -> new AssertionError(userName + " not in " + path));
    }

    private static Map<String, Object> meta(Map<String, Object> user) {
        return (Map<String, Object>) user.get("meta");
    }
}
