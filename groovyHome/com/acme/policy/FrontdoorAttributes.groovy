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
    Closure name = { User user -> nameOf(user) }

    @TargetClosureAttribute(target = "FRONTDOOR")
    Closure emails = { User user -> emailsOf(user) }

    /**
     * The name of the user's hr fragment, else of the User's own fields (a User with no hr
     * fragment, such as one saved through /audited-users/auditedsave).
     */
    static Map nameOf(User user) {
        def hr = user.fragment?.hr
        def name = hr ? [givenName: hr.name?.givenName, familyName: hr.name?.familyName]
                      : [givenName: user.firstname, familyName: user.lastname]
        name.findAll { it.value }
    }

    /**
     * The emails of the user's hr fragment, else the User's own email as the primary work email;
     * null when there are none.
     */
    static List emailsOf(User user) {
        def hr = user.fragment?.hr
        if (hr) {
            return hr.emails?.collect { [value: it.value, type: it.type, primary: it.primary].findAll { it.value != null } } ?: null
        }
        user.email ? [[value: user.email, type: "work", primary: true]] : null
    }
}
