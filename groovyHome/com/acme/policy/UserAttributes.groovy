package com.acme.policy

import com.peldeza.attributes.TargetClosureAttribute
import com.peldeza.persistence.domain.User

/**
 * The attributes of a User for no particular target (target ""): what
 * /audited-users/findDynamicUserByUserName and findDynamicUserByFirstname show under
 * dynamicAttributes.
 */
class UserAttributes {

    @TargetClosureAttribute
    Closure cn = { User user -> [user.firstname, user.lastname].findAll().join(" ") }
}
