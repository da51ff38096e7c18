/*
 * Formats dates as ISO-8601 text with milliseconds in one fixed time zone, chosen at construction
 * and UTC by default, by delegating to Jackson's ISO8601Utils; parsing is inherited unchanged.
 */
package com.peldeza.jackson;

import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.fasterxml.jackson.databind.util.ISO8601Utils;

import java.text.FieldPosition;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISO8601DateZoneFormat
        extends ISO8601DateFormat
{
    private static final Logger log = LoggerFactory.getLogger( ISO8601DateZoneFormat.class );
    private final TimeZone      timeZone;

    public ISO8601DateZoneFormat( TimeZone timeZone )
    {
        log.info( "setup ISO8601DateZoneFormat with zone {}",timeZone );
        this.timeZone = timeZone;
    }

    public ISO8601DateZoneFormat()
    {
        this.timeZone = TimeZone.getTimeZone( "UTC" );
        log.info( "setup default ISO8601DateZoneFormat with zone {}",this.timeZone );
    }

    @Override
    public StringBuffer format( Date date,StringBuffer toAppendTo,FieldPosition fieldPosition )
    {
        // The true flag includes milliseconds; the FieldPosition argument is ignored, and the text
        // is appended to the caller's buffer, which is then returned.
        String value = ISO8601Utils.format( date,true,this.timeZone );
        toAppendTo.append( value );
        return toAppendTo;
    }

}
