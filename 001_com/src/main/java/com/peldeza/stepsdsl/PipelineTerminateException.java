/*
 * Checked exception that carries a REST-printable map built by StackTracer alongside its message,
 * and it skips stack trace capture.
 */
package com.peldeza.stepsdsl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.peldeza.attributes.StackTracer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cannot continue executing pipeline if this exception is thrown
 */
public class PipelineTerminateException extends Exception {
    private static final Logger log = LoggerFactory.getLogger(PipelineTerminateException.class);
    @JsonIgnore
    private final Map<String, Object> restPrintableStacktrace;

    public PipelineTerminateException() {
        super();
        restPrintableStacktrace = new HashMap<>();
    }

    public PipelineTerminateException(String message, Throwable cause) {
        // The cause goes only into the REST map and is not passed to the superclass, so getCause()
        // returns null.
        super(message);
        this.restPrintableStacktrace = StackTracer.getRESTprintableMessage(message, 400, cause);
    }

    public PipelineTerminateException(Throwable cause) {
        this(null, cause);
    }

    public PipelineTerminateException(String message) {
        super(message);
        // With a message alone the map stays null, whereas the no-argument form uses an empty map.
        restPrintableStacktrace = null;
    }

    public Map<String, Object> getRESTprintableStacktrace() {
        return restPrintableStacktrace;
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
