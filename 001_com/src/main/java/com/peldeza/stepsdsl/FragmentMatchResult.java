/*
 * Holds the outcome of running one scan against one SCIM resource as a Mongo document: the scanned
 * and existing fragments, the matched or newly created user, Javers changes, step traces,
 * warnings, tags and any error. Users are kept in two forms, full User objects used in memory and
 * NestedUser copies that are persisted and serialized, and the setters keep both forms in step.
 * clearPriorResult resets the per-run state and must have run before the add methods or
 * setChanges, since those write into the lists and the UserFragmentChanges it creates. Any
 * recorded error makes the result read-only.
 */
package com.peldeza.stepsdsl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peldeza.attributes.StackTracer;
import com.peldeza.persistence.domain.NestedUser;
import com.peldeza.persistence.domain.User;
import com.unboundid.scim2.common.GenericScimResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.javers.core.diff.Change;
import org.jongo.marshall.jackson.oid.MongoId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Reference;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Each instance of this class represents the results of applying one {@link com.peldeza.stepsdsl.ScanIntentions}
 * to one
 * {@link com.unboundid.scim2.common.GenericScimResource} yielding one {@link com.peldeza.stepsdsl.UserFragment}.
 */
@Document
public class FragmentMatchResult {
    private static final Logger log = LoggerFactory.getLogger(FragmentMatchResult.class);

    private String userName;
    /**
     * Transient fields live in memory only and are not written to the Mongo document.
     */
    @Transient
    private GenericScimResource genericScimResource;
    @Reference
    private UserFragment scannedUserFragment;
    @Reference
    private UserFragment existingUserFragment;
    /**
     * Changes themselves are transient, but setChanges copies them into userFragmentChanges, which
     * is persisted.
     */
    @Transient
    private List<Change> changes;
    private Throwable matchException;
    private PipelineException pipelineException;
    private List<String> pipelineWarnings;
    private List<StepRequestResponse> stepRequestResponses;
    /**
     * Holds either a trimmed stack trace or just an exception message, and a non-null value alone
     * is enough to make the result read-only.
     */
    private String matchStackTrace;
    private String outputlog;
    private String previewId;
    @MongoId
    @Id
    private String id;
    private ScanIntentions scanIntentions;
    @Reference
    private List<UserFragment> provisionedUserFragmentsList;
    private boolean skipped;
    private List<String> tags;  //attributes useful for querying
    private UserFragmentChanges userFragmentChanges;

    //denormalized records referenced by FMR
    @Reference
    private NestedUser existingUser;
    /**
     * This NestedUser is persisted and serialized under the name matchedUser, while the User field
     * called matchedUser below is transient and ignored by JSON.
     */
    @Reference
    @Field("matchedUser")
    @JsonProperty("matchedUser")
    private NestedUser resultUser;
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    @Transient
    @JsonIgnore
    private User matchedUser;
    /**
     * The full new User likewise stays in memory only, and its NestedUser copy is what gets stored
     * as newUser.
     */
    @Reference
    @Transient
    @JsonIgnore
    private User newUser;
    @Reference
    @Field("newUser")
    @JsonProperty("newUser")
    private NestedUser newNestedUser;

    /**
     * Starts with empty lists and a fresh UserFragmentChanges, so the add methods and setChanges
     * can be called at once.
     */
    public FragmentMatchResult() {
        clearPriorResult();
    }

    public GenericScimResource getGenericScimResource() {
        return genericScimResource;
    }

    public FragmentMatchResult setGenericScimResource(GenericScimResource genericScimResource) {
        this.genericScimResource = genericScimResource;
        return this;
    }

    /**
     * Unlike the no-argument constructor, this one does not call clearPriorResult, so the lists
     * and userFragmentChanges stay null until clearPriorResult runs.
     */
    public FragmentMatchResult(UserFragment userFragment) {
        this.scannedUserFragment = userFragment;
    }

    public UserFragment getScannedUserFragment() {
        return scannedUserFragment;
    }

    public void setScannedUserFragment(UserFragment scannedUserFragment) {
        this.scannedUserFragment = scannedUserFragment;
    }

    public UserFragment getExistingUserFragment() {
        return existingUserFragment;
    }

    public void setExistingUserFragment(UserFragment existingUserFragment) {
        this.existingUserFragment = existingUserFragment;
    }

