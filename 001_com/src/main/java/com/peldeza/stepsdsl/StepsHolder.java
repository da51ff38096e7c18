/*
 * Groovy Script base class whose run-prefixed methods are the operations a Steps DSL script calls
 * for one scanned user fragment. Each operation wraps its work in a Step lambda and passes it to
 * executeStep. executeStep records a StepRequestResponse and tags on the shared
 * FragmentMatchResult, sets logging MDC keys, runs the lambda and turns failures into
 * PipelineException or PolicyExecutionException. Results come back through a fresh StepWrapper per
 * call. The chained setters inject the collaborators and scan state, and init must run before any
 * step so each step's capture key carries the script's id. Matching steps replace
 * fragmentMatchResult, so later steps work on the updated result.
 */
package com.peldeza.stepsdsl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.peldeza.attributes.PolicyExecutionException;
import com.peldeza.network.CapturingScimService;
import com.peldeza.network.RequestResponse;
import com.peldeza.persistence.domain.User;
import com.peldeza.provision.ScimAction;
import com.peldeza.settings.ApplicationSettings;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;

import groovy.lang.Script;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;

import javax.ws.rs.ProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.Assert;

/**
 * basic class for a compiled groovy script that houses functions called in the user Steps DSL scripts.  Each of the functions
 * callable in the Steps DSL eventually calls a corresponding instance method in this class.
 *
 * @see Script
 */
public abstract class StepsHolder extends Script {
    private static final Logger log = LoggerFactory.getLogger(StepsHolder.class);

    /**
     * Fragment produced by the current scan. Policy matching and new-user creation classify it,
     * and attachScanningFragment stores it on the matched user under the scanned instance name.
     */
    protected UserFragment userFragment;
    /**
     * Shared result that every step records into. runMatchFragment, runPolicyMatch and
     * runCreateNewUser replace it with the instance the classifier returns, so later steps see the
     * new one. executeStep dereferences it directly, so it must be set before any step runs.
     */
    protected FragmentMatchResult fragmentMatchResult;
    /**
     * Supplies the save flag that gates every write, the scanned instance name that write steps
     * refuse to target, and the script name used in ids and error messages.
     */
    protected ScanIntentions scanIntentions;
    /**
     * First part of the id built by init.
     */
    protected int count;

    // helper functions -used in DSLs- start with run
    void runSkip() throws SkipException {
        throw new SkipException("skipped");
    }

    /**
     * The message is prefixed, e.g. runSkip("no email") throws a SkipException with message
     * "skipped: no email".
     */
    void runSkip(String message) throws SkipException {
        throw new SkipException("skipped: " + message);
    }

    // helper functions - used in DSLs- start with run
    String runToJson(Object object) throws JsonProcessingException {
        return scanClassifier.printJson(object);
    }

    /**
     * Previews creating the current user's resource on another instance. Only when saving and the
     * preview shows work to do does it perform the action and replace that instance's fragment
     * with one built from the returned resource. A null returned resource leaves the stored
     * fragment untouched.
     */
    void runCreateNew(final String instanceName) throws PipelineException, PipelineTerminateException {
        String stepName = "createNew " + instanceName;

        Step createNew = stepWrapper -> {
            // The checks run inside the lambda, so a failed assert reaches executeStep as a
            // RuntimeException and becomes a PolicyExecutionException naming the script and step.
            Assert.notNull(fragmentMatchResult.getUser(), stepName + "\n  user cannot be null");
            Assert.notNull(instanceName, stepName + "\n  instanceName cannot be null");
            // Writing back to the instance that was just scanned is refused.
            Assert.isTrue(!instanceName.equals(fragmentMatchResult.getScanIntentions().getInstanceName()),
                    "createNew cannot be executed against the scanned instance: " + instanceName);

            try {
                CapturingScimService scimService = serviceManager.getCapturingScimService(instanceName, true);
                ScimAction scimAction = provisionService.previewCreateUserResource(
                        fragmentMatchResult.getUser(),
                        instanceName,
                        scimService);
                // The preview is recorded even in a non-saving run, so a dry run still reports
                // what would be sent.
                stepWrapper.getStepRequestResponse().setPreviewAction(scimAction.previewAction());
                if (scanIntentions.isSave() && scimAction.isActionNecessary()) {
                    GenericScimResource resultGenericScimResource = scimAction.doAction();
                    if (resultGenericScimResource != null) {
                        scanClassifier.replaceFragment(fragmentMatchResult, instanceName,
                                ScanClassifier.buildUserFragment(resultGenericScimResource,
                                        instanceName));
                    }
                }
            } catch (ProcessingException pe) {
                // Always throws, so on this path control never reaches the return below.
                rethrowConnectionRefusedAsPipelineException(instanceName, pe);
            } catch (ScimException e) {
                // The helper always throws; its StepWrapper return type only lets it stand in a
                // return statement.
                return rethrowScimExceptionAsPipelineException(e);
            }

            return stepWrapper;
        };
        executeStep(createNew, new StepWrapper(), stepName);
    }

