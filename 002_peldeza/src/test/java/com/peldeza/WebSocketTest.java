/*
 * Tests the STOMP endpoint at /policyupdate with real SockJS clients. connect subscribes a
 * session, then waits for its own echo on /topic/reply, so a test proceeds only once the server
 * has the subscriptions. Every handler appends to the shared received queue, and await removes the
 * first message for a destination, so messages to different destinations may arrive in any order.
 * The policy test edits a policy Groovy file on disk to trigger change and error broadcasts, then
 * restores it in a finally block. It then polls AttributeService until the restored class compiles
 * again.
 */
package com.peldeza;

import static org.assertj.core.api.Assertions.assertThat;

import com.peldeza.attributes.AttributeService;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.converter.CompositeMessageConverter;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * W1 and W2: STOMP over SockJS at /policyupdate. Each message received is kept as
 * {destination, payload}, the payload a String or, for JSON, Maps and Lists.
 */
public class WebSocketTest extends GatewayContextTest {
    /**
     * Shared by every session and handler of a test; it is a concurrent queue because frames
     * arrive on client threads while await scans and removes entries.
     */
    private final Queue<Object[]> received = new ConcurrentLinkedQueue<>();

    @Autowired
    private AttributeService attributeService;

    @Test
    public void messageIsAnsweredOnTopicReply() throws Exception {
        StompSession session = connect("/topic/reply");
        try {
            session.send("/app/message", "{\"name\":\"x\"}");
            // The reply echoes the name field of the sent JSON, so sending name x must give back
            // x.
            assertThat(await("/topic/reply")).isEqualTo("x");
        } finally {
            session.disconnect();
        }
        // Besides the STOMP check, a SockJS info request from a foreign Origin must be refused
        // with 403.
        HttpHeaders foreignPage = new HttpHeaders();
        foreignPage.setOrigin("http://elsewhere.example");
        assertThat(rest.exchange("/policyupdate/info", HttpMethod.GET, new HttpEntity<>(foreignPage), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    public void policyChangeRegeneratesTheSubscribedPreview() throws Exception {
        Map<String, Object> user = new HashMap<>();
        user.put("userName", "livepreview");
        // The user posted to hrsrc is then looked for in the hr preview list, which supplies the
        // previewId that names its topic.
        assertThat(rest.postForEntity("/api/v1/fragment/hrsrc/Users", user, Map.class).getStatusCode()).isEqualTo(HttpStatus.CREATED);
        String previewId = null;
        // If several results carry this userName, the last one's previewId is kept.
        for (Object result : rest.getForObject("/api/v1/previewscansheets/hr", List.class)) {
            if ("livepreview".equals(((Map<?, ?>) result).get("userName"))) {
                previewId = (String) ((Map<?, ?>) result).get("previewId");
            }
        }
        assertThat(previewId).isNotNull();
        StompSession session = connect("/topic/policyChangeDetected", "/topic/scriptNameList", "/topic/userList",
                "/topic/policyError", "/topic/" + previewId);
        // Holds only the reply subscription; it subscribes to the preview topic and at once
        // unsubscribes again.
        StompSession other = connect(); // watches the same preview, then stops
        other.subscribe("/topic/" + previewId, handler("other")).unsubscribe();
        other.send("/app/message", "{\"name\":\"unsubscribed\"}");
        // Skips leftover subscribed echoes until the unsubscribed reply arrives, which shows the
        // server has handled the unsubscribe sent before it.
        while (!"unsubscribed".equals(await("/topic/reply"))) { // both sessions get every reply
        }
        Path file = GROOVY_HOME.resolve("com/acme/policy/AdAttributes.groovy");
        // The original bytes, written back in finally whatever happens.
        byte[] original = Files.readAllBytes(file);
        try {
            // Appending a comment line changes the file without breaking it, so a change is
            // detected and the preview regenerated.
            Files.write(file, (new String(original, "UTF-8") + "\n// edited\n").getBytes("UTF-8"));
            assertThat(await("/topic/policyChangeDetected")).isEqualTo("changed");
            assertThat(map(await("/topic/" + previewId))).containsEntry("previewId", previewId).containsEntry("userName", "livepreview");
            assertThat(await("/topic/userList").toString()).contains(previewId);
            assertThat(await("/topic/scriptNameList").toString()).contains("com.acme.processors.masksavematch");

            // An unclosed class body cannot compile, so a policyError naming the file is expected.
            Files.write(file, "class AdAttributes {".getBytes("UTF-8"));
            assertThat(await("/topic/policyError").toString()).contains("AdAttributes.groovy");
        } finally {
            Files.write(file, original);
            session.disconnect();
            other.disconnect();
        }
        // After the restore, polls every 100 ms for up to 30 s until no compile errors remain and
        // the class is loaded again, so later tests see a working policy.
        for (long end = System.currentTimeMillis() + 30000; !attributeService.getCompileTimeErrors().isEmpty()
                || !attributeService.getGroovyClassMap().containsKey("com.acme.policy.AdAttributes"); Thread.sleep(100)) {
            assertThat(System.currentTimeMillis()).as("policy restored").isLessThan(end);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    /**
     * Connects, subscribes, and returns once a reply to /app/message shows the server has the
     * subscriptions.
     */
    private StompSession connect(String... destinations) throws Exception {
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        // 1 << 20 is 1 MiB, used both for this container buffer and for the STOMP inbound limit
        // below.
        container.setDefaultMaxTextMessageBufferSize(1 << 20); // a result list is larger than the 8 KB default
        WebSocketStompClient client = new WebSocketStompClient(new SockJsClient(
                Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient(container)))));
        client.setInboundMessageSizeLimit(1 << 20);
        // getPayloadType asks for String or Object; the String converter handles the first, and
        // Jackson turns JSON into Maps and Lists for the second.
        client.setMessageConverter(new CompositeMessageConverter(
                Arrays.asList(new StringMessageConverter(), new MappingJackson2MessageConverter())));
        StompSession session = client.connect("ws://localhost:" + PORT + "/policyupdate", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        List<String> all = new ArrayList<>(Arrays.asList(destinations));
        all.add("/topic/reply");
        // The LinkedHashSet drops a repeated /topic/reply while keeping order, so each destination
        // is subscribed once and each message is recorded once.
        for (String destination : new LinkedHashSet<>(all)) {
            session.subscribe(destination, handler(destination));
        }
        session.send("/app/message", "{\"name\":\"subscribed\"}");
        assertThat(await("/topic/reply")).isEqualTo("subscribed");
        return session;
    }

    private StompFrameHandler handler(String destination) {
        return new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // A JSON content type gives Object, so Jackson builds Maps and Lists;
                // String.valueOf turns a missing content type into the text null, which gives
                // String.
                return String.valueOf(headers.getContentType()).contains("json") ? Object.class : String.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                // The message is labelled with the destination this handler was made for, not the
                // frame's header, so frames from a handler labelled other stay apart from those of
                // the real topics.
                received.add(new Object[]{destination, payload});
            }
        };
    }

    /**
     * Takes the payload of the first message received for the destination (the broker does not keep
     * the order of messages to different destinations); fails after 30 s.
     */
    private Object await(String destination) throws InterruptedException {
        // Polls every 50 ms; when several messages wait for the same destination, the earliest one
        // queued is taken.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Object[] message : received) {
                // remove returns false if the message was already taken, so no message is ever
                // returned twice.
                if (message[0].equals(destination) && received.remove(message)) {
                    return message[1];
                }
            }
        }
        throw new AssertionError("no message to " + destination);
    }
}
