/*
 * Turns downstream JSON or SCIM resources into UserFragment objects and links each fragment to a
 * User. Parsing cleans keys that MongoDB rejects, stamps the instance name and refresh time, and
 * prefixes the id with the instance name. Matching must start with setupPriorMatch, because it
 * loads the saved fragment and any user already linked to it. A policy step then tries a dynamic
 * or search-expression match, or proposes a new user. After matching, Javers diffs the scanned
 * fragment against the saved one, and the save methods persist new users and fragments and fire
 * user-changed events. The static methods and the instance methods share the static mapper.
 */
package com.peldeza.stepsdsl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.peldeza.attributes.MatchException;
import com.peldeza.persistence.UserChangeController;
import com.peldeza.persistence.domain.User;
import com.peldeza.persistence.repository.UserFragmentRepo;
import com.peldeza.persistence.repository.UserStore;
import com.peldeza.startupconfig.ObjectMapperFactory;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.JsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.javers.core.Javers;
import org.javers.core.diff.Diff;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ScanClassifier {

    private static final Logger   log                   = LoggerFactory.getLogger(ScanClassifier.class);
    /**
     * The groups stay inside one quoted key, so values are left alone even on one-line JSON. They
     * are greedy, so each replaceAll removes only the last dot of a key; "a.b.c" becomes "a.bc" on
     * one pass and "abc" on the next.
     */
    private static final Pattern  KEY_WITH_DOTS_PATTERN = Pattern.compile("\"([^\"]*)\\.([^\"]*)\"\\s*:");
    private final        UserStore userStore;
    private final UserFragmentRepo userFragmentRepo;
    private final        Javers               javers;
    /**
     * Static so the static parsing methods can use it. The constructor overwrites it with the
     * injected bean, and unMarshallJson creates a factory mapper only if parsing runs before any
     * instance is built.
     */
    private static       ObjectMapper         mapper;
    private final        UserChangeController userChangeController;
    /**
     * Matches an empty string or one made only of whitespace, so a userName such as "   " is
     * rejected in enhanceUserFragment.
     */
    private static final Pattern              WHITE_NOISE            = Pattern.compile("^(?s)\\s*$");

    /**
     * Assigning the injected mapper to the static field makes every later parse and clone use the
     * Spring-configured mapper, whose time zone is logged below, instead of a fallback.
     */
    @Autowired
    public ScanClassifier(UserStore userStore, UserFragmentRepo userFragmentRepo, Javers javers,
                          UserChangeController userChangeController, ObjectMapper objectMapper) {
        log.info("constructing ScanClassifier");
        this.userStore = userStore;
        this.userFragmentRepo = userFragmentRepo;
        this.javers = javers;
        mapper = objectMapper;
        log.info("creating ScanClassifier with timezone: " + objectMapper.getSerializationConfig().getTimeZone());
        this.userChangeController = userChangeController;
    }

    /**
     * Parses, validates and enhances a raw downstream resource. A null string fails fast with a
     * PipelineException. A blank userName fails inside enhanceUserFragment and propagates
     * unchanged.
     */
    public static UserFragment buildUserFragmentFromDownstream(String rawJsonResource, String instanceName)
            throws PipelineException {
        if (rawJsonResource == null) {
            throw new PipelineException("resource cannot be empty instanceName=" + instanceName);
        }
        try {
            UserFragment userFragment = unMarshallJson(rawJsonResource);
            UserFragment enhancedUserFragment = enhanceUserFragment(instanceName, userFragment);
            // enhanceUserFragment returns the same object, so the downstream id must be copied to
            // externalId before setId overwrites it. For instance "ldap" and id "42", externalId
            // becomes "42" and id becomes "ldap_42".
            enhancedUserFragment.setExternalId(userFragment.getId());
            enhancedUserFragment.setId(instanceName + "_" + userFragment.getId());
            return enhancedUserFragment;
        } catch (JsonProcessingException jpe) {
            throw new PipelineException("cannot parse JSON resource:\n===BEGIN JSON\n" +
                                        rawJsonResource +
                                        "\n===END JSON\n" +
                                        jpe.toString(), jpe, false);
        } catch (IOException e) {
            throw new PipelineException("IOException - cannot parse resource:\n" + rawJsonResource);
        }
    }

    /**
     * Key cleaning runs before Jackson sees the text, so the UserFragment is bound from keys
     * without a leading $ or any dots.
     */
    public static UserFragment unMarshallJson(String rawJsonResource) throws IOException {
        String cleanJsonResource = removeInvalidMongoDBKeyChars(rawJsonResource);

        if (mapper == null) {
            mapper = ObjectMapperFactory.createObjectMapper();
        }

        return mapper.reader().forType(UserFragment.class).readValue(cleanJsonResource);
    }

    private static String removeInvalidMongoDBKeyChars(String rawJsonResource) {
        // A quoted key that starts with $ followed by a colon loses the $; for example "$ref":
        // becomes "ref":.
        String validMongoDBJson = rawJsonResource.replaceAll("\"\\$(.*)\"\\s*:",
                                                             "\"$1\":"); //strip leading $ from mongo illegal keys
        // A fresh matcher is built on each pass because the string changes. The loop ends once no
        // quoted string directly before a colon still contains a dot.
        while (true) { //strip . chars from keys that are illegal in MongoDB keys
            Matcher matcher = KEY_WITH_DOTS_PATTERN.matcher(validMongoDBJson);
            if (matcher.find()) {
                validMongoDBJson = KEY_WITH_DOTS_PATTERN.matcher(validMongoDBJson).replaceAll("\"$1$2\":");
            } else {
                break;
            }
        }
        return validMongoDBJson;
    }

    /**
     * Replaces any existing meta with a new one whose resource type is "User" and whose created
     * and last-modified times come from the fragment. Location stays unset.
     */
    private static UserFragment setUserFragmentMeta(UserFragment userFragment) {
        Meta newMeta = new Meta();
        newMeta.setResourceType("User");
        newMeta.setCreated(userFragment.getCreated());
        newMeta.setLastModified(userFragment.getLastModifiedDate());
        userFragment.setMeta(newMeta);
        return userFragment;
    }

    /**
     * Builds the same meta as the one-argument version, then adds the given location to it.
     */
    public static UserFragment setUserFragmentMeta(UserFragment userFragment, String location) {
        setUserFragmentMeta(userFragment);
        Meta newMeta = userFragment.getMeta();
        newMeta.setLocation(location);
        return userFragment;
    }

    /**
     * Add calculated values to fragment to meet SCIM requirements
     */
    public static UserFragment enhanceUserFragment(String instanceName, UserFragment userFragment)
            throws PipelineException {
        if (userFragment == null) {
            throw new IllegalArgumentException("Cannot enhance userFragment. userFragment cannot be null");
        }
        if (userFragment.getUserName() == null ||
            WHITE_NOISE.matcher(userFragment.getUserName()).matches()) {
            throw new PipelineException("Cannot enhance userFragment. Non-empty userName field must exist " +
                                        userFragment.toString());
        }
        if (instanceName == null) {
            throw new PipelineException("Cannot enhance userFragment. userFragment must be associated with a " +
                                        "fragment name " +
                                        userFragment.toString());
        }
        DateTime refreshDateTime = DateTime.now();
        userFragment.setInstanceName(instanceName);
        Vmeta vmeta = userFragment.getVmeta();
        if (vmeta != null) {
            vmeta.setLastRefreshed(refreshDateTime);
        } else {
            Vmeta newvmeta = new Vmeta();
            newvmeta.setLastRefreshed(refreshDateTime);
            userFragment.setVmeta(newvmeta);
        }
        return userFragment;
    }

    /**
     * Serializes the SCIM resource back to a string and sends it through the downstream path, so
     * key cleaning, validation and id prefixing all apply here as well.
     */
    public static UserFragment buildUserFragment(GenericScimResource genericScimResource, String instanceName)
            throws PipelineException {
        if (genericScimResource == null) {
            throw new PipelineException(" cannot build UserFragment from empty resource instanceName=" + instanceName);
        }
        //todo refactor to eliminate repeated parsing of same rawJsonResource string
        return buildUserFragmentFromDownstream(genericScimResource.toString(), instanceName);
    }

    public UserFragment saveUserFragment(UserFragment userFragment) {
        return userFragmentRepo.save(userFragment);
    }

    /**
     * Save a user through the UserStore
     *
     * @param user
     */
    public User saveUser(User user) {
        return userStore.save(user);
    }

    public UserFragment getUserFragment(String userName) {
        return userFragmentRepo.findByUserName(userName);
    }

    /**
     * Starts from an empty result. Through the deprecated policyMatchUser it may propose a new
     * user when nothing matches.
     */
    public FragmentMatchResult matchOne(UserFragment userFragment)
            throws PipelineException, PipelineTerminateException {
        FragmentMatchResult fragmentMatchResult = new FragmentMatchResult();
        return matchOne(fragmentMatchResult, userFragment);
    }

    /**
     * Starts from an empty result and never proposes a new user.
     */
    public FragmentMatchResult matchOneExisting(UserFragment userFragment)
            throws PipelineException, PipelineTerminateException {
        FragmentMatchResult fragmentMatchResult = new FragmentMatchResult();
        return matchOneExisting(fragmentMatchResult, userFragment);
    }

    /**
     * The order matters: the scanned fragment is recorded first, then the saved fragment is looked
     * up by the same id, and only then can honorExistingMatch read that saved fragment's userid. A
     * null fragment returns the result untouched.
     */
    FragmentMatchResult setupPriorMatch(FragmentMatchResult fragmentMatchResult, UserFragment userFragment)
    throws PipelineException{
        if (userFragment != null) {
            fragmentMatchResult.setScannedUserFragment(userFragment);
            //grab existing userFragment if available
            matchToSavedUserFragment(userFragment, fragmentMatchResult);
            //honor previous match if present
            honorExistingMatch(fragmentMatchResult);
        }
        return fragmentMatchResult;
    }

    public FragmentMatchResult matchOne(FragmentMatchResult fragmentMatchResult, UserFragment userFragment)
            throws PipelineException, PipelineTerminateException {
        // The prior match comes first, so policyMatchUser skips its own search when a linked user
        // was found.
        fragmentMatchResult = setupPriorMatch(fragmentMatchResult,userFragment);
        if (userFragment != null) {
            policyMatchUser(userFragment, fragmentMatchResult);
        }
        return fragmentMatchResult;
    }

    /**
     * like matchOne(), but will not create new users from the fragment - only matches to existing users
     */
    private FragmentMatchResult matchOneExisting(FragmentMatchResult fragmentMatchResult, UserFragment userFragment)
            throws PipelineException, PipelineTerminateException {
        // Passes false for overridePriorMatch, so a user already honoured from the saved fragment
        // is kept.
        fragmentMatchResult = setupPriorMatch(fragmentMatchResult,userFragment);
        if (userFragment != null) {
            policyMatchExistingUser(userFragment, fragmentMatchResult, false);
        }
        return fragmentMatchResult;
    }

    /**
     * check for pre-existing user from upstream systems
     * and honor it by linking to the existing user
     */
    @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    private FragmentMatchResult honorExistingMatch(FragmentMatchResult fragmentMatchResult)
    throws PipelineException {
        if (fragmentMatchResult.getExistingUserFragment() != null &&
            fragmentMatchResult.getExistingUserFragment().getUserid() != null) { //honor previous match
            User existingUser = userStore.findPopUserById(fragmentMatchResult.getExistingUserFragment().getUserid());
            if (existingUser == null) { // that user was deleted (DELETE /api/v1/Users): the fragment is matched anew
                return fragmentMatchResult;
            }
            // The stored user becomes the matched user. existingUser is set to a JSON round-trip
            // copy, a separate object graph, so later changes to the matched user do not alter
            // this snapshot.
            attachUser(fragmentMatchResult, existingUser);
            try {
                User existingUserCopy = jacksonCloneUser(existingUser);
                fragmentMatchResult.setExistingUser(existingUserCopy);
            } catch (IOException e) {
                throw new PipelineException("Cannot parse existing User ", e);
            }
        }
        return fragmentMatchResult;
    }

    /**
     * Makes a deep copy by serializing to JSON and reading the result back. Anything the mapper
     * does not serialize is absent from the copy.
     */
    private User jacksonCloneUser(User existingUser) throws IOException {
        String existingUserJson = mapper.writeValueAsString(existingUser);
        return mapper.readValue(existingUserJson,User.class);
    }

    @Deprecated // use policyMatchExistingUser/policyCreateNewUser
    private FragmentMatchResult policyMatchUser(UserFragment userFragment, FragmentMatchResult fragmentMatchResult)
            throws PipelineException, PipelineTerminateException {
        if (fragmentMatchResult.getMatchedUser() == null) { //only look for a match if honorExistingMatch didn't find one
            try {
                User matchedUser = userStore.matchDynamic(userFragment);
                if (matchedUser != null) {
                    attachUser(fragmentMatchResult, matchedUser);
                } else {
                    User newUser = userStore.possiblyCreateNewUser(userFragment);
                    if (newUser != null) {
                        fragmentMatchResult.setNewUser(newUser);
                    }
                }
            } catch (MatchException e) { //add detail here for now and continue on.
                fragmentMatchResult.addPipelineWarning(e.getMessage());
            }
        }
        return fragmentMatchResult;
    }

    /**
     * With overridePriorMatch true, matching runs again even when a user is already matched. A
     * null match result still leaves the earlier user in place, and a MatchException is recorded
     * as a warning rather than thrown.
     */
    FragmentMatchResult policyMatchExistingUser(UserFragment userFragment, FragmentMatchResult fragmentMatchResult, boolean overridePriorMatch)
            throws PipelineException, PipelineTerminateException {
        if (fragmentMatchResult.getMatchedUser()==null || overridePriorMatch) {
            try {
                User matchedUser = userStore.matchDynamic(userFragment);
                if (matchedUser != null) {

                    attachUser(fragmentMatchResult, matchedUser);
                }
            } catch (MatchException e) { //add detail here for now and continue on.
                addWarningFromStep(fragmentMatchResult, e);
            }
        }
        return fragmentMatchResult;
    }

    /**
     * The step name is read from the SLF4J MDC, so the text shows "[null]" when no step has set
     * "stepName".
     */
    private void addWarningFromStep(FragmentMatchResult fragmentMatchResult, MatchException e) {
        fragmentMatchResult.addPipelineWarning("warning from step: [" + MDC.get("stepName") + "] because:\n" + e
                .getMessage());
    }

    /**
     * Searches with the given expression against the scanned fragment recorded on the result, so
     * setupPriorMatch must run first. Nothing is searched once a user is matched, and a
     * MatchException becomes a warning.
     */
    public FragmentMatchResult matchExistingUser(FragmentMatchResult fragmentMatchResult, String jongoSearchExpression)
            throws PipelineException {
        if (fragmentMatchResult.getMatchedUser() == null){
            try {
                User matchedUser = userStore
                        .matchUserByUserFragmentJongo(jongoSearchExpression,fragmentMatchResult.getScannedUserFragment());
                if (matchedUser != null){

                    attachUser(fragmentMatchResult, matchedUser);
                }
            } catch (MatchException e) { //add detail here for now and continue on.
                addWarningFromStep(fragmentMatchResult, e);
            }
        }
        return fragmentMatchResult;
    }

    /**
     * Proposes a user only when no match exists. possiblyCreateNewUser may return null, and then
     * the result is unchanged. The new user's fragment map starts with this fragment, keyed by its
     * instance name. Nothing is saved here; saveNewUser does that later.
     */
    FragmentMatchResult policyCreateNewUser(UserFragment userFragment, FragmentMatchResult fragmentMatchResult)
            throws PipelineTerminateException {
        if (fragmentMatchResult.getMatchedUser() == null) { //no one identified if we get this far...
            User newUser = userStore.possiblyCreateNewUser(userFragment);
            if (newUser != null) {
                Map<String, UserFragment> initialUserFragment = new HashMap<>();
                initialUserFragment.put(userFragment.getInstanceName(), userFragment);
                newUser.setFragment(initialUserFragment);
                fragmentMatchResult.setNewUser(newUser);
            }
        }
        return fragmentMatchResult;
    }

    private void attachMatchException(FragmentMatchResult fragmentMatchResult, MatchException e) {
        Throwable cause = e.getCause();
        if (cause != null) {
            if (cause.getCause() != null) {
                fragmentMatchResult.setMatchException(cause.getCause());
            } else {
                fragmentMatchResult.setMatchException(cause);
            }
        } else {
            fragmentMatchResult.setMatchException(e);
        }
    }

    /**
     * The one place that sets the matched user, shared by honoring a prior match and by the
     * dynamic and search-expression policies.
     */
    private void attachUser(FragmentMatchResult fragmentMatchResult, User matchedUser) {
        fragmentMatchResult.setMatchedUser(matchedUser);
    }

    /**
     * Looks up by the fragment's id, which after parsing is the instance-prefixed id. If nothing
     * is found, any existing fragment already on the result is left as it was.
     */
    private FragmentMatchResult matchToSavedUserFragment(UserFragment userFragment,
                                                         FragmentMatchResult fragmentMatchResult) {
        UserFragment existingUserFragment = userFragmentRepo
                .findUserFragmentById(userFragment.getId());
        if (existingUserFragment != null) {
            fragmentMatchResult.setExistingUserFragment(existingUserFragment);
        }
        return fragmentMatchResult;
    }

    /**
     * Returns true when no saved fragment exists (a first sighting) or when Javers reports at
     * least one change. A null result or a null scanned fragment makes Assert throw
     * IllegalArgumentException.
     */
    boolean javersCompareProcessedToExisting(FragmentMatchResult fragmentMatchResult){
        Assert.notNull(fragmentMatchResult,"isChanged(): Cannot compute changes - fragmentMatchResult is null");
        Assert.notNull(fragmentMatchResult.getScannedUserFragment(),"isChanged(): Cannot compute changes - userFragment is null");
        if (fragmentMatchResult.getExistingUserFragment() != null){
            Diff diff = safeDiff(fragmentMatchResult.getScannedUserFragment(), fragmentMatchResult);
            return diff.getChanges().size() >0;
        }
        return true;
    }
    
    /**
     * A null result is returned as null. Without a saved fragment no diff runs, and the changes
     * are flagged as evaluated, changed and newly seen.
     */
    FragmentMatchResult javersCompareFragments(UserFragment incomingUserFragment, FragmentMatchResult fragmentMatchResult) {
        if (fragmentMatchResult != null) {
            if (fragmentMatchResult.getExistingUserFragment() != null) {
                log.debug("javers compare...");
                Diff diff = safeDiff(incomingUserFragment, fragmentMatchResult);
                log.debug("javers compare complete...");
                fragmentMatchResult.setChanges(diff.getChanges());

            } else {
                fragmentMatchResult.getUserFragmentChanges().setProcessedFragmentIsChanged(true);
                fragmentMatchResult.getUserFragmentChanges().setNewlySeenUserFragment(true);
                fragmentMatchResult.getUserFragmentChanges().setChangesEvaluated(true);
            }
        }
        return fragmentMatchResult;
    }

    /**
     * swap in LinkedHashMaps to ensure deterministic ordering for comparison, but put original ordering back when
     * finished with comparison
     */
    private Diff safeDiff(UserFragment incomingUserFragment, FragmentMatchResult fragmentMatchResult) {
        Map<String, Object> incomingExt = incomingUserFragment.getExt();
        Map<String, Object> existingExt = fragmentMatchResult.getExistingUserFragment().getExt();
        Map<String, Object> premappedExistingExt = mapper.convertValue(existingExt,
                                                                       new TypeReference<Map<String, Object>>() { });
        Map<String, Object> premappedExt = mapper.convertValue(incomingExt,
                                                               new TypeReference<Map<String, Object>>() { });
        incomingUserFragment.setExt(premappedExt);
        fragmentMatchResult.getExistingUserFragment().setExt(premappedExistingExt);
        //use javers to compare object graphs
        Diff diff = javers.compare(fragmentMatchResult.getExistingUserFragment(), incomingUserFragment);
        incomingUserFragment.setExt(incomingExt);
        fragmentMatchResult.getExistingUserFragment().setExt(existingExt);
        return diff;
    }

    /**
     * Requires getUser() and its fragment map to be non-null. If the user already holds a fragment
     * for this instance, the saved copy is deleted by its userName and instance, and the map entry
     * is replaced. The new fragment is saved with the user's id even when the map had no entry. An
     * event fires only for a matched user.
     */
    public void replaceFragment(FragmentMatchResult fragmentMatchResult, String instanceName,
                                UserFragment userFragment) {
        User user = fragmentMatchResult.getUser();
        UserFragment existingFragment = user.getFragment().get(instanceName);
        if (existingFragment != null) {
            userFragmentRepo.deleteByUserNameAndInstanceName(existingFragment.getUserName(), instanceName);
            // If userFragment is null, the map entry for this instance is set to null and nothing
            // is saved below.
            fragmentMatchResult.getUser().getFragment().put(instanceName, userFragment);
        }
        if (userFragment != null) {
            userFragment.setUserid(user.getId());
            userFragmentRepo.save(userFragment);
        }
        if (fragmentMatchResult.getMatchedUser() != null) {
            userChangeController.fireUserChangedEvent(fragmentMatchResult.getMatchedUser());
        }
    }

    /**
     * The user must already be persisted, since its id becomes the fragment's userid; a null id
     * makes Assert throw IllegalArgumentException. The integrity check runs before the repository
     * save.
     */
    UserFragment saveProvisionedFragment(User user, UserFragment userFragment)
            throws PipelineException {
        String id = user.getId();
        Assert.notNull(id, "user.id must not be null.  Has this user been saved?");
        userFragment.setUserid(id);
        checkUserFragmentIntegrity(userFragment);
        return userFragmentRepo.save(userFragment);
    }

    /**
     * The new user is saved before the scanned fragment is written, so the user is stored first.
     */
    public UserFragment saveUserFragment(FragmentMatchResult fragmentMatchResult, UserFragmentWriter userFragmentWriter)
            throws PipelineException {
        saveNewUser(fragmentMatchResult);
        return writeScannedFragment(fragmentMatchResult,userFragmentWriter);
    }

    /**
     * The integrity check runs before the writer is called. A change event fires only for a
     * matched user, so a newly created user triggers none here.
     */
    public UserFragment writeScannedFragment(FragmentMatchResult fragmentMatchResult,UserFragmentWriter userFragmentWriter)
            throws PipelineException {
        Assert.notNull(fragmentMatchResult.getScannedUserFragment(),"Scanned fragment cannot be null");
        checkUserFragmentIntegrity(fragmentMatchResult.getScannedUserFragment());
        UserFragment savedUserFragment = userFragmentWriter.write(fragmentMatchResult.getScannedUserFragment());
        if (fragmentMatchResult.getMatchedUser() != null) {
            userChangeController.fireUserChangedEvent(fragmentMatchResult.getMatchedUser());
        }
        return savedUserFragment;
    }

    /**
     * Checks only for nulls, so a whitespace-only userName passes here, although
     * enhanceUserFragment rejects it.
     */
    private void checkUserFragmentIntegrity(UserFragment userFragment) throws PipelineException {
        if (userFragment.getUserName() == null){
            throw new PipelineException("Cannot save userFragment with missing userName: " + userFragment.toString());
        }
        if (userFragment.getInstanceName() == null){
            throw new PipelineException("Cannot save userFragment with missing instanceName: " + userFragment.toString());
        }
    }

    /**
     * Replaces the pending new user with whatever the store returns. If the store returns null,
     * newUser becomes null and no tag is added. With no pending new user, nothing happens.
     */
    void saveNewUser(FragmentMatchResult fragmentMatchResult) {
        User savedUser;
        if (fragmentMatchResult.getNewUser() != null) {
            log.debug("saving user " + fragmentMatchResult.getNewUser().toStringShort());
            savedUser = saveUser(fragmentMatchResult.getNewUser());
            fragmentMatchResult.setNewUser(savedUser);
            if (savedUser != null){
                fragmentMatchResult.addTag("save User " + savedUser.getUserName());
            }
        }
    }


    /**
     * Converts the resource's JSON node straight into a typed UserResource with the SCIM library's
     * JsonUtils, without the key cleaning used for fragments.
     */
    static UserResource toUserResource(GenericScimResource genericScimResource) throws JsonProcessingException {
        ObjectNode objectNode = genericScimResource.getObjectNode();
        return JsonUtils.nodeToValue(objectNode,UserResource.class);
    }

    /**
     * Uses the shared static mapper, so the output follows the same configuration as parsing.
     */
    String printJson(Object o) throws JsonProcessingException {
        return mapper.writeValueAsString(o);
    }
}
