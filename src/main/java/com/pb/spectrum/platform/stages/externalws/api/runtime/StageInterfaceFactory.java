package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.List;

/**
 * Makes a stage's interface: the fields of its input parsers and of its output mapper, which may be null.
 */
public interface StageInterfaceFactory {
	StageInterface create(WebServiceInvokerDefinition definition, List<DataNodeParser<DataMap>> inputParsers,
			Mapper<List<DataMap>> outputMapper) throws ExternalWSRuntimeException;
}
