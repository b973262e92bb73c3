/*
 * Builds one DataNodeParser per root element from the field maps that SchemaWalker returns. The
 * schemas may be XSDs, JSON schemas or a mix of both.
 */
package com.pb.spectrum.platform.stages.externalws.config.impl.generator;

import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationException;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates a parser for each root element of XSDs or JSON schemas.
 */
public class ParserGenerator {
	public SchemaDescriptor<DataNodeParser> generate(List<String> schemas) throws ExternalWSConfigurationException {
		Map<String, DataNodeParser> parsers = new LinkedHashMap<>();
		// The LinkedHashMap keeps the walker's order, so callers see roots in the same order that
		// MapperGenerator gives for the same schemas.
		SchemaWalker.walk(schemas).forEach((root, fieldMaps) -> parsers.put(root, new DataNodeParser<>(fieldMaps)));
		return new SchemaDescriptor<>(parsers);
	}
}
