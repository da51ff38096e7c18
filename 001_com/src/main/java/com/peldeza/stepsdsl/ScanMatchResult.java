/*
 * Mutable holder for the result of matching one SCIM resource: the resource itself, the JaVers
 * diff computed against it and the id it matched. All three fields stay null until their setters
 * are called.
 */
package com.peldeza.stepsdsl;

import com.unboundid.scim2.common.GenericScimResource;

import org.javers.core.diff.Diff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanMatchResult {
    private static final Logger log = LoggerFactory.getLogger(ScanMatchResult.class);

    private GenericScimResource genericScimResource;
    private Diff diff;
    private String matchedId;

    public GenericScimResource getGenericScimResource() {
        return genericScimResource;
    }

    public void setGenericScimResource(GenericScimResource genericScimResource) {
        this.genericScimResource = genericScimResource;
    }

    public Diff getDiff() {
        return diff;
    }

    public void setDiff(Diff diff) {
        this.diff = diff;
    }

    public void setMatchedId(String matchedId) {

        this.matchedId = matchedId;
    }

    public String getMatchedId() {
        return matchedId;
    }
}
