package com.acme.policy

import com.peldeza.attributes.TargetClosureAttribute
import com.peldeza.persistence.domain.User

/**
 * The SCIM User provisioned into instance ad (createReplace "ad"). A null value removes the
 * attribute from the ad user.
 */
class AdAttributes {

    @TargetClosureAttribute(target = "ad")
    Closure userName = { User user -> user.userName }

    @TargetClosureAttribute(target = "ad")
    Closure name = { User user -> [givenName: user.firstname, familyName: user.lastname].findAll { it.value } }

    @TargetClosureAttribute(target = "ad")
    Closure emails = { User user -> user.email ? [[value: user.email, type: "work", primary: true]] : null }
}
