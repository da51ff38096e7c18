/*
 * Exposes SCIM-style create, list, get, replace and delete routes for user fragments under a
 * fragment name, plus a Javers change-history lookup. Create and replace both go through
 * processFragment: it enhances the fragment with the fragment name, matches it through
 * scanClassifier, saves it with a UserFragmentWriter, and sets its meta location. POST passes the
 * creator as the writer and PUT passes the saver. Pipeline errors become SCIM 400 responses and
 * duplicate keys become 409 responses. Deleting all fragments of a name fires a user-changed event
 * for each linked user.
 */
package com.peldeza.restv1;

import com.peldeza.lambda.PLambdaExceptionUtil;
import com.peldeza.persistence.UserChangeController;
import com.peldeza.persistence.domain.User;
import com.peldeza.persistence.repository.UserFragmentRepo;
import com.peldeza.stepsdsl.FragmentMatchResult;
import com.peldeza.stepsdsl.PipelineException;
import com.peldeza.stepsdsl.PipelineTerminateException;
import com.peldeza.stepsdsl.ScanClassifier;
import com.peldeza.stepsdsl.UserFragment;
import com.peldeza.stepsdsl.UserFragmentCreator;
import com.peldeza.stepsdsl.UserFragmentSaver;
import com.peldeza.stepsdsl.UserFragmentWriter;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ResourceConflictException;
import com.unboundid.scim2.common.exceptions.ScimException;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.javers.core.Javers;
import org.javers.repository.jql.JqlQuery;
import org.javers.repository.jql.QueryBuilder;
import org.javers.shadow.Shadow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@SuppressWarnings("SpringJavaAutowiringInspection")
// This class is a Spring RestController and provides the basic functionality we'd expect to see in a SCIM 2.0 api.

@RestController
@RequestMapping(value = "/api/v1/fragment")
public class FragmentController {
    private static final Logger log = LoggerFactory.getLogger(FragmentController.class);
    private final Javers javers;
    private final ScanClassifier scanClassifier;
    private final UserFragmentRepo userFragmentRepo;
    /**
     * Both are UserFragmentWriter strategies handed to processFragment: the creator is used by
     * POST and the saver by PUT.
     */
    private final UserFragmentSaver userFragmentSaver;
    private final UserFragmentCreator userFragmentCreator;
    private final UserChangeController userChangeController;

    @Autowired
    public FragmentController(ScanClassifier scanClassifier
            , @Qualifier("userFragmentRepo") UserFragmentRepo userFragmentRepo
            , UserFragmentSaver userFragmentSaver
            , UserFragmentCreator userFragmentCreator
            , UserChangeController userChangeController, Javers javers){
        this.scanClassifier=scanClassifier;
        this.userFragmentRepo=userFragmentRepo;
        this.userFragmentCreator=userFragmentCreator;
        this.userFragmentSaver=userFragmentSaver;
        this.userChangeController = userChangeController;
        this.javers = javers;
        log.info("constructing FragmentController");
    }


