/*
 * Fetches SCIM resources with the UnboundID SCIM 2 client. It either looks up the ScimService for
 * a named instance or uses one the caller passes in. Locations are parsed as URIs, so a malformed
 * location raises URISyntaxException before any request is made, and errors from the server
 * surface as ScimException.
 */
package com.peldeza.stepsdsl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.unboundid.scim2.client.ScimService;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.JsonUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JaxRsScimClient implements ScimClient {
    private static final Logger log = LoggerFactory.getLogger(JaxRsScimClient.class);
    private final ScimServiceManager scimServiceManager;

    @Autowired
    public JaxRsScimClient(ScimServiceManager scimServiceManager) {
        this.scimServiceManager = scimServiceManager;
    }

    @Override
    public GenericScimResource retrieveGenericScimResource(String location, String instanceName)
            throws URISyntaxException, ScimException, PipelineException {
        // The instance name only selects which service the manager hands back; the request itself
        // goes to the given location.
        ScimService scimService = scimServiceManager.getScimService(instanceName);
        //noinspection ConstantConditions
        return scimService.retrieve(new URI(location), GenericScimResource.class);
    }

    @Override
    public UserResource retrieveUserResource(String location, ScimService scimService, String instanceName) throws URISyntaxException, ScimException {
        //noinspection ConstantConditions
        GenericScimResource genericScimResource = scimService.retrieve(new URI(location), GenericScimResource.class);
        // May return null when the resource cannot be converted, so callers must check for it.
        return toUserResource(genericScimResource);
    }

    private UserResource toUserResource(GenericScimResource genericScimResource) {
        ObjectNode objectNode = genericScimResource.getObjectNode();
        try {
            // Converts the raw JSON node into a typed UserResource. On a Jackson failure the error
            // is logged at warn level and null is returned instead of throwing.
            return JsonUtils.nodeToValue(objectNode, UserResource.class);
        } catch (JsonProcessingException e) {
            log.warn("cannot parse GenericScimResource value", e);
            return null;
        }
    }

}
