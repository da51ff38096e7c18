/*
 * Turns a user's attributes for one target into a SCIM action run through a capturing SCIM
 * service. AttributeService supplies the attribute map and ProvisionServiceUtils shapes it into a
 * GenericScimResource. The result is wrapped in a create action when the user has no fragment with
 * a meta location for the target, and in a replace action otherwise. Empty attribute sets and
 * resources that fail the fragment check surface as PipelineException.
 */
package com.peldeza.stepsdsl;

import com.peldeza.attributes.AttributeService;
import com.peldeza.network.CapturingScimService;
import com.peldeza.persistence.domain.User;
import com.peldeza.provision.ScimAction;
import com.peldeza.provision.ScimCreateUserAction;
import com.peldeza.provision.ScimReplaceAction;
import com.unboundid.scim2.common.GenericScimResource;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ProvisionService {
	private static final Logger               log
			                                            = LoggerFactory.getLogger(ProvisionService.class);
	private final        AttributeService     attributeService;
	private final        ProvisionServiceUtils provisionServiceUtils;

	@Autowired
	public ProvisionService(AttributeService attributeService, ProvisionServiceUtils provisionServiceUtils) {
		log.info("constructing ProvisionService");
		this.attributeService = attributeService;
		this.provisionServiceUtils = provisionServiceUtils;
	}

	/**
	 * Always builds a create action, even when the user already has a fragment for the target. The
	 * resource must yield at least one attribute and pass the fragment check first.
	 */
	public ScimAction previewCreateUserResource(
			User user,
			String target,
			CapturingScimService scimService) throws PipelineException {
		GenericScimResource genericScimResource = generateNewTargetUserResource(target,
		                                                                        user);
		validateGenericScimResource(genericScimResource);
		return new ScimCreateUserAction(scimService,genericScimResource);
	}

	public ScimAction provisionUserResource(
			User user,
			String target,
			CapturingScimService scimService,
			boolean forceUpdate) throws PipelineException {
		// A non-null location means the target already holds this user, so the stored fragment is
		// rebuilt with fresh attributes instead of creating a new resource.
		String location = getExistingFragmentLocation(user, target);
		ScimAction scimAction;
		if (location != null) {
			Assert.notNull(user.getFragment().get(target),"user target must not be null");
			GenericScimResource inputGenericScimResource = provisionServiceUtils
					.toGenericScimResource(user.getFragment().get(target));
			// The input text is captured before the update because the update works on the input
			// resource's own object node and can change it in place.
			String inputGenericScimResourceString = inputGenericScimResource.toString();
			GenericScimResource outputGenericScimResource = updateTargetUserResource(inputGenericScimResource,
			                                                                         target,
			                                                                         user);
			String outputGenericScimResourceString = outputGenericScimResource.toString();
			// The last argument is false only when forceUpdate is off and the serialized text is
			// unchanged. For example, forceUpdate=false with identical before and after strings
			// gives false, while any difference or forceUpdate=true gives true.
			if (!forceUpdate && inputGenericScimResourceString.equals
					(outputGenericScimResourceString)) {
				scimAction = new ScimReplaceAction(scimService,outputGenericScimResource,false);
			} else {
				scimAction = new ScimReplaceAction(scimService,outputGenericScimResource,true);
			}
		} else {
			//create new
			GenericScimResource genericScimResource = generateNewTargetUserResource(target,
			                                                                        user);
			// Only the create path runs this check; the replace path returns the updated resource
			// without it.
			validateGenericScimResource(genericScimResource);
			scimAction = new ScimCreateUserAction(scimService,genericScimResource);
		}
		return scimAction;
	}
	
	/**
	 * Building a fragment throws PipelineException for a resource it cannot handle; the
	 * placeholder name and the built fragment are both discarded.
	 */
	private void validateGenericScimResource(GenericScimResource genericScimResource) throws PipelineException {
		ScanClassifier.buildUserFragment(genericScimResource,
		                                 "unused");  //this is just to validate the resource - instanceName will not become target
	}

	private GenericScimResource updateTargetUserResource(
			GenericScimResource inputGenericScimResource,
			String target,
			User user) throws PipelineException {
		Map<String, Object> attributes = attributeService.getGeneratedObjectAttributesWithExceptions(user,target);
		return provisionServiceUtils.generateScimUser(inputGenericScimResource,attributes);
	}

	/**
	 * Returns null when the user has no fragment map, no fragment for the target, no meta, or a
	 * meta without a location; any of these sends provisionUserResource down the create path.
	 */
	private String getExistingFragmentLocation(User user, String target) {
		String retval = null;
		if (user.getFragment() != null &&
				user.getFragment().get(target) != null &&
				user.getFragment().get(target).getMeta() != null) {
			retval = user.getFragment().get(target).getMeta().getLocation();
		}
		return retval;
	}

	private GenericScimResource generateNewTargetUserResource(
			String target,
			User user) throws PipelineException {
		Map<String, Object> attributes = attributeService.getGeneratedObjectAttributesWithExceptions(user,target);
		if (attributes.size() > 0) {
			return provisionServiceUtils.generateScimUser(attributes);
		} else { //no values means do not provision
			throw new PipelineException("Cannot create new User on " + target + " because attribute policy generated no attributes.  Have you defined User attributes for " + target + "?");
		}
	}

	private boolean isEntitled(
			String instancename,
			FragmentMatchResult fragmentMatchResult) {
		//TODO entitlements for create
		return true;
	}
}
