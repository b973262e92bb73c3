/*
 * The input for a preview, which calls the service once for each map in input. The preview returns
 * the output rows of all the calls together.
 */
package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;

import java.util.List;
import java.util.Map;

/**
 * A definition to try, and the input rows to call it with.
 */
public class ExternalWSPreview {
	private WebServiceInvokerDefinition definition;
	/**
	 * Each map is one input row, with field values keyed by field name.
	 */
	private List<Map<String, Object>> input;

	public WebServiceInvokerDefinition getDefinition() {
		return definition;
	}

	public void setDefinition(WebServiceInvokerDefinition definition) {
		this.definition = definition;
	}

	public List<Map<String, Object>> getInput() {
		return input;
	}

	public void setInput(List<Map<String, Object>> input) {
		this.input = input;
	}
}
