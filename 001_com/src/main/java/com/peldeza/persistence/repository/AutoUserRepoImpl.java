/*
 * Custom repository method that adds a derived "cn" entry to a User's dynamic attributes without
 * querying the database.
 */
package com.peldeza.persistence.repository;

import com.peldeza.persistence.domain.User;
import com.peldeza.stepsdsl.UserRepoDynamic;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUserRepoImpl implements UserRepoDynamic {
    private static final Logger log = LoggerFactory.getLogger(AutoUserRepoImpl.class);

    @Override
    public User findByDynamicStuff(User userToMatch) {
        log.info("running custom");
        Map<String, String> dynAttr = userToMatch.getDynAttr();
        // The entry is firstname, a space and lastname, replacing any earlier "cn". Null names
        // appear as the text "null". The same object passed in is returned.
        dynAttr.put("cn", userToMatch.getFirstname() + " " + userToMatch.getLastname());
        return userToMatch;
    }
}
