package com.acme.policy

import com.peldeza.attributes.TargetClosureAttribute
import com.peldeza.persistence.domain.User

/**
 * The SCIM User provisioned into instance ad (createReplace "ad"): name and emails as
 * FrontdoorAttributes gives them, from the user's hr fragment when it has one. A null value
 * removes the attribute from the ad user.
 */
class AdAttributes {

    @TargetClosureAttribute(target = "ad")
    Closure userName = { User user -> user.userName }

    @TargetClosureAttribute(target = "ad")
    Closure name = { User user -> FrontdoorAttributes.nameOf(user) }

    @TargetClosureAttribute(target = "ad")
    Closure emails = { User user -> FrontdoorAttributes.emailsOf(user) }
}
