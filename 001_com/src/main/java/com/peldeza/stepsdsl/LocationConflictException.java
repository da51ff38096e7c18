package com.peldeza.stepsdsl;

import com.unboundid.scim2.common.exceptions.ScimException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 409 request conflict.
 */
public class LocationConflictException extends ScimException {
    private static final Logger log = LoggerFactory.getLogger(LocationConflictException.class);

    /**
     * Always reports status 409 with the given detail, no SCIM type and the given cause.
     */
    public LocationConflictException(String detail, Throwable e) {
        super(409, null, detail, e);
    }
}
