/*
 * Jackson-serialized SCIM ListResponse of user fragments, holding the schemas, totalResults and
 * Resources properties.
 */
package com.peldeza.restv1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.peldeza.stepsdsl.UserFragment;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserFragmentList {
    private static final Logger log = LoggerFactory.getLogger(UserFragmentList.class);

    @SuppressWarnings("UnusedDeclaration")
    private List<String> schemas = new ArrayList<>();
    private int totalResults;
    private List<UserFragment> Resources;

    /**
     * Starts with the ListResponse schema urn. The constructor is package-private, so only this
     * package creates instances.
     */
    UserFragmentList() {
        schemas.add("urn:ietf:params:scim:api:messages:2.0:ListResponse");
    }

    public List<String> getSchemas() {
        return schemas;
    }

    public UserFragmentList setSchemas(List<String> schemas) {
        this.schemas = schemas;
        return this;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public UserFragmentList setTotalResults(int totalResults) {
        this.totalResults = totalResults;
        return this;
    }

    @JsonProperty("Resources")
    public List<UserFragment> getResources() {
        return Resources;
    }

    /**
     * Also sets totalResults to the list size, so a later setTotalResults call overrides the
     * count. A null list throws NullPointerException.
     */
    @JsonProperty("Resources")
    public UserFragmentList setResources(List<UserFragment> resources) {
        Resources = resources;
        totalResults = resources.size();
        return this;
    }
}
