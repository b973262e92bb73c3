/*
 * Derives a stage's field lists from field maps. Input fields come from every map of every input
 * parser, in the given order. Output fields come from the output mapper's maps, or are empty when
 * there is no mapper. Names are neither sorted nor deduplicated, so a field used by two maps
 * appears twice.
 */
package com.pb.spectrum.platform.stages.externalws.runtime;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.runtime.StageInterfaceFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The input fields of a stage are those of its input parsers, its output fields those of its output mapper.
 */
public class StageInterfaceFactoryImpl implements StageInterfaceFactory {
	@Override
	public StageInterface create(WebServiceInvokerDefinition definition, List<DataNodeParser<DataMap>> inputParsers,
			Mapper<List<DataMap>> outputMapper) {
		// Parser order is kept, so parsers given request first and headers second put symbol
		// before token.
		List<String> inputFields = inputParsers.stream().flatMap(parser -> parser.getFieldMaps().stream())
				.map(FieldMap::getField).collect(Collectors.toList());
		// A null mapper, as for a definition without a response parser, gives an empty output
		// list.
		List<String> outputFields = outputMapper == null ? Collections.emptyList()
				: outputMapper.getFieldMaps().stream().map(FieldMap::getField).collect(Collectors.toList());
		return new StageInterface(inputFields, outputFields);
	}
}