    public List<Change> getChanges() {
        return changes;
    }

    /**
     * processedFragmentIsChanged is true only for a non-empty list: null or zero changes give
     * false, and one change gives true. The fragment is also marked as evaluated and as not newly
     * seen.
     */
    public void setChanges(List<Change> changes) {
        this.changes = changes;
        this.userFragmentChanges.setChanges(changes);
        this.userFragmentChanges.setChangesEvaluated(true);
        this.userFragmentChanges.setNewlySeenUserFragment(false);
        this.userFragmentChanges.setProcessedFragmentIsChanged(changes != null && changes.size() > 0);
    }

    public void setMatchedUser(User matchedUser) {
        // A null user is ignored and leaves any earlier match in place. Otherwise the nested copy,
        // the user name and the scanned fragment's user id are all taken from this user.
        if (matchedUser != null) {
            this.matchedUser = matchedUser;
//            copy some attributes into a nested user
            this.resultUser = new NestedUser(matchedUser);
            this.userName = matchedUser.getUserName();
            if (scannedUserFragment != null) {
                scannedUserFragment.setUserid(matchedUser.getId());
            } else {
                log.warn("invalid scannedUserFragment detected.  Not able to match UserFragment to User");
            }
        }
    }

    public NestedUser getResultUser() {
        return resultUser;
    }

    /**
     * Rebuilds matchedUser from the nested form, so getUser and equals see the same user as the
     * stored record.
     */
    public FragmentMatchResult setResultUser(NestedUser resultUser) {
        this.resultUser = resultUser;
        matchedUser = new User(resultUser);
        return this;
    }

    public User getMatchedUser() {
        return matchedUser;
    }

    public User getNewUser() {
        return newUser;
    }

    /**
     * newUser must not be null, and the scanned fragment is linked to it only once the user has an
     * id.
     */
    void setNewUser(User newUser) {
        this.newUser = newUser;
        this.newNestedUser = new NestedUser(newUser);
        if (newUser.getId() != null && scannedUserFragment != null) {
            scannedUserFragment.setUserid(newUser.getId());
        }
        this.userName = newUser.getUserName();
    }

    /**
     * Prefers the matched user and falls back to the new user, which may also be null.
     */
    @JsonIgnore
    public User getUser() {
        if (matchedUser != null) {
            return matchedUser;
        } else {
            return newUser;
        }
    }

    public NestedUser getNewNestedUser() {
        return newNestedUser;
    }

    public FragmentMatchResult setNewNestedUser(NestedUser newNestedUser) {
        this.newNestedUser = newNestedUser;
        this.newUser = new User(newNestedUser);
        return this;
    }

    /**
     * Records only the message and leaves matchException untouched; a non-null message still makes
     * the result read-only.
     */
    void setMatchExceptionMessage(Throwable matchException) {
        this.matchStackTrace = matchException.getMessage();  //cut down mongo size.   causes full trace to be lost
    }

    void setMatchException(Throwable matchException) {
        this.matchException = matchException;
        matchStackTrace = StackTracer.trimStackTrace(matchException);  //cut down mongo size.   causes full trace to be lost
    }

    public FragmentMatchResult setPipelineException(PipelineException pipelineException) {
        this.pipelineException = pipelineException;
        return this;
    }

    public Throwable getMatchException() {
        return matchException;
    }

    public String getMatchStackTrace() {
        return matchStackTrace;
    }

    public PipelineException getPipelineException() {
        return pipelineException;
    }

    /**
     * Any one of the three error fields being set counts, so a result holding only matchStackTrace
     * is still read-only.
     */
    public boolean isReadOnly() {
        return matchException != null ||
                pipelineException != null ||
                matchStackTrace != null;
    }

    public String getOutputlog() {
        return outputlog;
    }

    public FragmentMatchResult setOutputlog(String outputlog) {
        this.outputlog = outputlog;
        return this;
    }

    public void setPreviewId(String id) {
        this.previewId = id;
    }

    public String getPreviewId() {
        return previewId;
    }

    public void setScanIntentions(ScanIntentions scanIntentions) {
        this.scanIntentions = scanIntentions;
    }

    public ScanIntentions getScanIntentions() {
        return scanIntentions;
    }

