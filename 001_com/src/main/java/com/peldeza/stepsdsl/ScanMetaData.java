/*
 * Reads the clock once at construction, so group start and scan start are identical until
 * resetScanStartTime moves only the scan start. The random group id never changes.
 */
package com.peldeza.stepsdsl;

import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * stores transient metadata about this particular scan
 */
public class ScanMetaData {
    private static final Logger log = LoggerFactory.getLogger(ScanMetaData.class);

    private DateTime scanGroupStartTime;
    private String scanGroupId;
    private DateTime scanStartTime;

    public ScanMetaData() {
        scanGroupStartTime = DateTime.now();
        scanGroupId = UUID.randomUUID().toString();
        scanStartTime = scanGroupStartTime;
    }

    public DateTime getScanGroupStartTime() {
        return scanGroupStartTime;
    }

    public String getScanGroupId() {
        return scanGroupId;
    }

    public DateTime getScanStartTime() {
        return scanStartTime;
    }

    /**
     * Lets repeated scans within one group keep the group id and group start while recording a new
     * per-scan start.
     */
    public void resetScanStartTime() {
        scanStartTime = DateTime.now();
    }


}
