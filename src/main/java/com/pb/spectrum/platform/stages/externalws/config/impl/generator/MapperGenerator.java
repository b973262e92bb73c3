/*
 * Wraps each root's field maps from SchemaWalker in a Mapper. JSON and XSD texts may be mixed in
 * one call, and the root order is kept.
 */
package com.pb.spectrum.platform.stages.externalws.config.impl.generator;

import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates a mapper for each root element of XSDs or JSON schemas.
 */
public class MapperGenerator {
	public SchemaDescriptor<Mapper> generate(List<String> schemas) throws ExternalWSConfigurationException {
		Map<String, Mapper> mappers = new LinkedHashMap<>();
		// Roots keep the walker's order, with JSON roots ahead of all XSD roots, and a later root
		// of the same name replaces an earlier one.
		SchemaWalker.walk(schemas).forEach((root, fieldMaps) -> mappers.put(root, new Mapper<>(fieldMaps)));
		return new SchemaDescriptor<>(mappers);
	}
}
