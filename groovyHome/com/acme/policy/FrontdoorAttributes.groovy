package com.acme.policy

import com.peldeza.attributes.TargetClosureAttribute
import com.peldeza.persistence.domain.User

/**
 * What /api/v1/Users shows of a User (target FRONTDOOR), as SCIM core User attributes. Values are
 * plain Strings, Maps and Lists (a GString would not serialize as a string).
 */
class FrontdoorAttributes {

    @TargetClosureAttribute(target = "FRONTDOOR")
    Closure id = { User user -> user.id }

    @TargetClosureAttribute(target = "FRONTDOOR")
    Closure userName = { User user -> user.userName }

    @TargetClosureAttribute(target = "FRONTDOOR")
    Closure name = { User user -> [givenName: user.firstname, familyName: user.lastname].findAll { it.value } }

    @TargetClosureAttribute(target = "FRONTDOOR")
    Closure emails = { User user -> user.email ? [[value: user.email, type: "work", primary: true]] : null }
}
