/*
 * Creates and hands out SCIM client connections for each configured fragment instance. At
 * construction it builds three JAX-RS clients per instance: plain, logging and capturing, each
 * with OAuth2 when auth is configured. getScimService and getCapturingScimService derive an http
 * URL from settings and bind it to the matching client. Instances without a mapped client fall
 * back to shared clients. Captured request/response pairs land in a concurrent cache shared with
 * CapturingHttpFeature and are drained per id by getRemoveRequestResponseList.
 */
package com.peldeza.stepsdsl;

import com.peldeza.attributes.AttributeService;
import com.peldeza.network.CapturingHttpFeature;
import com.peldeza.network.CapturingScimService;
import com.peldeza.network.RequestResponse;
import com.peldeza.settings.ApplicationSettings;
import com.unboundid.scim2.client.ScimService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Feature;

import org.glassfish.jersey.client.oauth2.OAuth2ClientSupport;
import org.glassfish.jersey.logging.LoggingFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScimServiceManager {
    private static final Logger log = LoggerFactory.getLogger(ScimServiceManager.class);
    private final ApplicationSettings applicationSettings;
    /**
     * Shared fallback client with no OAuth registration, used when an instance has no entry in
     * clientMap.
     */
    private Client client;
    /**
     * Shared fallback with payload logging but no OAuth registration.
     */
    private Client loggingClient;
    private final Map<String, Client> clientMap;
    private final Map<String, Client> loggingClientMap;
    private final Map<String, Client> capturingClientMap;
    private final AttributeService attributeService;
    /**
     * Filled by the capturing feature and emptied by getRemoveRequestResponseList; it is a
     * concurrent map because requests may record into it while callers remove from it.
     */
    private final Map<String, List<RequestResponse>> requestResponseCache;

    @Autowired
    public ScimServiceManager(AttributeService attributeService,ApplicationSettings applicationSettings) {
        this.attributeService = attributeService;
        this.applicationSettings = applicationSettings;
        log.debug("creating Clients");
        // one client for each scim service, kept in maps keyed by instance name
        requestResponseCache = new ConcurrentHashMap<>();

        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(getClass().getName());
        // Logs request and response payloads of any type at FINE level through java.util.logging,
        // so output appears only when that logger is enabled at FINE.
        LoggingFeature feature = new LoggingFeature(logger, Level.FINE, LoggingFeature.Verbosity.PAYLOAD_ANY, null);
        loggingClient = ClientBuilder.newBuilder().register(feature).build();

        client = ClientBuilder.newClient();
        clientMap = new HashMap<>();
        loggingClientMap = new HashMap<>();
        capturingClientMap = new HashMap<>();
        // The per-instance maps are filled only here, so instances added to settings later are
        // served by the shared fallback clients.
        if (applicationSettings.getFragments() != null) {
            // A single feature instance is registered on every capturing client, so all instances
            // record into the same cache.
            Feature recordRestFeature = new CapturingHttpFeature(requestResponseCache);
            Set<String> instanceNames = applicationSettings.getFragments().keySet();
            for (String instanceName : instanceNames) {
                // Three separate clients are built per instance because registering a feature
                // changes that client. Sharing one client would put logging or capturing on the
                // plain path too.
                Client client = getClientAuth(applicationSettings, instanceName);
                clientMap.put(instanceName, client);
                Client logClient = getClientAuth(applicationSettings, instanceName);
                logClient.register(feature);
                loggingClientMap.put(instanceName, logClient);
                Client capturingClient = getClientAuth(applicationSettings, instanceName);
                capturingClient.register(recordRestFeature);
                capturingClientMap.put(instanceName, capturingClient);
            }
        }

        log.debug("Clients created");
    }

    private Client getClientAuth(ApplicationSettings applicationSettings, String instanceName) {
        Client client = ClientBuilder.newClient();
        if (applicationSettings.getSheetsAuth(instanceName) != null) {
            client.register(OAuth2ClientSupport.feature(applicationSettings.getSheetsAuth(instanceName)));
        }
        return client;
    }

    /**
     * creates a SCIM service for the instance, using the logging client when logrequests is set
     */
    public ScimService getScimService(String instancename, boolean logrequests) throws PipelineException {
        long startTime = System.nanoTime();
        String uri = createURL(instancename);
        WebTarget target;
        if (logrequests) {
            target = getMappedWebTarget(instancename, uri);
        } else {
            Client lookedUpClient = getClient(instancename);
            if (lookedUpClient == null) {
                log.debug("using shared Client");
                target = client.target(uri);
            } else {
                target = lookedUpClient.target(uri);
            }
        }

        ScimService scimService = new CapturingScimService(target);
        log.trace(
                "SCIM connect to [" + instancename + "]: " + uri + " [{} ms]",
                ((System.nanoTime() - startTime) / 1000) / 1000);
        return scimService;
    }

    private WebTarget getMappedWebTarget(String instancename, String uri) {
        WebTarget target;
        Client logClient = loggingClientMap.get(instancename);
        if (logClient == null) {
            target = loggingClient.target(uri);
        } else {
            target = logClient.target(uri);
        }
        return target;
    }

    /**
     * With no capturing client mapped for the instance, the shared logging client is used, so no
     * capture happens for that call.
     */
    private WebTarget getCapturingWebTarget(String instancename, String uri) {
        WebTarget target;
        Client capturingClient = capturingClientMap.get(instancename);
        if (capturingClient == null) {
            target = loggingClient.target(uri);
        } else {
            target = capturingClient.target(uri);
        }
        return target;
    }

    private String createURL(String instancename) throws PipelineException {
        String scimHost = applicationSettings.getSheetsHost(instancename);
        if (scimHost == null) {
            throw new PipelineException(
                    "setting policy.fragments." + instancename + ".host cannot be null");
        }
        String scimPort = applicationSettings.getSheetsPort(instancename);
        if (scimPort == null) {
            throw new PipelineException(
                    "setting policy.fragments." + instancename + ".port cannot be null");
        }
        String scimUri = applicationSettings.getSheetsUri(instancename);
        if (scimUri == null) {
            throw new PipelineException(
                    "setting policy.fragments." + instancename + ".uri cannot be null");
        }
        if (!scimUri.startsWith("/")) {
            scimUri = "/" + scimUri;
        }
        return "http://" + scimHost + ":" + scimPort + scimUri;
    }

    private Client getClient(String instancename) {
        return clientMap.get(instancename);
    }

    /**
     * Defaults to the logging client.
     */
    public ScimService getScimService(String instanceName) throws PipelineException {
        return getScimService(instanceName, true);
    }

    public CapturingScimService getCapturingScimService(String instancename, boolean captureOn) throws PipelineException {
        long startTime = System.nanoTime();
        String uri = createURL(instancename);
        CapturingScimService scimService = new CapturingScimService(getCapturingWebTarget(instancename, uri));
        log.trace(
                "SCIM capturing connect to [" + instancename + "]: " + uri + " [{} ms]",
                ((System.nanoTime() - startTime) / 1000) / 1000);
        return scimService;
    }

    /**
     * removes and returns the captured request/responses for id
     */
    public List<RequestResponse> getRemoveRequestResponseList(String id) {
        return requestResponseCache.remove(id);
    }

    /**
     * Counts ids with pending captures, not the number of request/response pairs.
     */
    public int getRequestResponseSize() {
        return requestResponseCache.size();
    }

    public void createNewCapturingContext(String id) {
    }
}