    void runCreateReplace(final String instanceName) throws PipelineException, PipelineTerminateException {
        // Delegates with forceUpdate false, so the step name carries no " forceUpdate" suffix.
        runCreateReplace(instanceName, false);
    }

    /**
     * Uses the same guards as runCreateNew but provisions through provisionUserResource with
     * forceUpdate passed on. On success it saves the built fragment as a provisioned fragment of
     * the user and puts the saved copy into the user's fragment map, keyed by the instance name
     * the saved fragment reports.
     */
    void runCreateReplace(final String instanceName, boolean forceUpdate) throws PipelineException, PipelineTerminateException {
        String stepName = "createReplace " + instanceName + (forceUpdate ? " forceUpdate" : "");

        Step createReplace = stepWrapper -> {
            Assert.notNull(fragmentMatchResult.getUser(), stepName + "\n  user cannot be null");
            Assert.notNull(instanceName, stepName + "\n  instanceName cannot be null");
            Assert.isTrue(!instanceName.equals(fragmentMatchResult.getScanIntentions().getInstanceName()),
                    "createReplace cannot be executed against the scanned instance: " + instanceName);
            try {
                CapturingScimService scimService = serviceManager.getCapturingScimService(instanceName, true);
                ScimAction scimAction = provisionService.provisionUserResource(
                        fragmentMatchResult.getUser(),
                        instanceName,
                        scimService,
                        forceUpdate);
                stepWrapper.getStepRequestResponse().setPreviewAction(scimAction.previewAction());
                if (scanIntentions.isSave() && scimAction.isActionNecessary()) {
                    GenericScimResource resultGenericScimResource = scimAction.doAction();
                    if (resultGenericScimResource != null) {
                        UserFragment savedUserFragment = scanClassifier.saveProvisionedFragment(
                                fragmentMatchResult.getUser(),
                                ScanClassifier.buildUserFragment(resultGenericScimResource,
                                        instanceName));
                        fragmentMatchResult.getUser()
                                .getFragment()
                                .put(savedUserFragment.getInstanceName(),
                                        savedUserFragment);
                    }
                }
            } catch (ProcessingException pe) {
                rethrowConnectionRefusedAsPipelineException(instanceName, pe);
            } catch (ScimException e) {
                rethrowScimExceptionAsPipelineException(e);
            }

            return stepWrapper;
        };
        executeStep(createReplace, new StepWrapper(), stepName);
    }

    UserFragment runLookupAttached(final User user, final String instanceName)
            throws PipelineException, PipelineTerminateException {
        // The name is built before the null check so a null user still gives a readable step name,
        // e.g. "lookupAttached null target".
        String stepName = "lookupAttached " + (user != null ? user.getUserName() : "null") + " " + instanceName;

        Step lookupAttached = stepWrapper -> {
            Assert.notNull(user, stepName + "\n  user cannot be null");
            Assert.notNull(instanceName, stepName + "\n  instanceName cannot be null");
            RefreshDriver refreshDriver = stepsDriverFactory.createRefreshDriver(
                    user,instanceName,serviceManager,fragmentForkJoinPool,
                    applicationSettings);
            UserFragment uf = refreshDriver.lookupAttached();
            // The looked-up fragment travels back to the caller through the wrapper.
            stepWrapper.setUserFragment(uf);
            return stepWrapper;
        };
        return executeStep(lookupAttached, new StepWrapper(), stepName).getUserFragment();
    }

