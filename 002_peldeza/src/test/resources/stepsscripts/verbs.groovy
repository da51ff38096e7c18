package com.acme.test

import com.peldeza.persistence.domain.User

/*
 * StepsDslTest's steps script: every verb of StepsBaseClass, printing what each gives back (the
 * print goes to the match result's outputlog). Acts on the test's own users only.
 */
@groovy.transform.BaseScript com.peldeza.stepsdsl.StepsBaseClass base

String name = userFragment.userName
if (name == "s3-skip") {
    skip()
}
if (name == "s3-skip-msg") {
    skip("asked to")
}
if (!name.startsWith("s3-")) {
    skip("not a verbs user")
}
if (name == "s3-fail") {
    createReplace("hr")
}
println "matchFragment=" + matchFragment("{userName: '" + name + "', instanceName: 'ad'}")?.userName
User user = policyMatch()
println "policyMatch=" + user?.userName
if (user == null) {
    println "createNewUser=" + createNewUser()?.userName
    createNew("ad")
    return
}
println "policyMatch(true)=" + policyMatch(true)?.userName
println "isChanged=" + isChanged()
println "lookupAttached=" + lookupAttached("ad")?.name?.givenName
println "lookupAttached(user)=" + lookupAttached(user, "ad")?.name?.givenName
createReplace("ad")
println "refreshFragment=" + refreshFragment("ad")?.fragment?.ad?.name?.givenName
createReplace("ad")
createReplace("ad", true)
println "refreshFragment(user)=" + refreshFragment(user, "ad")?.userName
println "refreshAllFragments=" + refreshAllFragments(user)?.userName
println "toJson=" + toJson([verb: "toJson"])
detach("ad")
createNew("ad")
