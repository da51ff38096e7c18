/*
 * Holds the host:port string that the externaluri endpoint returns; setExternalURI returns the
 * same instance so calls can chain.
 */
package com.peldeza.restv1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalSettings {
    private static final Logger log = LoggerFactory.getLogger(ExternalSettings.class);
    private String externalURI;

    public ExternalSettings(String externalURI) {
        this.externalURI = externalURI;
    }

    public String getExternalURI() {
        return externalURI;
    }

    public ExternalSettings setExternalURI(String externalURI) {
        this.externalURI = externalURI;
        return this;
    }
}
