/*
 * Base for pipeline steps: a caller fills the public user and scimClient fields and then runs
 * doStep, which signals warnings by throwing PipelineWarnException.
 */
package com.peldeza.stepsdsl;

import com.peldeza.persistence.domain.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for all Pipeline Steps.
 */
public abstract class PipelineStep {
    private static final Logger log = LoggerFactory.getLogger(PipelineStep.class);

    public User user;
    public ScimClient scimClient;

    protected String getExistingFragmentLocation(User user, String target) {
        // Returns null when the user has no fragment map, no fragment for the target, or no meta
        // for it; the user itself must not be null.
        String retval = null;
        if (user.getFragment() != null) {
            if (user.getFragment().get(target) != null) {
                if (user.getFragment().get(target).getMeta() != null) {
                    retval = user.getFragment().get(target).getMeta().getLocation();
                }
            }
        }
        return retval;
    }

    /**
     * @throws PipelineWarnException throw PipelineWarnException for any warning
     */
    protected abstract void doStep() throws PipelineWarnException;

}
