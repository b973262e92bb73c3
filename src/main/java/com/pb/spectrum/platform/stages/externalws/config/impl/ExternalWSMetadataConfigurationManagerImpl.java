/*
 * Builds the metadata used to configure an external web service stage. It loads a descriptor from
 * a stream, assembles a stage interface from a definition's request parsers and response mapper,
 * and generates mappers or parsers from schema strings. The sample-based methods first turn a
 * sample document into schema strings, using the JSON or the XML schema generator according to its
 * first character, then reuse the schema-based methods. Every collaborator is injected through a
 * setter, and descriptor and runtime exceptions are rewrapped as configuration exceptions.
 */
package com.pb.spectrum.platform.stages.externalws.config.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.SoapWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.InputParserFactory;
import com.pb.spectrum.platform.stages.externalws.api.runtime.OutputMapperFactory;
import com.pb.spectrum.platform.stages.externalws.api.runtime.StageInterfaceFactory;
import com.pb.spectrum.platform.stages.externalws.config.ExternalWSMetadataConfigurationManager;
import com.pb.spectrum.platform.stages.externalws.config.descriptor.Descriptor;
import com.pb.spectrum.platform.stages.externalws.config.descriptor.InvalidDescriptorException;
import com.pb.spectrum.platform.stages.externalws.config.descriptor.WebServiceDescriptorFactory;
import com.pb.spectrum.platform.stages.externalws.config.impl.generator.MapperGenerator;
import com.pb.spectrum.platform.stages.externalws.config.impl.generator.ParserGenerator;
import com.pb.spectrum.platform.stages.externalws.config.impl.generator.SchemaDescriptor;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.schema.SchemaGenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ExternalWSMetadataConfigurationManager.
 *
 */
public class ExternalWSMetadataConfigurationManagerImpl implements ExternalWSMetadataConfigurationManager {
	private static final Logger logger = LoggerFactory.getLogger(ExternalWSMetadataConfigurationManagerImpl.class);

	/**
	 * Parameter names for exception maps: MESSAGE carries the underlying error text and CONTENTS
	 * the rejected sample.
	 */
	private static final String MESSAGE = "message";
	private static final String CONTENTS = "contents";

	private WebServiceDescriptorFactory descriptorFactory;
	private InputParserFactory inputParserFactory;
	private OutputMapperFactory outputMapperFactory;
	private StageInterfaceFactory stageInterfaceFactory;
	private MapperGenerator mapperGenerator;
	private ParserGenerator parserGenerator;
	/**
	 * Two schema generators are kept; createSchema chooses between them for each sample.
	 */
	private SchemaGenerator jsonSchemaGenerator;
	private SchemaGenerator xmlSchemaGenerator;
	
	public void setDescriptorFactory(WebServiceDescriptorFactory descriptorFactory) {
		this.descriptorFactory = descriptorFactory;
	}

	public void setStageInterfaceFactory(StageInterfaceFactory stageInterfaceFactory) {
		this.stageInterfaceFactory = stageInterfaceFactory;
	}

	public void setInputParserFactory(InputParserFactory inputParserFactory) {
		this.inputParserFactory = inputParserFactory;
	}

	public void setOutputMapperFactory(OutputMapperFactory outputMapperFactory) {
		this.outputMapperFactory = outputMapperFactory;
	}

	public void setMapperGenerator(MapperGenerator mapperGenerator) {
		this.mapperGenerator = mapperGenerator;
	}

	public void setParserGenerator(ParserGenerator parserGenerator) {
		this.parserGenerator = parserGenerator;
	}

	public void setJsonSchemaGenerator(SchemaGenerator jsonSchemaGenerator) {
		this.jsonSchemaGenerator = jsonSchemaGenerator;
	}

