package com.pb.spectrum.platform.stages.externalws.mapping;

import java.io.Serializable;

/**
 * A stage field and the slash-separated path of its value in a document. A path through an array
 * reaches each of its elements.
 */
public class FieldMap implements Serializable {
	private final String field;
	private final String path;

	public FieldMap(String field, String path) {
		this.field = field;
		this.path = path;
	}

	public String getField() {
		return field;
	}

	public String getPath() {
		return path;
	}
}
