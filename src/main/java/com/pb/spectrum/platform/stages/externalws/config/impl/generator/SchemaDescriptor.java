package com.pb.spectrum.platform.stages.externalws.config.impl.generator;

import java.util.Map;

/**
 * What was generated from schemas: one mapper or parser for each root element, keyed by its name.
 */
public record SchemaDescriptor<T>(Map<String, T> elements) {
}
