/*
 * Mutable holder that carries the user, a user fragment, a step request/response and a boolean
 * result from one step to the next. Only setUser returns this for chaining, and the
 * request/response accessors are package-private.
 */
package com.peldeza.stepsdsl;

import com.peldeza.persistence.domain.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * holds the user, user fragment and results passed between steps
 */
public class StepWrapper {
    private static final Logger log = LoggerFactory.getLogger(StepWrapper.class);
    private User user;
    private UserFragment userFragment;
    private StepRequestResponse stepRequestResponse;
    /**
     * A primitive, so it reads false until setBooleanResult is called.
     */
    private boolean booleanResult;

    public User getUser() {
        return user;
    }

    public StepWrapper setUser(User user) {
        this.user = user;
        return this;
    }

    public void setUserFragment(UserFragment userFragment) {
        this.userFragment = userFragment;
    }

    public UserFragment getUserFragment() {
        return userFragment;
    }

    void setStepRequestResponse(StepRequestResponse stepRequestResponse) {
        this.stepRequestResponse = stepRequestResponse;
    }

    StepRequestResponse getStepRequestResponse() {
        return stepRequestResponse;
    }

    public void setBooleanResult(boolean booleanResult) {
        this.booleanResult = booleanResult;
    }

    public boolean getBooleanResult() {
        return booleanResult;
    }
}
