package com.pb.spectrum.platform.stages.externalws.config.descriptor;

/**
 * The text is not a web service descriptor that can be read.
 */
public class InvalidDescriptorException extends Exception {
	public InvalidDescriptorException(String message, Throwable cause) {
		super(message, cause);
	}
}
