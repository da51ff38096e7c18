package com.peldeza.stepsdsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.peldeza.attributes.StackTracer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A serialized exception shows its message and the REST stacktrace map, not these getters.
 */
@JsonIgnoreProperties({"stackTrace", "scriptErrorCount", "causeMessage", "localizedMessage", "suppressed"})
public class PipelineException extends Exception {
    private static final Logger log = LoggerFactory.getLogger(PipelineException.class);
    private String causeMessage;
    protected Map<String, Object> restPrintableStacktrace;

    public PipelineException() {
        super();
        restPrintableStacktrace = new HashMap<>();
        causeMessage = null;
    }

    public PipelineException(String message) {
        super(message);
        // REST view with status 400 and no cause.
        this.restPrintableStacktrace = StackTracer.getRESTprintableMessage(message, 400, (Throwable) null);
        causeMessage = null;
    }

    /**
     * @param message           error message to be displayed outside of stacktrace listing
     * @param cause             cause is optional
     * @param printCauseMessage whether the message of the cause is recorded
     */
    public PipelineException(String message, Throwable cause, boolean printCauseMessage) {
        super(message);
        causeMessage = null;
        // The cause message is recorded only when asked for and when the cause has a non-null
        // message; otherwise it stays null.
        if (printCauseMessage) {
            if (cause != null && cause.getMessage() != null) {
                causeMessage = cause.getMessage();
            }
        }

        // Wrapping another PipelineException reuses its REST stacktrace with only the detail
        // replaced. The innermost trace therefore survives nesting.
        if (cause instanceof PipelineException) {
            Map<String, Object> nestedRestPrintableStacktrace = ((PipelineException) cause).getRestPrintableStacktrace();
            //noinspection unchecked
            restPrintableStacktrace = StackTracer.replaceDetail(nestedRestPrintableStacktrace, message);
        } else {
            this.restPrintableStacktrace = StackTracer.getRESTprintableMessage(message, 400, cause);
        }
    }

    public PipelineException(String message, Throwable cause) {
        this(message, cause, true);
    }

    public String getCauseMessage() {
        return causeMessage;
    }

    public Map<String, Object> getRestPrintableStacktrace() {
        return restPrintableStacktrace;
    }

    /**
     * Useful for determining if a specific exception type is present or not
     *
     * @param partialmessage the partial stacktrace element to be searched for.
     * @return true if partial message located in at least one stacktrace element of PipelineException
     */
    public boolean causeContains(String partialmessage) {
        // Only a String[] under "stacktrace" is searched, with a case-sensitive substring match. A
        // missing key or any other shape gives false.
        Object stacktrace = restPrintableStacktrace.get("stacktrace");
        //noinspection unchecked
        if (stacktrace instanceof String[]) {
            String[] stack = (String[]) stacktrace;
            for (String stackelement : stack) {
                if (stackelement.contains(partialmessage)) return true;
            }
        }
        return false;
    }
}
