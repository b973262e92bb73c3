// Stand-in for the host platform's API (not served by any registry): a stage's input and output field names.
package com.g1.dcg.stage.metadata;

import java.util.List;

public class StageInterface {
	private final List<String> inputFields;
	private final List<String> outputFields;

	public StageInterface(List<String> inputFields, List<String> outputFields) {
		this.inputFields = inputFields;
		this.outputFields = outputFields;
	}

	public List<String> getInputFields() {
		return inputFields;
	}

	public List<String> getOutputFields() {
		return outputFields;
	}
}
