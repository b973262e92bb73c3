/*
 * Contract for the design-time side of configuration. A WSDL stream yields a Descriptor, and a
 * definition yields its stage interface. Schemas or a sample document yield mappers or parsers
 * keyed by root element name.
 */
package com.pb.spectrum.platform.stages.externalws.config;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationException;
import com.pb.spectrum.platform.stages.externalws.config.descriptor.Descriptor;
import com.pb.spectrum.platform.stages.externalws.config.impl.generator.SchemaDescriptor;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.io.InputStream;
import java.util.List;

/**
 * Reads web service descriptors and schemas, and builds what a definition needs from them.
 */
public interface ExternalWSMetadataConfigurationManager {
	Descriptor generateDescriptor(InputStream inputStream) throws ExternalWSConfigurationException;

	StageInterface generateStageInterface(WebServiceInvokerDefinition definition) throws ExternalWSConfigurationException;

	/**
	 * Takes a list of schema texts, such as Descriptor.schemas(); each resulting Mapper can serve
	 * as a definition's request mapper.
	 */
	SchemaDescriptor<Mapper> generateMappersFromSchema(List<String> schemas) throws ExternalWSConfigurationException;

	/**
	 * Each resulting DataNodeParser can serve as a definition's response parser.
	 */
	SchemaDescriptor<DataNodeParser> generateParsersFromSchema(List<String> schemas) throws ExternalWSConfigurationException;

	/**
	 * Works from one sample document instead of a list of schemas.
	 */
	SchemaDescriptor<Mapper> generateMappersFromSample(String contents) throws ExternalWSConfigurationException;

	SchemaDescriptor<DataNodeParser> generateParsersFromSample(String contents) throws ExternalWSConfigurationException;
}
