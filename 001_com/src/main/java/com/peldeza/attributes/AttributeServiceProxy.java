/*
 * Wraps AttributeService so that each lookup for a user also records the policy script errors that
 * lookup produced. Each public lookup hands a fresh error map to the service, then
 * rememberRuntimeErrors stores a PolicyExecutionException under the user's id, or drops the entry
 * when the call had no errors. The map therefore reflects only each user's most recent call, and
 * the count, flag and message getters all read it.
 */
package com.peldeza.attributes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldeza.persistence.domain.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * single access point to retrieve entitled targets with user
 */
public class AttributeServiceProxy {
	private static final Logger log = LoggerFactory.getLogger(AttributeServiceProxy.class);
	private final AttributeService attributeService;
	private final ObjectMapper objectMapper;
	/**
	 * Holds an entry only for users whose latest lookup reported errors; a later lookup without
	 * errors for the same user removes it.
	 */
	private HashMap<String,PolicyExecutionException> runtimeErrorMap;//< userid, runtimeException>

	public AttributeServiceProxy(AttributeService attributeService, ObjectMapper objectMapper) {
		this.attributeService = attributeService;
		this.objectMapper = objectMapper;
		runtimeErrorMap = new HashMap<>();
	}

	public Set<String> getEntitledTargets(User user) {
		Map<String,Throwable> oneUserErrors = new HashMap<>();
		Set<String> entitledTargets = attributeService.getEntitledTargets(user,oneUserErrors);
		rememberRuntimeErrors(user,oneUserErrors);
		return entitledTargets;
	}

	public List<GeneratedObjectAttributesBean> getGeneratedObjectAttributesBean(User user) {
		return getGeneratedObjectAttributesBean(user,null);
	}

	/**
	 * Turns the service's attribute map into name/value beans and renders each value as a JSON
	 * string: a list of a and b becomes ["a","b"], and a plain string x becomes "x".
	 */
	public List<GeneratedObjectAttributesBean> getGeneratedObjectAttributesBean(User user, String target) {
		Map<String,Object> stringObjectMap = getAttributes(user,target);
		List<GeneratedObjectAttributesBean> generatedAttributesBeans = new ArrayList<>();
		for (String key : stringObjectMap.keySet()) {
			GeneratedObjectAttributesBean bean = new GeneratedObjectAttributesBean();
			bean.setAttributeName(key);
			try {
				bean.setAttributeValue(objectMapper.writeValueAsString(stringObjectMap.get(key)));
			} catch (JsonProcessingException e) {
				// A value Jackson cannot serialize does not stop the loop; that bean carries the
				// exception message instead of JSON.
				bean.setAttributeValue(e.getMessage());
				log.warn("cannot parse key: {} value: {}",key,stringObjectMap.get(key),e);
			}
			generatedAttributesBeans.add(bean);
		}
		return generatedAttributesBeans;
	}

	private Map<String,Object> getAttributes(User user,String target) {
		Map<String,Throwable> oneUserScriptErrors = new HashMap<>();
		Map<String,Object> stringObjectMap = attributeService.generateObjectAttributes(user,target,oneUserScriptErrors);
		rememberRuntimeErrors(user,oneUserScriptErrors);
		return stringObjectMap;
	}

	void rememberRuntimeErrors(User user,Map<String,Throwable> oneUserScriptErrors) {
		// Without a user there is no id to file errors under, so the errors are dropped.
		if (user!=null) {
			if (oneUserScriptErrors.size()>0) {
				runtimeErrorMap.put(user.getId(),new PolicyExecutionException(user.toStringShort()+": "+oneUserScriptErrors.size()+" policy error(s)",oneUserScriptErrors));
			} else {
				runtimeErrorMap.remove(user.getId());
			}
		}
	}

	public int getUserRuntimeErrorCount(String userid) {
		int retval = 0;
		PolicyExecutionException policyExecutionException = runtimeErrorMap.get(userid);
		if (policyExecutionException!=null) {
			retval = policyExecutionException.getScriptErrorCount();
		}
		return retval;
	}

	/**
	 * Counts users with recorded errors, not individual script errors.
	 */
	public int getRuntimeErrorCount() {
		return runtimeErrorMap.size();
	}

	public boolean encounteredRuntimeError(String userid) {
		return runtimeErrorMap.containsKey(userid);
	}

	/**
	 * Joins every stored message with a blank line between them; returns an empty string when no
	 * user has errors.
	 */
	public String getRuntimeErrorMessage() {
		StringBuilder retval = new StringBuilder();
		for (String runKey : runtimeErrorMap.keySet()) {
			retval.append(runtimeErrorMap.get(runKey).getMessage()).append("\n\n");
		}
		return retval.toString();
	}
}
