/*
 * Immutable set of choices for one scan of one resource: whether to save, which script, whether
 * the scan is interactive, and which instance is used. Request/response capture is on exactly when
 * the scan is interactive. Only the shared scan metadata can be swapped after construction.
 */
package com.peldeza.stepsdsl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanIntentions {
    private static final Logger log = LoggerFactory.getLogger(ScanIntentions.class);
    private final boolean save;
    private final String scriptName;
    private final boolean interactive;
    private final String instanceName;
    private final boolean captureDownstreamRequestResponse;
    private final PolicyMetaData policyMetaData;
    private ScanMetaData scanMetaData;

    /**
     * a do-nothing instance
     */
    public ScanIntentions() {
        this.save = false;
        this.scriptName = null;
        this.interactive = true;
        this.instanceName = null;
        this.captureDownstreamRequestResponse = false;
        this.policyMetaData = null;
        this.scanMetaData = null;
    }

    public ScanIntentions(boolean save, String scriptName, boolean interactive, String instancename,
                          ScanMetaData scanMetaData) {
        this.save = save;
        this.scriptName = scriptName;
        this.interactive = interactive;
        this.instanceName = instancename;
        // Capture is not a separate argument; it always equals interactive.
        this.captureDownstreamRequestResponse = interactive;
        // Each instance gets its own policy metadata object rather than a shared one.
        this.policyMetaData = new PolicyMetaData();
        this.scanMetaData = scanMetaData;
    }

    public boolean isSave() {
        return save;
    }

    public String getScriptName() {
        return scriptName;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public boolean isCaptureDownstreamRequestResponse() {
        return captureDownstreamRequestResponse;
    }

    public PolicyMetaData getPolicyMetaData() {
        return policyMetaData;
    }

    public ScanMetaData getScanMetaData() {
        return scanMetaData;
    }

    /**
     * Returns this so the call can be chained.
     */
    public ScanIntentions setScanMetaData(ScanMetaData scanMetaData) {
        this.scanMetaData = scanMetaData;
        return this;
    }

}
