/*
 * ScimRoundTripTest checks, field by field, that a downstream SCIM user survives ScanClassifier's
 * conversion into a UserFragment and ProvisionServiceUtils' conversion back into a
 * GenericScimResource. It also checks that a blank userName is refused.
 */
package com.peldeza.stepsdsl;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.unboundid.scim2.common.GenericScimResource;

import org.junit.Test;

public class ScimRoundTripTest {

    private static final String ENTERPRISE = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User";

    @Test
    public void downstreamScimUserIsStoredAndWrittenBackWithItsValues() throws Exception {
        String downstream = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\",\"" + ENTERPRISE + "\"],"
                            + "\"id\":\"42\",\"userName\":\"bjensen\","
                            + "\"name\":{\"givenName\":\"Barbara\",\"familyName\":\"Jensen\"},"
                            + "\"emails\":[{\"value\":\"bjensen@example.com\",\"type\":\"work\",\"primary\":true}],"
                            + "\"groups\":[{\"value\":\"g1\",\"$ref\":\"https://example.com/Groups/g1\",\"display\":\"Admins\"}],"
                            + "\"meta\":{\"resourceType\":\"User\",\"created\":\"2011-08-01T18:29:49.793Z\","
                            + "\"location\":\"https://example.com/Users/42\"},"
                            + "\"" + ENTERPRISE + "\":{\"employeeNumber\":\"701984\"}}";

        // The fragment id joins the instance name and the downstream id with an underscore, so hr
        // and 42 give hr_42.
        UserFragment fragment = ScanClassifier.buildUserFragmentFromDownstream(downstream, "hr");

        assertThat(fragment.getId()).isEqualTo("hr_42");
        assertThat(fragment.getExternalId()).isEqualTo("42");
        assertThat(fragment.getInstanceName()).isEqualTo("hr");
        assertThat(fragment.getVmeta().getLastRefreshed()).isNotNull();
        assertThat(fragment.getName().getFamilyName()).isEqualTo("Jensen");
        assertThat(fragment.getGroups().get(0).getRef()).isEqualTo("https://example.com/Groups/g1");
        assertThat(fragment.getMeta().getCreated().getYear()).isEqualTo(2011);
        // The stored key is the extension URN without the dot of 2.0. The written-back resource
        // carries this same dotless key, not the original URN.
        String storedExtensionKey = "urn:ietf:params:scim:schemas:extension:enterprise:20:User";
        assertThat(fragment.getExt()).containsKey(storedExtensionKey);

        GenericScimResource written = new ProvisionServiceUtils().toGenericScimResource(fragment);
        JsonNode node = written.getObjectNode();

        // The written id is the downstream id 42 again, not the stored hr_42.
        assertThat(node.path("id").asText()).isEqualTo("42");
        assertThat(node.path("userName").asText()).isEqualTo("bjensen");
        assertThat(node.path("name").path("givenName").asText()).isEqualTo("Barbara");
        assertThat(node.path("emails").get(0).path("value").asText()).isEqualTo("bjensen@example.com");
        assertThat(node.path("emails").get(0).path("primary").asBoolean()).isTrue();
        assertThat(node.path("groups").get(0).path("$ref").asText()).isEqualTo("https://example.com/Groups/g1");
        assertThat(node.path("groups").get(0).path("display").asText()).isEqualTo("Admins");
        assertThat(node.path(storedExtensionKey).path("employeeNumber").asText()).isEqualTo("701984");
        // Fields that only the fragment keeps are left out of the written resource, and so is
        // externalId.
        assertThat(node.has("userid") || node.has("vmeta") || node.has("instanceName") || node.has("externalId")).isFalse();
    }

    @Test
    public void fragmentWithoutUserNameIsRefused() {
        try {
            // A userName of two spaces counts as empty and is refused with a PipelineException
            // whose message asks for a non-empty userName.
            ScanClassifier.buildUserFragmentFromDownstream("{\"id\":\"7\",\"userName\":\"  \"}", "hr");
            throw new AssertionError("a blank userName must be refused");
        } catch (PipelineException e) {
            assertThat(e.getMessage()).contains("Non-empty userName");
        }
    }
}
