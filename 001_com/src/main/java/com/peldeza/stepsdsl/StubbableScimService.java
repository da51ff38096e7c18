/*
 * Performs SCIM user reads against a caller-supplied ScimService and returns them as UserResource
 * objects.
 */
package com.peldeza.stepsdsl;

import com.unboundid.scim2.client.ScimService;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.UserResource;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StubbableScimService {
    private static final Logger log = LoggerFactory.getLogger(StubbableScimService.class);

    public UserResource retrieveAsUserResource(String userName, ScimService scimService) throws ScimException {
        // Reads from the Users endpoint, using userName as the resource id in the request path.
        return scimService.retrieveRequest("Users", userName).invoke(UserResource.class);
    }

    public UserResource retrieveLocation(String location, ScimService scimService) throws URISyntaxException,
            ScimException {
        // A malformed location throws URISyntaxException here, before any request is sent.
        URI uri = getUri(location);
        return scimService.retrieve(uri, UserResource.class);
    }

    URI getUri(String location) throws URISyntaxException {
        return new URI(location);
    }
}
