/*
 * Mutable holder for a policy script directory and a commit identifier, each starting with a
 * default value.
 */
package com.peldeza.stepsdsl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyMetaData {
	@SuppressWarnings("FieldCanBeLocal")
	private static final Logger log = LoggerFactory.getLogger(PolicyMetaData.class);
	private       String groovyHome   = "/home/policy";  // location where groovy policy scripts live
	private       String gitCommitId  = "flk358x";


	public String getGroovyHome() {
		return groovyHome;
	}

	/**
	 * Setters return this, so calls chain, e.g. new
	 * PolicyMetaData().setGroovyHome(dir).setGitCommitId(id).
	 */
	public PolicyMetaData setGroovyHome(String groovyHome) {
		this.groovyHome = groovyHome;
		return this;
	}

	public String getGitCommitId() {
		return gitCommitId;
	}

	public PolicyMetaData setGitCommitId(String gitCommitId) {
		this.gitCommitId = gitCommitId;
		return this;
	}
}
