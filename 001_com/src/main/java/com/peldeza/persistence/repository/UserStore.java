/*
 * Looks up, matches, saves and populates User records by combining the Spring Data repository, a
 * MongoTemplate, Jongo-based operations and the AttributeService. Matching a UserFragment to an
 * existing User first tries a QueryDSL predicate built by the AttributeService. Only when that
 * yields nothing does it run a Jongo expression over stored fragments, whose single distinct hit
 * is then loaded as a User. Several read paths pass each found User through
 * FragmentUserOperations.populateConnected before returning it. The Dynamic variants also attach
 * attributes generated by the AttributeService. Saving fires a change event through
 * UserChangeController after the repository write.
 */
package com.peldeza.persistence.repository;

import com.peldeza.attributes.AttributeService;
import com.peldeza.attributes.DynamicUser;
import com.peldeza.attributes.MatchException;
import com.peldeza.attributes.PolicyExecutionException;
import com.peldeza.data.FragmentUserOperations;
import com.peldeza.data.JongoUserOperations;
import com.peldeza.persistence.UserChangeController;
import com.peldeza.persistence.domain.User;
import com.peldeza.stepsdsl.PipelineException;
import com.peldeza.stepsdsl.PipelineTerminateException;
import com.peldeza.stepsdsl.UserFragment;
import com.peldeza.stepsdsl.UserFragmentNubbin;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;

@Controller
public class UserStore {
    private static final Logger log = LoggerFactory.getLogger(UserStore.class);

    private final AutoUserRepo autoUserRepo;
    /**
     * Not final so that setAttributeService can swap it. All matching and attribute generation
     * read this field at call time, so a swap affects every later call on this shared instance.
     */
    private AttributeService attributeService;
    private final UserChangeController userChangeController;
    private final MongoTemplate mongoTemplate;
    private final FragmentUserOperations userOperations;
    private final JongoUserOperations jongoUserOperations;

    @Autowired
    public UserStore(AutoUserRepo autoUserRepo,
                     AttributeService attributeService,
                     UserChangeController userChangeController,
                     MongoTemplate mongoTemplate,
                     FragmentUserOperations userOperations,
                     JongoUserOperations jongoUserOperations) {
        this.autoUserRepo = autoUserRepo;
        this.attributeService = attributeService;
        this.userChangeController = userChangeController;
        this.mongoTemplate = mongoTemplate;
        this.userOperations = userOperations;
        this.jongoUserOperations = jongoUserOperations;
        log.info("constructing UserStore");
    }

    public void setAttributeService(AttributeService aService) {
        attributeService = aService;
    }

    /**
     * The user with this firstname, with the documents of each "src_" collection that link to it
     * by userid under userSourceMap; null when no user has this firstname.
     */
    public User findAndLookup(String firstname) {
        // Collection names are read on every call, so src_ collections created after startup are
        // included. The prefix test is case-sensitive.
        List<String> sourceCollections = mongoTemplate.getCollectionNames().stream()
                                                      .filter(name -> name.startsWith("src_"))
                                                      .collect(Collectors.toList());
        return jongoUserOperations.createAggregateUserByFirstname(sourceCollections, firstname);
    }

    /**
     * The elapsed time is computed and logged only when debug logging is on. The result comes back
     * unpopulated, or null when no user has this userName.
     */
    private User findByUserName(String userName) {
        log.debug("looking for userName " + userName);
        long start = System.nanoTime();
        User foundUser = autoUserRepo.findByUserName(userName);
        if (log.isDebugEnabled()) {
            if (foundUser != null) {
                log.debug("          found user {} [{} ms]", foundUser.getUserName(), (System.nanoTime() - start) / 1000L);
            } else {
                log.debug("      user not found {} [{} ms]", userName, (System.nanoTime() - start) / 1000L);
            }
        }
        return foundUser;
    }

    /**
     * Returns the repository result as stored, without populating connected data, or null when no
     * user matches.
     */
    public User findByFirstname(String firstname) {
        log.debug("looking for firstname " + firstname);
        long start = System.nanoTime();
        User foundUser = autoUserRepo.findByFirstname(firstname);
        if (log.isDebugEnabled()) {
            if (foundUser != null) {
                log.debug("           found user {} [{} ms]", foundUser.getUserName(), (System.nanoTime() - start) / 1000000L);
            } else {
                log.debug("       user not found {} [{} ms]", firstname, (System.nanoTime() - start) / 1000L);
            }
        }
        return foundUser;
    }