    void runDetach(final String target) throws PipelineException, PipelineTerminateException {

        String stepName = "detach " + target;
        Step detach = stepWrapper -> {
            Assert.notNull(target, stepName + "\n  target cannot be null");
            // Outside a saving run the step only records itself and changes nothing.
            if (scanIntentions.isSave()) {
                // Passes null as the replacement for the target's fragment on the shared result.
                scanClassifier.replaceFragment(fragmentMatchResult, target, null);
            }

            return stepWrapper;
        };
        executeStep(detach, new StepWrapper(), stepName);
    }

    User runRefreshFragment(final String target) throws PipelineException, PipelineTerminateException {
        // Uses the user currently held by fragmentMatchResult, which may be null; the null check
        // inside the step then fails.
        return runRefreshFragment(fragmentMatchResult.getUser(), target);
    }

    User runRefreshFragment(final User user, final String instanceName) throws PipelineException, PipelineTerminateException {

        String stepName = "refreshFragment " + (user != null ? user.getUserName() : "null") + " " + instanceName;
        Step refresh = stepWrapper -> {
            Assert.notNull(user, stepName + "\n  user cannot be null");
            Assert.notNull(instanceName, stepName + "\n  instanceName cannot be null");
            stepWrapper.setUser(user);
            try {
                RefreshDriver refreshDriver = stepsDriverFactory.createRefreshDriver(
                        user,
                        instanceName,
                        serviceManager,
                        fragmentForkJoinPool, applicationSettings);
                refreshDriver.refreshTarget();
            }catch (PipelineWarnException e) {
                fragmentMatchResult.addPipelineWarning(stepName + ": " + e.getMessage());
            }
            return stepWrapper;
        };
        return executeStep(refresh, new StepWrapper(), stepName).getUser();
    }

    User runRefreshAllFragments(final User user) throws PipelineException, PipelineTerminateException {

        String stepName = "refreshAllFragments " + (user != null ? user.getUserName() : "null");
        Step refreshAll = stepWrapper -> {
            Assert.notNull(user, stepName + "\n  user cannot be null");
            stepWrapper.setUser(user);
            RefreshDriver refreshDriver = stepsDriverFactory.createRefreshDriver(
                    user,
                    "",
                    serviceManager,
                    fragmentForkJoinPool, applicationSettings);

            // Each collected warning is prefixed with the step name, e.g. "refreshAllFragments
            // <userName>: <message>".
            List<PipelineWarnException> pipelineWarnExceptions = refreshDriver.refreshFragments();
            for (PipelineWarnException pipelineWarnException : pipelineWarnExceptions) {
                fragmentMatchResult.addPipelineWarning(stepName + ": " + pipelineWarnException.getMessage());
            }
            return stepWrapper;
        };
        return executeStep(refreshAll, new StepWrapper(), stepName).getUser();
    }

    User runMatchFragment(String mongoMatch) throws PipelineException, PipelineTerminateException {
        String stepName = "matchFragment";
        log.debug("matching: " + mongoMatch);
        Step matchFragment = stepWrapper -> {
            // Replaces the shared result with the classifier's, so the matched user it carries
            // drives attachScanningFragment and later steps.
            fragmentMatchResult = scanClassifier.matchExistingUser(fragmentMatchResult, mongoMatch);
            return attachScanningFragment(stepWrapper);
        };
        return executeStep(matchFragment, new StepWrapper(), stepName).getUser();
    }

    User runPolicyMatch(boolean overridePriorMatch) throws PipelineException, PipelineTerminateException {
        String stepName = "policyMatch" + (overridePriorMatch ? " overridePriorMatch" : "");
        Step policyMatch = stepWrapper -> {
            // overridePriorMatch is passed through to the classifier unchanged.
            fragmentMatchResult = scanClassifier.policyMatchExistingUser(userFragment, fragmentMatchResult, overridePriorMatch);
            return attachScanningFragment(stepWrapper);
        };
        return executeStep(policyMatch, new StepWrapper(), stepName).getUser();
    }

    /**
     * Returns the matched user through the wrapper, which may be null. When a user exists, the
     * scanned fragment is put into its fragment map under the scanned instance name.
     */
    private StepWrapper attachScanningFragment(final StepWrapper stepWrapper) {
        User matchedUser = fragmentMatchResult.getMatchedUser();
        stepWrapper.setUser(matchedUser);
        if (matchedUser != null) {
            matchedUser.getFragment().put(scanIntentions.getInstanceName(), userFragment);
        }
        return stepWrapper;
    }

