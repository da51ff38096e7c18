/*
 * Checked exception for warnings raised by pipeline steps; it keeps the message and cause but
 * records no stack trace.
 */
package com.peldeza.stepsdsl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineWarnException extends Exception {
    private static final Logger log = LoggerFactory.getLogger(PipelineWarnException.class);

    public PipelineWarnException(String message, Throwable e) {
        super(message, e);
    }

    public PipelineWarnException(Throwable e) {
        super(e);
    }

    public PipelineWarnException(String message) {
        super(message);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