    /**
     * equals and hashCode use the same twelve fields. The user name, id, tags, skip flag,
     * warnings, step traces, fragment changes and nested users take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FragmentMatchResult that = (FragmentMatchResult) o;
        return Objects.equals(genericScimResource, that.genericScimResource) &&
                Objects.equals(scannedUserFragment, that.scannedUserFragment) &&
                Objects.equals(existingUserFragment, that.existingUserFragment) &&
                Objects.equals(changes, that.changes) &&
                Objects.equals(matchedUser, that.matchedUser) &&
                Objects.equals(newUser, that.newUser) &&
                Objects.equals(matchException, that.matchException) &&
                Objects.equals(pipelineException, that.pipelineException) &&
                Objects.equals(matchStackTrace, that.matchStackTrace) &&
                Objects.equals(outputlog, that.outputlog) &&
                Objects.equals(previewId, that.previewId) &&
                Objects.equals(scanIntentions, that.scanIntentions);
    }

    @Override
    public int hashCode() {

        return Objects.hash(genericScimResource, scannedUserFragment, existingUserFragment, changes, matchedUser, newUser, matchException, pipelineException, matchStackTrace, outputlog, previewId, scanIntentions);
    }

    @Override
    public String toString() {
        // Used in audit-failure messages, so it includes the incoming resource, the errors,
        // warnings and step traces, with line breaks between them.
        return "FragmentMatchResult{" +
                "userName='" + userName + '\'' +
                ", \n" +
                "\nincomingScimResource=" + genericScimResource +
                ", \nscannedUserFragment=" + scannedUserFragment +
                ", \n" +
                "\nmatchException=" + matchException +
                ", \npipelineException=" + pipelineException +
                ", \npipelineWarnings=" + pipelineWarnings +
                ", \nstepRequestResponses=" + stepRequestResponses +
                ", \nmatchStackTrace='" + matchStackTrace + '\'' +
                ", \n" +
                "\noutputlog='" + outputlog + '\'' +
                '}';
    }

    /**
     * Resets only per-run state. The scanned and existing fragments, resource, scan intentions,
     * id, preview id, user name and the nested copies resultUser and newNestedUser are kept, even
     * though matchedUser and newUser are cleared.
     */
    void clearPriorResult() {
        this.changes = null;
        this.matchedUser = null;
        this.newUser = null;
        this.setMatchException(null);
        this.setPipelineException(null);
        this.pipelineWarnings = new ArrayList<>();
        this.stepRequestResponses = new ArrayList<>();
        // Cleared after setMatchException(null), so whatever trimStackTrace yields for null does
        // not remain.
        this.matchStackTrace = null;
        this.outputlog = null;
        this.provisionedUserFragmentsList = new ArrayList<>();
        this.skipped = false;
        this.tags = new ArrayList<>();
        this.userFragmentChanges = new UserFragmentChanges();
    }

    public boolean isErrorFree() {
        return !isReadOnly();
    }

    public void addPipelineWarning(String message) {
        pipelineWarnings.add(message);
    }

    public List<String> getPipelineWarnings() {
        return pipelineWarnings;
    }

    public void addStepRequestResponse(StepRequestResponse stepRequestResponse) {
        stepRequestResponses.add(stepRequestResponse);
    }

    public List<StepRequestResponse> getStepRequestResponses() {
        return stepRequestResponses;
    }

    public void addProvisionedUserFragments(UserFragment userFragment) {
        provisionedUserFragmentsList.add(userFragment);
    }

    List<UserFragment> getProvisionedUserFragments() {
        return provisionedUserFragmentsList;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public boolean getSkipped() {
        return skipped;
    }

    public String getUserName() {
        return userName;
    }

    public FragmentMatchResult setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getId() {
        return id;
    }

    public FragmentMatchResult setId(String id) {
        this.id = id;
        return this;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public List<String> getTags() {
        return tags;
    }

    public UserFragmentChanges getUserFragmentChanges() {
        return userFragmentChanges;
    }

    public FragmentMatchResult setUserFragmentChanges(UserFragmentChanges userFragmentChanges) {
        this.userFragmentChanges = userFragmentChanges;
        return this;
    }

    /**
     * Only a NestedUser copy of the existing user is kept; there is no full User field for it.
     */
    public void setExistingUser(User existingUser) {
        this.existingUser = new NestedUser(existingUser);
    }

    public NestedUser getExistingUser() {
        return existingUser;
    }
}
