package com.pb.spectrum.platform.stages.externalws.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.stages.externalws.api.runtime.OutputMapperFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes mappers that take output records out of a response document. A path through an array reaches
 * each of its elements, and there is a record for each value that a field reaches; a field that reaches
 * fewer values gives its last one to the records after.
 */
public class OutputMapperFactoryImpl implements OutputMapperFactory {
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	@Override
	public Mapper<List<DataMap>> create(DataNodeParser<?> parser) {
		return new Mapper<List<DataMap>>(parser.getFieldMaps()) {
			@Override
			public List<DataMap> map(JsonNode document) {
				Map<String, List<JsonNode>> values = new LinkedHashMap<>();
				int rows = 0;
				for (FieldMap fieldMap : getFieldMaps()) {
					List<JsonNode> found = new ArrayList<>();
					collect(document, fieldMap.getPath().split("/"), 0, found);
					values.put(fieldMap.getField(), found);
					rows = Math.max(rows, found.size());
				}
				List<DataMap> records = new ArrayList<>();
				for (int row = 0; row < rows; row++) {
					DataMap record = new DataMap();
					for (Map.Entry<String, List<JsonNode>> field : values.entrySet()) {
						List<JsonNode> found = field.getValue();
						record.put(field.getKey(), found.isEmpty() ? null
								: OBJECT_MAPPER.convertValue(found.get(Math.min(row, found.size() - 1)), Object.class));
					}
					records.add(record);
				}
				return records;
			}
		};
	}

	private static void collect(JsonNode node, String[] path, int depth, List<JsonNode> found) {
		if (node.isArray()) {
			node.forEach(element -> collect(element, path, depth, found));
		}
		else if (depth == path.length) {
			found.add(node);
		}
		else if (node.has(path[depth])) {
			collect(node.get(path[depth]), path, depth + 1, found);
		}
	}
}