	public void setXmlSchemaGenerator(SchemaGenerator xmlSchemaGenerator) {
		this.xmlSchemaGenerator = xmlSchemaGenerator;
	}

	
	/**
	 * Delegates to the descriptor factory; an InvalidDescriptorException becomes the
	 * invalidDescriptor key, with its text passed as the "message" parameter.
	 */
	@Override
	public Descriptor generateDescriptor(InputStream inputStream) throws ExternalWSConfigurationException {
		try {
			return this.descriptorFactory.load(inputStream);
		}
		catch (InvalidDescriptorException e) {
			throw new ExternalWSConfigurationException(e, "pb.external.webservices.server.invalidDescriptor",
				Collections.singletonMap(MESSAGE, e.getMessage()));
		}
	}


	@Override
	public StageInterface generateStageInterface(WebServiceInvokerDefinition definition)
			throws ExternalWSConfigurationException {
		try {
			// Parser order matters: the request parser is always first, and a SOAP definition adds
			// its headers parser second, so the list holds one or two entries.
			List<DataNodeParser<DataMap>> inputParsers = new ArrayList<>();
			inputParsers.add(this.inputParserFactory.create(definition.getRequestMapper()));
			if (definition instanceof SoapWebServiceInvokerDefinition) {
				inputParsers.add(this.inputParserFactory.create(((SoapWebServiceInvokerDefinition) definition).getHeadersMapper()));
			}
			
			// Stays null when the definition has no response parser, and the stage interface
			// factory receives that null unchanged.
			Mapper<List<DataMap>> outputMapper = null;
			if (definition.getResponseParser() != null) {
				outputMapper = this.outputMapperFactory.create(definition.getResponseParser());
			}
			
			return this.stageInterfaceFactory.create(definition, inputParsers, outputMapper);
		}
		catch (ExternalWSRuntimeException e) {
			// Unlike the other handlers, this one wraps the runtime exception without a message
			// key or parameters.
			throw new ExternalWSConfigurationException(e);
		}
	}


	@Override
	public SchemaDescriptor<Mapper> generateMappersFromSchema(List<String> schemas) throws ExternalWSConfigurationException {
		// Logs the whole schema list at debug level, then passes it to the generator unchanged.
		logger.debug("schema contents: {}", schemas);
		return this.mapperGenerator.generate(schemas);
	}


	@Override
	public SchemaDescriptor<DataNodeParser> generateParsersFromSchema(List<String> schemas) throws ExternalWSConfigurationException {
		logger.debug("schema contents: {}", schemas);
		return this.parserGenerator.generate(schemas);
	}


	@Override
	public SchemaDescriptor<Mapper> generateMappersFromSample(String contents) throws ExternalWSConfigurationException {
		// Converts the sample to schema strings first, so an unrecognised sample fails in
		// createSchema before any mapper is generated.
		return this.generateMappersFromSchema(this.createSchema(contents));
	}


	@Override
	public SchemaDescriptor<DataNodeParser> generateParsersFromSample(String contents) throws ExternalWSConfigurationException {
		return this.generateParsersFromSchema(this.createSchema(contents));
	}

	/**
	 * Picks the format from the first character without trimming. "{" or "[" selects JSON and "<"
	 * selects XML, so a sample like {"a":1} takes the JSON branch, while one starting with a space
	 * or a BOM is rejected as invalidSampleContents. getBytes uses the platform default charset,
	 * and a null sample throws NullPointerException at startsWith.
	 */
	private List<String> createSchema(String contents) throws ExternalWSConfigurationException {
		List<String> schemas;
		
		// Generate JSON schema
		if (contents.startsWith("{") || contents.startsWith("[")) {
			schemas = this.jsonSchemaGenerator.generateSchema(new ByteArrayInputStream(contents.getBytes()));
		}
		// Generate XML schema
		else if (contents.startsWith("<")) {
			schemas = this.xmlSchemaGenerator.generateSchema(new ByteArrayInputStream(contents.getBytes()));
		}
		else {
			throw new ExternalWSConfigurationException("Invalid contents: " + contents, "pb.external.webservices.server.invalidSampleContents",
				Collections.singletonMap(CONTENTS, contents));
		}
		return schemas;
	}
}
