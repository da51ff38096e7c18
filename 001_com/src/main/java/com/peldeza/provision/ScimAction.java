package com.peldeza.provision;

import com.peldeza.network.CapturingScimService;
import com.peldeza.network.SimpleHttpRequest;
import com.peldeza.stepsdsl.PipelineException;
import com.unboundid.scim2.client.ScimService;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action on SCIM provisioning server, e.g., CreateUser, ReadUser...
 */
public abstract class ScimAction {
	private static final Logger log = LoggerFactory.getLogger(ScimAction.class);
	private final String                     method;
	protected final        String            location;
	/**
	 * scimService is held as a plain ScimService, although the constructor only accepts a
	 * CapturingScimService.
	 */
	protected              ScimService       scimService;
	protected              GenericScimResource inputGenericScimResource;
	protected              GenericScimResource resultGenericScimResource;
	private final boolean                    actionNecessary;

	/**
	 * @param scimService           - the scimservice to perform the action upon when {@link #doAction()} is called
	 * @param genericScimResource   - the input parameter to the scim action - may describe a new user, partial modifications of a user, etc
	 * @param actionNecessary       - is this a created/modified user or nothing?
	 * @param method                - the HTTP method this action uses
	 */
	ScimAction(final CapturingScimService scimService, final GenericScimResource genericScimResource, final boolean actionNecessary, String method) {
		this.scimService = scimService;
		// The service URI is read once here, so location keeps the value the service had when this
		// action was built.
		this.location = scimService.getUri();
		this.inputGenericScimResource = genericScimResource;
		this.actionNecessary = actionNecessary;
		this.method = method;
	}

	/**
	 * Implementations store their result in resultGenericScimResource, so
	 * getResultGenericScimResource() stays null until this has run.
	 */
	public abstract GenericScimResource doAction() throws ScimException;

	/**
	 * simulate a provisioning request as close as possible to the real thing
	 *
	 * @return an object containing the method, uri, and user json that would be sent to the scim service
	 * @throws PipelineException if the request URI cannot be built
	 */
	public SimpleHttpRequest previewAction() throws PipelineException {
		SimpleHttpRequest simpleHttpRequest = new SimpleHttpRequest();
		simpleHttpRequest.setMethod(method);
		simpleHttpRequest.setActionNecessary(actionNecessary);
		// Declared outside the try so the PipelineException message can include the URI that
		// failed to parse.
		String uriString = null;
		try {
			String id = "";
			if (inputGenericScimResource != null) {
				if (inputGenericScimResource.getId() != null) {
					id = inputGenericScimResource.getId();
				}
			}
			uriString = location + "/Users/" + id;
			simpleHttpRequest.setUri(new URI(uriString));
			simpleHttpRequest.setBody(inputGenericScimResource != null ? inputGenericScimResource.toString() : null);
			return simpleHttpRequest;
		} catch (URISyntaxException e) {
			throw new PipelineException("Cannot create URI from: " + uriString, e);
		}
	}

	public GenericScimResource getInputGenericScimResource() {
		return inputGenericScimResource;
	}

	public GenericScimResource getResultGenericScimResource() {
		return resultGenericScimResource;
	}

	/**
	 * False means the user needs no create or change, but previewAction() still builds a full
	 * request.
	 */
	public boolean isActionNecessary() {
		return actionNecessary;
	}
}
