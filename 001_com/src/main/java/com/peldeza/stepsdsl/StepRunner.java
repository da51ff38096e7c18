/*
 * Runs a named, precompiled Groovy steps script against one scanned user fragment and its match
 * result, then compares and optionally persists the outcome. runSteps fetches the script from
 * AttributeService and binds the fragment, intentions, match result and a captured "out" writer.
 * It then hands the script its collaborators (the script must extend StepsBaseClass) and runs it
 * with the script name in the logging MDC. After a normal return the classifier compares fragment
 * and match result, and writes and tags the result when saving is requested. Runtime failures
 * become PolicyExecutionException, stack overflows become PipelineTerminateException, and a
 * missing script becomes PipelineException.
 */
package com.peldeza.stepsdsl;

import com.peldeza.attributes.AttributeService;
import com.peldeza.attributes.PolicyExecutionException;
import com.peldeza.network.CapturingScimServiceManager;
import com.peldeza.settings.ApplicationSettings;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Executes the steps script for the scanned fragmentMatchResult.
 * <ul>
 * <li>scanClassifier = scan classifier handed to the script
 * <li>fragmentMatchResult = match result the script works on
 * <li>userFragment = the scanned user fragment
 * </ul>
 */
@Component
public class StepRunner {
    private static final Logger log = LoggerFactory.getLogger(StepRunner.class);
    private final ScanClassifier scanClassifier;
    private final AttributeService attributeService;
    private final ProvisionService provisionService;
    /**
     * Not final, so setScimServiceManager can swap the manager used for non-capturing runs, while
     * the capturing manager stays fixed from construction.
     */
    private ScimServiceManager scimServiceManager;
    private final ScimServiceManager capturingScimServiceManager;
    private final ApplicationSettings applicationSettings;
    private final ForkJoinPool fragmentForkJoinPool;
    private final StepsDriverFactory stepsDriverFactory;

    @Autowired
    public StepRunner(ScanClassifier scanClassifier,
                      AttributeService attributeService,
                      ProvisionService provisionService,
                      ScimServiceManager scimServiceManager,
                      @Qualifier("applicationSettings")
                      ApplicationSettings applicationSettings,
                      ForkJoinPool fragmentForkJoinPool,
                      StepsDriverFactory stepsDriverFactory) {
        this.scanClassifier = scanClassifier;
        this.attributeService = attributeService;
        this.provisionService = provisionService;
        this.scimServiceManager = scimServiceManager;
        this.applicationSettings = applicationSettings;
        this.fragmentForkJoinPool = fragmentForkJoinPool;
        this.stepsDriverFactory = stepsDriverFactory;
        // Built once per runner, so every capturing run shares this one instance, made from the
        // same attribute service and settings as everything else here.
        capturingScimServiceManager = new CapturingScimServiceManager(attributeService, applicationSettings);
    }

