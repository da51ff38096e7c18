/*
 * Mutable holder for the request half of a captured HTTP exchange: method, URI, string headers,
 * body text and an action flag. The capturing filter fills it in and RequestResponse.toString
 * prints it.
 */
package com.peldeza.network;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleHttpRequest
{
    private static final Logger                log = LoggerFactory.getLogger( SimpleHttpRequest.class );
    private              String                method;
    private              MultivaluedMap<String,String> stringHeaders;
    private              URI uri;
    private              String                body;
    /**
     * False until set; the capturing filter sets it to true for every request it records.
     */
    private              boolean               actionNecessary;

    /**
     * Package-private, so only code in this package can set the headers; it keeps the map
     * reference it is given.
     */
    void setStringHeaders( MultivaluedMap<String,String> stringHeaders )
    {
        this.stringHeaders = stringHeaders;
    }

    public MultivaluedMap<String,String> getStringHeaders()
    {
        return stringHeaders;
    }

    public void setMethod( String method )
    {
        this.method = method;
    }

    public String getMethod()
    {
        return method;
    }

    public void setUri( URI uri )
    {
        this.uri = uri;
    }

    public URI getUri()
    {
        return uri;
    }

    public void setBody( String body )
    {
        this.body = body;
    }

    public String getBody()
    {
        return body;
    }

    public boolean isActionNecessary()
    {
        return actionNecessary;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public SimpleHttpRequest setActionNecessary( boolean actionNecessary )
    {
        this.actionNecessary = actionNecessary;
        return this;
    }

    /**
     * Single quotes surround only the method and the body, so a null body prints as 'null'.
     */
    @Override
    public String toString()
    {
        return "SimpleHttpRequest{"+
                "method='"+method+'\''+
                ", uri="+uri+
                ", stringHeaders="+stringHeaders+
                ", body='"+body+'\''+
                ", actionNecessary="+actionNecessary+
                '}';
    }
}
