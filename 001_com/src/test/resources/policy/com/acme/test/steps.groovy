package com.acme.test

@groovy.transform.BaseScript com.peldeza.stepsdsl.StepsBaseClass base

skip("test policy")
