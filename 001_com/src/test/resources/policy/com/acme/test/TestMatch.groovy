package com.acme.test

import com.peldeza.attributes.ConnectedMatchClass
import com.peldeza.attributes.ConnectedMatcher
import com.peldeza.attributes.NewUser
import com.peldeza.persistence.domain.QUser
import com.peldeza.persistence.domain.User
import com.peldeza.stepsdsl.UserFragment

@ConnectedMatchClass
class TestMatch {

    @ConnectedMatcher(target = "crm")
    def byUserName(UserFragment fragment) {
        QUser.user.userName.eq(fragment.userName)
    }

    @ConnectedMatcher
    String byInstance(UserFragment fragment) {
        "{instanceName: 'ad'}"
    }

    @NewUser(target = "crm")
    User newUser(UserFragment fragment) {
        fragment.userName == "nobody" ? null : new User(userName: fragment.userName)
    }
}
