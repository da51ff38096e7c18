/*
 * Sets up two Spring beans for the embedded Tomcat server: a request-logging filter and a servlet
 * container factory. The filter logs client info, query string and up to 200 characters of payload
 * for each request, and times it. Requests whose URI is under /console/ are left out. The
 * container factory swaps in a resource root with a larger static-resource cache while the Tomcat
 * context is being set up.
 */
package com.peldeza.config;

import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.webresources.StandardRoot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.embedded.EmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.filter.AbstractRequestLoggingFilter;

/**
 * web app container config for embedded tomcat
 */
@Configuration
public class TomcatConfig
{
    private static final Logger log = LoggerFactory.getLogger(TomcatConfig.class);
    /**
     * Must match the whole URI, so "/console/ping" is skipped but "/console" itself is still
     * logged.
     */
    private final static Pattern CONSOLE_PING = Pattern.compile("/console/.*");

    @Bean
    public Filter loggingFilter() {
        AbstractRequestLoggingFilter f = new AbstractRequestLoggingFilter() { //remove pings from admin console from being logged
            // Holds the start time per request thread, so concurrent requests on different threads
            // never read each other's start value.
            final ThreadLocal<Long> context = new ThreadLocal<>();

            @Override
            protected void beforeRequest(HttpServletRequest request, String message)
            {
                // Runs only when shouldLog returned true, so afterRequest always finds a start
                // time for the same request.
                context.set(System.nanoTime());
                log.debug("beforeRequest messsage is: " + message);
            }

            @Override
            protected void afterRequest(HttpServletRequest request, String message)
            {
                // Converts nanoseconds to whole milliseconds by integer division, e.g. 2,700,000
                // ns gives 2 ms.
                log.debug("afterRequest messsage is: " + message+ " [{} ms]",(System.nanoTime()-context.get())/1000/1000);
                // Clears the value so a pooled thread does not carry this start time into its next
                // request.
                context.remove();
            }

            @Override
            protected boolean shouldLog(HttpServletRequest request) {
                boolean retval = true;
                String requestURI = request.getRequestURI();
                // A null URI cannot be matched, so such requests stay logged.
                if (requestURI != null) {
                    retval = !CONSOLE_PING.matcher(requestURI).matches();
                }
                return retval;
            }
        };
        f.setIncludeClientInfo(true);
        f.setIncludePayload(true);
        f.setIncludeQueryString(true);
        f.setMaxPayloadLength(200);
        f.setBeforeMessagePrefix("BEFORE REQUEST  [");
        f.setAfterMessagePrefix( "AFTER REQUEST    [");
        f.setAfterMessageSuffix( "] ");

        return f;
    }

    @Bean
    public EmbeddedServletContainerFactory servletContainer() {
        return new TomcatEmbeddedServletContainerFactory() {
            @Override
            protected void postProcessContext(Context context) {
                // 40 * 1024 = 40960; StandardRoot takes its cache limit in kilobytes, matching the
                // "(KB)" log line below.
                int cacheSize = 40 * 1024;
                StandardRoot standardRoot = new StandardRoot(context);
                standardRoot.setCacheMaxSize(cacheSize);
                // The new root must be set on the context, or Tomcat keeps its default resource
                // cache.
                context.setResources(standardRoot);
                logger.info(String.format("New cache size (KB): %d", context.getResources().getCacheMaxSize()));
            }
        };
    }
}
