/*
 * Pairs an exception message with a message key and parameter map; getLocalizedErrorInfo bundles
 * all three for a client to show.
 */
package com.pb.spectrum.platform.stages.externalws.api.config;

import com.pb.spectrum.api.LocalizedErrorInfo;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * A configuration failure, with the message key and parameters that a client shows to the user.
 */
public class ExternalWSConfigurationException extends Exception {
	private final String key;
	private final Map<String, ? extends Serializable> parameters;

	public ExternalWSConfigurationException(Throwable cause, String key, Map<String, ? extends Serializable> parameters) {
		// Takes the cause's message as its own, so the cause must not be null.
		super(cause.getMessage(), cause);
		this.key = key;
		this.parameters = parameters;
	}

	public ExternalWSConfigurationException(String message, String key, Map<String, ? extends Serializable> parameters) {
		super(message);
		this.key = key;
		this.parameters = parameters;
	}

	public ExternalWSConfigurationException(String message, String key) {
		this(message, key, Collections.emptyMap());
	}

	public ExternalWSConfigurationException(Throwable cause) {
		// Leaves the key null and the parameters empty, so the localized info carries only the
		// cause's message.
		this(cause, null, Collections.emptyMap());
	}

	public LocalizedErrorInfo getLocalizedErrorInfo() {
		// Built fresh on each call from the current message, key and parameters.
		return new LocalizedErrorInfo(getMessage(), key, parameters);
	}
}
