package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.List;

/**
 * Makes, from the field maps of a response parser, the mapper that turns the response into output records.
 */
public interface OutputMapperFactory {
	Mapper<List<DataMap>> create(DataNodeParser<?> parser) throws ExternalWSRuntimeException;
}