    User runCreateNewUser() throws PipelineException, PipelineTerminateException {
        String stepName = "createNewUser";
        Step createNewUser = stepWrapper -> {
            fragmentMatchResult = scanClassifier.policyCreateNewUser(userFragment, fragmentMatchResult);
            // saveNewUser runs only in a saving run and only when the classifier produced a new
            // user; either way the wrapper returns that user, which may be null.
            if (scanIntentions.isSave() && fragmentMatchResult.getNewUser() != null) {
                scanClassifier.saveNewUser(fragmentMatchResult);
            }
            stepWrapper.setUser(fragmentMatchResult.getNewUser());
            return stepWrapper;
        };
        return executeStep(createNewUser, new StepWrapper(), stepName).getUser();
    }

    void runComputeChanges() {
        String stepName = "computeChanges";
    }

    boolean runIsChanged() throws PipelineException, PipelineTerminateException {
        String stepName = "isChanged";
        Step isChanged = stepWrapper -> {
            // The comparison result travels back as the wrapper's boolean.
            stepWrapper.setBooleanResult(scanClassifier.javersCompareProcessedToExisting(fragmentMatchResult));
            return stepWrapper;
        };
        return executeStep(isChanged, new StepWrapper(), stepName).getBooleanResult();
    }

    /**
     * Runs one step and adds its StepRequestResponse to the shared result before the step runs. A
     * failed step therefore still appears in the list, without its finished flag set.
     */
    private StepWrapper executeStep(Step step, StepWrapper stepWrapper, String stepName) throws PipelineException, PipelineTerminateException {
        Assert.notNull(stepName,"stepName must not be null");
        StepRequestResponse stepRequestResponse = new StepRequestResponse(stepName);
        try {
            if (fragmentMatchResult.getUser() != null) {
                // The user name enters the logging context only when a user exists; the finally
                // block removes it either way.
                MDC.put("userName", fragmentMatchResult.getUser().getUserName());
            }
            MDC.put("stepName", stepName);
            // stepID ties captured HTTP traffic to this step. For count 3 and script S it reads
            // "3_<uuid>_S_detach target". If init has not run, id is null and the key starts with
            // "null_".
            MDC.put("stepID", id + "_" + stepName);
            log.info("START  execute step {}", stepName);
            fragmentMatchResult.addTag("START-" + stepName);
            fragmentMatchResult.addStepRequestResponse(stepRequestResponse);
            stepWrapper.setStepRequestResponse(stepRequestResponse);
            // Counting warnings before the call lets the step be flagged when it added any, e.g. 2
            // before and 3 after sets warningsGenerated.
            int warningsize = fragmentMatchResult.getPipelineWarnings().size();
            StepWrapper results = step.call(stepWrapper);
            fragmentMatchResult.addTag("FINISH-" + stepName);
            log.info("FINISH execute step {}", stepName);
            stepRequestResponse.setFinished(true);
            if (fragmentMatchResult.getPipelineWarnings().size() > warningsize) {
                stepRequestResponse.setWarningsGenerated(true);
            }
            return results;
        } catch (RuntimeException e) {
            Map<String, Throwable> errMap = new HashMap<>();

            errMap.put(scanIntentions.getScriptName(), e);
            throw new PolicyExecutionException(scanIntentions.getScriptName() + " Failed\n    in " + MDC.get("stepName"), errMap);
        } catch (PipelineException pe) {
            // When the exception carries a cause message, it is appended after a blank line under
            // "caused by:".
            if (pe.getCauseMessage() == null) {
                throw new PipelineException("step failed: [" + MDC.get("stepName") + "] because:\n" + pe.getMessage(), pe);
            } else {
                throw new PipelineException(
                        "step failed: [" + MDC.get("stepName") + "] because:\n" +
                        pe.getMessage() +
                        "\n\ncaused by:\n" +
                        pe.getCauseMessage(), pe);
            }
        } finally {
            // showCaptured reads stepID from the MDC, so it must run before the keys are removed.
            // It runs on success and failure alike.
            showCaptured(stepRequestResponse);
            MDC.remove("userName");
            MDC.remove("stepID");
            MDC.remove("stepName");
        }
    }

