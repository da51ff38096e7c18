package com.peldeza.network;

import com.unboundid.scim2.client.ScimService;

import javax.ws.rs.client.WebTarget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ScimService that also keeps its base target URI as a string, fixed at construction, for callers
 * that need the address.
 */
public class CapturingScimService extends ScimService
{
    private static final Logger log = LoggerFactory.getLogger( CapturingScimService.class );
    private String uri;

    /**
     * Constructor for SCIM client implementations that resource paths
     * relative to the base target URI. The base target should terminate in
     * a logical server base.
     *
     * @param baseTarget The base target.
     */
    public CapturingScimService( WebTarget baseTarget )
    {
        super( baseTarget );
        this.uri = baseTarget.getUri().toString();
    }

    public String getUri()
    {
        return uri;
    }
}
