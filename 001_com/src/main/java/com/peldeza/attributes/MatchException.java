/*
 * Warning-level pipeline exception for match failures; its three constructors pass the message,
 * the cause or both straight to PipelineWarnException.
 */
package com.peldeza.attributes;

import com.peldeza.stepsdsl.PipelineWarnException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchException extends PipelineWarnException {
	private static final Logger log = LoggerFactory.getLogger(MatchException.class);

	public MatchException(Throwable cause) {
		super(cause);
	}

	public MatchException(String message) {
		super(message);
	}

	public MatchException(String message,Throwable cause) {
		super(message,cause);
	}
}
