package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

/**
 * Makes, from the field maps of a request mapper, the parser that turns an input record into the request.
 */
public interface InputParserFactory {
	DataNodeParser<DataMap> create(Mapper<?> mapper) throws ExternalWSRuntimeException;
}
