package com.acme.processors

import com.peldeza.persistence.domain.User

/*
 * The steps script run on each scanned user (ScanInitiator's default): match the fragment to a
 * stored User by policy, create a User when nothing matched, then create or replace the user's
 * fragment on instance "ad".
 */
@groovy.transform.BaseScript com.peldeza.stepsdsl.StepsBaseClass base

User user = policyMatch()
if (user == null) {
    user = createNewUser()
}
if (user != null) {
    createReplace("ad")
}
