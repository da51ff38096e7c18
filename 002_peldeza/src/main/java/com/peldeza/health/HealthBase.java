/*
 * Gives health indicators a way to spot a health check that loops back to this same instance. Each
 * incoming request may carry "visualsync-token" headers, and a check is cycle-free only when none
 * of them equals this instance's UUID from AppInfo. When the request headers cannot be read, no
 * tokens are seen and the check counts as cycle-free.
 */
package com.peldeza.health;

import com.peldeza.settings.AppInfo;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthBase
{
    private static final Logger log = LoggerFactory.getLogger(HealthBase.class);
    private static final String VISUALSYNC_TOKEN="visualsync-token";
    protected final HttpServletRequest context;
    protected final AppInfo appInfo;

    public HealthBase(AppInfo appInfo, HttpServletRequest context)
    {
        this.appInfo = appInfo;
        this.context = context;
    }
    /**
     * Reads every header value with no early exit, so the enumeration is used up afterwards. An
     * empty enumeration returns true.
     */
    protected boolean cycleFree(Enumeration<String> vsyncHeaders){
        boolean cycleDetected = false;
        while (vsyncHeaders.hasMoreElements()) {
            String headerVal = vsyncHeaders.nextElement();
            // The instance UUID is the receiver of equals, so a null header value is simply a
            // non-match.
            if (appInfo.getInstanceUuid().equals(headerVal)) {
                cycleDetected = true;
                log.debug("http /health cycle prevented");
            }
        }
        return !cycleDetected;
    }

    protected Enumeration<String> getVsyncHeaders()
    {
        Enumeration<String> headers;
        try {
            // A header can appear more than once, so all of its values are fetched rather than
            // one.
            headers = context.getHeaders(VISUALSYNC_TOKEN);
        } catch (IllegalStateException e) {
            // request headers unavailable: fall back to an empty enumeration
            headers = new Enumeration<String>()
            {
                @Override
                public boolean hasMoreElements()
                {
                    return false;
                }

                @Override
                public String nextElement()
                {
                    return null;
                }
            };
        }
        return headers;
    }
}
