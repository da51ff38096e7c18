/*
 * Carries the same user data as User, but its fragment map is a plain field rather than a
 * transient one, so mapping writes it with the object. Javers sees both classes under the type
 * name "User".
 */
package com.peldeza.persistence.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.peldeza.stepsdsl.UserFragment;

import java.util.HashMap;
import java.util.Map;

import org.javers.core.metamodel.annotation.TypeName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TypeName("User")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"id","userName","lastname","firstname","createdAt","lastModifiedDate","lastRefreshed"})
public class NestedUser extends AbstractUser {
    private static final Logger log = LoggerFactory.getLogger(NestedUser.class);

    @JsonInclude(value = JsonInclude.Include.NON_EMPTY, content = JsonInclude.Include.NON_NULL)
    protected Map<String, UserFragment> fragment;

    public NestedUser() {
        super();
        fragment = new HashMap<>();
    }

    // Shares the map that the source User returns rather than copying it, so a change made through
    // either object shows in both.
    public NestedUser(User u) {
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

}
