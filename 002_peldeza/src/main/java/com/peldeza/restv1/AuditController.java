/*
 * REST endpoints under /api/v1 that serve three groups of data. Javers audit history returns the
 * changes, snapshots and shadows of User and UserFragment objects as Javers JSON. SCIM views cover
 * stored users and "virtual" users, whose fragments are refreshed on demand through
 * RefreshFragments running on the shared fork-join pool. Scan and script endpoints pass work on to
 * ScanInitiator and AttributeService. Fragment history is keyed by "instanceName_id", and the
 * refresh path uses the current scimClient, which setScimClient can replace between requests.
 */
package com.peldeza.restv1;

import com.peldeza.attributes.AttributeService;
import com.peldeza.attributes.PolicyExecutionException;
import com.peldeza.persistence.domain.User;
import com.peldeza.persistence.repository.AutoUserRepo;
import com.peldeza.persistence.repository.UserStore;
import com.peldeza.settings.ApplicationSettings;
import com.peldeza.stepsdsl.FragmentMatchResult;
import com.peldeza.stepsdsl.JaxRsScimClient;
import com.peldeza.stepsdsl.PipelineException;
import com.peldeza.stepsdsl.PipelineTerminateException;
import com.peldeza.stepsdsl.RefreshFragments;
import com.peldeza.stepsdsl.ScanInitiator;
import com.peldeza.stepsdsl.ScimClient;
import com.peldeza.stepsdsl.ScimServiceManager;
import com.peldeza.stepsdsl.UserFragment;
import com.unboundid.scim2.client.ScimService;
import com.unboundid.scim2.client.requests.RetrieveRequestBuilder;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.servlet.http.HttpServletRequest;

import org.javers.core.Javers;
import org.javers.core.diff.Change;
import org.javers.core.metamodel.object.CdoSnapshot;
import org.javers.repository.jql.JqlQuery;
import org.javers.repository.jql.QueryBuilder;
import org.javers.shadow.Shadow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
public class AuditController
{
    private static final Logger log = LoggerFactory.getLogger(AuditController.class);

    private final Javers javers;
    private final SCIMView scimView;
    private final AutoUserRepo autoUserRepo;
    private final ApplicationSettings applicationSettings;
    private final UserStore userStore;
    private final AttributeService attributeService;
    /**
     * Not final because setScimClient can swap it after construction, and every later refresh uses
     * whatever client is set at that moment.
     */
    private ScimClient scimClient;
    private final ScimServiceManager scimServiceManager;
    private final ForkJoinPool fragmentForkJoinPool;
    private final ScanInitiator scanInitiator;

    /**
     * Spring injects the JaxRsScimClient implementation, but it is stored through the ScimClient
     * interface so another client can be set later.
     */
    @Autowired
    public AuditController(Javers javers,SCIMView scimView,
                           @Qualifier("autoUserRepo") AutoUserRepo autoUserRepo,
                           @Qualifier("applicationSettings") ApplicationSettings applicationSettings,
                           UserStore userStore,
                           AttributeService attributeService,
                           JaxRsScimClient scimClient
                           , ScimServiceManager scimServiceManager, ForkJoinPool fragmentForkJoinPool, ScanInitiator scanInitiator)
    {
        this.javers = javers;
        this.scimView = scimView;

        this.autoUserRepo = autoUserRepo;
        this.applicationSettings = applicationSettings;
        this.userStore = userStore;
        this.attributeService = attributeService;
        this.scimClient = scimClient;
        this.scimServiceManager = scimServiceManager;
        this.fragmentForkJoinPool = fragmentForkJoinPool;
        this.scanInitiator = scanInitiator;
    }

    @RequestMapping("/person")
    public String getPersonChanges()
    {
        long start = System.currentTimeMillis();
        // withNewObjectChanges adds the changes recorded when each User was first created, not
        // just later edits.
        QueryBuilder jqlQuery = QueryBuilder.byClass(User.class).withNewObjectChanges();
        List<Change> changes = javers.findChanges(jqlQuery.build());
        // Logs the change count and the elapsed wall-clock time of the query.
        log.info("getting /person [{}] {} ms", changes.size(), System.currentTimeMillis() - start);
        return javers.getJsonConverter().toJson(changes);
    }

    @RequestMapping("/oneperson")
    public String getOnePersonChanges(@RequestParam("person") String person)
    {
        // Returns no more than 5 changes for this one user id.
        List<Change> changes = javers.findChanges(QueryBuilder.byInstanceId(person, User.class).withNewObjectChanges().limit(5).build());
        return javers.getJsonConverter().toJson(changes);
    }

