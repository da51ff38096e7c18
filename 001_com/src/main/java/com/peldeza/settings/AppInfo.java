package com.peldeza.settings;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Application information useful to other parts of the app
 */

@Component
public class AppInfo {
	private static final Logger log = LoggerFactory.getLogger(AppInfo.class);

	/**
	 * A new random id is made for each instance, and this field is never reassigned.
	 */
	private UUID instanceUuid = UUID.randomUUID();//default instance id.  Randomly generated when this jvm is started

	/**
	 * The "0" fallback applies only if instanceUuid is null.
	 */
	public String getInstanceUuid() {
		return (instanceUuid != null) ? instanceUuid.toString() : "0";
	}
}
