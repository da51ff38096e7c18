/*
 * Collects the PipelineWarnExceptions raised for one fragment instance, together with that
 * instance's name and, once set, the fragment itself.
 */
package com.peldeza.stepsdsl;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserFragmentWarnings {
    private final static Logger log = LoggerFactory.getLogger(UserFragmentWarnings.class);
    private String instanceName;
    private UserFragment userFragment;

    /**
     * Final and created empty, so getWarnList never returns null. It returns the live list, so
     * callers also see warnings added later.
     */
    private final List<PipelineWarnException> warnList = new ArrayList<>();

    UserFragmentWarnings() {
        // No-arg construction leaves both the fragment and the instance name null until they are
        // set.
        userFragment = null;
    }

    public UserFragmentWarnings(String fragmentInstanceName) {
        this();
        instanceName = fragmentInstanceName;
    }

    public void setUserFragment(UserFragment userFragment) {
        this.userFragment = userFragment;
    }

    void addWarning(PipelineWarnException e) {
        warnList.add(e);
    }

    public UserFragment getUserFragment() {
        return userFragment;
    }


    List<PipelineWarnException> getWarnList() {
        return warnList;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public UserFragmentWarnings setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }
}
