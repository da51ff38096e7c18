/*
 * Exposes the user store over HTTP under /audited-users. Every handler is a thin pass-through:
 * Spring binds the query or path parameter, and the matching UserStore method does the lookup or
 * write. The returned object is then written back through the message converters that
 * WebConfiguration registers. The controller keeps no state beyond the injected store, and
 * exceptions thrown by the store calls propagate unchanged to Spring's error handling.
 */
package com.peldeza.restv1;

import com.peldeza.attributes.DynamicUser;
import com.peldeza.attributes.PolicyExecutionException;
import com.peldeza.persistence.domain.User;
import com.peldeza.persistence.repository.UserStore;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/audited-users")
public class UserStoreController {
    private static final Logger log = LoggerFactory.getLogger(UserStoreController.class);
    /**
     * Single collaborator, injected once through the constructor and never reassigned.
     */
    private final UserStore userStore;

    @Autowired
    public UserStoreController(UserStore userStore) {
        this.userStore = userStore;
    }

    @CrossOrigin(origins = "*")
    @RequestMapping(value="/findAndLookup",method=RequestMethod.GET)
    @ResponseBody
    public User findAndLookup(@RequestParam("firstname") String firstname){
        return userStore.findAndLookup(firstname);
    }

    @CrossOrigin(origins = "*")
    @RequestMapping(value="/findByFirstname",method=RequestMethod.GET)
    @ResponseBody
    public User findByFirstname(@RequestParam("firstname") String firstname){
        return userStore.findByFirstname(firstname);
    }
    /**
     * Shares the Java name findByFirstname with the handler above and is told apart by its List
     * parameter. Spring fills the list from repeated or comma-separated values, so
     * ?firstname=ann,bob passes two names.
     */
    @CrossOrigin(origins = "*")
    @RequestMapping(value="/findOnceByFirstname",method=RequestMethod.GET)
    @ResponseBody
    public List<User> findByFirstname(@RequestParam("firstname") List<String> firstnames){
        return userStore.findByFirstname(firstnames);
    }

    /**
     * The request body is deserialized into a User, and the handler returns whatever object the
     * store hands back rather than the posted one.
     */
    @RequestMapping(value = "/auditedsave",method = RequestMethod.POST)
    @CrossOrigin(origins = "*")
    @ResponseBody
    public User save(@RequestBody User user){

        return userStore.save(user);
    }

    /**
     * The id arrives as a path segment, so /audited-users/incrementuid/42 passes the string "42"
     * to the store.
     */
    @RequestMapping(value = "/incrementuid/{id}",method = RequestMethod.GET)
    @CrossOrigin(origins = "*")
    @ResponseBody
    public User incrementuid(@PathVariable("id") String id){
        return userStore.incrementuid(id);
    }



    /** get user by name, returning fully populated scim json
     *
     * @param name user name to find
     * @return fully populated scim json
     */
    @RequestMapping(value = "/findUserByUserName",method = RequestMethod.GET)
    public ResponseEntity<User> findUserByUserName(@RequestParam("userName") String name)
            throws ResourceNotFoundException
    {
        // Wraps the store result with an explicit 200 status; a ResourceNotFoundException from the
        // store skips this and reaches Spring's exception handling instead.
        return new ResponseEntity<>(this.userStore.findPopulatedUserByUsername(name),HttpStatus.OK);
    }

    @RequestMapping(value="/findUserById/{id}",method=RequestMethod.GET)
    public ResponseEntity<User> findJsonUserById(@PathVariable("id") String id)
            throws ResourceNotFoundException
    {
        return new ResponseEntity<>(this.userStore.findPopulatedUserById(id),HttpStatus.OK);
    }

    /**
     * Both dynamic lookups return a DynamicUser rather than a User, and they let a
     * PolicyExecutionException from the store pass through uncaught.
     */
    @RequestMapping(value = "/findDynamicUserByUserName",method = RequestMethod.GET)
    @ResponseBody
    public DynamicUser findDynamicUserByUserName(@RequestParam("userName") String name)
            throws PolicyExecutionException
    {
        return userStore.findDynamicUserByUserName(name);
    }

    @RequestMapping(value = "/findDynamicUserByFirstname",method = RequestMethod.GET)
    @ResponseBody
    public DynamicUser findDynamicUserByFirstname(@RequestParam("firstname") String name)
            throws PolicyExecutionException
    {
        return userStore.findDynamicUserByFirstname(name);
    }

}
