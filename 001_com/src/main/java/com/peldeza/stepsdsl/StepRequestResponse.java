/*
 * Records, for one named pipeline step, the HTTP request/response pairs it produced, its progress
 * flags, an optional preview request and whether warnings were raised. A new instance counts as
 * already started, not finished, with no warnings and an empty response list. Most setters return
 * this for chaining; the preview-action and warnings setters return nothing.
 */
package com.peldeza.stepsdsl;

import com.peldeza.network.RequestResponse;
import com.peldeza.network.SimpleHttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepRequestResponse {
    private static final Logger log = LoggerFactory.getLogger(StepRequestResponse.class);
    private final String stepName;
    private List<RequestResponse> requestResponses;
    private boolean started;
    private boolean finished;
    private SimpleHttpRequest previewAction;
    private boolean warningsGenerated;


    public StepRequestResponse(String stepName) {
        this.stepName = stepName;
        // Construction itself marks the step as started; callers that need a not-started state
        // must clear the flag with setStarted(false).
        this.started = true;
        this.finished = false;
        this.warningsGenerated= false;
        this.requestResponses = new ArrayList<>();
    }

    public String getStepName() {
        return stepName;
    }

    public List<RequestResponse> getRequestResponses() {
        return requestResponses;
    }

    /**
     * Replaces the list reference rather than copying entries, so later changes to the passed list
     * show through this object.
     */
    public StepRequestResponse setRequestResponses(List<RequestResponse> requestResponses) {
        this.requestResponses = requestResponses;
        return this;
    }

    public boolean isStarted() {
        return started;
    }

    public StepRequestResponse setStarted(boolean started) {
        this.started = started;
        return this;
    }

    public boolean isFinished() {
        return finished;
    }

    public StepRequestResponse setFinished(boolean finished) {
        this.finished = finished;
        return this;
    }

    public void setPreviewAction(SimpleHttpRequest previewAction) {
        this.previewAction = previewAction;
    }

    public SimpleHttpRequest getPreviewAction() {
        return previewAction;
    }

    public void setWarningsGenerated(boolean warningsGenerated) {
        this.warningsGenerated = warningsGenerated;
    }

    public boolean getWarningsGenerated() {
        return warningsGenerated;
    }
}
