/*
 * Throwable that carries only a message. Because it extends Throwable directly, catch (Exception)
 * blocks do not catch it.
 */
package com.peldeza.stepsdsl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SkipException extends Throwable {
    private static final Logger log = LoggerFactory.getLogger(SkipException.class);

    SkipException(String message) {
        super(message);
    }
}
