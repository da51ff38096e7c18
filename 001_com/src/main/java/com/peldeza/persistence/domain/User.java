/*
 * Represents a user stored in the "user" collection. Its per-instance fragments live only in
 * memory, because the map is transient for Spring Data mapping. getLastRefreshed derives one
 * refresh time from those fragments, and the JSON annotations drop null fields and empty fragment
 * maps.
 */
package com.peldeza.persistence.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.peldeza.stepsdsl.UserFragment;

import java.util.HashMap;
import java.util.Map;

import org.javers.core.metamodel.annotation.TypeName;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "user")
@TypeName("User")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"id","userName","lastname","firstname","createdAt","lastModifiedDate","lastRefreshed"})
public class User extends AbstractUser {
    private static final Logger log = LoggerFactory.getLogger(User.class);

    @Transient
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY, content = JsonInclude.Include.NON_NULL)
    protected Map<String, UserFragment> fragment;

    public User() {
        super();
        fragment = new HashMap<>();
    }

    // Takes the map that u.getFragment() returns without copying it.
    public User(AbstractUser u) {
        super(u);
        this.fragment = u.getFragment();
    }


    @Override
    public Map<String, UserFragment> getFragment() {
        return fragment;
    }

    @Override
    public void setFragment(Map<String, UserFragment> fragment) {
        this.fragment = fragment;
    }

    // Gives null when no fragment has that name.
    Object get(String name) {
        return fragment.get(name);
    }

    @Override
    public String toString() {
        return "User{" +
                "id='" + id + '\'' +
                ", userName='" + userName + '\'' +
                ", createdAt=" + createdAt +
                ", lastModifiedDate=" + lastModifiedDate +
                ", fragment=" + fragment.toString() +
                '}';
    }

    public String toStringShort() {
        return "User{" +
                "id='" + id + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }

    // Returns the oldest lastRefreshed among the fragments, or now when there are none. As soon as
    // any fragment lacks refresh info it returns createdAt instead. For example, fragments
    // refreshed at 09:00 and 10:00 give 09:00, but adding one with no vmeta gives createdAt
    // whatever the map order.
    public DateTime getLastRefreshed() {
        // Starting from now lets any past refresh time replace this value.
        DateTime lastRefreshed = DateTime.now(); // default
        for (String instanceName : fragment.keySet()) {
            if (fragment.get(instanceName) == null ||
                    fragment.get(instanceName).getVmeta() == null
                    || fragment.get(instanceName).getVmeta().getLastRefreshed()==null) {

                // The break discards any minimum already found, so one fragment without refresh
                // info decides the result.
                lastRefreshed = createdAt;  // if no refresh info, use createdAt
                break;
            }
            if (fragment.get(instanceName).getVmeta().getLastRefreshed().isBefore(lastRefreshed)) {// keep the oldest refresh time
                lastRefreshed = fragment.get(instanceName).getVmeta().getLastRefreshed();
            }
        }
        return lastRefreshed;
    }
}