    /**
     * The result has one entry per input name, in input order, with null where no user matches.
     * For example, ["a","missing"] gives [userA, null]. An empty input gives an empty list.
     */
    public List<User> findByFirstname(List<String> firstnames) {
        long start = System.nanoTime();
        log.info("looking for firstname " + firstnames.size());
        ArrayList<User> users = new ArrayList<>();
        User foundUser;
        for (String firstname : firstnames) {
            foundUser = autoUserRepo.findByFirstname(firstname);
            users.add(foundUser);
        }
        log.debug("          found users " + firstnames.size() + " " + (System.nanoTime() - start) / 1000L + " microseconds");
        return users;
    }

    /**
     * A null argument returns null without touching the repository or firing an event. The event
     * carries the instance the repository returned, which holds the id assigned on insert.
     */
    public User save(User u) {
        if (u != null) {
            log.info("saving user with id: " + u.getId());
            User savedUser = autoUserRepo.save(u);
            log.info("saved user id:       " + savedUser.getId() + " created: " + savedUser.getCreatedAt());
            userChangeController.fireUserChangedEvent(savedUser);
            return savedUser;
        }
        return null;
    }

    /**
     * Loads the user by id, sets uid to "bogusuid" followed by the current epoch milliseconds and
     * saves it. For example, 1700 ms gives "bogusuid1700". Unlike save, no change event is fired.
     */
    public User incrementuid(String id) {
        User foundUser = autoUserRepo.findOne(id);
        long guid = System.currentTimeMillis();
        log.info("saving user with id:{} time:{} ", id, guid);
        foundUser.setUid("bogusuid" + guid);
        return autoUserRepo.save(foundUser);
    }

    /**
     * Creation rules live entirely in the AttributeService, which may end the pipeline by throwing
     * PipelineTerminateException.
     */
    public User possiblyCreateNewUser(UserFragment userFragment) throws PipelineTerminateException {
        return attributeService.getNewUser(userFragment);
    }

    /**
     * attempt to match first by QDSL then by JONGO expressions
     *
     * @param userFragment fragment to match to existing Users
     * @return User that fragment should be associated to, or null if no match found
     * @throws PipelineException when there might be internal configuration errors causing an invalid mongo query to be generated
     *                           this exception implies that general match errors should result in a validation error
     *                           of some kind to the instance application.
     * @throws MatchException    when there are multiple Users that could be
     *                           matched to this userFragment.  Not quite sure how to deal with this, so it gets terminated
     */
    public User matchDynamic(UserFragment userFragment) throws PipelineException, PipelineTerminateException, MatchException {
        // A QueryDSL hit wins even when the Jongo expression would also match. Jongo runs only
        // when there was no predicate or the predicate found no user.
        User foundUser = matchUserFragmentByQdsl(userFragment);
        if (foundUser != null) {
            return foundUser;
        }
        foundUser = matchUserFragmentByJongo(userFragment);
        if (foundUser != null) {
            return foundUser;
        }
        return null;
    }

    /**
     * When the AttributeService has no Jongo expression for this fragment, this returns null
     * without querying.
     */
    private User matchUserFragmentByJongo(UserFragment userFragment) throws PipelineException, PipelineTerminateException, MatchException {
        User foundUser = null;
        log.info("looking for Jongo match for " + userFragment);
        String jongoSearchString = attributeService.getJongoMatchExpression(userFragment);
        if (jongoSearchString != null) {
            User jongoFoundUser = matchUserByUserFragmentJongo(jongoSearchString, userFragment);
            if (jongoFoundUser != null) {
                foundUser = jongoFoundUser;
            }
        } else {
            log.debug("cannot find UserFragment match expression for {}", userFragment);
        }
        return foundUser;
    }

    public User matchUserByUserFragmentJongo(String jongoSearchString, UserFragment userFragment) throws MatchException, PipelineException {
        // This check sits outside the try, so a null expression surfaces as
        // IllegalArgumentException rather than PipelineException.
        Assert.notNull(jongoSearchString, "MongoDB search expression cannot be null");
        try {   //invalid mongo expressions may surface as any runtime exception, so we catch all runtime exceptions here
            User jongoFoundUser = matchByJongo(jongoSearchString, userFragment);

            if (jongoFoundUser != null) {
                return jongoFoundUser;
            }
        } catch (RuntimeException e) {
            // The Assert checks inside matchByJongo also throw runtime exceptions, so a fragment
            // without an instanceName ends up reported here as an invalid match expression too.
            return throwInvalidMongoMatch(jongoSearchString, e);
        }
        return null;
    }

    /**
     * Declared to return User only so callers can write "return throwInvalidMongoMatch(...)". It
     * always throws. The message shows the expression and the cause's text, or the exception's own
     * text when it has no cause.
     */
    private User throwInvalidMongoMatch(String jongoSearchString, RuntimeException e) throws PipelineException {
        throw new PipelineException("invalid Mongo match expression: \n" + jongoSearchString + "\n\nCaused by:\n" + (e.getCause() != null ? e.getCause().toString() : e.toString()), e,false);
    }

