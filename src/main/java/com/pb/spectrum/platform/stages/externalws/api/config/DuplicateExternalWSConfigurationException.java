/*
 * Reports a name clash with a fixed message key and the clashing name as the only parameter, for
 * the client to localize.
 */
package com.pb.spectrum.platform.stages.externalws.api.config;

import java.util.Collections;

/**
 * A definition of that name exists already.
 */
public class DuplicateExternalWSConfigurationException extends ExternalWSConfigurationException {
	public DuplicateExternalWSConfigurationException(String name, String message) {
		super(message, "pb.external.webservices.server.duplicateDefinition", Collections.singletonMap("name", name));
	}
}
