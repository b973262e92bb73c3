/*
 * Builds request parsers that turn an input record into a new JSON object. Each field map's value
 * is set at its slash-separated path, and intermediate objects are created as needed. A null
 * mapper gives a parser with no field maps, whose documents are empty objects.
 */
package com.pb.spectrum.platform.stages.externalws.runtime;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.stages.externalws.api.runtime.InputParserFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.Collections;

/**
 * Makes parsers that put each field of an input record at its path in a new request document.
 */
public class InputParserFactoryImpl implements InputParserFactory {
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	@Override
	public DataNodeParser<DataMap> create(Mapper<?> mapper) {
		return new DataNodeParser<DataMap>(mapper == null ? Collections.emptyList() : mapper.getFieldMaps()) {
			@Override
			public JsonNode parse(DataMap input) {
				ObjectNode document = OBJECT_MAPPER.createObjectNode();
				for (FieldMap fieldMap : getFieldMaps()) {
					String path = fieldMap.getPath();
					// For quote/symbol the last slash is at index 5, so parent is the object at
					// /quote, created if absent, and symbol is set in it. A path without a slash
					// sets the key on the root.
					int slash = path.lastIndexOf('/');
					ObjectNode parent = slash < 0 ? document
							: document.withObject(JsonPointer.compile("/" + path.substring(0, slash)));
					// A field missing from the record becomes a JSON null; a later map with the
					// same path replaces an earlier map's value.
					parent.set(path.substring(slash + 1), OBJECT_MAPPER.valueToTree(input.get(fieldMap.getField())));
				}
				return document;
			}
		};
	}
}
