/*
 * Turns on STOMP messaging over WebSocket. Clients connect at /policyupdate, and frames sent to
 * destinations starting with /app are routed to @MessageMapping methods such as
 * WebSocketController's. Subscriptions under /topic and /queue/ are served by Spring's in-memory
 * simple broker. The injected ObjectMapper is customized during converter setup.
 */
package com.peldeza.websockets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldeza.startupconfig.ObjectMapperFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jackson.JacksonProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.AbstractWebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;

@EnableConfigurationProperties(JacksonProperties.class)
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfiguration extends AbstractWebSocketMessageBrokerConfigurer
{
    private final ObjectMapper objectMapper;

    private static final Logger log = LoggerFactory.getLogger(WebSocketConfiguration.class);
    private final JacksonProperties jacksonProperties;

    @Autowired
    public WebSocketConfiguration(ObjectMapper objectMapper,
                                  JacksonProperties jacksonProperties)
    {
        this.objectMapper = objectMapper;
        this.jacksonProperties = jacksonProperties;
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // withSockJS lets clients without native WebSocket support fall back to SockJS transports
        // at the same path.
        registry.addEndpoint("/policyupdate").withSockJS(); // same origin only
    }

	@Override
	public void configureMessageBroker(MessageBrokerRegistry registry) {
		// A client sending to /app/message reaches the /message mapping, while
		// WebSocketController's convertAndSend calls to /topic/... go straight to the broker.
		registry.setApplicationDestinationPrefixes("/app").enableSimpleBroker("/topic", "/queue/");
	}

    /**
     * customizes the ObjectMapper used for web sockets via
     * {@link ObjectMapperFactory#customizeObjectMapper(ObjectMapper, JacksonProperties)}
     *
     * @param messageConverters input ignored, just for spring method
     * @return true, so the default converters are still added
     */
    @Override
    public boolean configureMessageConverters(List<MessageConverter> messageConverters) {

        // Mutates the injected mapper in place, so any other holder of that same ObjectMapper
        // instance sees the same customization.
        ObjectMapperFactory.customizeObjectMapper(objectMapper,jacksonProperties);


        return true;
    }
}
