/*
 * Completes a FragmentMatchResult. It resets the result, builds the incoming UserFragment from its
 * SCIM resource, lets ScanClassifier attach any prior match, and then has StepRunner run the scan
 * steps against it. Skips and pipeline errors are recorded on the result rather than thrown. When
 * the scan intentions ask for saving, the result is written as an audit record through
 * UserFragmentSaver whatever the outcome.
 */
package com.peldeza.stepsdsl;

import com.peldeza.settings.ApplicationSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Applies a ScanIntention to a GenericScimResource that yields a FragmentMatchResult yielding
 * information about the ability to apply the ScanIntention to the GenericScimResource.
 */
@Component
public class FMRGenerator {
    private static final Logger log = LoggerFactory.getLogger(FMRGenerator.class);
    private final ScanClassifier scanClassifier;
    private final ApplicationSettings applicationSettings;
    private final StepRunner stepRunner;
    private final UserFragmentSaver userFragmentSaver;

    @Autowired
    public FMRGenerator(ScanClassifier scanClassifier,
                        @SuppressWarnings("SpringJavaAutowiringInspection") @Qualifier("applicationSettings") ApplicationSettings applicationSettings,
                        StepRunner stepRunner,
                        UserFragmentSaver userFragmentSaver) {
        this.scanClassifier = scanClassifier;
        this.applicationSettings = applicationSettings;
        this.stepRunner = stepRunner;
        this.userFragmentSaver = userFragmentSaver;
    }

    /**
     * Fill in FMR with results
     * also save this FMR as an audit record when the scan intentions ask for saving
     *
     * @param fragmentMatchResult incomplete FragmentMatchResult containing genericScimResource and scanIntentions
     * @return completed FragmentMatchResult containing changes
     */
    public FragmentMatchResult generateFragmentMatchResult(FragmentMatchResult fragmentMatchResult) throws PipelineTerminateException {
        //generate FMR from incoming ScanIntentions
        fragmentMatchResult.clearPriorResult();
        // Clearing comes first so that lists and error fields left by an earlier run of the same
        // result do not carry into this one, and the scan start time is reset for the same run.
        fragmentMatchResult.getScanIntentions().getScanMetaData().resetScanStartTime();
        try {
            UserFragment incomingUserFragment = ScanClassifier.buildUserFragment(fragmentMatchResult.getGenericScimResource(),
                    fragmentMatchResult.getScanIntentions().getInstanceName());
            // setupPriorMatch may return a different instance, and everything after it, including
            // the audit save, works on the returned one.
            fragmentMatchResult = scanClassifier.setupPriorMatch(fragmentMatchResult, incomingUserFragment);
            stepRunner.runSteps(fragmentMatchResult.getScanIntentions(), incomingUserFragment, fragmentMatchResult, userFragmentSaver);
        } catch (SkipException se) {
            // A skip drops the scanned fragment and appends the skip message M to the output log
            // on a new line: a null log becomes "M", and a log "a" becomes "a\nM". The same
            // message is also added as a tag.
            fragmentMatchResult.setSkipped(true);
            fragmentMatchResult.setScannedUserFragment(null);
            String outputlog = fragmentMatchResult.getOutputlog();
            if (outputlog == null) {
                outputlog = se.getMessage();
            } else {
                outputlog = outputlog + "\n" + se.getMessage();
            }
            fragmentMatchResult.setOutputlog(outputlog);
            fragmentMatchResult.addTag(se.getMessage());
        } catch (PipelineException e) {
            fragmentMatchResult.setPipelineException(e);
        } finally {
            // This runs after success, skip, pipeline error or any other exception from the steps.
            // A failed save becomes a PipelineTerminateException, which replaces any exception
            // already propagating.
            if (fragmentMatchResult.getScanIntentions().isSave()) {
                try {
                    userFragmentSaver.addAuditFMR(fragmentMatchResult);
                } catch (RuntimeException re) {
                    String msg = "Cannot save audit log for scan result: \n" + fragmentMatchResult.toString();
                    log.error(msg);
                    throw new PipelineTerminateException(msg, re);
                } catch (StackOverflowError sfe) {
                    log.error("Stack Overflow detected while saving audit log for scan result: \n" + fragmentMatchResult.toString());
                    throw new PipelineTerminateException("Stack Overflow detected while saving auditlog for scan result: \n" + fragmentMatchResult.toString(),sfe);
                }
            }
        }
        return fragmentMatchResult;
    }

}
