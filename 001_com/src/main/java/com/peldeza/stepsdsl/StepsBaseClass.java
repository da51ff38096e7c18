/*
 * Base class for Groovy steps scripts. run copies the fragment and match result out of the script
 * binding into inherited fields and then calls the script's own scriptBody. The public DSL methods
 * each forward to a run-prefixed method inherited from StepsHolder, so script bodies call short
 * names such as skip or policyMatch. A caller must set the binding and collaborators and call init
 * before run, as StepRunner does.
 */
package com.peldeza.stepsdsl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.peldeza.persistence.domain.User;

import groovy.lang.Closure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Script class for using steps in groovy policy scripts
 * <p>The "steps" methods
 * {@link #runSkip}, {@link #runCreateNew}, etc. are defined in <code>StepsHolder</code><p>
 * <ul>
 * <li>{@link StepsHolder} - actual steps DSL implementation {@link StepsHolder#runSkip} {@link StepsHolder#runCreateNew} etc.
 * <li>this file - Contains the method call pass-through to the <code>run</code>... methods of {@link StepsHolder}.
 * It also contains the abstract <code>scriptBody</code> method, which is implemented in policy scripts.
 * </ul>
 */
public abstract class StepsBaseClass extends StepsHolder {
    private static final Logger log = LoggerFactory.getLogger(StepsBaseClass.class);

    /**
     * Implemented by each policy script; it holds the script's actual steps and is called once per
     * run.
     */
    public abstract void scriptBody();

    @Override
    public Object run() {
        // count is an inherited field bumped on every run of this script instance and returned as
        // the script's result, so it tallies runs across calls.
        count++;
        Object u = getBinding().getProperty("userFragment");
        // A null or differently typed binding value fails the instanceof check and leaves the
        // field holding whatever it had before.
        if (u instanceof UserFragment) {
            userFragment = (UserFragment) u;
        }
        Object mr = getBinding().getProperty("fragmentMatchResult");
        if (mr instanceof FragmentMatchResult) {
            fragmentMatchResult = (FragmentMatchResult) mr;
        }
        log.debug("counting..." + count);
        scriptBody();
        log.debug("scriptbody complete");
        return count;
    }

    public User createNewUser()
            throws PipelineException, PipelineTerminateException {
        return runCreateNewUser();
    }

    public User matchFragment(String mongoMatch)
            throws PipelineException, PipelineTerminateException {
        return runMatchFragment(mongoMatch);
    }

    public User policyMatch()
            throws PipelineException, PipelineTerminateException {
        // The no-argument form passes false for overridePriorMatch.
        return runPolicyMatch(false);
    }

    public User policyMatch(boolean overridePriorMatch)
            throws PipelineException, PipelineTerminateException {
        return runPolicyMatch(overridePriorMatch);
    }

    public User refreshFragment(String target)
            throws PipelineException, PipelineTerminateException {
        return runRefreshFragment(target);
    }

    public User refreshFragment(User user, String target)
            throws PipelineException, PipelineTerminateException {
        return runRefreshFragment(user, target);
    }

    public UserFragment lookupAttached(User user, String target)
            throws PipelineException, PipelineTerminateException {
        return runLookupAttached(user, target);
    }

    public UserFragment lookupAttached(String target)
            throws PipelineException, PipelineTerminateException {
        // Uses the matched user from the match result that run loaded from the binding; if nothing
        // has matched, whatever getMatchedUser returns is passed on as is.
        return runLookupAttached(fragmentMatchResult.getMatchedUser(), target);
    }

    public void detach(String target)
            throws PipelineException, PipelineTerminateException {
        runDetach(target);
    }

    public User refreshAllFragments(User user)
            throws PipelineException, PipelineTerminateException {
        return runRefreshAllFragments(user);
    }

    public void createReplace(String target, Closure closure)
            throws PipelineException, PipelineTerminateException {
        // The closure is never used, so this behaves exactly like createReplace(target).
        createReplace(target);
    }

    public void createReplace(String target)
            throws PipelineException, PipelineTerminateException {
        runCreateReplace(target);
    }

    public void createReplace(String target, boolean forceUpdate)
            throws PipelineException, PipelineTerminateException {
        runCreateReplace(target, forceUpdate);
    }

    public void createNew(String instanceName)
            throws PipelineException, PipelineTerminateException {
        runCreateNew(instanceName);
    }

    public void skip()
            throws SkipException {
        // Throws SkipException, which StepRunner lets through so only this entry stops while
        // others go on.
        runSkip();
    }

    public void skip(String message)
            throws SkipException {
        runSkip(message);
    }

    /** @see com.peldeza.stepsdsl.StepsHolder#runComputeChanges()
     */
    @Deprecated
    public void computeChanges() {
        runComputeChanges();
    }
    public boolean isChanged() throws PipelineException, PipelineTerminateException {
        // Forwards to runIsChanged with no argument, so the result comes from the state
        // StepsHolder already holds for this run.
        return runIsChanged();
    }
    public String toJson(Object o) throws JsonProcessingException {
        return runToJson(o);
    }
}
