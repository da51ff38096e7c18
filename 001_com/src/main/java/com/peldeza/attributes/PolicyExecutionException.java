/*
 * Pipeline exception that sums up one run's policy script errors. The constructor builds the
 * trimmed message, a REST map with status 0 for the superclass and a SCIM error map with status
 * 409, and records how many scripts failed.
 */
package com.peldeza.attributes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.peldeza.stepsdsl.PipelineException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

public class PolicyExecutionException extends PipelineException {
	private static final Logger log = LoggerFactory.getLogger(PolicyExecutionException.class);
	/**
	 * Kept out of JSON output and out of persisted documents.
	 */
	@JsonIgnore
	@Transient
	private final Map<String,Object> scimPrintableMessage;
	private final int scriptErrorCount;

	public PolicyExecutionException() {
		super();
		scimPrintableMessage = new HashMap<>();
		scriptErrorCount = 0;
	}

	/**
	 * Expects a non-null map, because its size is read and its entries are walked to build the
	 * REST map.
	 */
	public PolicyExecutionException(String message,Map<String,Throwable> scriptErrorList) {
		super(StackTracer.trimMessage(message,scriptErrorList));
		super.restPrintableStacktrace = StackTracer.getRESTprintableMessage(message,0,scriptErrorList);
		this.scimPrintableMessage = StackTracer.getSCIMErrorPrintableMessage(message,409,scriptErrorList);
		scriptErrorCount = scriptErrorList.size();
	}

	/**
	 * Ignores the argument and returns the map built with status 409.
	 */
	public Map<String,Object> getScriptErrorMap(int httpErrorCode) {
		return scimPrintableMessage;
	}

	public int getScriptErrorCount() {
		return scriptErrorCount;
	}

}