    /**
     * returns the retrieved shadows of the given UserFragment
     * example GET http://localhost:8080/api/v1/fragment/shadows/FurniturePickup/testuser1
     *
     * @param instanceName fragment rse instance Name to look up
     * @param userName The userName of the User whose change history is being sought.
     * @return json of Shadow<UserFragment>s query
     */
    @GetMapping(value = "/shadows/{instanceName}/{userName}", produces = "application/json")
    @CrossOrigin(origins = "*")
    public ResponseEntity<List<Shadow<UserFragment>>> getUserFragmentShadows(@PathVariable("instanceName") String instanceName,
                                                                       @PathVariable("userName") String userName){
        log.info("checking shadows: {} {}", instanceName, userName);
        // A missing fragment and a fragment with no recorded history both answer 404, so callers
        // cannot tell these cases apart.
        UserFragment userFragment = userFragmentRepo.findByUserNameAndInstanceName(userName, instanceName);
        if (userFragment != null) {
            // Shadows are queried by the fragment's id as a UserFragment instance, so the history
            // is tied to that id rather than to the user name or instance name.
            JqlQuery query =
                    QueryBuilder.byInstanceId(userFragment.getId(), UserFragment.class).build();
            List<Shadow<UserFragment>> shadows =
                    javers.findShadows(query);
            if (shadows.size() > 0) {
                return new ResponseEntity<>(shadows, HttpStatus.OK);
            } else {
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }
        } else {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }


    /**
     * Create a UserFragment
     *
     * @param request request
     * @param userFragment UserFragment to create
     * @return UserFragment that was created
     * @throws ScimException If an error occurred while creating the SCIM
     * user.
     * <p>
     * Can create UserFragment by doing POST http://localhost:8080/api/v1/fragment/[somefragmentname]/Users
     * with content:
     *
     * Note, make bearer header if required to access endpoint
     * Authorization: Bearer PLACETOKENVALUEHERE
     *
     * {"schemas":["urn:scim:schemas:core:1.0"],
     *     "userName":"testuser1",
     *     "name":{
     *        "givenName":"Babs",
     *        "familyName":"Jensen"
     *     },
     *     "phoneNumbers":[
     *        {
     *           "value":"555-555-5555",
     *           "type":"work"
     *        }
     *     ],
     *     "emails":[
     *        {
     *           "value":"bjensen@example.com",
     *           "type":"work"
     *        }
     *     ],
     *     "active":true
     *  }
     */
    @RequestMapping(value = "/{fragmentName}/Users",method = RequestMethod.POST)
    public ResponseEntity<UserFragment> createFragmentU(final HttpServletRequest request,@RequestBody UserFragment userFragment,
                                                        @PathVariable("fragmentName") String fragmentName) throws ScimException {
        log.debug("about to create: "+userFragment);
        UserFragment savedUserFragment;
        try {
            // any id supplied by the client on create is discarded
            userFragment.setId(null);
            // The location passed in here is built from the cleared id, before the save has
            // assigned one.
            savedUserFragment = processFragment(userFragment,fragmentName,userFragmentCreator,appendLocation(request,userFragment));

            // Meta is set a second time so that the location is rebuilt from the id the save
            // assigned, replacing the one built from the cleared id.
            ScanClassifier.setUserFragmentMeta(savedUserFragment,appendLocation(request,savedUserFragment));
        } catch (PipelineException | PipelineTerminateException pe) {
            throw BadRequestException.invalidValue(pe.getMessage());
        } catch (DuplicateKeyException dke) {
            throw new ResourceConflictException("userName "+userFragment.getUserName()+" cannot be created.  It is" +
                    " already in use");
        }

        return new ResponseEntity<>(savedUserFragment,HttpStatus.CREATED);
    }

    /**
     * Retrieve a list of users
     * Can get list of UserFragments by doing: GET http://localhost:8080/api/v1/fragment/[somefragmentname]/Users
     *
     * @param request request
     * @return List of user records for given site
     */

    @RequestMapping(value = "/{fragmentName}/Users",method = RequestMethod.GET)
    public ResponseEntity<UserFragmentList> getFragmentsU(final HttpServletRequest request,
                                                          @PathVariable("fragmentName") String fragmentName){
        // An unknown fragment name gives an empty resources list with 200, not 404. Each fragment
        // gets its own location, built from its id.
        List<UserFragment> userFragments = userFragmentRepo.findByInstanceName(fragmentName);
        UserFragmentList userFragmentList = new UserFragmentList();
        List<UserFragment> collectedFragments = userFragments.stream()
                .map(userFragment -> ScanClassifier.setUserFragmentMeta(userFragment,appendLocation(request,userFragment)))
                .collect(Collectors.toList());
        userFragmentList.setResources(collectedFragments);
        return new ResponseEntity<>(userFragmentList,HttpStatus.OK);
    }

    /**
     * Retrieve a UserFragment from the supplied ID
     *
     * @param request Http Request
     * @return UserFragment
     */
    @RequestMapping(value = "/{fragmentName}/Users/{id}",method = RequestMethod.GET)
    public ResponseEntity<UserFragment> getFragmentU(final HttpServletRequest request,
                                                     @PathVariable("fragmentName") String fragmentName,
                                                     @PathVariable("id") String id) {
        // The fragment is found by id. Its meta location is the request URL itself, because that
        // URL already addresses this fragment.
        return userFragmentRepo.findById(id)
                .map(uf -> {
                    uf = ScanClassifier.setUserFragmentMeta(uf, getLocation(request, uf));
                    return new ResponseEntity<>(uf, HttpStatus.OK);

                })
                .orElseGet(() -> new ResponseEntity<>((UserFragment)null,HttpStatus.NOT_FOUND));
    }
    @RequestMapping(value = "/{fragmentName}/Users/{id}",method = RequestMethod.DELETE)
    public ResponseEntity<UserFragment> deleteFragmentU(@PathVariable("fragmentName") String fragmentName,
                       @PathVariable("id") String id){
        if (id != null) {
            UserFragment userFragment = userFragmentRepo.findUserFragmentById(id);
            // A fragment is deleted only if its stored instance name equals the fragment name in
            // the path. An id that belongs to another fragment answers 404, as if it were absent.
            if (userFragment != null && userFragment.getInstanceName() != null &&
                    userFragment.getInstanceName().equals(fragmentName)) {
                userFragmentRepo.delete(id);
                log.debug("deleted ok");
                return new ResponseEntity<>((UserFragment)null,HttpStatus.NO_CONTENT);
            } else {
                return new ResponseEntity<>((UserFragment)null,HttpStatus.NOT_FOUND);
            }
        } else {
            return new ResponseEntity<>((UserFragment)null,HttpStatus.BAD_REQUEST);
        }
    }
    @RequestMapping(value = "/{fragmentName}/Users",method = RequestMethod.DELETE)
    public ResponseEntity<UserFragment> deleteAllFragmentU(@PathVariable("fragmentName") String fragmentName) {
        log.debug("delete all fragments for "+fragmentName);
        // All fragments of the instance are fetched first, so their linked user ids are still
        // known after the batch delete.
        List<UserFragment> userFragments = userFragmentRepo.findByInstanceName(fragmentName);
        userFragmentRepo.delete(userFragments);
        // Fires one user-changed event per deleted fragment that has a user id, each carrying a
        // stub User that holds only that id. Two fragments linked to one user fire two events, and
        // unlinked fragments fire none.
        for (UserFragment userFragment : userFragments) {
            if (userFragment.getUserid() != null) {
                User linkedUser = new User();
                linkedUser.setId(userFragment.getUserid());
                userChangeController.fireUserChangedEvent(linkedUser);
            }
        }
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    /**
     * Replace the UserFragment with the supplied ID
     *
     * @param request request
     * @param userFragment UserFragment User
     * @return The replaced User record
     * @throws ScimException
     * Can replace a UserFragment and attributes by doing PUT http://localhost:8080/api/v1/fragment/[somefragmentname]/Users/[some-_id-number]
     * with body having fully replaced json UserFragment.  Any non-value data items in original fragment will be lost
     *
     * {"id":"561cd317ee66042aed341134",
     *    "userName":"testuser1d",
     *     "emails":[
     *        {
     *           "value":"bjensen@example.com",
     *           "type":"work"
     *        }
     *     ],
     *     "active":true
     *  }
     */
    @RequestMapping(value = "/{fragmentName}/Users/{id}",method = RequestMethod.PUT)
    public ResponseEntity<UserFragment> replaceFragmentU(final HttpServletRequest request,@RequestBody UserFragment userFragment,
                          @PathVariable("fragmentName") String fragmentName,@PathVariable("id") String id)
            throws ScimException {
        log.debug("about to replace: "+userFragment);
        try{
            // The path id must equal the body id. For example, path "abc" with a body id of null
            // or "abd" answers 400 before any lookup.
            if (id == null || !id.equals(userFragment.getId())) {
                return new ResponseEntity<>((UserFragment)null,HttpStatus.BAD_REQUEST);
            }
            // Existence is checked by id before saving, so an unknown id gives 404 and
            // processFragment never runs. rethrowFunction lets the checked pipeline exceptions
            // thrown inside the lambda reach the catch blocks below.
            return userFragmentRepo.findById(userFragment.getId())
                    .map(PLambdaExceptionUtil.rethrowFunction(uf -> {
                        UserFragment savedUserFragment = processFragment(userFragment, fragmentName,
                                userFragmentSaver,
                                getLocation(request,userFragment));
                        return new ResponseEntity<>(savedUserFragment, HttpStatus.OK);
                    }))
                    .orElseGet(() -> new ResponseEntity<>((UserFragment)null, HttpStatus.NOT_FOUND));
        } catch (PipelineException | PipelineTerminateException pe) {
            throw BadRequestException.invalidValue(pe.getMessage());
        } catch (DuplicateKeyException dke) {
            throw new ResourceConflictException("userName "+userFragment.getUserName()+" cannot be created.  It is" +
                    " already in use");
        } catch (Exception e) {
            log.warn("kaboom",e);
            return new ResponseEntity<>((UserFragment)null,HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds the location from the fragment's id through SCIMView, so the result depends on
     * whether the id is set at the time of the call.
     */
    private String appendLocation(HttpServletRequest request,UserFragment userFragment) {
        return SCIMView.generateLocation(request,userFragment.getId());
    }

    /**
     * Ignores the fragment and returns the full request URL, which fits only requests whose path
     * already ends in the fragment id.
     */
    private String getLocation(HttpServletRequest request,UserFragment userFragment) {
        return request.getRequestURL().toString();
    }

    /**
     * Runs the pipeline shared by create and replace. It enhances the fragment with the fragment
     * name and matches it through scanClassifier.matchOne, starting from an empty
     * FragmentMatchResult. It then saves the match result with the given writer and stamps meta
     * with location. The writer decides whether this is a create or an update. Pipeline exceptions
     * propagate to the caller, which maps them to 400.
     */
    UserFragment processFragment(UserFragment userFragment, String fragmentName,
                                 UserFragmentWriter userFragmentWriter,String location)
            throws PipelineException, PipelineTerminateException {
        UserFragment enhancedUserFragment = ScanClassifier.enhanceUserFragment(fragmentName,userFragment);
        FragmentMatchResult fragmentMatchResult = new FragmentMatchResult();
        // matchOne returns the result to use, and that result replaces the empty instance created
        // just above.
        fragmentMatchResult = scanClassifier.
                matchOne(fragmentMatchResult,enhancedUserFragment);

        UserFragment savedUserFragment = scanClassifier.saveUserFragment(fragmentMatchResult,userFragmentWriter);
        return ScanClassifier.setUserFragmentMeta(savedUserFragment,location);
    }
}
