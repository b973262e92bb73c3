package com.pb.spectrum.platform.stages.externalws.config.impl.generator;

import java.util.Map;

/**
 * What was generated from schemas: one mapper or parser for each root element, keyed by its name.
 */
public class SchemaDescriptor<T> {
	private final Map<String, T> elements;

	public SchemaDescriptor(Map<String, T> elements) {
		this.elements = elements;
	}

	public Map<String, T> getElements() {
		return elements;
	}
}
