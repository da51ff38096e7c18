/*
 * Name/value pair for one generated attribute. The fields start with a capital letter, the
 * accessors use the usual attributeName and attributeValue bean names, and the value can be any
 * Object.
 */
package com.peldeza.attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratedObjectAttributesBean {
	private static final Logger log = LoggerFactory.getLogger(GeneratedObjectAttributesBean.class);
	private String AttributeName;
	private Object AttributeValue;

	public String getAttributeName() {
		return AttributeName;
	}

	public void setAttributeName(String attributeName) {
		AttributeName = attributeName;
	}

	public Object getAttributeValue() {
		return AttributeValue;
	}

	public void setAttributeValue(Object attributeValue) {
		AttributeValue = attributeValue;
	}
}
