package com.peldeza.stepsdsl;

import com.peldeza.persistence.repository.FragmentMatchResultRepo;
import com.peldeza.persistence.repository.UserFragmentRepo;

import org.javers.spring.annotation.JaversAuditable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * used on fragments to be saved that have not already been saved into MongoDB
 */
@Component
public class UserFragmentCreator extends UserFragmentWriter {
    /**
     * Writes with insert, which always creates a new document and fails if the id already exists.
     */
    @Autowired
    UserFragmentCreator(UserFragmentRepo userFragmentRepo, FragmentMatchResultRepo fragmentMatchResultRepo) {
        super(userFragmentRepo,fragmentMatchResultRepo);
    }

    @Override
    @JaversAuditable // Javers's repository aspect audits save and delete, not insert: commit the first snapshot
    public UserFragment write(UserFragment userFragment) {
        return userFragmentRepo.insert(userFragment);
    }


}
