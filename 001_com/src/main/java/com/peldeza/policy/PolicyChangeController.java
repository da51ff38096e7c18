package com.peldeza.policy;

import com.peldeza.attributes.AttributeService;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs a policy change (WatchDir reports the changed files): tells the listeners, has
 * AttributeService reload the policy, and tells the listeners how that went.
 */
@Component
public class PolicyChangeController {
	private static final Logger log = LoggerFactory.getLogger(PolicyChangeController.class);
	private final AttributeService attributeService;
	private final List<PolicyChangeListener> listeners = new CopyOnWriteArrayList<>();

	@Autowired
	public PolicyChangeController(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	public void addChangeListener(PolicyChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Calls every listener's policyChangeDetected, reloads the policy, then calls every listener's
	 * policyChanged, also when the reload recorded compile errors (those surface through
	 * AttributeService.checkCompileTimeErrors). When the reload itself throws, every listener's
	 * policyException gets the exception instead. One change runs at a time.
	 *
	 * @param changedFile the file or folder whose change set this off, for the log
	 */
	public synchronized void runPolicyChange(Path changedFile) {
		log.info("policy change: {}", changedFile);
		listeners.forEach(PolicyChangeListener::policyChangeDetected);
		try {
			attributeService.reload();
		} catch (RuntimeException | LinkageError e) {
			log.error("policy reload failed after change of {}", changedFile, e);
			listeners.forEach(listener -> listener.policyException(e));
			return;
		}
		listeners.forEach(PolicyChangeListener::policyChanged);
	}
}
