/*
 * Holds the outcome of comparing a processed user fragment with its stored version. It carries
 * flags for whether the fragment changed, whether it was newly seen and whether the comparison has
 * run, plus the list of Javers changes. Setters return this for chaining.
 */
package com.peldeza.stepsdsl;

import java.util.List;

import org.javers.core.diff.Change;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

public class UserFragmentChanges {
    private final static Logger log = LoggerFactory.getLogger(UserFragmentChanges.class);

    private boolean processedFragmentIsChanged;
    private boolean newlySeenUserFragment;
    private boolean changesEvaluated;
    /**
     * Marked transient for Spring Data mapping, so the change list is left out when this object is
     * persisted and reads back as null.
     */
    @Transient
    private List<Change> changes;

    public boolean isProcessedFragmentIsChanged() {
        return processedFragmentIsChanged;
    }


    public UserFragmentChanges setProcessedFragmentIsChanged(boolean processedFragmentIsChanged) {
        this.processedFragmentIsChanged = processedFragmentIsChanged;
        return this;
    }

    public boolean isNewlySeenUserFragment() {
        return newlySeenUserFragment;
    }

    public UserFragmentChanges setNewlySeenUserFragment(boolean newlySeenUserFragment) {
        this.newlySeenUserFragment = newlySeenUserFragment;
        return this;
    }

    public boolean isChangesEvaluated() {
        return changesEvaluated;
    }

    public UserFragmentChanges setChangesEvaluated(boolean changesEvaluated) {
        this.changesEvaluated = changesEvaluated;
        return this;
    }

    public List<Change> getChanges() {
        return changes;
    }

    public UserFragmentChanges setChanges(List<Change> changes) {
        this.changes = changes;
        return this;
    }
}