    /**
     * execute a compiled groovy <code>Script</code> containing steps for fragmentMatchResult processing
     *
     * @param scanIntentions      settings for this execution
     * @throws PipelineException             if fragment cannot be identified/persisted, or the script is not found
     * @throws PipelineTerminateException    if processing needs to stop immediately
     * @throws SkipException                 processing needs to stop for this entry, but continue with other entries as normal
     */
    public void runSteps(ScanIntentions scanIntentions, UserFragment userFragment, FragmentMatchResult fragmentMatchResult, UserFragmentWriter userFragmentSaver)
            throws PipelineException, PipelineTerminateException, SkipException {
        // Called on every run before the lookup, so anything it raises ends the call before a
        // binding is built.
        attributeService.checkCompileTimeErrors();
        // A null result means no script exists under that name and leads to the PipelineException
        // in the else branch.
        Script stepsScript = attributeService.getStepsScript(scanIntentions.getScriptName());
        if (stepsScript != null) {
            long starttime = System.nanoTime();
            // A new Binding per call carries "userFragment" and "fragmentMatchResult", which
            // StepsBaseClass.run reads back into fields, plus scanIntentions for the script body.
            Binding binding = new Binding();
            binding.setProperty("userFragment", userFragment);
            binding.setProperty("scanIntentions", scanIntentions);
            binding.setProperty("fragmentMatchResult", fragmentMatchResult);
            final StringWriter stringWriter = new StringWriter();
            PrintWriter pw = new PrintWriter(stringWriter);
            // Groovy sends a script's print and println output to the "out" binding variable when
            // one is set, so script output lands in stringWriter instead of stdout.
            binding.setProperty("out", pw);
            stepsScript.setBinding(binding);
            // The cast throws ClassCastException if the compiled script does not extend
            // StepsBaseClass, and it happens outside the try, so it is not wrapped as
            // PolicyExecutionException.
            StepsBaseClass runnableScript = (StepsBaseClass) stepsScript;
            runnableScript.setScanClassifier(this.scanClassifier)
                          .setProvisionService(provisionService)
                          .setFragmentForkJoinPool(fragmentForkJoinPool)
                          .setStepsDriverFactory(stepsDriverFactory)
                          .setScanIntentions(scanIntentions)
                          .setUserFragmentWriter(userFragmentSaver)
                          .setApplicationSettings(applicationSettings);
            // Capture mode swaps in the capturing manager; otherwise the injected or later
            // replaced manager is used.
            if (scanIntentions.isCaptureDownstreamRequestResponse()) {
                runnableScript.setScimServiceManager(capturingScimServiceManager);
            } else {
                runnableScript.setScimServiceManager(scimServiceManager);
            }
            // Called only after every setter above, so init runs with all collaborators already in
            // place.
            runnableScript.init();

            // with stdout piped to Writer
            log.debug("runSteps " + scanIntentions.getScriptName());
            try {
                // Log lines written while the script runs carry the script name; the finally block
                // removes the key so it does not stick to later work on this thread.
                MDC.put("script", scanIntentions.getScriptName());
                stepsScript.run();
                // Comparison and saving happen only when run returns normally; any exception skips
                // both.
                scanClassifier.javersCompareFragments(userFragment, fragmentMatchResult);
                if (scanIntentions.isSave()) {
                    scanClassifier.writeScannedFragment(fragmentMatchResult, userFragmentSaver);
                    fragmentMatchResult.addTag("saved processed");
                }
            } catch (RuntimeException e) {
                // The key goes through mongoCleanMapKey, so a script named "policy.steps" is
                // stored under "policy_steps".
                Map<String, Throwable> errMap = new HashMap<>();
                errMap.put(mongoCleanMapKey(scanIntentions.getScriptName()),
                           e);
                throw new PolicyExecutionException("cannot execute " +
                                                   scanIntentions.getScriptName() +
                                                   ": ",
                                                   errMap);
            }catch (StackOverflowError sfe){
                Map<String, Throwable> errMap = new HashMap<>();
                errMap.put(scanIntentions.getScriptName(),sfe);
                log.error("Stack Overflow detected in groovy script: "+scanIntentions.getScriptName(),sfe);
                throw new PipelineTerminateException("Stack Overflow detected ",sfe );
            } finally {
                MDC.remove("script");
                log.debug("runSteps " + scanIntentions.getScriptName() +
                          " " + ((double) (System.nanoTime() - starttime)) / 1000000 + " ms" +
                          " and said: " + stringWriter.toString() + " OUT");
                // Runs in finally, so the match result gets the script's output even when the
                // script threw.
                fragmentMatchResult.setOutputlog(stringWriter.toString());
            }
        } else {
            throw new PipelineException("steps script not found: " + scanIntentions.getScriptName());
        }
    }

    // replaces dots, which are not usable in mongo map keys
    private String mongoCleanMapKey(String scriptName) {
        // null passes through unchanged; otherwise every dot is replaced, so "a.b.c" becomes
        // "a_b_c".
        if (scriptName != null) {
            scriptName = scriptName.replaceAll("\\.", "_");
        }
        return scriptName;
    }

    // replaces the injected ScimServiceManager used for non-capturing runs
    public void setScimServiceManager(ScimServiceManager scimServiceManager) {
        // Affects only later runs with capture turned off.
        this.scimServiceManager = scimServiceManager;
    }
}
