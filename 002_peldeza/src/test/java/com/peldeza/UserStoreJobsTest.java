/*
 * Drives the /audited-users endpoints. Each test works on users named with its own prefix plus
 * System.nanoTime(), so tests can share a store without reading each other's users. saveUser posts
 * to auditedsave and returns the saved body, and later requests look the user up by its id,
 * firstname or userName. It is static and takes the template as an argument, so it needs no
 * instance of this class. userWithHrFragment instead stores an hr fragment and reads back the user
 * made from it. The lookup test writes straight into MongoDB collections through MongoTemplate and
 * drops them in a finally block.
 */
package com.peldeza;

import static org.assertj.core.api.Assertions.assertThat;

import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The jobs U1–U9 of /audited-users, each on users of its own.
 */
public class UserStoreJobsTest extends GatewayContextTest {

    /**
     * Used only by the lookup test to insert source documents directly and to drop their
     * collections afterwards.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Saves a new user through /audited-users/auditedsave; firstname and userName are the prefix
     * and a unique number.
     */
    static Map<String, Object> saveUser(TestRestTemplate rest, String prefix) {
        // nanoTime makes the name unique per call; for example, prefix U2 and 1234567 give
        // firstname U21234567 and userName u21234567.
        String name = prefix + System.nanoTime();
        Map<String, Object> user = new HashMap<>();
        user.put("userName", name.toLowerCase());
        user.put("firstname", name);
        user.put("lastname", "Tester");
        return saveUser(rest, user);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> saveUser(TestRestTemplate rest, Map<String, Object> user) {
        // Any status other than 200 fails the calling test here; the returned body carries the id
        // and the dates the server set.
        ResponseEntity<Map> saved = rest.postForEntity("/audited-users/auditedsave", user, Map.class);
        assertThat(saved.getStatusCode()).isEqualTo(HttpStatus.OK);
        return saved.getBody();
    }

    /** A user made by the hr policy's NewUser method from a fragment stored under hr, which links to it. */
    private Map<?, ?> userWithHrFragment(String prefix) {
        // The firstname doubles as the fragment's givenName and, lowercased, as its userName;
        // familyName Dyn is what the generated cn later ends with.
        String firstname = prefix + System.nanoTime();
        Map<String, Object> name = new HashMap<>();
        name.put("givenName", firstname);
        name.put("familyName", "Dyn");
        Map<String, Object> fragment = new HashMap<>();
        fragment.put("userName", firstname.toLowerCase());
        fragment.put("name", name);
        assertThat(rest.postForEntity("/api/v1/fragment/hr/Users", fragment, Map.class).getStatusCode())
                .isEqualTo(HttpStatus.CREATED);
        // The user made from the fragment is found by the givenName it was given as firstname.
        return rest.getForObject("/audited-users/findByFirstname?firstname=" + firstname, Map.class);
    }

    @Test
    public void findAndLookupAddsTheSourceDocumentsLinkedToTheUser() {   // U1
        Map<String, Object> user = saveUser(rest, "U1");
        // The response keys each source by M plus its collection name, for example Msrc_u1linked.
        String linked = "src_u1linked";
        String other = "src_u1other";
        try {
            // userid as DBDriverUserOperations.updateConnected writes it: the user's id as a String
            mongoTemplate.getCollection(linked).insert(new BasicDBObject("userid", user.get("id")).append("badge", 42));
            // Belongs to another userid, so this collection must not appear in the result.
            mongoTemplate.getCollection(other).insert(new BasicDBObject("userid", "someone else").append("badge", 7));

            Map<?, ?> found = rest.getForObject("/audited-users/findAndLookup?firstname=" + user.get("firstname"), Map.class);

            assertThat(found.get("id")).isEqualTo(user.get("id"));
            Map<?, ?> sources = (Map<?, ?>) found.get("userSourceMap");
            // containsExactly makes the check strict: the unlinked collection's key must be
            // absent, not just the linked one present.
            assertThat(new ArrayList<Object>(sources.keySet())).containsExactly("M" + linked);
            assertThat(((Map<?, ?>) sources.get("M" + linked)).get("badge")).isEqualTo(42);
        } finally {
            // Dropped even on failure, so later runs start without these documents.
            mongoTemplate.dropCollection(linked);
            mongoTemplate.dropCollection(other);
        }
    }

    @Test
    public void findByFirstnameAnswersTheUser() {   // U2
        Map<String, Object> user = saveUser(rest, "U2");
        Map<?, ?> found = rest.getForObject("/audited-users/findByFirstname?firstname=" + user.get("firstname"), Map.class);
        assertThat(found.get("id")).isEqualTo(user.get("id"));
    }

    @Test
    public void findOnceByFirstnameAnswersOneEntryPerNameAndNullForNone() {   // U3
        Map<String, Object> a = saveUser(rest, "U3a");
        Map<String, Object> b = saveUser(rest, "U3b");
        // Three comma-separated names with an unused one in the middle; the answer keeps the order
        // of the query.
        List<?> found = rest.getForObject("/audited-users/findOnceByFirstname?firstname="
                + a.get("firstname") + ",nobody" + System.nanoTime() + "," + b.get("firstname"), List.class);
        assertThat(found).hasSize(3);
        assertThat(((Map<?, ?>) found.get(0)).get("id")).isEqualTo(a.get("id"));
        // A name with no user yields a null entry rather than being left out, which keeps
        // positions aligned with the query.
        assertThat(found.get(1)).isNull();
        assertThat(((Map<?, ?>) found.get(2)).get("id")).isEqualTo(b.get("id"));
    }

    @Test
    public void auditedsaveSavesTheUserWithDatesAndAJaversCommit() {   // U4
        Map<String, Object> user = saveUser(rest, "U4");
        assertThat(user.get("id")).isNotNull();
        assertThat(user.get("createdAt")).isNotNull();
        assertThat(user.get("lastModifiedDate")).isNotNull();
        // A fresh user has exactly one snapshot after its first save.
        assertThat(rest.getForObject("/api/v1/usersnap?userid=" + user.get("id"), List.class)).hasSize(1);
        // Matched as raw text, so the spacing around the colon must be exactly as the endpoint
        // writes it.
        assertThat(rest.getForObject("/api/v1/person", String.class)).contains("\"cdoId\": \"" + user.get("id") + "\"");
    }

    @Test
    public void incrementuidSetsANewUid() {   // U5
        Map<String, Object> user = saveUser(rest, "U5");
        // Although this is a GET, it changes the stored uid; the read-back below shows the change
        // persisted.
        Map<?, ?> incremented = rest.getForObject("/audited-users/incrementuid/" + user.get("id"), Map.class);
        assertThat((String) incremented.get("uid")).startsWith("bogusuid");
        Map<?, ?> stored = rest.getForObject("/audited-users/findByFirstname?firstname=" + user.get("firstname"), Map.class);
        assertThat(stored.get("uid")).isEqualTo(incremented.get("uid"));
    }

    @Test
    public void findUserByUserNameAnswersTheUserOr404() {   // U6
        Map<String, Object> user = saveUser(rest, "U6");
        Map<?, ?> found = rest.getForObject("/audited-users/findUserByUserName?userName=" + user.get("userName"), Map.class);
        assertThat(found.get("id")).isEqualTo(user.get("id"));

        // A name no test saves, so the lookup misses.
        ResponseEntity<Map> missing = rest.getForEntity("/audited-users/findUserByUserName?userName=nobody" + System.nanoTime(), Map.class);
        assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // The 404 body carries the SCIM error schema in its schemas list.
        assertThat(missing.getBody().get("schemas").toString()).contains("urn:ietf:params:scim:api:messages:2.0:Error");
    }

    @Test
    public void findUserByIdAnswersTheUserOr404() {   // U7
        Map<String, Object> user = saveUser(rest, "U7");
        Map<?, ?> found = rest.getForObject("/audited-users/findUserById/" + user.get("id"), Map.class);
        assertThat(found.get("userName")).isEqualTo(user.get("userName"));

        ResponseEntity<Map> missing = rest.getForEntity("/audited-users/findUserById/nobody" + System.nanoTime(), Map.class);
        assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // In this 404 body, status is compared as the string 404, not as a number.
        assertThat(missing.getBody().get("status")).isEqualTo("404");
    }

    @Test
    public void findDynamicUserByUserNameAnswersFragmentsAndGeneratedAttributes() {   // U8
        Map<?, ?> user = userWithHrFragment("U8");
        Map<?, ?> dynamic = rest.getForObject("/audited-users/findDynamicUserByUserName?userName=" + user.get("userName"), Map.class);
        // The fragment map is keyed by instance name; its hr entry is the fragment that
        // userWithHrFragment stored.
        assertThat(((Map<?, ?>) ((Map<?, ?>) dynamic.get("fragment")).get("hr")).get("userName")).isEqualTo(user.get("userName"));
        // For example, firstname U8123 and familyName Dyn must give cn U8123 Dyn.
        assertThat(((Map<?, ?>) dynamic.get("dynamicAttributes")).get("cn")).isEqualTo(user.get("firstname") + " Dyn");
    }

    @Test
    public void findDynamicUserByFirstnameAnswersFragmentsAndGeneratedAttributes() {   // U9
        Map<?, ?> user = userWithHrFragment("U9");
        // Same checks as the userName variant, reached through the firstname lookup instead.
        Map<?, ?> dynamic = rest.getForObject("/audited-users/findDynamicUserByFirstname?firstname=" + user.get("firstname"), Map.class);
        assertThat(((Map<?, ?>) ((Map<?, ?>) dynamic.get("fragment")).get("hr")).get("userName")).isEqualTo(user.get("userName"));
        assertThat(((Map<?, ?>) dynamic.get("dynamicAttributes")).get("cn")).isEqualTo(user.get("firstname") + " Dyn");
    }
}
