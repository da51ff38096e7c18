/*
 * Holds the fields every stored user has: identity, names, contact data, four audit fields, a map
 * of extra string attributes and a map of linked source documents. Subclasses supply the fragment
 * map through the two abstract accessors, and the copy constructor lets one kind of user be built
 * from another. All state is plain fields with getters and setters. The only rule the setters
 * enforce is that setDynAttr never stores null.
 */
package com.peldeza.persistence.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.peldeza.stepsdsl.UserFragment;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;

/**
 * The stored person that fragments link to, common to User and NestedUser. The id is Spring
 * Data's, kept as an ObjectId in MongoDB; Jongo reads it from "_id". Properties a reader does
 * not know, such as the computed lastRefreshed, are ignored when a user is read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractUser {
    private static final Logger log = LoggerFactory.getLogger(AbstractUser.class);

    @Id
    @MongoId
    @MongoObjectId
    protected String id;
    protected String userName;
    protected String firstname;
    protected String lastname;
    protected String email;
    protected String uid;
    /**
     * These four audit fields are marked for Spring Data auditing to fill in; the code here only
     * stores and returns them.
     */
    @CreatedDate
    protected DateTime createdAt;
    @CreatedBy
    protected String createdBy;
    @LastModifiedDate
    protected DateTime lastModifiedDate;
    @LastModifiedBy
    protected String lastModifedBy;
    /**
     * Starts as an empty map, so getDynAttr on a new user returns an empty map rather than null.
     */
    protected Map<String, String> dynAttr = new HashMap<>();
    /**
     * Unlike dynAttr this starts null and may be set to null, so a reader must check it before
     * use; its values are raw maps.
     */
    protected Map<String, Map> userSourceMap;

    public AbstractUser() {
    }

    /**
     * Copies every field; the maps are shared with the source, not copied.
     */
    public AbstractUser(AbstractUser u) {
        this.id = u.id;
        this.userName = u.userName;
        this.firstname = u.firstname;
        this.lastname = u.lastname;
        this.email = u.email;
        this.uid = u.uid;
        this.createdAt = u.createdAt;
        this.createdBy = u.createdBy;
        this.lastModifiedDate = u.lastModifiedDate;
        this.lastModifedBy = u.lastModifedBy;
        // Only the references are copied, so an attribute put into either user's dynAttr appears
        // in the other's too.
        this.dynAttr = u.dynAttr;
        this.userSourceMap = u.userSourceMap;
    }

    /**
     * Each subclass decides where its fragments are kept; callers reach them only through this
     * pair.
     */
    public abstract Map<String, UserFragment> getFragment();

    public abstract void setFragment(Map<String, UserFragment> fragment);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public DateTime getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(DateTime lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getLastModifedBy() {
        return lastModifedBy;
    }

    public void setLastModifedBy(String lastModifedBy) {
        this.lastModifedBy = lastModifedBy;
    }

    public Map<String, String> getDynAttr() {
        return dynAttr;
    }

    public void setDynAttr(Map<String, String> dynAttr) {
        // Null becomes a fresh empty map, so setDynAttr(null) followed by getDynAttr().put("a",
        // "b") stores the pair instead of throwing.
        this.dynAttr = dynAttr != null ? dynAttr : new HashMap<>();
    }

    public Map<String, Map> getUserSourceMap() {
        return userSourceMap;
    }

    public void setUserSourceMap(Map<String, Map> userSourceMap) {
        // The map is stored as given, null included, and is not copied.
        this.userSourceMap = userSourceMap;
    }
}
