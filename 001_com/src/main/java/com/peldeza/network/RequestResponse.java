/*
 * Pairs one captured SimpleHttpRequest with its SimpleHttpResponse; the setters return this so
 * calls can be chained, and toString renders both halves as a readable transcript.
 */
package com.peldeza.network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hold paired data from HTTP request and response
 * mainly used for capturing http traffic
 */
public class RequestResponse
{
    private static final Logger            log = LoggerFactory.getLogger( RequestResponse.class );
    private              SimpleHttpRequest request;
    private              SimpleHttpResponse response;

    public SimpleHttpRequest getRequest()
    {
        return request;
    }

    public RequestResponse setRequest( SimpleHttpRequest request )
    {
        this.request = request;
        return this;
    }

    public SimpleHttpResponse getResponse()
    {
        return response;
    }

    public RequestResponse setResponse( SimpleHttpResponse response )
    {
        this.response = response;
        return this;
    }

    /**
     * Needs both halves set, because it reads from request and response directly; headers print
     * through the maps' own toString, and a line of equals signs divides request from response.
     */
    @Override
    public String toString()
    {
        String val = "\n" + request.getMethod() + " " + request.getUri()+"\n";
        val += request.getStringHeaders()+"\n";
        val += printBody( request.getBody() );
        val += "========================================"+"\n";
        val += response.getHttpStatusCode()+"\n";
        val += response.getStringHeaders()+"\n";
        val += printBody( response.getBody() );
        return val;
    }

    /**
     * Null and empty bodies both print as [no message body], and every body ends with a newline.
     */
    private String printBody( String body )
    {
        return (body ==null || body.equals( "" ) ? "[no message body]" : body)+ "\n";
    }
}
