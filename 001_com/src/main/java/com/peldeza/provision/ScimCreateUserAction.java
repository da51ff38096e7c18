/*
 * Creates a user on a SCIM server, previewed as a POST that is always marked necessary; doAction
 * sends the input resource to "/Users".
 */
package com.peldeza.provision;

import com.peldeza.network.CapturingScimService;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimCreateUserAction extends ScimAction {
	private static final Logger log = LoggerFactory.getLogger(ScimCreateUserAction.class);

	public ScimCreateUserAction(final CapturingScimService scimService, final GenericScimResource genericScimResource) {
		super(scimService, genericScimResource, true, "POST");
	}

	@Override
	public GenericScimResource doAction() throws ScimException {
		// Stores the server's returned resource so getResultGenericScimResource reflects it;
		// before any call that getter returns null.
		resultGenericScimResource = scimService.create("/Users", inputGenericScimResource);
		return resultGenericScimResource;
	}

}
