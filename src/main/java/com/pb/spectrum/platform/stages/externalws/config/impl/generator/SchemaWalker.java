package com.pb.spectrum.platform.stages.externalws.config.impl.generator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationException;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * The schema walk that both generators share: a field map for each leaf under each root element.
 */
final class SchemaWalker {
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private SchemaWalker() {
	}

	/**
	 * XSDs are compiled together and their global elements are the roots; a JSON schema, told apart by its
	 * first character, is one root named by its title ("root" without one), its paths from the top object.
	 */
	static Map<String, List<FieldMap>> walk(List<String> schemas) throws ExternalWSConfigurationException {
		Map<String, List<FieldMap>> roots = new LinkedHashMap<>();
		try {
			List<XmlObject> xsds = new ArrayList<>();
			for (String schema : schemas) {
				if (schema.startsWith("{") || schema.startsWith("[")) {
					JsonNode json = OBJECT_MAPPER.readTree(schema);
					List<FieldMap> fieldMaps = new ArrayList<>();
					walkJson(json, "", fieldMaps);
					roots.put(json.path("title").asText("root"), fieldMaps);
				}
				else {
					xsds.add(XmlObject.Factory.parse(schema));
				}
			}
			if (!xsds.isEmpty()) {
				XmlOptions options = new XmlOptions().setCompileNoUpaRule().setCompileNoPvrRule();
				for (SchemaGlobalElement element : XmlBeans.compileXsd(xsds.toArray(new XmlObject[0]),
						XmlBeans.getBuiltinTypeSystem(), options).globalElements()) {
					List<FieldMap> fieldMaps = new ArrayList<>();
					String name = element.getName().getLocalPart();
					walkXsd(element.getType(), name, fieldMaps, new HashSet<>());
					roots.put(name, fieldMaps);
				}
			}
		}
		catch (IOException | XmlException e) {
			throw new ExternalWSConfigurationException(e, "pb.external.webservices.server.invalidSchema",
					Collections.singletonMap("message", e.getMessage()));
		}
		return roots;
	}

	/** Follows nested and repeated elements; a type met again on its own path is not followed. */
	private static void walkXsd(SchemaType type, String path, List<FieldMap> fieldMaps, Set<SchemaType> open) {
		SchemaProperty[] children = type.getElementProperties();
		if (children.length == 0) {
			addLeaf(path, fieldMaps);
		}
		else if (open.add(type)) {
			for (SchemaProperty child : children) {
				walkXsd(child.getType(), path + "/" + child.getName().getLocalPart(), fieldMaps, open);
			}
			open.remove(type);
		}
	}

	private static void walkJson(JsonNode schema, String path, List<FieldMap> fieldMaps) {
		if (schema.has("properties")) {
			schema.get("properties").fields().forEachRemaining(property -> walkJson(property.getValue(),
					path.isEmpty() ? property.getKey() : path + "/" + property.getKey(), fieldMaps));
		}
		else if (schema.has("items")) {
			walkJson(schema.get("items"), path, fieldMaps);
		}
		else {
			addLeaf(path, fieldMaps);
		}
	}

	/** The field is named by the leaf, numbered when the name is taken already. */
	private static void addLeaf(String path, List<FieldMap> fieldMaps) {
		String leaf = path.substring(path.lastIndexOf('/') + 1);
		Set<String> taken = fieldMaps.stream().map(FieldMap::getField).collect(Collectors.toSet());
		String field = leaf;
		for (int i = 2; taken.contains(field); i++) {
			field = leaf + i;
		}
		fieldMaps.add(new FieldMap(field, path));
	}
}
