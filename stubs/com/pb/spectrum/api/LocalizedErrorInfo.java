// Stand-in for the host platform's API (not served by any registry): the serialisable body of an error.
package com.pb.spectrum.api;

import java.io.Serializable;
import java.util.Map;

public class LocalizedErrorInfo implements Serializable {
	private final String message;
	private final String key;
	private final Map<String, ? extends Serializable> parameters;

	public LocalizedErrorInfo(String message, String key, Map<String, ? extends Serializable> parameters) {
		this.message = message;
		this.key = key;
		this.parameters = parameters;
	}

	public String getMessage() {
		return message;
	}

	public String getKey() {
		return key;
	}

	public Map<String, ? extends Serializable> getParameters() {
		return parameters;
	}
}
