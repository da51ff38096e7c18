/*
 * Extends User and is stored in the same user collection. It adds a free-form dynamic attribute
 * map, left out of JSON when null, and a list of attribute beans that JSON ignores.
 */
package com.peldeza.attributes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.peldeza.persistence.domain.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="user")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DynamicUser extends User {
	private static final Logger log = LoggerFactory.getLogger(DynamicUser.class);

	@JsonIgnore
	List<GeneratedObjectAttributesBean> attributes;
	@JsonInclude(value=JsonInclude.Include.NON_NULL,content=JsonInclude.Include.NON_NULL)
	private Map<String, Object> dynamicAttributes;

	public DynamicUser() {
	}

	/**
	 * Copies the given user and starts with an empty map; the no-argument constructor leaves the
	 * map null.
	 */
	public DynamicUser(User u) {
		super(u);
		dynamicAttributes = new HashMap<>();
	}

	public List<GeneratedObjectAttributesBean> getAttributes() {
		return attributes;
	}

	/**
	 * Replaces the dynamicAttributes map; the list returned by getAttributes is not touched.
	 */
	public void setAttributes(Map<String, Object> attributes) {
		dynamicAttributes = attributes;
	}

	public Map<String, Object> getDynamicAttributes() {
		return dynamicAttributes;
	}
}