    /**
     * @param jongoSearchString Jongo match expression. @{#matchUserByUserFragmentJongo}
     * @param userFragmentToMatch user fragment that is being matched to existing UserFragments.  Must have a configured instanceName
     * @return User with matching UserFragment
     * @throws PipelineException when the User associated with the matched UserFragment cannot be found
     * @throws MatchException when there are multiple matching UserFragments found, or the matched UserFragment has no associated User (aka 'orphan')
     */
    private User matchByJongo(String jongoSearchString, UserFragment userFragmentToMatch) throws PipelineException, MatchException {
        Assert.notNull(userFragmentToMatch,"userFragment cannot be null");
        Assert.notNull(userFragmentToMatch.getInstanceName(),"userFragment.instanceName cannot be null");
        User foundUser = null;
        log.debug("Jongo match expression: " + jongoSearchString);
        // Each nubbin is a stored fragment summary matching the expression, carrying at least its
        // id, instanceName and the userid of its owning User.
        List<UserFragmentNubbin> list = jongoUserOperations.findAllUserFragments(jongoSearchString);
        int foundFragments = 0;
        String matchedUserId = null;
        UserFragmentNubbin matchedNubbin = null;
        for (UserFragmentNubbin userFragmentNubbin : list) {
            log.info("found: "+userFragmentNubbin.getId());
//            don't allow to match to a UserFragment associated with same instanceName (self-loopy thing)
//            don't match if we're already going to return successful match on previous found UserFragment
            if (!(userFragmentToMatch.getInstanceName().equals(userFragmentNubbin.getInstanceName()))&&
                    (matchedUserId==null || ! matchedUserId.equals(userFragmentNubbin.getUserid()))){
                // Only the most recently counted userid is compared. For a fragment of instance x,
                // hits (x,u1),(y,u1),(z,u1) give a count of 1, and (y,u1),(z,u2) give 2. A null
                // userid never equals the previous value, so every such hit is counted.
                foundFragments++;
                matchedUserId = userFragmentNubbin.getUserid();
                matchedNubbin = userFragmentNubbin;
            }
        }
        // Exactly one distinct hit: a missing userid means an orphan fragment, and a userid that
        // loads no User means a dangling reference. Otherwise the populated User is returned.
        if (foundFragments == 1) {
            if (matchedUserId == null) {
                throw new MatchException("Matched to an orphan UserFragment, i.e., one that is not associated to any User: "+matchedNubbin);
            }
            foundUser = findPopUserById(matchedUserId);
            if (foundUser == null) {
                throw new PipelineException("Matched to a dangling orphan UserFragment, i.e. Cannot find User associated with matched UserFragment.  Perhaps this User with id:" + matchedUserId + " was deleted?  Matched UserFragment: "+matchedNubbin);
            }
        } else if (foundFragments >= 1) {
            throw new MatchException("Match failed.  More than one stored UserFragment matches the find expression. count=" + foundFragments);
        } else {
            // No counted hit leaves foundUser null, so the caller falls through to "no match".
            log.debug("cannot find stored UserFragment for expression: " + jongoSearchString);
        }
        return foundUser;
    }


    private User matchUserFragmentByQdsl(UserFragment userFragment) throws PipelineTerminateException {
        User foundUser = null;
        log.info("looking for QDSL match expression for UserFragment {} ", userFragment.getUserName());
        BooleanExpression mypredicate = attributeService.getQdslMatchExpression(userFragment);
        if (mypredicate != null) {
            log.info("predicate found: " + mypredicate);
            // findOne with a predicate returns null on no match and fails when more than one User
            // satisfies it.
            foundUser = autoUserRepo.findOne(mypredicate);

            if (foundUser != null) {
                // The match is reloaded by id so the returned User has its connected fragment data
                // populated.
                foundUser = findPopUserById(foundUser.getId());//populate while we're at it
            }
        } else {
            log.info("cannot find QDSL match expression for {}", userFragment);
        }
        return foundUser;
    }

    public DynamicUser buildDynamicUser(User newUser, UserFragment userFragment) {
        // The fragment is stored under its instanceName, replacing any fragment already held under
        // that key. It is added before attributes are generated, so the attributes see it. Nothing
        // is saved here.
        newUser.getFragment().put(userFragment.getInstanceName(), userFragment);
        DynamicUser dynamicUser = new DynamicUser(newUser);
        dynamicUser.setAttributes(attributeService.getGeneratedObjectAttributes(newUser));
        return dynamicUser;
    }