    @RequestMapping("/usersnap")
    public String getOneSnap(@RequestParam("userid") String userid)
    {
        QueryBuilder jqlQuery = QueryBuilder.byInstanceId(userid, User.class);
        // An unknown id yields an empty list and still returns normally, unlike fragmenthistory,
        // which answers 404.
        List<CdoSnapshot> snapshots = javers.findSnapshots(jqlQuery.build());
        log.info("found users [{}]", snapshots.size());
        return javers.getJsonConverter().toJson(snapshots);
    }

    @RequestMapping(value = "/fragmenthistory/{instanceName}/{id}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getFragmentHistory(@PathVariable("instanceName") String instanceName, @PathVariable("id") String id)
    {
        // Builds the same composite key used by the query-parameter form, e.g. instance "hr" and
        // id "42" become "hr_42".
        return getFragmentHistory(instanceName + "_" + id);
    }

    @RequestMapping(value = "/fragmenthistory", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getFragmentHistory(@RequestParam("id") String id)
    {
        List<CdoSnapshot> snapshots = javers.findSnapshots(QueryBuilder.byInstanceId(id, UserFragment.class).build());
        log.info("found {} user fragments for {}", snapshots.size(),id);
        // Answers 404 with a JSON message when Javers holds no snapshot under this id.
        if (snapshots.size() > 0) {
            return new ResponseEntity<>(javers.getJsonConverter().toJson(snapshots), HttpStatus.OK);
        } else {
            return new ResponseEntity<>("{\"message\": \"Cannot find user fragment history for " +
                    id+"\"}", HttpStatus.NOT_FOUND);
        }
    }

    @GetMapping(value = "/shadows/{instanceName}/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getShadows(@PathVariable("instanceName") String instanceName, @PathVariable("id") String id)
    {
        // Uses the same "instanceName_id" key as fragment history.
        JqlQuery query = QueryBuilder.byInstanceId(instanceName + "_" + id, UserFragment.class).build();
        // Shadows are UserFragment objects rebuilt from their snapshots, not the snapshots
        // themselves.
        List<Shadow<UserFragment>> shadows = javers.findShadows(query);
        if (shadows.size() > 0) {
            return new ResponseEntity<>(javers.getJsonConverter().toJson(shadows), HttpStatus.OK);
        } else {
            // The 404 message names only the id, not the instance prefix.
            return new ResponseEntity<>("{\"message\": \"Cannot find shadow user fragment history for " +
                    id+"\"}", HttpStatus.NOT_FOUND);
        }
    }
    @RequestMapping(value = "/Users", method = RequestMethod.DELETE)
    public ResponseEntity<UserFragment> deleteAllUsers()
    {
        log.debug("deleting all users ");
        // Removes every user in the repository; nothing in the request limits the scope.
        autoUserRepo.deleteAll();
        // Replies 204 with an empty body.
        return new ResponseEntity<>((UserFragment) null, HttpStatus.NO_CONTENT);
    }

    @RequestMapping(value = "/Users", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getUsers(HttpServletRequest request)
            throws ScimException, PolicyExecutionException
    {
        // A null id selects the all-users branch.
        return getUsers(request, null);
    }

    @RequestMapping(value = "/Users/{id}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getUsers(HttpServletRequest request,
                                           @PathVariable(value = "id", required = false) String id
    ) throws ScimException, PolicyExecutionException
    {
        // The guard stops these strings from being built when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("localaddr: " + request.getLocalAddr());
            log.debug("localname: " + request.getLocalName());
            log.debug("local uri: " + request.getRequestURI());
            log.debug("local url: " + request.getRequestURL().toString());
            log.debug("local context path: " + request.getContextPath());
            log.debug("host header: " + request.getHeader("host"));
            log.debug("id: " + id);
        }
        if (id != null) {
            return new ResponseEntity<>(
                    scimView.getUser(userStore.findPopulatedUserById(id), null, request)
                    , HttpStatus.OK);
        } else {
            return new ResponseEntity<>(scimView.getAllUsers(userStore.findAllPopulatedUsers(), request), HttpStatus.OK);
        }
    }

    @RequestMapping(value = "/virtual/Users/{id}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getVirtualUsers(HttpServletRequest request,
                                                  @PathVariable(value = "id", required = false) String id
    ) throws ScimException, PolicyExecutionException
    {
        // Both virtual-user paths map onto getVUsers, so the /virtual and /VUsers URLs give the
        // same result.
        return getVUsers(request, id);
    }

    @RequestMapping(value = "/virtual/Users", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getVirtualUsersAll(HttpServletRequest request)
            throws ScimException, PolicyExecutionException
    {
        return getVUsers(request, null);
    }

    @RequestMapping(value = "/VUsers/{id}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getVUsers(HttpServletRequest request,
                                            @PathVariable(value = "id", required = false) String id
    ) throws ScimException, PolicyExecutionException
    {
        ResponseEntity<String> responseEntity;
        if (id != null) {
            // Loads the stored user and refreshes its fragments before rendering, so the output
            // carries the refresh warnings.
            User user = userStore.findPopulatedUserById(id);
            RefreshFragments refreshFragments = refreshFragments(user);
            responseEntity = new ResponseEntity<>(scimView.getUser(user, refreshFragments.getWarnList(), request),
                    HttpStatus.OK);
        } else {
            // The list of users comes from autoUserRepo, but each one is reloaded through
            // userStore to get its populated form.
            List<User> allUsers = autoUserRepo.findAll();
            List<RefreshFragments> refreshFragmentsList = new ArrayList<>();
            for (User user : allUsers) {
                user = userStore.findPopulatedUserById(user.getId());
                // Users are refreshed one after another, and the result list keeps the repository
                // order.
                refreshFragmentsList.add(refreshFragments(user));

            }
            // Checked only when the JVM runs with assertions enabled.
            assert allUsers.size() == refreshFragmentsList.size();
            responseEntity = new ResponseEntity<>(scimView.getAllRefreshedUsers(refreshFragmentsList, request),
                    HttpStatus.OK);
        }
        return responseEntity;
    }

    private RefreshFragments refreshFragments(User user)
    {
        long start = System.nanoTime();
        // Each call builds a new RefreshFragments with the current scimClient and the shared pool.
        RefreshFragments refreshFragments = new RefreshFragments(user, scimClient, fragmentForkJoinPool);
        // doStep must run before logWarnings and getWarnList, since it performs the refresh that
        // produces any warnings.
        refreshFragments.doStep();
        refreshFragments.logWarnings();
        // Integer division truncates, e.g. 1,900,000 ns is logged as 1 ms.
        log.debug("user refresh complete [{} ms]", (System.nanoTime() - start) / 1000 / 1000);
        return refreshFragments;
    }

    @RequestMapping(value = "previewscansheets/{instancename}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @CrossOrigin(origins = "*")
    public ResponseEntity<List<FragmentMatchResult>> previewscan(HttpServletRequest request,
                                                                 @PathVariable("instancename") String instancename,
                                                                 @RequestParam(value = "save", required = false, defaultValue = "false") boolean save,
                                                                 @RequestParam(value = "scriptName", required = false) String scriptName
    ) throws ScimException, PipelineTerminateException
    {
        log.debug("instance: " + instancename);
        log.debug("save: " + save);
        log.debug("scriptName: " + scriptName);
        // save defaults to false and scriptName may be null. Both are handed on unchanged to
        // scanInitiator, which produces the match results.
        List<FragmentMatchResult> fragmentMatchResults = scanInitiator.scanGenerateFMR(instancename, save, scriptName);
        return new ResponseEntity<>(fragmentMatchResults, HttpStatus.OK);
    }

    @RequestMapping(value = "validScripts", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @CrossOrigin(origins = "*")
    public ResponseEntity<List<String>> validScripts(HttpServletRequest request
    )
    {
        // Lists the steps script names held by AttributeService.
        List<String> scriptList = attributeService.getGroovyStepsScriptNames();
        return new ResponseEntity<>(scriptList, HttpStatus.OK);
    }

    boolean ping(String instanceName)
            throws ScimException, PipelineException
    {
        // Looks up the SCIM service registered for this instance name, passing false as the second
        // argument.
        ScimService scimService = scimServiceManager.getScimService(instanceName, false);
        log.debug("get pinguser");
        // Retrieves a Users resource with a fixed id.
        RetrieveRequestBuilder.Typed typed = scimService.retrieveRequest("Users", "pinguserdoesnotneedtoexist");
        log.debug("invoke");
        typed.invoke(GenericScimResource.class);
        log.debug("get pinguser complete");
        // Reached only if invoke returns; any ScimException or PipelineException goes to the
        // caller, so true is the only value returned.
        return true;
    }

    /**
     * Package-private; replaces the client used by all later refreshFragments calls.
     */
    void setScimClient(ScimClient scimClient)
    {
        this.scimClient = scimClient;
    }
}
