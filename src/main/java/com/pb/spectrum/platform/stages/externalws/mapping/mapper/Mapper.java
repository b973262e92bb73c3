package com.pb.spectrum.platform.stages.externalws.mapping.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Field maps that take values out of a document. In a definition it only holds the field maps; the
 * runtime's mappers also map a document into a result.
 */
public class Mapper<T> implements Serializable {
	private List<FieldMap> fieldMaps = new ArrayList<>();

	public Mapper() {
	}

	public Mapper(List<FieldMap> fieldMaps) {
		this.fieldMaps = fieldMaps;
	}

	public List<FieldMap> getFieldMaps() {
		return fieldMaps;
	}

	public void setFieldMaps(List<FieldMap> fieldMaps) {
		this.fieldMaps = fieldMaps;
	}

	public T map(JsonNode document) throws ExternalWSRuntimeException {
		throw new UnsupportedOperationException("Only a runtime mapper maps documents");
	}
}
