package com.pb.spectrum.platform.stages.externalws.mapping.schema;

import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationException;

import java.io.InputStream;
import java.util.List;

/**
 * Generates the schema texts that a sample document fits.
 */
public interface SchemaGenerator {
	List<String> generateSchema(InputStream inputStream) throws ExternalWSConfigurationException;
}
