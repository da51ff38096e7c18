package com.acme.test

import com.peldeza.attributes.TargetClosureAttribute
import com.peldeza.persistence.domain.User

class TestAttributes {

    @TargetClosureAttribute(target = "crm", attributeName = "login")
    Closure userName = { User user -> user.userName.toUpperCase() }

    @TargetClosureAttribute(target = "crm")
    Closure title = { User user -> user.lastname ? "Dr. " + user.lastname : null }

    @TargetClosureAttribute(target = "broken")
    Closure failing = { User user -> throw new IllegalStateException("no title for " + user.userName) }
}
