package com.peldeza.stepsdsl;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.joda.time.DateTime;
import org.jongo.marshall.jackson.oid.MongoId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One instance's piece of a user's identity: a SCIM user read from (or provisioned into) the
 * fragment instance instanceName, linked to its User by userid. Every JSON attribute this class
 * does not know, such as a SCIM extension URN, is kept in ext and written back at top level.
 * Within one instanceName a userName is held by one fragment only.
 */
@Document(collection = "userFragment")
@CompoundIndex(name = "instanceName_userName", def = "{'instanceName': 1, 'userName': 1}", unique = true)
public class UserFragment extends UserResourceDTO {
    private static final Logger log = LoggerFactory.getLogger(UserFragment.class);

    @Id
    @MongoId
    private String id;
    private String userid;
    private String userName;
    private String instanceName;
    @CreatedDate
    private DateTime created;
    /**
     * The time this program last stored the fragment, which a scanned fragment cannot carry, so
     * JaVers leaves it out of its comparisons.
     */
    @LastModifiedDate
    @DiffIgnore
    private DateTime lastModifiedDate;
    private Vmeta vmeta;
    private Map<String, Object> ext = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public DateTime getCreated() {
        return created;
    }

    public void setCreated(DateTime created) {
        this.created = created;
    }

    public DateTime getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(DateTime lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public Vmeta getVmeta() {
        return vmeta;
    }

    public void setVmeta(Vmeta vmeta) {
        this.vmeta = vmeta;
    }

    /**
     * Not a JSON property of its own: its entries are written as top-level attributes.
     */
    @JsonIgnore
    public Map<String, Object> getExt() {
        return ext;
    }

    @JsonIgnore
    public void setExt(Map<String, Object> ext) {
        this.ext = ext;
    }

    @JsonAnyGetter
    Map<String, Object> anyExt() {
        return ext;
    }

    @JsonAnySetter
    void putExt(String key, Object value) {
        if (ext == null) {
            ext = new LinkedHashMap<>();
        }
        ext.put(key, value);
    }

    @Override
    public String toString() {
        return "UserFragment{" +
               "id='" + id + '\'' +
               ", userid='" + userid + '\'' +
               ", userName='" + userName + '\'' +
               ", instanceName='" + instanceName + '\'' +
               ", externalId='" + getExternalId() + '\'' +
               ", vmeta=" + vmeta +
               '}';
    }

    /**
     * Identity is the stored id together with the userName and instanceName it was stored under.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserFragment that = (UserFragment) o;
        return Objects.equals(id, that.id) && Objects.equals(userName, that.userName) &&
               Objects.equals(instanceName, that.instanceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, userName, instanceName);
    }
}
