/*
 * Bridges server code and STOMP clients. One inbound mapping echoes a name from a JSON message to
 * /topic/reply. The remaining public methods are called by other code to push match results,
 * policy errors, script lists and change notices to fixed topics. All of them go through the
 * shared SimpMessagingTemplate, which converts each payload before sending.
 */
package com.peldeza.websockets;

import com.peldeza.attributes.PolicyCompileException;
import com.peldeza.stepsdsl.FragmentMatchResult;
import com.peldeza.stepsdsl.PipelineTerminateException;
import com.google.gson.Gson;
import com.unboundid.scim2.common.exceptions.ScimException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.MessageExceptionHandler;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;

@Controller
public class WebSocketController
{
    private static final Logger log = LoggerFactory.getLogger(WebSocketController.class);
    private final SimpMessagingTemplate template;

    @Autowired
    public WebSocketController(SimpMessagingTemplate template)
    {
        this.template = template;
    }
    @MessageMapping("/message")
    @SendTo("/topic/reply")
    public String onReceivedMessage(String message) {
        // Gson parses into an untyped Map, so numbers become Double: {"name":"ann"} returns "ann",
        // while {"name":5} returns "5.0".
        Map<String, Object> map = new Gson().fromJson(message, Map.class);
            String name = map.get("name").toString();
        log.info("sending: "+name);
            return name;
    }

    /**
     * Handles exceptions thrown by this controller's message handlers, publishing the exception
     * text to /errors as well as returning it.
     */
    @MessageExceptionHandler
    public String handleException(Throwable ex)
    {
        template.convertAndSend("/errors", ex.getMessage());
        return ex.getMessage();
    }

    public void sendMessage(String instancename)
    {
        template.convertAndSend("/topic/reply", instancename);

    }


    public void sendMatchResult(FragmentMatchResult fragmentMatchResult) {
        // Each preview gets its own topic; preview id p7 publishes to /topic/p7, so only clients
        // subscribed to that preview receive the result.
        template.convertAndSend("/topic/"+fragmentMatchResult.getPreviewId(),fragmentMatchResult);
    }

    public void sendPolicyError(PolicyCompileException pce) {
        // The two sendPolicyError overloads and sendPipelineTerminateError all share
        // /topic/policyError, so subscribers must handle several payload shapes. These are a
        // script error map built with status 409, a printable stacktrace, or a SCIM error.
        template.convertAndSend("/topic/policyError",pce.getScriptErrorMap(HttpStatus.CONFLICT.value()));
    }

    public void sendPipelineTerminateError(PipelineTerminateException pte) {
        template.convertAndSend("/topic/policyError",pte.getRESTprintableStacktrace());

    }

    public void sendScriptNameList(List<String> scriptList) {
        template.convertAndSend("/topic/scriptNameList",scriptList);
    }
    public void sendPolicyChangeDetected() {
        template.convertAndSend("/topic/policyChangeDetected","changed");
    }

    public void sendPolicyError(ScimException e) {
        template.convertAndSend("/topic/policyError",e.getScimError());

    }

    public void sendFMRList(List<FragmentMatchResult> fragmentMatchResultList) {
        template.convertAndSend("/topic/userList",fragmentMatchResultList);
    }
}
