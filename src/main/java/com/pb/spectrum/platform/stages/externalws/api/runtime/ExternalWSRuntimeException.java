package com.pb.spectrum.platform.stages.externalws.api.runtime;

/**
 * A failure of a web service runtime: registering it, or calling the service.
 */
public class ExternalWSRuntimeException extends Exception {
	public ExternalWSRuntimeException(String message) {
		super(message);
	}

	public ExternalWSRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
