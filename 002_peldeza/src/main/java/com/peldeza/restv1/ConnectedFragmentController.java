/*
 * Serves read-only settings and health endpoints under /api/settings. Fragment names come from the
 * configured fragments map in applicationSettings, and one endpoint also adds the names found
 * among stored user fragments through jongoUserOperations. The stats endpoint counts stored
 * fragments for an instance. It reports the instance up only when the settings mark it connected
 * and a ping through auditController succeeds. externaluri joins the local host address with the
 * port recorded by appStartupListener.
 */
package com.peldeza.restv1;

import com.peldeza.data.JongoUserOperations;
import com.peldeza.persistence.repository.UserFragmentRepo;
import com.peldeza.settings.ApplicationSettings;
import com.peldeza.stepsdsl.PipelineException;
import com.unboundid.scim2.client.ScimServiceException;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;
import com.unboundid.scim2.common.messages.ErrorResponse;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.ProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StopWatch;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@SuppressWarnings("SpringJavaAutowiringInspection")
@RestController
@RequestMapping(value = "/api/settings")
public class ConnectedFragmentController {
    private static final Logger log = LoggerFactory.getLogger(ConnectedFragmentController.class);
    private final ApplicationSettings applicationSettings;
    private final UserFragmentRepo userFragmentRepo;
    private final ApplicationContext applicationContext;
    private final AuditController auditController;
    private final AppStartupListener appStartupListener;
    private final JongoUserOperations jongoUserOperations;

    @Autowired
    public ConnectedFragmentController(@Qualifier("applicationSettings") ApplicationSettings applicationSettings, @Qualifier("userFragmentRepo")
            UserFragmentRepo userFragmentRepo, ApplicationContext applicationContext, AuditController auditController, AppStartupListener appStartupListener,
                                       JongoUserOperations jongoUserOperations) {
        log.debug("Creating ConnectedFragmentController");
        this.applicationSettings = applicationSettings;
        this.userFragmentRepo = userFragmentRepo;
        this.applicationContext = applicationContext;
        this.auditController = auditController;
        this.appStartupListener = appStartupListener;
        this.jongoUserOperations = jongoUserOperations;
    }

    @RequestMapping(value = "/status",method = RequestMethod.GET,produces = MediaType.APPLICATION_JSON_VALUE)
    @CrossOrigin(origins = "*")
    public ResponseEntity<String> status() {
        return new ResponseEntity<>("{\"status\": \"OK\"}", HttpStatus.OK);
    }

    @RequestMapping(value = "/fragmentNames")
    @CrossOrigin(origins = "*")
    public ResponseEntity<List<String>> fragmentNames() {
        Map<String,Map<String, String>> sheets = applicationSettings.getFragments();
        List<String> retList;
        // A null fragments map gives an empty list with 200 rather than an error. List order
        // follows the map's key set.
        if (sheets != null) {
            Set<String> fragmentProviderName = sheets.keySet();
            retList = new ArrayList<>(fragmentProviderName);
            log.debug("returning names: "+retList);
        } else {
            retList = new ArrayList<>();
        }
        return new ResponseEntity<>(retList, HttpStatus.OK);
    }

    /**
     * returns the names of all configured fragments together with the fragment names found in stored UserFragments
     *
     * @return List of fragment names
     */
    @RequestMapping(value = "/fragmentNamesAll")
    @CrossOrigin(origins = "*")
    public ResponseEntity<List<String>> fragmentNamesAll() {
        ArrayList<String> retList = new ArrayList<>(retrieveAllFragments());
        log.debug("found fragment names: "+retList);
        return new ResponseEntity<>(retList, HttpStatus.OK);
    }

    /**
     * Merges the configured fragment names with the distinct fragment names of stored user
     * fragments into a new HashSet, so a name found in both appears once and order is unspecified.
     * For example, configured {A,B} and stored {B,C} give {A,B,C}.
     */
    Set<String> retrieveAllFragments() {
        Map<String, Map<String, String>> sheets = applicationSettings.getFragments();
        Set<String> fragmentProviderName = new HashSet<>();
        if (sheets != null) {
            fragmentProviderName = sheets.keySet();
        }
        // The names are copied into a fresh set because a map's key-set view does not accept
        // additions, and the settings map must not be changed by the merge.
        Set<String> joinedNames = new HashSet<>(fragmentProviderName);
        Set<String> queriedFragmentNames = jongoUserOperations.countDistinctUserFragments();
        joinedNames.addAll(queriedFragmentNames);
        return joinedNames;
    }


    @RequestMapping(value = "/fragmentStats/{instanceName}")
    @CrossOrigin(origins = "*")
    public ResponseEntity<FragmentStats> fragmentUp(@PathVariable("instanceName") String instanceName) {
        // The stopwatch times only the count query, and its summary goes to the debug log.
        StopWatch stopWatch = new StopWatch();

        stopWatch.start();
        log.debug("stats requested for: "+instanceName);
        Long count = userFragmentRepo.countByInstanceName(instanceName);
        stopWatch.stop();
        log.debug("stats counted   for: "+instanceName+"= "+count+" "+stopWatch.toString());
        // && short-circuits, so an instance not marked connected is reported down without being
        // pinged. The count is returned either way.
        boolean up = applicationSettings.isInstanceNameConnected(instanceName) && isUp(instanceName);
        log.debug("return stats for {} {}",instanceName,up);
        return new ResponseEntity<>(new FragmentStats(count, up), HttpStatus.OK);
    }

    /**
     * The result is true when ping returns normally or throws ResourceNotFoundException, since a
     * not-found answer still shows the instance responded. Every other caught exception leaves it
     * false and is only logged.
     */
    private boolean isUp(String instanceName) {
        boolean up = false;
        try {
            up = auditController.ping(instanceName);
            up = true;
            log.debug("ok");
        } catch (ResourceNotFoundException re) {
            up = true;
            log.debug("notfound ok");
        } catch (ProcessingException pe) {
            log.debug("down");
        } catch (ScimServiceException sse) {
            ErrorResponse scimError = sse.getScimError();
            log.debug("scim unparsable  "+scimError+" "+(scimError!=null?scimError.getStatus():""));
        } catch (ServerErrorException see) {
            log.debug("down with server error: "+see.toString());
        } catch (ScimException e) {
            log.warn("kaboom",e);
        } catch (RuntimeException re) {
            log.warn("runtime: ",re);
        } catch (PipelineException e) {
            log.warn(e.getMessage());
        }
        return up;
    }

    /**
     * get ip address and port of this server
     * @return ip addr and port of this server: nnn.nnn.nnn.nnn:n
     * @throws UnknownHostException -- rare
     */
    @RequestMapping(value = "/externaluri")
    @CrossOrigin(origins = "*")
    public ResponseEntity<ExternalSettings> externaluri() throws UnknownHostException {
        String hostport = InetAddress.getLocalHost().getHostAddress();
        hostport = hostport + ":" + appStartupListener.getLocalPort();
        log.debug("hostport is: "+hostport);
        return new ResponseEntity<>(new ExternalSettings(hostport), HttpStatus.OK);
    }

}
