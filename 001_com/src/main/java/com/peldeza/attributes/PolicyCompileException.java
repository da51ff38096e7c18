/*
 * Terminating pipeline exception that keeps the per-script errors behind a compile failure and
 * formats them through StackTracer.
 */
package com.peldeza.attributes;

import com.peldeza.stepsdsl.PipelineTerminateException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyCompileException extends PipelineTerminateException {
	private static final Logger log = LoggerFactory.getLogger(PolicyCompileException.class);
	private final Map<String,Throwable> scriptErrorList;

	public PolicyCompileException(String message,Map<String,Throwable> scriptErrorList) {
		super(message);
		this.scriptErrorList = scriptErrorList;
	}

	/**
	 * Uses the raw constructor message and the caller's status, adding one trimmed stack trace per
	 * script.
	 */
	public Map<String,Object> getScriptErrorMap(int httpStatus) {
		return StackTracer.getRESTprintableMessage(super.getMessage(),httpStatus,scriptErrorList);
	}

	@Override
	public String getMessage() {
		// Returns "none" when the error map is null or empty.
		return StackTracer.trimMessage(super.getMessage(),scriptErrorList);
	}

	public Map<String,Throwable> getScriptErrorList() {
		return scriptErrorList;
	}
}
