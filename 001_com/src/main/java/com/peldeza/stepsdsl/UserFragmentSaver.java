/*
 * Writer for fragments that are already stored; it writes through the repository's save.
 */
package com.peldeza.stepsdsl;

import com.peldeza.persistence.repository.FragmentMatchResultRepo;
import com.peldeza.persistence.repository.UserFragmentRepo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * used to save UserFragments of previous existing {@link UserFragment}'s that have been modified
 */
@Component
public class UserFragmentSaver extends UserFragmentWriter {

    @Autowired
    public UserFragmentSaver(UserFragmentRepo userFragmentRepo, FragmentMatchResultRepo fragmentMatchResultRepo) {
        super(userFragmentRepo,fragmentMatchResultRepo);
    }


    @Override
    public UserFragment write(UserFragment userFragment) {
        // Spring Data save updates the document with the fragment's id when that id exists, unlike
        // the insert used by UserFragmentCreator, which only adds new documents.
        return userFragmentRepo.save(userFragment);
    }

}
