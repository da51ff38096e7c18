/*
 * Holds the "scan.*" properties: a target, a script and a save flag, unset by default (null, null,
 * false).
 */
package com.peldeza.settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "scan")
public class ScanSettings {
	private static final Logger log = LoggerFactory.getLogger(ScanSettings.class);

	private String target;
	private String script;
	private boolean save;

	public String getTarget() {
		return target;
	}

	/**
	 * Each setter returns this so settings can be chained, e.g. new
	 * ScanSettings().setTarget(t).setSave(true).
	 */
	public ScanSettings setTarget(String target) {
		this.target = target;
		return this;
	}

	public String getScript() {
		return script;
	}

	public ScanSettings setScript(String script) {
		this.script = script;
		return this;
	}

	public boolean isSave() {
		return save;
	}

	public ScanSettings setSave(boolean save) {
		this.save = save;
		return this;
	}
}
