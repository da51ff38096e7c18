/*
 * Records each outgoing JAX-RS client call and its response as a RequestResponse pair, and files
 * the pair under the current MDC "stepID". The request filter runs first: it numbers the call,
 * builds the SimpleHttpRequest and, when the body is to be captured, swaps the entity stream for a
 * LoggingStream; these travel to later stages as request-context properties. The writer
 * interceptor then lets the entity be written through that stream and copies the buffered bytes
 * into the request body. The response filter adds a SimpleHttpResponse, with its body read ahead
 * and put back, and stores the pair in the shared cache.
 */
package com.peldeza.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Priority;
import javax.ws.rs.ConstrainedTo;
import javax.ws.rs.RuntimeType;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.glassfish.jersey.logging.LoggingFeature.Verbosity;
import org.glassfish.jersey.message.MessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Limited to the client side. JAX-RS runs request filters in ascending priority order and response
 * filters in descending order, so with the highest value this filter sees the request after all
 * other filters and the response before them.
 */
@ConstrainedTo(RuntimeType.CLIENT)
@PreMatching
@Priority(Integer.MAX_VALUE)
public class CapturingHttpFilter
        implements ClientRequestFilter, ClientResponseFilter, WriterInterceptor {


    private static final Logger log = LoggerFactory.getLogger(
            CapturingHttpFilter.class);
    /**
     * Keys for the request-context properties that carry the LoggingStream, the RequestResponse
     * pair and the numeric id from the request filter to the interceptor and the response filter;
     * the feature class name prefix keeps them apart from other properties.
     */
    private static final String REST_RECORD_ENTITY_LOGGER_PROPERTY
            = CapturingHttpFeature.class.getName() + ".entityLogger";
    private static final String REQUEST_RESPONSE_PAIR
            = CapturingHttpFeature.class.getName() + ".requestresponse";
    private static final String REST_RECORD_LOGGING_ID_PROPERTY
            = CapturingHttpFeature.class.getName() + ".id";
    /**
     * Counter held per filter instance; each request gets the next value, starting at 1.
     */
    private final AtomicLong _id = new AtomicLong( 0 );
    private static final MediaType TEXT_MEDIA_TYPE = new MediaType( "text", "*" );
    private static final Set<MediaType> READABLE_APP_MEDIA_TYPES =
            new HashSet<MediaType>() {{
                add(TEXT_MEDIA_TYPE);
                add(MediaType.APPLICATION_ATOM_XML_TYPE);
                add(MediaType.APPLICATION_FORM_URLENCODED_TYPE);
                add(MediaType.APPLICATION_JSON_TYPE);
                add(MediaType.APPLICATION_SVG_XML_TYPE);
                add(MediaType.APPLICATION_XHTML_XML_TYPE);
                add(MediaType.APPLICATION_XML_TYPE);
            }};
    /**
     * Byte limit for captured bodies; one extra byte is read or buffered only to detect that a
     * body goes over it.
     */
    private final int                                  maxEntitySize;
    private final Verbosity                            verbosity;
    private static final Comparator<Map.Entry<String, List<String>>> COMPARATOR =
            (o1, o2) -> o1.getKey().compareToIgnoreCase(o2.getKey());
    /**
     * Shared with the caller and changed in place, keyed by MDC step id; each list keeps pairs in
     * the order their responses arrive.
     */
    private final Map<String, List<RequestResponse>> requestResponseCache;

    CapturingHttpFilter(Verbosity verbosity, int maxEntitySize,
            Map<String, List<RequestResponse>> requestResponseCache) {
        this.maxEntitySize = maxEntitySize;
        this.verbosity = verbosity;
        this.requestResponseCache = requestResponseCache;
    }

    /**
     * Builds the request half of the pair from the method, URI and string headers and marks it as
     * needing action; the body is filled in later by aroundWriteTo, because the entity is only
     * written after this filter returns.
     */
    @Override
    public void filter(ClientRequestContext requestContext) {


        if (captureEnabled()) {
            final long id = _id.incrementAndGet();
            requestContext.setProperty(REST_RECORD_LOGGING_ID_PROPERTY, id);

            final StringBuilder requestStringBuilder = new StringBuilder();

            RequestResponse requestResponse = new RequestResponse();
            SimpleHttpRequest simpleHttpRequest= new SimpleHttpRequest();
            requestResponse.setRequest( simpleHttpRequest );
            simpleHttpRequest.setStringHeaders( requestContext.getStringHeaders() );
            simpleHttpRequest.setMethod( requestContext.getMethod() );
            simpleHttpRequest.setUri( requestContext.getUri() );
            simpleHttpRequest.setActionNecessary( true );
            // The entity stream is wrapped only when a body exists and the verbosity allows it, so
            // aroundWriteTo finds a LoggingStream property only in that case; otherwise the
            // request body stays null.
            if (requestContext.hasEntity() && printEntity(verbosity,
                    requestContext.getMediaType())) {
                final OutputStream stream = new LoggingStream(requestStringBuilder,
                        requestContext.getEntityStream());
                requestContext.setEntityStream(stream);
                requestContext.setProperty(REST_RECORD_ENTITY_LOGGER_PROPERTY,
                        stream);
                requestContext.setProperty(
                        REQUEST_RESPONSE_PAIR,
                        requestResponse);
            } else {
                // The pair is stored either way, so the response filter can complete it for
                // requests without a body, such as GET.
                requestContext.setProperty(
                        REQUEST_RESPONSE_PAIR,
                        requestResponse);
            }
        }
    }

    private boolean captureEnabled()
    {
        return true;
    }

    /**
     * Completes the pair with the status code as a string, the response headers and, when allowed,
     * a copy of the body, then hands it to cacheAdd; it relies on the request filter having stored
     * the pair property.
     */
    @Override
    public void filter(ClientRequestContext requestContext,
                       ClientResponseContext responseContext) throws IOException {
        if (captureEnabled()) {
            final Object requestId = requestContext.getProperty(REST_RECORD_LOGGING_ID_PROPERTY);
            // Falls back to a fresh counter value when no id property was stored.
            final long id = requestId != null ? (Long) requestId : _id.incrementAndGet();

            RequestResponse requestResponse = (RequestResponse) requestContext.getProperty(
                    REQUEST_RESPONSE_PAIR);
            SimpleHttpResponse response = new SimpleHttpResponse();
            response.setHttpStatusCode( String.valueOf( responseContext.getStatus() ) );
            response.setStringHeaders( responseContext.getHeaders() );
            final StringBuilder incomingBody = new StringBuilder();
            if (responseContext.hasEntity() && printEntity(verbosity,
                    responseContext.getMediaType())) {
                // Replaces the entity stream with one that was read ahead and reset, so the
                // application still reads the full body after capture.
                responseContext.setEntityStream(captureInboundBody(incomingBody,
                        responseContext.getEntityStream(),
                        MessageUtils.getCharset(responseContext.getMediaType())));
            }
            // An empty string is stored when the body was not captured, and
            // RequestResponse.toString prints that as [no message body].
            response.setBody( incomingBody.toString() );
            requestResponse.setResponse( response );
            cacheAdd( requestContext );
        }
    }

    /**
     * Files the pair only when the calling thread has an MDC "stepID"; without one the traffic is
     * dropped silently. The pair is read back from the request context, so a missing property
     * gives a warning instead of a cache entry.
     */
    private void cacheAdd(ClientRequestContext requestContext) {
        String stepID = MDC.get( "stepID" );
        if (stepID != null){
            RequestResponse requestResponse = (RequestResponse) requestContext.getProperty(
                    REQUEST_RESPONSE_PAIR);
            if (requestResponse != null){
                // Creates the list on first use for a step and then puts it back; for an existing
                // list the put just stores the same list again.
                List<RequestResponse> requestResponses = requestResponseCache.get( stepID );
                if( requestResponses == null ){
                    requestResponses = new ArrayList<>();
                }
                requestResponses.add( requestResponse );
                requestResponseCache.put( stepID,requestResponses );
            } else {
                log.warn( "Cannot capture http response - matching request was not found." );
            }
        }
    }

    /**
     * Returns a copy ordered by header name, ignoring case; the TreeSet treats names that differ
     * only in case as duplicates, so of Accept and accept only the first one added is kept.
     */
    Set<Map.Entry<String, List<String>>> getSortedHeaders(
            final Set<Map.Entry<String, List<String>>> headers) {
        final TreeSet<Map.Entry<String, List<String>>> sortedHeaders = new TreeSet<>(COMPARATOR);
        sortedHeaders.addAll(headers);
        return sortedHeaders;
    }

    /**
     * Reads ahead up to maxEntitySize + 1 bytes in one read call, decodes at most maxEntitySize of
     * them into b, and appends a warning when the extra byte arrived. Example with 8192: if the
     * read returns 8193 bytes, 8192 are decoded and the note ends "(8193 > 8192)..."; a 100-byte
     * body is appended whole.
     */
    private InputStream captureInboundBody(StringBuilder b, InputStream stream, Charset charset)
            throws IOException {
        // mark/reset needs a stream that supports it, so a plain stream is wrapped in a buffer.
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        stream.mark(maxEntitySize + 1);
        final byte[] entity = new byte[maxEntitySize + 1];
        final int entitySize = stream.read(entity);
        b.append(new String(entity, 0, Math.min(entitySize, maxEntitySize), charset));
        if (entitySize > maxEntitySize) {
            b.append("...remaining result too large to show (")
                    .append(entitySize)
                    .append(" > ")
                    .append(maxEntitySize)
                    .append(")...");
        }
        b.append('\n');
        // Rewinds to the mark so the caller receives the bytes just read; the mark limit of
        // maxEntitySize + 1 covers everything read above.
        stream.reset();
        return stream;
    }

    /**
     * Runs while the request entity is serialized. proceed() must come first: it writes the body
     * through the LoggingStream installed by the request filter, and only after that does the
     * stream hold bytes to copy into the request.
     */
    @Override
    public void aroundWriteTo(WriterInterceptorContext writerInterceptorContext)
            throws IOException, WebApplicationException {
        final LoggingStream stream = (LoggingStream) writerInterceptorContext.getProperty(
                REST_RECORD_ENTITY_LOGGER_PROPERTY);
        writerInterceptorContext.proceed();
        if (printEntity(verbosity, writerInterceptorContext.getMediaType())) {
            // The stream is null when the request filter chose not to wrap the entity.
            if (stream != null) {
                captureRequest(writerInterceptorContext, stream.getBody(MessageUtils.getCharset(
                        writerInterceptorContext.getMediaType())));
            }
        }
    }

    /**
     * Sets the body only when an MDC "stepID" is present, matching cacheAdd, which ignores calls
     * without one.
     */
    private void captureRequest(WriterInterceptorContext writerInterceptorContext, StringBuilder requestData) {
        String stepID = MDC.get( "stepID" );
        if (stepID != null){
            RequestResponse requestResponse = (RequestResponse) writerInterceptorContext.getProperty(
                    REQUEST_RESPONSE_PAIR);
            if (requestResponse != null){
                requestResponse.getRequest().setBody(requestData==null ? null : requestData.toString());
            }
        }
    }

    // true when the media type is compatible with one of the readable types
    private static boolean isReadable(MediaType mediaType) {
        if (mediaType != null) {
            for (MediaType readableMediaType : READABLE_APP_MEDIA_TYPES) {
                if (readableMediaType.isCompatible(mediaType)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * PAYLOAD_ANY captures every body, PAYLOAD_TEXT captures only readable media types, and any
     * other verbosity captures none; && binds tighter than ||, so no extra parentheses are needed.
     */
    private static boolean printEntity( Verbosity verbosity, MediaType mediaType ) {
        return verbosity == Verbosity.PAYLOAD_ANY
                || verbosity == Verbosity.PAYLOAD_TEXT && isReadable(mediaType);
    }

    /**
     * Passes every byte through to the real entity stream while keeping a copy of the first bytes
     * in memory for later capture.
     */
    class LoggingStream extends FilterOutputStream {
        private final StringBuilder b;
        private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        LoggingStream(StringBuilder b, OutputStream inner) {
            super(inner);
            this.b = b;
        }

        /**
         * Decodes at most maxEntitySize buffered bytes with the given charset, then appends the
         * size warning when needed and a newline.
         */
        StringBuilder getBody(Charset charset) {
            //write entity to the builder
            final byte[] entity = baos.toByteArray();

            final StringBuilder bodyStringBuilder = new StringBuilder();
            bodyStringBuilder.append(new String(entity, 0, Math.min(entity.length, maxEntitySize),
                    charset));
            addWarning(entity, bodyStringBuilder);
            bodyStringBuilder.append('\n');

            return bodyStringBuilder;
        }

        /**
         * Because write stops buffering at maxEntitySize + 1 bytes, the length shown is that cap,
         * e.g. "(8193 > 8192)" for any larger body, not the full size.
         */
        private void addWarning(byte[] entity, StringBuilder bodyStringBuilder) {
            if (entity.length > maxEntitySize) {
                bodyStringBuilder.append("...remaining stream too large to show (")
                        .append(entity.length)
                        .append(" > ")
                        .append(maxEntitySize)
                        .append(")...");
            }
        }

        /**
         * FilterOutputStream routes array writes through this single-byte method, so every byte
         * passes here. The check admits a byte while the buffer holds 0 to maxEntitySize bytes, so
         * at most maxEntitySize + 1 are kept, and the extra one lets addWarning detect an
         * oversized body.
         */
        @Override
        public void write(int i) throws IOException {
            if (baos.size() <= maxEntitySize) {
                baos.write(i);
            }
            out.write(i);
        }
    }
}
