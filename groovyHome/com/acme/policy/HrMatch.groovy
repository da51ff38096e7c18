package com.acme.policy

import com.peldeza.attributes.ConnectedMatchClass
import com.peldeza.attributes.ConnectedMatcher
import com.peldeza.attributes.NewUser
import com.peldeza.persistence.domain.QUser
import com.peldeza.persistence.domain.User
import com.peldeza.stepsdsl.UserFragment
import com.querydsl.core.types.dsl.BooleanExpression

/**
 * Matching and user creation for the fragments of instance hr.
 */
@ConnectedMatchClass
class HrMatch {

    /**
     * The stored User with the fragment's userName.
     */
    @ConnectedMatcher(target = "hr")
    BooleanExpression matchByUserName(UserFragment fragment) {
        fragment.userName ? QUser.user.userName.eq(fragment.userName) : null
    }

    /**
     * A new User from the fragment's userName, name and primary (else first) email; none without a
     * userName.
     */
    @NewUser(target = "hr")
    User newUser(UserFragment fragment) {
        if (!fragment.userName) {
            return null
        }
        def emails = fragment.emails ?: []
        new User(userName: fragment.userName,
                 firstname: fragment.name?.givenName,
                 lastname: fragment.name?.familyName,
                 email: (emails.find { it.primary } ?: emails[0])?.value)
    }
}
