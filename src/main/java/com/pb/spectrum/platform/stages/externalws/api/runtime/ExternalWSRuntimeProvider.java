package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;

import java.util.List;
import java.util.Map;

/**
 * Keeps the runtimes of the enabled definitions, and calls a web service for a preview.
 */
public interface ExternalWSRuntimeProvider {
	/** Fails when a runtime of that name is registered already. */
	void register(WebServiceInvokerDefinition definition) throws ExternalWSRuntimeException;

	/** Does nothing for a name that is not registered. */
	void unregister(String name) throws ExternalWSRuntimeException;

	/** Calls the service once for each input row and returns the output rows of all calls. */
	List<Map<String, Object>> preview(ExternalWSPreview preview, StageInterface stageInterface)
			throws ExternalWSRuntimeException;
}
