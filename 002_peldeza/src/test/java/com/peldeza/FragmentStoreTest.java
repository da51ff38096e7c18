/*
 * Drives the fragment store's REST endpoints end to end through the shared TestRestTemplate:
 * create, list, get one, replace, delete one, delete every fragment of a name, and the shadow
 * history of one userName. Most tests create fragments with post, which builds its body with
 * fragment(), and take the new id through id(), which first asserts the 201. put and delete go
 * through exchange and hand back the response, so a 4xx status is asserted instead of thrown.
 * Store contents are checked by reading them back over the same API.
 */
package com.peldeza;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The fragment store jobs F1–F7 through /api/v1/fragment. Scans may store fragments under hr in
 * the shared context, so only F1's user creation uses hr (with userNames of its own); the other
 * jobs use fragment names that only this class uses.
 */
public class FragmentStoreTest extends GatewayContextTest {
    /**
     * Base path ending in a slash; every URL appends a fragment name and then "/Users".
     */
    private static final String FRAGMENTS = "/api/v1/fragment/";

    @Test
    public void f1CreatesFragmentsAndTheirUsers() {
        // Both userNames go through the same checks, so a second creation under hr, with a new
        // userName, must also make its own user.
        for (String userName : new String[]{"f1bob", "f1amy"}) {
            ResponseEntity<Map> created = post("hr", userName);
            assertThat(created.getStatusCode()).isEqualTo(HttpStatus.CREATED);
            String id = (String) created.getBody().get("id");
            assertThat(id).isNotEmpty();
            // meta.location must end in "/" plus the new id, so it can be used to GET the
            // fragment.
            assertThat((String) ((Map<?, ?>) created.getBody().get("meta")).get("location")).endsWith("/" + id);

            Map<?, ?> user = rest.getForObject("/audited-users/findUserByUserName?userName=" + userName, Map.class);
            // isNotNull comes first because a missing user id and a missing userid in the response
            // would otherwise compare equal and pass.
            assertThat(user.get("id")).isNotNull().isEqualTo(created.getBody().get("userid"));
            // fragment() sets givenName "First f1bob", which must come back as the user's
            // firstname.
            assertThat(user.get("firstname")).isEqualTo("First " + userName);
            // The user carries its fragments keyed by fragment name; the hr entry must hold the id
            // just created.
            assertThat(((Map<?, ?>) ((Map<?, ?>) user.get("fragment")).get("hr")).get("id")).isEqualTo(id);
        }
    }

    @Test
    public void f1WithoutUserNameAnswers400WithThePipelinesMessage() {
        // Posted directly rather than through post, so the body has no userName at all.
        ResponseEntity<Map> answer = rest.postForEntity(FRAGMENTS + "hr/Users",
                Collections.singletonMap("displayName", "nobody"), Map.class);
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat((String) answer.getBody().get("detail")).contains("Non-empty userName field must exist");
    }

    @Test
    public void f1MatchingAnExistingUserLinksToIt() {
        // The user exists before any fragment, with firstname "Stored" instead of the "First
        // f1carl" that fragment() would give.
        Map<?, ?> user = rest.postForObject("/audited-users/auditedsave",
                mapOf("userName", "f1carl", "firstname", "Stored"), Map.class);

        ResponseEntity<Map> created = post("hr", "f1carl");
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(created.getBody().get("userid")).isEqualTo(user.get("id"));
        Map<?, ?> linked = rest.getForObject("/audited-users/findUserByUserName?userName=f1carl", Map.class);
        assertThat(linked.get("id")).isEqualTo(user.get("id"));
        // Still "Stored": the fragment was linked to the stored user, which kept its own
        // firstname.
        assertThat(linked.get("firstname")).as("the stored user, not a new one").isEqualTo("Stored");
    }

