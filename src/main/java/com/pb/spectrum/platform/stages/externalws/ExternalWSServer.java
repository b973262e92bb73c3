/*
 * Builds the configuration back end's parts and wires them to each other, then serves them through
 * Jersey on the JDK HTTP server. One ObjectMapper, one pair of parser and mapper factories and one
 * runtime provider are created once and shared: the runtime provider, configuration manager,
 * metadata manager and REST resource each receive the same instances. The configuration manager is
 * started after all of its collaborators are set. The resource is published only once it has every
 * collaborator.
 */
package com.pb.spectrum.platform.stages.externalws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.security.NoHostOpVerifierManager;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.platform.stages.externalws.config.descriptor.WebServiceDescriptorFactory;
import com.pb.spectrum.platform.stages.externalws.config.impl.ExternalWSConfigurationManagerImpl;
import com.pb.spectrum.platform.stages.externalws.config.impl.ExternalWSMetadataConfigurationManagerImpl;
import com.pb.spectrum.platform.stages.externalws.config.impl.generator.MapperGenerator;
import com.pb.spectrum.platform.stages.externalws.config.impl.generator.ParserGenerator;
import com.pb.spectrum.platform.stages.externalws.config.ws.ExternalWSConfigurationJAXRSService;
import com.pb.spectrum.platform.stages.externalws.mapping.schema.JsonSchemaGenerator;
import com.pb.spectrum.platform.stages.externalws.mapping.schema.XmlSchemaGenerator;
import com.pb.spectrum.platform.stages.externalws.runtime.ExternalWSRuntimeProviderImpl;
import com.pb.spectrum.platform.stages.externalws.runtime.InputParserFactoryImpl;
import com.pb.spectrum.platform.stages.externalws.runtime.OutputMapperFactoryImpl;
import com.pb.spectrum.platform.stages.externalws.runtime.StageInterfaceFactoryImpl;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;

/**
 * Starts the configuration back end on its own: creates the parts, sets them on each other as the host
 * platform does, and serves the /webservices resource on 127.0.0.1 at the port of the system property
 * ews.port (8080 when it is not set).
 */
public class ExternalWSServer {
	/**
	 * Initialized before the constructor body runs, so the setters below and the resource all work
	 * on this one instance.
	 */
	final ExternalWSConfigurationManagerImpl configurationManager = new ExternalWSConfigurationManagerImpl();
	/**
	 * Assigned once, as the constructor's last step, after everything it serves is wired.
	 */
	final HttpServer server;

	public ExternalWSServer(int port) {
		ObjectMapper objectMapper = new ObjectMapper();
		InputParserFactoryImpl inputParserFactory = new InputParserFactoryImpl();
		OutputMapperFactoryImpl outputMapperFactory = new OutputMapperFactoryImpl();
		// The runtime provider gets the same factory instances that the metadata manager receives
		// below.
		ExternalWSRuntimeProviderImpl runtimeProvider = new ExternalWSRuntimeProviderImpl();
		runtimeProvider.setInputParserFactory(inputParserFactory);
		runtimeProvider.setOutputMapperFactory(outputMapperFactory);

		// The same ObjectMapper later backs the Jackson JSON provider, so the manager and the HTTP
		// layer share one Jackson instance.
		configurationManager.setObjectMapper(objectMapper);
		configurationManager.setEntityManager(new EntityManager());
		configurationManager.setProductSecurityManager(new ProductSecurityManager());
		configurationManager.setExternalWSRuntimeProvider(runtimeProvider);
		// Runs after every setter above, so the manager has all four collaborators when it starts.
		configurationManager.start();

		// Reuses the parser and mapper factories from the runtime provider; the descriptor
		// factory, the two generators and the two schema generators are new instances used only
		// here.
		ExternalWSMetadataConfigurationManagerImpl metadataManager = new ExternalWSMetadataConfigurationManagerImpl();
		metadataManager.setDescriptorFactory(new WebServiceDescriptorFactory());
		metadataManager.setInputParserFactory(inputParserFactory);
		metadataManager.setOutputMapperFactory(outputMapperFactory);
		metadataManager.setStageInterfaceFactory(new StageInterfaceFactoryImpl());
		metadataManager.setMapperGenerator(new MapperGenerator());
		metadataManager.setParserGenerator(new ParserGenerator());
		metadataManager.setJsonSchemaGenerator(new JsonSchemaGenerator());
		metadataManager.setXmlSchemaGenerator(new XmlSchemaGenerator());

		// Gets the managers and runtime provider wired above, plus new ProductAclManager and
		// NoHostOpVerifierManager instances.
		ExternalWSConfigurationJAXRSService resource = new ExternalWSConfigurationJAXRSService();
		resource.setExternalWSConfigurationManager(configurationManager);
		resource.setExternalWSMetadataConfigurationManager(metadataManager);
		resource.setExternalWSRuntimeProvider(runtimeProvider);
		resource.setProductAclManager(new ProductAclManager());
		resource.setNoHostOpVerifierManager(new NoHostOpVerifierManager());

		// Registering the built instance, not its class, makes Jersey serve this one object with
		// the values set above; WADL generation is switched off.
		ResourceConfig config = new ResourceConfig().register(resource).register(new JacksonJsonProvider(objectMapper))
				.property(ServerProperties.WADL_FEATURE_DISABLE, true);
		server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), config);
	}

	public static void main(String[] args) {
		// Integer.getInteger also falls back to 8080 when the property is set but is not a valid
		// integer.
		new ExternalWSServer(Integer.getInteger("ews.port", 8080));
	}
}
