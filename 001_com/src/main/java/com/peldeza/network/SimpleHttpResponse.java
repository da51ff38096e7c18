/*
 * Keeps a response's status code, headers and body in three independent fields that are set and
 * read one at a time through plain accessors. Nothing is validated or derived, so each field stays
 * null until its setter runs.
 */
package com.peldeza.network;

import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable record of the response to a captured request: status code, headers and, when captured,
 * the body.
 */
public class SimpleHttpResponse
{
    private static final Logger                        log = LoggerFactory.getLogger( SimpleHttpResponse.class );
    /**
     * Kept as text, so a code such as 200 is stored as "200" and no range is checked.
     */
    private              String                        httpStatusCode;
    private              MultivaluedMap<String,String> stringHeaders;
    private              String                        body;

    public String getHttpStatusCode()
    {
        return httpStatusCode;
    }

    public void setHttpStatusCode( String httpStatusCode )
    {
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Package-private, so only this package sets headers.
     */
    void setStringHeaders( MultivaluedMap<String,String> stringHeaders )
    {
        this.stringHeaders = stringHeaders;
    }

    /**
     * Returns the stored map itself, so a caller's changes to it show up here.
     */
    public MultivaluedMap<String,String> getStringHeaders()
    {
        return stringHeaders;
    }

    public void setBody( String body )
    {
        this.body = body;
    }

    public String getBody()
    {
        return body;
    }

    @Override
    public String toString()
    {
        // Every field is printed in full with nulls shown as null, so a large body makes an
        // equally large string.
        return "SimpleHttpResponse{"+
                "httpStatusCode='"+httpStatusCode+'\''+
                ", stringHeaders="+stringHeaders+
                ", body='"+body+'\''+
                '}';
    }
}
