/*
 * Spring sends any ScimException from any controller, subclasses included, to this handler, and
 * the response built here replaces that controller's result.
 */
package com.peldeza.restv1;

import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.ErrorResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Answers a ScimException thrown by a controller with its SCIM error and its HTTP status.
 */
@ControllerAdvice
public class ScimExceptionAdvice {
    private static final Logger log = LoggerFactory.getLogger(ScimExceptionAdvice.class);

    @ExceptionHandler(ScimException.class)
    public ResponseEntity<ErrorResponse> handleScimException(ScimException e) {
        ErrorResponse scimError = e.getScimError();
        log.debug("answering SCIM error {}: {}", scimError.getStatus(), scimError.getDetail());
        // HttpStatus.valueOf throws IllegalArgumentException for a code it does not know, so the
        // error's status must be a standard HTTP code.
        return new ResponseEntity<>(scimError, HttpStatus.valueOf(scimError.getStatus()));
    }
}
