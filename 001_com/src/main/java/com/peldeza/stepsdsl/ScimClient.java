/*
 * Contract for reading single SCIM resources by location, either as a generic resource or as a
 * typed user. Both methods may fail with a URI syntax error, a SCIM error or a pipeline error.
 */
package com.peldeza.stepsdsl;

import com.unboundid.scim2.client.ScimService;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.UserResource;

import java.net.URISyntaxException;

public interface ScimClient {

    /**
     * Fetches the resource at location, resolving the connection from the instance name.
     */
    GenericScimResource retrieveGenericScimResource(String location, String instanceName) throws
                                                                                    URISyntaxException,
                                                                                    ScimException,
                                                                                    PipelineException;

    /**
     * Unlike the generic variant, the caller supplies the ScimService, so the connection is not
     * resolved here; the instance name is still passed alongside.
     */
    UserResource retrieveUserResource(String location, ScimService scimService, String instanceName) throws
                                                                                                URISyntaxException,
                                                                                                ScimException,
                                                                                                PipelineException;

}
