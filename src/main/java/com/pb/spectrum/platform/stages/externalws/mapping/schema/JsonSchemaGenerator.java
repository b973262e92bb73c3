/*
 * Turns one JSON sample into a single JSON schema text. The sample is read into a tree, schema
 * walks that tree recursively into a schema tree, and the schema tree is written back as a string.
 * A sample that cannot be read becomes a configuration exception with the invalidSample key and
 * the parser's message.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Generates a JSON schema from a JSON sample. The items of an array are those of its first element.
 */
public class JsonSchemaGenerator implements SchemaGenerator {
	private final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public List<String> generateSchema(InputStream inputStream) throws ExternalWSConfigurationException {
		try {
			return Collections.singletonList(objectMapper.writeValueAsString(schema(objectMapper.readTree(inputStream))));
		}
		catch (IOException e) {
			throw new ExternalWSConfigurationException(e, "pb.external.webservices.server.invalidSample",
					Collections.singletonMap("message", e.getMessage()));
		}
	}

	private ObjectNode schema(JsonNode sample) {
		ObjectNode schema = objectMapper.createObjectNode();
		if (sample.isObject()) {
			ObjectNode properties = schema.put("type", "object").putObject("properties");
			sample.fields().forEachRemaining(field -> properties.set(field.getKey(), schema(field.getValue())));
		}
		else if (sample.isArray()) {
			// Only the first element shapes items, so [1, "x"] gives items of type number. An
			// empty array gets an empty items schema, which allows any value.
			schema.put("type", "array").set("items", sample.isEmpty() ? objectMapper.createObjectNode() : schema(sample.get(0)));
		}
		else {
			// Any scalar that is not a number, boolean or null, such as text, is typed string.
			schema.put("type", sample.isNumber() ? "number" : sample.isBoolean() ? "boolean" : sample.isNull() ? "null" : "string");
		}
		return schema;
	}
}