    @Test
    public void aUserNameIsHeldByOneFragmentOfEachName() {
        String first = id(post("f1test", "f1dup"));
        ResponseEntity<Map> again = post("f1test", "f1dup");
        // A second fragment with the same userName under the same fragment name is refused with
        // 409.
        assertThat(again.getStatusCode()).isEqualTo(HttpStatus.CONFLICT);
        assertThat((String) again.getBody().get("detail")).contains("userName f1dup cannot be created");
        // totalResults stays 1, so the refused post stored nothing.
        assertThat(rest.getForObject(FRAGMENTS + "f1test/Users", Map.class).get("totalResults")).isEqualTo(1);
        // The same userName under another fragment name is accepted: a userName is unique only
        // within one fragment name.
        assertThat(post("f1other", "f1dup").getStatusCode()).isEqualTo(HttpStatus.CREATED);

        String second = id(post("f1test", "f1dup2"));
        Map<String, Object> taken = fragment("f1dup", "f1dup2@example.com");
        taken.put("id", second);
        // Renaming a second fragment to the taken userName through PUT is refused the same way.
        assertThat(put("f1test", second, taken).getStatusCode()).isEqualTo(HttpStatus.CONFLICT);
        // The first fragment still holds f1dup after the refused rename.
        assertThat(rest.getForObject(FRAGMENTS + "f1test/Users/" + first, Map.class).get("userName")).isEqualTo("f1dup");
    }

    @Test
    public void f2ListsTheFragmentsOfOneName() {
        String first = id(post("f2test", "f2one"));
        String second = id(post("f2test", "f2two"));

        Map<?, ?> list = rest.getForObject(FRAGMENTS + "f2test/Users", Map.class);
        assertThat(list.get("totalResults")).isEqualTo(2);
        List<Map<?, ?>> resources = (List<Map<?, ?>>) list.get("Resources");
        // The list order is not fixed, so the ids are compared in any order.
        assertThat(resources).extracting(r -> (Object) r.get("id")).containsExactlyInAnyOrder(first, second);
        for (Map<?, ?> resource : resources) {
            assertThat((String) ((Map<?, ?>) resource.get("meta")).get("location")).endsWith("/" + resource.get("id"));
        }
    }

