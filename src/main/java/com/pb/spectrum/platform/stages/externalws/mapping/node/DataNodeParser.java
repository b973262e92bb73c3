package com.pb.spectrum.platform.stages.externalws.mapping.node;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Field maps that put values into a document. In a definition it only holds the field maps; the
 * runtime's parsers also turn an input into a document.
 */
public class DataNodeParser<T> implements Serializable {
	private List<FieldMap> fieldMaps = new ArrayList<>();

	public DataNodeParser() {
	}

	public DataNodeParser(List<FieldMap> fieldMaps) {
		this.fieldMaps = fieldMaps;
	}

	public List<FieldMap> getFieldMaps() {
		return fieldMaps;
	}

	public void setFieldMaps(List<FieldMap> fieldMaps) {
		this.fieldMaps = fieldMaps;
	}

	public JsonNode parse(T input) throws ExternalWSRuntimeException {
		throw new UnsupportedOperationException("Only a runtime parser parses input");
	}
}
