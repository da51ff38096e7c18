/*
 * Keeps the port chosen by the embedded servlet container, captured from its initialization event,
 * so other beans can read it through getLocalPort.
 */
package com.peldeza.restv1;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.embedded.EmbeddedServletContainerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * records the local port from the embedded servlet container startup event
 */
@Component
public class AppStartupListener  implements ApplicationListener<EmbeddedServletContainerInitializedEvent>
{
    private static final Logger log = LoggerFactory.getLogger(AppStartupListener.class);
    private final Environment environment;
    /**
     * Stays 0 until the container-initialized event arrives.
     */
    private int localPort;

    public AppStartupListener(Environment environment)
    {
        log.info("creating appStartupListener");
        this.environment = environment;
    }
    @Override
    public void onApplicationEvent(EmbeddedServletContainerInitializedEvent event)
    {
        // Taken from the running container, so it holds the port actually in use, including a
        // randomly assigned one.
        localPort = event.getEmbeddedServletContainer().getPort();
        String hostAddress = "unknown";
        try {
            hostAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.warn("Cannot determine external IP address", e);
        }

    }

    public int getLocalPort(){
        return localPort;
    }
}
