/*
 * Runs a full user scan against one configured SCIM instance and turns every returned user into a
 * generated fragment match result. scanGenerateFMR picks a script if none is given and checks for
 * compile-time errors. It then opens a fresh connection through setupConnector and searches the
 * "Users" endpoint, rewrapping each failure with the instance name and SCIM URL. Only after the
 * search succeeds does it clear the gateway and run each resource through FMRGenerator. With live
 * preview on, it also pushes each result to the gateway as soon as it is made.
 */
package com.peldeza.stepsdsl;

import com.peldeza.attributes.AttributeService;
import com.peldeza.settings.ApplicationSettings;
import com.unboundid.scim2.client.ScimService;
import com.unboundid.scim2.client.ScimServiceException;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ResourceConflictException;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;
import com.unboundid.scim2.common.messages.ListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.oauth2.OAuth2ClientSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScanInitiator {
    private static final Logger log = LoggerFactory.getLogger(ScanInitiator.class);
    private final AttributeService attributeService;
    private final ApplicationSettings applicationSettings;
    private final FMRGateway fragmentMatchResultGateway;
    private final FMRGenerator fmrGenerator;

    @Autowired
    public ScanInitiator(AttributeService attributeService, ApplicationSettings applicationSettings, FMRGateway fragmentMatchResultGateway,
                         FMRGenerator fmrGenerator) {
        this.attributeService = attributeService;
        this.applicationSettings = applicationSettings;
        this.fragmentMatchResultGateway = fragmentMatchResultGateway;
        this.fmrGenerator = fmrGenerator;
    }

    /**
     * run whole scan -- scimService.searchRequest("Users")
     */
    public List<FragmentMatchResult> scanGenerateFMR(String instancename, boolean save, String scriptName) throws ScimException,
                                                                                                                  PipelineTerminateException {
        // With no script given, the first name the attribute service reports wins; for example
        // names ["a", "b"] resolve to "a". Only an empty list falls back to the fixed built-in
        // script name.
        if (scriptName == null) {
            List<String> groovyStepsScriptNames = attributeService.getGroovyStepsScriptNames();
            if (groovyStepsScriptNames.size() > 0) {
                scriptName = groovyStepsScriptNames.get(0);
            } else {
                scriptName = "com.acme.processors.masksavematch";
            }
        }
        log.info("scan {} with {}", instancename, scriptName);

        // Starts as an empty response so the loop below has something to iterate even though every
        // catch branch leaves by throwing.
        ListResponse<GenericScimResource> searchResponse = new ListResponse<>(new ArrayList<>());
        // Called before any connection is opened, so it runs even when the SCIM server is
        // unreachable.
        attributeService.checkCompileTimeErrors();
        List<FragmentMatchResult> fragmentMatchResults = new ArrayList<>();
        try {
            // do search
            searchResponse = setupConnector(instancename).searchRequest("Users")
                                                         .invoke(GenericScimResource.class);
        } catch (ProcessingException runt) {
            // Connection-level failures from the JAX-RS client become a ServerErrorException
            // naming the URL; the helper always throws, so control never continues past this
            // catch.
            rethrowServerErrorException(instancename, runt);
        } catch (ScimServiceException sse) { // maybe we authenticated wrong?? may throw 401
            // Keeps the original SCIM status (for example 401) and appends the configured URL to
            // the detail so the caller can see which endpoint rejected the request.
            throw new ScimServiceException(sse.getScimError().getStatus(),
                                           sse.getScimError()
                                              .getDetail() + " URL=" + applicationSettings.getScimURL(
                                                      instancename), sse);
        } catch (ServerErrorException se) {
            throw new ServerErrorException("Server Error 500 from: " + applicationSettings.getScimURL(
                    instancename) + " detail:" + se.getScimError().getDetail());
        } catch (ResourceNotFoundException rnfe) {
            // The nested cause message is indented under a "CAUSED BY" line so multi-line server
            // messages stay readable inside the new message.
            throw new ResourceNotFoundException("404 Resource Not Found occurred while communicating with " + instancename + " using URL " + applicationSettings
                    .getScimURL(instancename) + " CAUSED BY:\n" + indentMessage(rnfe.getMessage()));
        } catch (ResourceConflictException rse) {
            throw new ResourceConflictException(
                    rse.getMessage() + "  from " + instancename + "=" + applicationSettings.getScimURL(
                            instancename));
        }

        // Clearing happens only after a successful search, so a failed connection leaves the
        // gateway's previous results in place; it runs whether or not live preview is on.
        fragmentMatchResultGateway.clearAll();
        // One metadata object is shared by every result of this scan, so they all carry the same
        // group id and start time.
        ScanMetaData scanMetaData = new ScanMetaData();
        for (GenericScimResource genericScimResource : searchResponse) {
            log.debug("previewscansheets processing user resource: " +
                      genericScimResource.getStringValue("userName"));
            FragmentMatchResult fragmentMatchResult = new FragmentMatchResult();
            // Each result gets its own random preview id, independent of the SCIM resource id.
            fragmentMatchResult.setPreviewId(UUID.randomUUID().toString());
            fragmentMatchResult.setGenericScimResource(genericScimResource);
            // Interactive is always true here, which also turns on downstream request/response
            // capture in ScanIntentions.
            ScanIntentions scanIntentions = new ScanIntentions(save, scriptName, true, instancename, scanMetaData);
            fragmentMatchResult.setScanIntentions(scanIntentions);
            // The generator's return value replaces the local reference, so the list holds
            // whatever object it returns rather than the one built above.
            fragmentMatchResult = fmrGenerator.generateFragmentMatchResult(fragmentMatchResult);
            fragmentMatchResults.add(fragmentMatchResult);
            if (applicationSettings.isLivepreview()) {
                fragmentMatchResultGateway.addFMR(fragmentMatchResult);
            }
        }
        return fragmentMatchResults;
    }

    /**
     * Always throws. When the ProcessingException wraps a cause, that root cause is reported and
     * chained; otherwise the ProcessingException itself is chained with its message.
     */
    private void rethrowServerErrorException(String instancename,
                                             ProcessingException runt) throws ServerErrorException {
        if (runt.getCause() != null) {
            throw new ServerErrorException(
                    "connection to URL failed: " + applicationSettings.getScimURL(
                            instancename) + "  [root cause is: " + runt.getCause()
                                                                        .toString() + "]", null,
                    runt.getCause());
        } else {
            throw new ServerErrorException(
                    "connection to URL failed: " + applicationSettings.getScimURL(
                            instancename) + " " + runt
                            .getMessage(), null, runt);
        }
    }

    /**
     * Prefixes four spaces to the first line and after every newline; for example "a\nb" becomes "
     * a\n    b".
     */
    private String indentMessage(String message) {
        return "    " + message.replaceAll("(?s)\n", "\n    ");
    }

    /**
     * Builds a new JAX-RS client on every call, not a shared one. Host, port and URI must all be
     * configured or a 400 ScimException is raised before any request is made. The target itself
     * comes from getScimURL.
     */
    private ScimService setupConnector(String instancename) throws ScimException {
        log.debug("creating newClient for " + instancename);
        Client clearClient = ClientBuilder.newClient();
        log.debug("get settings  for " + instancename);
        String sheetsPort = applicationSettings.getSheetsPort(instancename);
        String sheetsHost = applicationSettings.getSheetsHost(instancename);
        String sheetsuri = applicationSettings.getSheetsUri(instancename);
        if ((sheetsPort == null) || (sheetsHost == null) || (sheetsuri == null)) {
            throw ScimException.createException(400,
                                                "invalid parameters for fragment provider " + instancename + "   host: " + sheetsHost + " port: " + sheetsPort + " uri: " + sheetsuri);
        }
        log.debug("getScimURI for " + instancename);
        String uri = applicationSettings.getScimURL(instancename);
        log.debug("starting scimService to: " + uri);
        String sheetsAuth = applicationSettings.getSheetsAuth(instancename);
        if (sheetsAuth != null) {
            // Only when an auth value is configured does the client send an OAuth2 bearer token;
            // otherwise requests go out without one.
            clearClient.register(OAuth2ClientSupport.feature(sheetsAuth));
        }
        WebTarget target = clearClient.target(uri);
        ScimService scimService = new ScimService(target);
        log.debug("scimService created: " + uri);
        return scimService;
    }

}
