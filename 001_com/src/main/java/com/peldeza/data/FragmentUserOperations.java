/*
 * Attaches a user's stored fragments to that user: populateConnected loads every UserFragment
 * saved with the user's id and puts each one into the user's fragment map under its instance name.
 * The database-name and aggregate methods of UserOperations are not backed by anything here and
 * return null or do nothing.
 */
package com.peldeza.data;

import com.peldeza.persistence.domain.User;
import com.peldeza.persistence.repository.UserFragmentRepo;
import com.peldeza.stepsdsl.UserFragment;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

/**
 * This one stores data as separate collection fragments in their natural form
 *
 * every collection is a simple field-value pair where field=userfield, and value is value in that userfield in
 * source system
 *
 */

@Controller
public class FragmentUserOperations implements UserOperations{
    private static final Logger log = LoggerFactory.getLogger(FragmentUserOperations.class);
    private final UserFragmentRepo userFragmentRepo;

    @Autowired
    public FragmentUserOperations(@Qualifier("userFragmentRepo") UserFragmentRepo userFragmentRepo) {
        log.info("creating FragmentUserOperations");
        this.userFragmentRepo = userFragmentRepo;
    }

    @Override
    public String getDatabaseName() {
        return null;
    }

    @Override
    public void setDatabaseName(String databaseName) {

    }

    @Override
    public User createAggregateUserByFirstname(List<String> collectionList, String firstname) {
        return null;
    }

    @Override
    public User populateConnected(User connectedUser) {
        List<UserFragment> userFragments = userFragmentRepo.findByUserid(connectedUser.getId());
        // The map comes from the user and is filled in place, so the caller's object is changed
        // and then returned.
        Map<String, UserFragment> fragment = connectedUser.getFragment();

        for (UserFragment userFragment : userFragments) {
            if (userFragment.getInstanceName()!= null){
                // A later fragment with the same instance name replaces an earlier one.
                fragment.put(userFragment.getInstanceName(), userFragment);
            } else {
                // Fragments without an instance name are skipped, since they would have no key.
                log.warn("populateConnected: instanceName missing for userFragment with attached userName/userid: {}/{}",connectedUser.getUserName(),connectedUser.getId());
            }
        }
        return connectedUser;
    }
}
