/*
 * Holds the "policy.*" settings, most with defaults, plus a per-instance map of connection
 * properties. Every instance lookup reads the same fragments map by instance name and returns null
 * (or false) when the map or the instance entry is absent. getScimURL then joins the host, port
 * and uri lookups into one URL.
 */
package com.peldeza.settings;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * settings for Sheets providers
 * <p>
 * Fields are bound from "policy.*" properties, and the initializers are the defaults when a
 * property is not set.
 */
@Component
@ConfigurationProperties(prefix = "policy")
public class ApplicationSettings {
	private static final Logger log = LoggerFactory.getLogger(ApplicationSettings.class);

	private boolean forceRecompileEntryPoints = true;
	private boolean forceReloadPolicyEngine   = true;
	/**
	 * The default alternatives are joined by |; setting the property replaces the whole string, so
	 * none of these defaults survive an override.
	 */
	private String ignoreFileRegex    = ".*jb_((tmp)|(old))___$|.*~$|.*s[a-v][a-z]$|.*sw[a-z]$|.*4913$";
	private String groovyHome         = "groovyHome/";
	private boolean auditusers        = true;
	private String baseUrl            = "http://localhost:8080/";
	/**
	 * Keyed by instance name; each inner map is read for "host", "port", "uri", "authorization"
	 * and "forceCreate". Stays null when no fragments are configured.
	 */
	private Map<String, Map<String, String>> fragments;
	private boolean showFullStackTrace;
	private boolean enabledattributedsl;
	private int policyconsolepollinterval = 500;
	private boolean livepreview       = true;
	private String basePackage;

	public boolean isForceRecompileEntryPoints() {
		return forceRecompileEntryPoints;
	}

	public void setForceRecompileEntryPoints(boolean forceRecompileEntryPoints) {
		this.forceRecompileEntryPoints = forceRecompileEntryPoints;
	}

	public boolean isAuditusers() {
		return auditusers;
	}

	public void setAuditusers(boolean auditusers) {
		this.auditusers = auditusers;
	}

	public String getGroovyHome() {
		return groovyHome;
	}

	public void setGroovyHome(String groovyHome) {
		this.groovyHome = groovyHome;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Returns the "host" entry as a raw string; null when fragments is unset, the instance is
	 * unknown, or the entry is missing.
	 */
	public String getSheetsHost(String instancename) {
		String retval = null;
		Map<String, String> instanceProps = null;
		if (fragments != null) {
			instanceProps = fragments.get(instancename);
			if (instanceProps != null) {
				retval = instanceProps.get("host");
			}
		}
		return retval;
	}

	/**
	 * The port is kept as a string and not validated, so any text configured under "port" comes
	 * back unchanged.
	 */
	public String getSheetsPort(String instancename) {
		String retval = null;
		Map<String, String> instanceProps = null;
		if (fragments != null) {
			instanceProps = fragments.get(instancename);
			if (instanceProps != null) {
				retval = instanceProps.get("port");
			}
		}
		return retval;
	}

	public String getSheetsUri(String instancename) {
		String retval = null;
		Map<String, String> instanceProps = null;
		if (fragments != null) {
			instanceProps = fragments.get(instancename);
			if (instanceProps != null) {
				retval = instanceProps.get("uri");
			}
		}
		return retval;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; a missing entry, an
	 * unknown instance or text like "yes" all give false.
	 */
	public boolean getSheetsForceCreate(String instancename) {
		boolean retval = false;
		if (fragments != null) {
			Map<String, String> instanceProps = fragments.get(instancename);
			if (instanceProps != null) {
				retval = Boolean.parseBoolean(instanceProps.get("forceCreate"));
			}
		}
		return retval;
	}

	public Map<String, Map<String, String>> getFragments() {
		return fragments;
	}

	public void setFragments(Map<String, Map<String, String>> fragments) {
		this.fragments = fragments;
	}

	public String getIgnoreFileRegex() {
		return ignoreFileRegex;
	}

	public void setIgnoreFileRegex(String ignoreFileRegex) {
		this.ignoreFileRegex = ignoreFileRegex;
	}

	public boolean isShowFullStackTrace() {
		return showFullStackTrace;
	}

	/**
	 * Returns this so calls can be chained, like the other two boolean setters that return the
	 * instance.
	 */
	public ApplicationSettings setShowFullStackTrace(boolean showFullStackTrace) {
		this.showFullStackTrace = showFullStackTrace;
		return this;
	}

	/**
	 * Connected here means only that an entry for the name exists in fragments; its contents are
	 * not checked.
	 */
	public boolean isInstanceNameConnected(String instanceName) {
		return fragments != null && fragments.get(instanceName) != null;
	}

	/**
	 * Returns the "authorization" entry unchanged, or null under the same conditions as the other
	 * lookups.
	 */
	public String getSheetsAuth(String instancename) {
		String retval = null;
		Map<String, String> instanceProps = null;
		if (fragments != null) {
			instanceProps = fragments.get(instancename);
			if (instanceProps != null) {
				retval = instanceProps.get("authorization");
			}
		}
		return retval;
	}

	public boolean isEnabledattributedsl() {
		return enabledattributedsl;
	}

	public ApplicationSettings setEnabledattributedsl(boolean enabledattributedsl) {
		this.enabledattributedsl = enabledattributedsl;
		return this;
	}

	public int getPolicyconsolepollinterval() {
		return policyconsolepollinterval;
	}

	public void setPolicyconsolepollinterval(int policyconsolepollinterval) {
		this.policyconsolepollinterval = policyconsolepollinterval;
	}

	public boolean isLivepreview() {
		return livepreview;
	}

	public ApplicationSettings setLivepreview(boolean livepreview) {
		this.livepreview = livepreview;
		return this;
	}

	public String getBasePackage() {
		return basePackage;
	}

	public void setBasePackage(String basePackage) {
		this.basePackage = basePackage;
	}

	public boolean isForceReloadPolicyEngine() {
		return forceReloadPolicyEngine;
	}

	public void setForceReloadPolicyEngine(boolean forceReloadPolicyEngine) {
		this.forceReloadPolicyEngine = forceReloadPolicyEngine;
	}
	public String getScimURL(String instanceName){
		String sheetsPort = getSheetsPort(instanceName);
		String sheetsHost = getSheetsHost(instanceName);
		String sheetsuri = getSheetsUri(instanceName);
		if (sheetsuri != null && !sheetsuri.startsWith("/")){
			sheetsuri = "/"+sheetsuri;
		}
		return "http://" + sheetsHost + ":" + sheetsPort + sheetsuri;
	}
}
