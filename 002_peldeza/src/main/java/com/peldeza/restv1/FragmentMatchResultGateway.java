/*
 * Keeps the fragment match results shown in live preview and re-sends regenerated results over
 * websockets when the policy changes. addFMR stores each result in a map by preview id and also in
 * a list. onApplicationEvent records which preview ids a STOMP client has subscribed to, and
 * unsubscribe, called from FragmentMatchResultGatewayUnsubscribe, drops them again. policyChanged
 * regenerates the results whose preview id is subscribed, sends each one, then regenerates and
 * sends the whole list.
 */
package com.peldeza.restv1;

import com.peldeza.attributes.AttributeService;
import com.peldeza.attributes.PolicyCompileException;
import com.peldeza.policy.PolicyChangeController;
import com.peldeza.policy.PolicyChangeListener;
import com.peldeza.settings.ApplicationSettings;
import com.peldeza.stepsdsl.FMRGateway;
import com.peldeza.stepsdsl.FMRGenerator;
import com.peldeza.stepsdsl.FragmentMatchResult;
import com.peldeza.stepsdsl.PipelineTerminateException;
import com.peldeza.stepsdsl.ScanMetaData;
import com.peldeza.websockets.WebSocketController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;
import org.springframework.web.socket.messaging.SessionSubscribeEvent;

@Component
public class FragmentMatchResultGateway implements PolicyChangeListener, ApplicationListener<SessionSubscribeEvent>, FMRGateway {
    private static final Logger log = LoggerFactory.getLogger(FragmentMatchResultGateway.class);
    private final WebSocketController webSocketController;
    /**
     * Holds the latest result per preview id. A second result with the same id replaces the first
     * here, but both stay in the list.
     */
    private final Map<String, FragmentMatchResult> fragmentMatchResultMap;
    /**
     * Insertion-ordered; this is the order of the list sent after a policy change.
     */
    private final List<FragmentMatchResult> fragmentMatchResultList;
    private final ApplicationSettings applicationSettings;
    private final FMRGenerator fmrGenerator;
    /**
     * Preview ids with at least one live subscription. The synchronized subscribe and unsubscribe
     * methods keep it in step with subscriptionMap's values.
     */
    private final Set<String> subscribedFMRids;
    /**
     * Key is "sessionId/subscriptionId", value is the subscribed preview id.
     */
    private final Map<String, String> subscriptionMap;
    private final AttributeService attributeService;

    @Autowired
    public FragmentMatchResultGateway(WebSocketController webSocketController,
                                      @Qualifier("applicationSettings") ApplicationSettings applicationSettings,
                                      PolicyChangeController policyChangeController,
                                      FMRGenerator fmrGenerator,
                                      AttributeService attributeService) {
        this.webSocketController = webSocketController;
        this.attributeService = attributeService;
        this.fragmentMatchResultMap = new HashMap<>();
        this.fragmentMatchResultList = new ArrayList<>();
        // concurrent: websocket threads subscribe and unsubscribe while a policy change iterates
        this.subscribedFMRids = ConcurrentHashMap.newKeySet();
        this.subscriptionMap = new ConcurrentHashMap<>();
        this.applicationSettings = applicationSettings;
        // Registers this gateway for the policy change callbacks below.
        policyChangeController.addChangeListener(this);
        this.fmrGenerator = fmrGenerator;
    }


    @Override
    public void addFMR(FragmentMatchResult fragmentMatchResult) {
        // Results are kept only in live-preview mode; otherwise they are ignored and policyChanged
        // finds nothing to push.
        if (applicationSettings.isLivepreview()) {
            fragmentMatchResultMap.put(fragmentMatchResult.getPreviewId(),fragmentMatchResult);
            fragmentMatchResultList.add(fragmentMatchResult);
        }
    }

    private void pushUpdate(String id) {

    }

    @Override
    public void clearAll() {
        // Subscriptions are not cleared, so an id that is still subscribed is pushed again once
        // addFMR adds a result for it.
        fragmentMatchResultMap.clear();
        fragmentMatchResultList.clear();

    }