    /**
     * The user is loaded and populated twice. The generated attributes come from the first copy,
     * while the DynamicUser wraps the second. If the second lookup finds nothing, null is returned
     * even though attributes were computed. Attribute generation may throw
     * PolicyExecutionException.
     */
    public DynamicUser findDynamicUserByUserName(String name) throws PolicyExecutionException {
        User u = findByUserName(name);
        DynamicUser dynamicUser = null;
        if (u != null) {
            u = userOperations.populateConnected(u);
            Map<String, Object> generatedObjectAttributes = attributeService.getGeneratedObjectAttributesWithExceptions(u);
            User user2 = findByUserName(name);
            if (user2 != null) {
                user2 = userOperations.populateConnected(user2);
                dynamicUser = new DynamicUser(user2);
                dynamicUser.setAttributes(generatedObjectAttributes);
            }
        }
        return dynamicUser;
    }

    /**
     * Same two-load sequence as findDynamicUserByUserName, keyed by firstname instead of userName.
     */
    public DynamicUser findDynamicUserByFirstname(String name) throws PolicyExecutionException {
        User u = findByFirstname(name);
        DynamicUser dynamicUser = null;
        if (u != null) {
            u = userOperations.populateConnected(u);
            Map<String, Object> generatedObjectAttributes = attributeService.getGeneratedObjectAttributesWithExceptions(u);
            User user2 = findByFirstname(name);
            if (user2 != null) {
                user2 = userOperations.populateConnected(user2);
                dynamicUser = new DynamicUser(user2);
                dynamicUser.setAttributes(generatedObjectAttributes);
            }
        }
        return dynamicUser;
    }

    /**
     * @param qdsl QueryDSL where expression
     * @return Iterable of Users with fragment data populated
     */
    public Iterable<User> findAll(BooleanExpression qdsl) {
        Iterable<User> foundUsers = autoUserRepo.findAll(qdsl);
        return populateConnected(foundUsers);
    }

    /**
     * @return Iterable of Users with fragment data populated
     */
    public Iterable<User> findAll() {
        Iterable<User> foundUsers = autoUserRepo.findAll();
        return populateConnected(foundUsers);
    }

    /**
     * Builds a new list in the order the repository iterated, holding whatever populateConnected
     * returned for each user. An empty input gives an empty list.
     */
    private ArrayList<User> populateConnected(Iterable<User> foundUsers) {
        User fixedUser;
        ArrayList<User> fixedUsers = new ArrayList<User>();
        for (User foundUser : foundUsers) {
            fixedUser = userOperations.populateConnected(foundUser);
            fixedUsers.add(fixedUser);
        }
        return fixedUsers;
    }

    /**
     * Returns the stored User without populating connected data, or null when the id is absent.
     */
    public User findUserById(String id) {
        return autoUserRepo.findById(id);
    }


    /**
     * Unlike the null-returning finders, a missing userName raises ResourceNotFoundException,
     * which suits callers that map it to a not-found response.
     */
    public User findPopulatedUserByUsername(String userName) throws ResourceNotFoundException {
        User user = autoUserRepo.findByUserName(userName);
        if (user != null) {
            return userOperations.populateConnected(user);
        } else {
            throw new ResourceNotFoundException("No user found with userName: " + userName);
        }
    }

    /**
     * Same lookup as findPopUserById, but turns a null result into ResourceNotFoundException.
     */
    public User findPopulatedUserById(String id) throws ResourceNotFoundException {
        User user = findPopUserById(id);
        if (user != null) {
            return user;
        } else {
            throw new ResourceNotFoundException("No user found with ID " + id);
        }
    }

    /**
     * Returns null when the id is absent. Otherwise the populated User is returned, and the
     * elapsed nanoseconds are divided twice by 1000 to log milliseconds, for example 3,000,000 ns
     * as 3 ms.
     */
    public User findPopUserById(String id) {
        long start = System.nanoTime();
        User user = autoUserRepo.findById(id);
        if (user != null) {
            user = userOperations.populateConnected(user);
            log.debug("found populated user " + user.getUserName() + "[{} ms]", (System.nanoTime() - start) / 1000L / 1000L);
            return user;
        }
        return user;
    }

    /**
     * Loads the whole collection into memory and populates each user one by one, skipping null
     * entries. The timing covers both the query and the population.
     */
    public List<User> findAllPopulatedUsers() {
        long start = System.nanoTime();
        List<User> uncookedUsers = autoUserRepo.findAll();
        List<User> populatedUsers = new ArrayList<>();
        for (User uncookedUser : uncookedUsers) {
            if (uncookedUser != null) {
                populatedUsers.add(userOperations.populateConnected(uncookedUser));
            }
        }
        log.debug("found ALL populated users in [{} ms]", (System.nanoTime() - start) / 1000L / 1000L);
        return populatedUsers;
    }
}
