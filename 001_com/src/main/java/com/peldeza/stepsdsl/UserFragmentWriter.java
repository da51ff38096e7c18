/*
 * Base for fragment writers. Subclasses choose how write stores a UserFragment, while addAuditFMR
 * stores a FragmentMatchResult as a new audit record.
 */
package com.peldeza.stepsdsl;

import com.peldeza.persistence.repository.FragmentMatchResultRepo;
import com.peldeza.persistence.repository.UserFragmentRepo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UserFragmentWriter {
    protected final UserFragmentRepo userFragmentRepo;
    private final FragmentMatchResultRepo fragmentMatchResultRepo;

    private final static Logger log = LoggerFactory.getLogger(UserFragmentWriter.class);

    UserFragmentWriter(UserFragmentRepo userFragmentRepo, FragmentMatchResultRepo fragmentMatchResultRepo) {
        this.userFragmentRepo = userFragmentRepo;
        this.fragmentMatchResultRepo = fragmentMatchResultRepo;
    }

    public abstract UserFragment write(UserFragment userFragment);

    public void addAuditFMR(FragmentMatchResult fragmentMatchResult) {
        // Clearing the id changes the caller's object, and the insert then stores it as a new
        // document with a newly assigned id instead of the one it had.
        fragmentMatchResult.setId(null); // create copy of FMR to save in audit collection
        fragmentMatchResultRepo.insert(fragmentMatchResult);
    }
}
