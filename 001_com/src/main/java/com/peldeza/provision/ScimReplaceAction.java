/*
 * Replaces an existing user on a SCIM server, previewed as a PUT whose necessity the caller
 * decides; doAction sends the whole input resource and keeps the server's reply as the result.
 */
package com.peldeza.provision;

import com.peldeza.network.CapturingScimService;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimReplaceAction extends ScimAction {
	private static final Logger log = LoggerFactory.getLogger(ScimReplaceAction.class);

	public ScimReplaceAction(final CapturingScimService scimService, final GenericScimResource genericScimResource, final boolean actionNecessary) {
		super(scimService, genericScimResource, actionNecessary, "PUT");
	}

	@Override
	public GenericScimResource doAction() throws ScimException {
		// No endpoint path is passed here, unlike the create action; the library derives the
		// target from the input resource itself.
		resultGenericScimResource = scimService.replace(inputGenericScimResource);
		return resultGenericScimResource;
	}

}
