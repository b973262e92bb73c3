package com.pb.spectrum.platform.stages.externalws.mapping.mapper.marshal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Lets Jackson build the immutable FieldMap through its constructor.
 */
public abstract class FieldMapMixin {
	@JsonCreator
	FieldMapMixin(@JsonProperty("field") String field, @JsonProperty("path") String path) {
	}
}