    /**
     * Attaches to the step the HTTP exchanges the service manager returns for this step's id, only
     * when there is at least one, and logs each at trace level. A null list is logged as "0".
     */
    private void showCaptured(StepRequestResponse stepRequestResponse) {
        String stepID = MDC.get("stepID");
        if (stepID != null) {
            List<RequestResponse> httpList = serviceManager.getRemoveRequestResponseList(stepID);
            log.debug("Captured downstream request/responses: {} Remaining Cached: {}",
                    httpList != null ? httpList.size() : "0",
                    serviceManager.getRequestResponseSize());
            if (httpList != null) {
                for (RequestResponse requestResponse : httpList) {
                    log.trace("captured http= {}", requestResponse.toString());
                }
                if (httpList.size() > 0) {
                    stepRequestResponse.setRequestResponses(httpList);
                }
            }
        } else {
            log.warn("stepID should not be null!  stepName={}", stepRequestResponse.getStepName());
        }
    }

    /**
     * Must be called before the first step. The random UUID keeps ids distinct across runs that
     * share the same count and script name.
     */
    public void init() {
        id = count + "_" + UUID.randomUUID() + "_" + scanIntentions.getScriptName();
    }

    /**
     * Turns a JAX-RS processing failure into a PipelineException naming the instance's SCIM URL.
     * When the failure has a cause, that cause is chained and its toString is shown; otherwise the
     * processing exception's own message is appended and it is chained itself.
     */
    private void rethrowConnectionRefusedAsPipelineException(String provisionTargetName, ProcessingException runt)
            throws PipelineException {
        String message;
        if (provisionTargetName != null) {
            message = "I/O Error connecting to: " + applicationSettings.getScimURL(provisionTargetName);
        } else {
            message = "I/O Error";
        }
        if (runt.getCause() != null) {
            throw new PipelineException(message + "  [root cause is: " +
                                        runt.getCause().toString() +
                                        "]", runt.getCause());
        } else {
            throw new PipelineException(message + " " + runt.getMessage(), runt);
        }
    }

    private StepWrapper rethrowScimExceptionAsPipelineException(ScimException e) throws PipelineException {
        // The SCIM error's string form follows a newline in the message.
        String message = "SCIM Exception:\n" + e.getScimError();
        throw new PipelineException(message, e);
    }

    /**
     * Built by init; the prefix of every step's stepID.
     */
    private String id;
    private ForkJoinPool fragmentForkJoinPool;
    /**
     * Supplies capturing SCIM services per instance and holds the captured request/responses that
     * showCaptured reads back.
     */
    private ScimServiceManager serviceManager;
    private StepsDriverFactory stepsDriverFactory;
    private ScanClassifier scanClassifier;
    private UserFragmentWriter userFragmentWriter;
    private ProvisionService provisionService;
    private ApplicationSettings applicationSettings;

    /**
     * Each setter returns this, so a new instance can be configured in one chain before init.
     */
    StepsHolder setProvisionService(ProvisionService provisionService) {
        this.provisionService = provisionService;
        return this;
    }

    StepsHolder setScanClassifier(ScanClassifier scanClassifier) {
        this.scanClassifier = scanClassifier;
        return this;
    }

    StepsHolder setScanIntentions(ScanIntentions scanIntentions) {
        this.scanIntentions = scanIntentions;
        return this;
    }

    StepsHolder setUserFragmentWriter(UserFragmentWriter userFragmentWriter) {
        this.userFragmentWriter = userFragmentWriter;
        return this;
    }

    StepsHolder setStepsDriverFactory(StepsDriverFactory stepsDriverFactory) {
        this.stepsDriverFactory = stepsDriverFactory;
        return this;
    }


    StepsHolder setScimServiceManager(ScimServiceManager scimServiceManager) {
        this.serviceManager = scimServiceManager;
        return this;
    }

    StepsHolder setFragmentForkJoinPool(ForkJoinPool fragmentForkJoinPool) {
        this.fragmentForkJoinPool = fragmentForkJoinPool;
        return this;
    }

    StepsHolder setApplicationSettings(ApplicationSettings applicationSettings){
        this.applicationSettings = applicationSettings;
        return this;
    }
}
