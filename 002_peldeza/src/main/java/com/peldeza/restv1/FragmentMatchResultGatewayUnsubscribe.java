/*
 * Forwards each STOMP unsubscribe event to FragmentMatchResultGateway, which then stops pushing
 * policy updates for that subscription's preview id.
 */
package com.peldeza.restv1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionUnsubscribeEvent;

@Component
public class FragmentMatchResultGatewayUnsubscribe implements ApplicationListener<SessionUnsubscribeEvent> {
    private static final Logger log = LoggerFactory.getLogger(FragmentMatchResultGatewayUnsubscribe.class);
    private final FragmentMatchResultGateway fragmentMatchResultGateway;

    @Autowired
    public FragmentMatchResultGatewayUnsubscribe(FragmentMatchResultGateway fragmentMatchResultGateway) {
        this.fragmentMatchResultGateway = fragmentMatchResultGateway;
    }

    /**
     * The lookup uses the session and subscription ids, the same pair recorded on subscribe; the
     * destination is only logged.
     */
    @Override
    public void onApplicationEvent(SessionUnsubscribeEvent event) {log.info("unsubscribe: " + event.toString());
        log.info("unsubscribe id: " + event.getMessage().getHeaders().get("simpDestination"));
        fragmentMatchResultGateway.unsubscribe((String) event.getMessage().getHeaders().get("simpSessionId"),
                (String) event.getMessage().getHeaders().get("simpSubscriptionId"));
    }
}
