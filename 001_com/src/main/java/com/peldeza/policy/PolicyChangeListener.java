package com.peldeza.policy;

/**
 * listen for messages regarding the current PolicyEngine's state and handle them as desired
 */
public interface PolicyChangeListener {
	/**
	 * attempt a policy reload - use this as convenient hook.
	 */
	void policyChangeDetected();

	/**
	 * notice that a policy change has been detected and it has been loaded successfully
	 */
	void policyChanged();

	/**
	 * notification a policy exception occurred while processing policy scripts (compile or runtime)
	 * @param throwable - the exception thrown
	 */
	void policyException(final Throwable throwable);
}