    @Test
    public void f3GetsOneFragmentAndAnUnknownIdIs404() {
        String id = id(post("f3test", "f3one"));

        ResponseEntity<Map> found = rest.getForEntity(FRAGMENTS + "f3test/Users/" + id, Map.class);
        assertThat(found.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(found.getBody().get("userName")).isEqualTo("f3one");
        // An id of the same form that no fragment holds answers 404.
        assertThat(rest.getForEntity(FRAGMENTS + "f3test/Users/0123456789abcdef01234567", Map.class)
                .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    public void f4ReplacesAFragment() {
        String id = id(post("f4test", "f4one"));
        Map<String, Object> changed = fragment("f4one", "changed@example.com");
        // The body id must equal the path id; the next test shows a mismatch is a 400.
        changed.put("id", id);

        assertThat(put("f4test", id, changed).getStatusCode()).isEqualTo(HttpStatus.OK);
        Map<?, ?> found = rest.getForObject(FRAGMENTS + "f4test/Users/" + id, Map.class);
        assertThat(((List<Map<?, ?>>) found.get("emails")).get(0).get("value")).isEqualTo("changed@example.com");
    }

    @Test
    public void f4WithAnotherBodyIdIs400AndAnUnknownIdIs404() {
        String id = id(post("f4test", "f4two"));
        String unknown = "0123456789abcdef01234567";
        Map<String, Object> body = fragment("f4two", "other@example.com");
        body.put("id", unknown);

        // Body id differs from the path id: 400.
        assertThat(put("f4test", id, body).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // The path id is unknown, even though it now equals the body id: 404.
        assertThat(put("f4test", unknown, body).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        Map<?, ?> found = rest.getForObject(FRAGMENTS + "f4test/Users/" + id, Map.class);
        // After both refusals the stored email is still the one from creation, userName plus
        // "@example.com".
        assertThat(((List<Map<?, ?>>) found.get("emails")).get(0).get("value")).isEqualTo("f4two@example.com");
    }

    @Test
    public void f5DeletesOneFragmentOfItsNameOnly() {
        String id = id(post("f5test", "f5one"));
        String other = id(post("f5other", "f5two"));

        assertThat(delete(FRAGMENTS + "f5test/Users/" + id)).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(rest.getForEntity(FRAGMENTS + "f5test/Users/" + id, Map.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        // The id exists, but under f5other; deleting it under f5test is a 404, because the lookup
        // is scoped by fragment name.
        assertThat(delete(FRAGMENTS + "f5test/Users/" + other)).isEqualTo(HttpStatus.NOT_FOUND);
        // The fragment under its own name survives.
        assertThat(rest.getForEntity(FRAGMENTS + "f5other/Users/" + other, Map.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);
    }

    @Test
    public void f6DeletesEveryFragmentOfOneName() {
        post("f6test", "f6one");
        post("f6test", "f6two");

        // DELETE on the collection path, without an id, removes every fragment of that name.
        assertThat(delete(FRAGMENTS + "f6test/Users")).isEqualTo(HttpStatus.NO_CONTENT);
        Map<?, ?> list = rest.getForObject(FRAGMENTS + "f6test/Users", Map.class);
        // The emptied name still lists, with totalResults 0 and empty Resources rather than a 404.
        assertThat(list.get("totalResults")).isEqualTo(0);
        assertThat((List<?>) list.get("Resources")).isEmpty();
    }

    @Test
    public void f7ShowsTheShadowsOfAFragment() {
        String id = id(post("f7test", "f7one"));
        Map<String, Object> changed = fragment("f7one", "changed@example.com");
        changed.put("id", id);
        // Its status is not checked here; the f4 tests cover replacing.
        put("f7test", id, changed);

        // Shadows are addressed by fragment name and userName, not by id.
        ResponseEntity<List> shadows = rest.getForEntity(FRAGMENTS + "shadows/f7test/f7one", List.class);
        assertThat(shadows.getStatusCode()).isEqualTo(HttpStatus.OK);
        // One replace gives two shadows, newest first, each holding the fragment under "it": the
        // changed email, then the original.
        assertThat((List<Map<?, ?>>) shadows.getBody()).hasSize(2)
                .extracting(s -> (Object) ((List<Map<?, ?>>) ((Map<?, ?>) s.get("it")).get("emails")).get(0).get("value"))
                .containsExactly("changed@example.com", "f7one@example.com");
        assertThat(rest.getForEntity(FRAGMENTS + "shadows/f7test/nosuchuser", String.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    private ResponseEntity<Map> post(String fragmentName, String userName) {
        return rest.postForEntity(FRAGMENTS + fragmentName + "/Users", fragment(userName, userName + "@example.com"), Map.class);
    }

    private ResponseEntity<Map> put(String fragmentName, String id, Map<String, Object> body) {
        return rest.exchange(FRAGMENTS + fragmentName + "/Users/" + id, HttpMethod.PUT, new HttpEntity<>(body), Map.class);
    }

    private HttpStatus delete(String path) {
        // A null entity sends a DELETE with no body; only the status is returned.
        return rest.exchange(path, HttpMethod.DELETE, null, String.class).getStatusCode();
    }

    private static String id(ResponseEntity<Map> created) {
        // Asserts the 201 first, so a failed creation stops the test here rather than at a later
        // null id.
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        return (String) created.getBody().get("id");
    }

    /**
     * Returns a mutable map so callers can add an id: userName, a name with givenName "First " +
     * userName and familyName "Last", and one work email.
     */
    private static Map<String, Object> fragment(String userName, String email) {
        Map<String, Object> name = new HashMap<>();
        name.put("givenName", "First " + userName);
        name.put("familyName", "Last");
        Map<String, Object> fragment = new HashMap<>();
        fragment.put("userName", userName);
        fragment.put("name", name);
        fragment.put("emails", Collections.singletonList(mapOf("value", email, "type", "work")));
        return fragment;
    }

    /**
     * Builds a mutable map of exactly two entries; a repeated key leaves only the second value.
     */
    private static Map<String, Object> mapOf(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