    @Override
    public void policyChangeDetected() {
        webSocketController.sendPolicyChangeDetected();
    }

    @Override
    public void policyChanged() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The field is only read: the regenerated results are sent without being stored back.
        List<FragmentMatchResult> regeneratedResults = new ArrayList<>();

        // Script names are sent first, even when no preview id is subscribed.
        List<String> scriptList = attributeService.getGroovyStepsScriptNames();
        webSocketController.sendScriptNameList(scriptList);
        // One fresh ScanMetaData is shared by every selected result regenerated in this call.
        ScanMetaData scanMetaData = new ScanMetaData();
        for (String id : subscribedFMRids) {
            FragmentMatchResult selectedFMR = fragmentMatchResultMap.get(id);
            // Ids subscribed before any result with that preview id was added are skipped.
            if (selectedFMR != null) {
                try {
                    selectedFMR.getScanIntentions().setScanMetaData(scanMetaData); // reset scan metadata for push 'selected' FMR
                    selectedFMR = fmrGenerator.generateFragmentMatchResult(selectedFMR);
                    log.info("push update: " + id);
                    webSocketController.sendMatchResult(selectedFMR);
                    // Every other listed result is regenerated too. The selected one is reused
                    // instead of being generated twice, and list order is kept.
                    for (FragmentMatchResult listMatchResult : fragmentMatchResultList) {
                        if (!listMatchResult.getPreviewId().equals(selectedFMR.getPreviewId())) {

                            listMatchResult = fmrGenerator.generateFragmentMatchResult(listMatchResult);
                            regeneratedResults.add(listMatchResult);
                        } else {
                            regeneratedResults.add(selectedFMR);
                        }
                    }
                    webSocketController.sendFMRList(regeneratedResults);
                    if (stopWatch.isRunning()) {
                        stopWatch.stop();
                    }
                    log.info("policy evaluated for {} users in {} ms",fragmentMatchResultMap.size(),stopWatch.getLastTaskTimeMillis());
                } catch (PolicyCompileException e) {
                    log.info("push policy error");
                    webSocketController.sendPolicyError(e);
                } catch (PipelineTerminateException pte) {
                    webSocketController.sendPipelineTerminateError(pte);
                }
            }
        }
    }

    @Override
    public void policyException(Throwable e) {

    }

    @Override
    public synchronized void onApplicationEvent(SessionSubscribeEvent subscribeEvent) {
        log.info("new event at " + subscribeEvent.getTimestamp());
        log.info("    event:   " + subscribeEvent.toString());
        if (subscribeEvent.getMessage() != null && subscribeEvent.getMessage().getHeaders() != null) {

            String subscribedDestination = (String) subscribeEvent.getMessage().getHeaders().get("simpDestination");
            log.info(" adding sub " + subscribedDestination);
            // A destination of /topic/abc123 gives the id abc123; other destinations are kept
            // whole.
            String id = subscribedDestination.replaceFirst("^/topic/","");
            subscribedFMRids.add(id);
            // Maps the STOMP session and subscription id (subscription ids are unique only within a
            // session) to the preview id so that an unsubscribe can find it.
            subscriptionMap.put(subscribeEvent.getMessage().getHeaders().get("simpSessionId") + "/"
                    + subscribeEvent.getMessage().getHeaders().get("simpSubscriptionId"),id);
        }

    }

    /**
     * Unknown subscription ids are ignored. The preview id stays subscribed while another
     * subscription still watches it.
     */
    synchronized void unsubscribe(String simpSessionId, String simpSubscriptionId) {
        // Session sess1 and subscription sub-0 give the key sess1/sub-0, the same key stored on
        // subscribe.
        String id = subscriptionMap.remove(simpSessionId + "/" + simpSubscriptionId);
        // If sess1 and sess2 both watch abc123, the first unsubscribe still finds abc123 among the
        // values, so it stays subscribed; the second unsubscribe removes it.
        if (id != null && !subscriptionMap.containsValue(id)) {
            subscribedFMRids.remove(id);
        }
    }
}
