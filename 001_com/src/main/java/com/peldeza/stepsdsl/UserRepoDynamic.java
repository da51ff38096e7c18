/*
 * Declares one lookup that returns a User found from a given User.
 */
package com.peldeza.stepsdsl;

import com.peldeza.persistence.domain.User;

public interface UserRepoDynamic {
    User findByDynamicStuff(User user);
}
