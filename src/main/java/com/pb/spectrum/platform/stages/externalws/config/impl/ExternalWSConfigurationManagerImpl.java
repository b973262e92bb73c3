/*
 * Manages stored external web service definitions. It persists them through the entity manager,
 * keeps the runtime provider's live registrations in step with each definition's enabled flag, and
 * keeps one controlled security entity per definition name. start must run first: it registers the
 * persistent entity type, the security entity type and the JSON mixins that the queries and
 * importDefinition depend on. Create, update, delete and enable carry transaction, permission and
 * audit annotations. importDefinition parses JSON and sends the result to create or update through
 * the externalWSConfigurationManager field. Runtime failures are rewrapped as configuration
 * exceptions that carry a message key and parameters.
 */
package com.pb.spectrum.platform.stages.externalws.config.impl;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.stages.externalws.api.BasicAuthenticationSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.NullSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.RestWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SoapWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WSSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDescriptor;
import com.pb.spectrum.platform.stages.externalws.api.config.DuplicateExternalWSConfigurationException;
import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationException;
import com.pb.spectrum.platform.stages.externalws.api.marshal.BasicAuthenticationSecurityDefinitionMixin;
import com.pb.spectrum.platform.stages.externalws.api.marshal.NullSecurityDefinitionMixin;
import com.pb.spectrum.platform.stages.externalws.api.marshal.RestWebServiceInvokerDefinitionMixin;
import com.pb.spectrum.platform.stages.externalws.api.marshal.SecurityDefinitionMixin;
import com.pb.spectrum.platform.stages.externalws.api.marshal.SoapWebServiceInvokerDefinitionMixin;
import com.pb.spectrum.platform.stages.externalws.api.marshal.WSSecurityDefinitionMixin;
import com.pb.spectrum.platform.stages.externalws.api.marshal.WebServiceInvokerDefinitionMixin;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeProvider;
import com.pb.spectrum.platform.stages.externalws.config.ExternalWSConfigurationManager;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.marshal.FieldMapMixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of ExternalWSConfigurationManager. This works on the
 * persistence store to manage external web service configurations.
 *
 */
public class ExternalWSConfigurationManagerImpl implements ExternalWSConfigurationManager {
	private static final Logger logger = LoggerFactory.getLogger(ExternalWSConfigurationManagerImpl.class);

	/**
	 * Message key used only when importDefinition meets malformed JSON; every other failure passes
	 * its key inline.
	 */
	private static final String ERROR_KEY_INVALID_DEFINITION = "pb.external.webservices.errors.invalidDefinition";

    /**
     * Parameter names for the maps handed to ExternalWSConfigurationException: MESSAGE carries the
     * underlying error text and NAME the definition name.
     */
    private static final String MESSAGE = "message";
    private static final String NAME = "name";

	/**
	 * Receives its mixins in start; importDefinition reads definitions with it, so start has to
	 * run before any import.
	 */
	private ObjectMapper objectMapper;
	/**
	 * Stores PersistentWebServiceInvokerDefinition rows, which are found and removed by definition
	 * name, so each name maps to at most one stored definition.
	 */
	private EntityManager entityManager;
	/**
	 * Used three ways: start registers the "External Web Services.Connection" type, create adds
	 * one controlled entity per name, and delete removes it.
	 */
	private ProductSecurityManager productSecurityManager;
	/**
	 * Holds the live registrations; create, update and enable register a definition here only when
	 * it is enabled.
	 */
	private ExternalWSRuntimeProvider externalWSRuntimeProvider;
	// The host sets its secured proxy of this bean here, so that importDefinition's create and update are checked.
	private ExternalWSConfigurationManager externalWSConfigurationManager = this;
	
	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}
	
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
		this.productSecurityManager = productSecurityManager;
	}

	public void setExternalWSRuntimeProvider(ExternalWSRuntimeProvider externalWSRuntimeProvider) {
		this.externalWSRuntimeProvider = externalWSRuntimeProvider;
	}

	/**
	 * Replaces the default of this; importDefinition sends its create and update calls to whatever
	 * object is set here.
	 */
	public void setExternalWSConfigurationManager(ExternalWSConfigurationManager externalWSConfigurationManager) {
		this.externalWSConfigurationManager = externalWSConfigurationManager;
	}
	
	/**
	 * Must run before any other method: queries need the registered entity class, and
	 * importDefinition needs the mixins to read JSON.
	 */
	public void start() {
		// Set up persistence entity
		this.entityManager.registerEntity(PersistentWebServiceInvokerDefinition.class);
		
		// Set up security types for customer facing operations
		this.productSecurityManager.registerControlledEntityType("External Web Services.Connection",
				new ProductSecurityPermission[] {
						ProductSecurityPermission.CREATE,
						ProductSecurityPermission.DELETE,
						ProductSecurityPermission.READ,
						ProductSecurityPermission.WRITE
		});
		
		// Set up JSON serialization mixins
		this.objectMapper.addMixIn(WebServiceInvokerDefinition.class, WebServiceInvokerDefinitionMixin.class);
		// Each definition and security type is paired with a mixin class whose annotations Jackson
		// applies whenever it reads or writes that type.
		this.objectMapper.addMixIn(SoapWebServiceInvokerDefinition.class, SoapWebServiceInvokerDefinitionMixin.class);
		this.objectMapper.addMixIn(RestWebServiceInvokerDefinition.class, RestWebServiceInvokerDefinitionMixin.class);
		this.objectMapper.addMixIn(SecurityDefinition.class, SecurityDefinitionMixin.class);
		this.objectMapper.addMixIn(NullSecurityDefinition.class, NullSecurityDefinitionMixin.class);
		this.objectMapper.addMixIn(BasicAuthenticationSecurityDefinition.class, BasicAuthenticationSecurityDefinitionMixin.class);
		this.objectMapper.addMixIn(WSSecurityDefinition.class, WSSecurityDefinitionMixin.class);
		this.objectMapper.addMixIn(FieldMap.class, FieldMapMixin.class);
		
		logger.info("Started");
	}


	/**
	 * Only logs; nothing that start registered is undone here.
	 */
	public void stop() {
		logger.info("Stopped");
	}
	
	
	/**
	 * Loads every stored row and reduces each to a descriptor holding the name, URL, type and
	 * enabled flag. PostFilter then drops the entries whose name the caller may not READ, so
	 * filtering happens after the full query has run.
	 */
	@Override
	@PostFilter("hasPermission(filterObject.name, 'External Web Services.Connection', 'READ')")
	public List<WebServiceInvokerDescriptor> list() throws ExternalWSConfigurationException {
		Select select = this.entityManager.createStatementBuilder().select(PersistentWebServiceInvokerDefinition.class);
		Query<PersistentWebServiceInvokerDefinition> query = this.entityManager.createQuery(select);
		
		return query.execute().asList().stream()
				   .map(definition -> new WebServiceInvokerDescriptor(definition.getName(), 
																	  definition.getUrl(),
																	  definition.getType(), 
																	  definition.isEnabled()))
				   .collect(Collectors.toList());
	}


	/**
	 * Unlike list, this returns full definitions, and only those whose stored enabled column is
	 * true; the same per-name READ filter is then applied to the result.
	 */
	@PostFilter("hasPermission(filterObject.name, 'External Web Services.Connection', 'READ')")
	public List<WebServiceInvokerDefinition> listEnabledDefinitions() throws ExternalWSConfigurationException {
		// The where result is cast back to Select for createQuery; and() wraps a single equality
		// condition.
		Select select = (Select) this.entityManager.createStatementBuilder().select(PersistentWebServiceInvokerDefinition.class)
				.where(StatementBuilder.and(StatementBuilder.eq("enabled", true)));
		Query<PersistentWebServiceInvokerDefinition> query = this.entityManager.createQuery(select);
		
		return query.execute().asList().stream().map(PersistentWebServiceInvokerDefinition::getDefinition)
				.collect(Collectors.toList());
	}

	
	/**
	 * Looks up by name and returns null, rather than throwing, when nothing is stored; update,
	 * enable and importDefinition rely on that null to detect a missing definition.
	 */
	@Override
	@PreAuthorize("hasPermission(#name, 'External Web Services.Connection', 'READ')")
	public WebServiceInvokerDefinition get(String name) throws ExternalWSConfigurationException {
		PersistentWebServiceInvokerDefinition definition =
				this.entityManager.find(PersistentWebServiceInvokerDefinition.class, name);

		return (definition != null) ? definition.getDefinition() : null;
	}

	
	@Override
	@Transactional
	@PreAuthorize("hasPermission(#invokerDefinition.name, 'External Web Services.Connection', 'CREATE')")
	@Audit(
			module = "External Web Services",
			level = AuditLogger.Level.INFO,
			event = "Create",
			exceptionConvertsToError = true,
			objectId = "#invokerDefinition.name",
			objectType = "External Web Service",
			tags = { "Configuration", "External Web Service" },
			message = "Create External Web Service Entity"
		  )
	public void create(WebServiceInvokerDefinition invokerDefinition) throws ExternalWSConfigurationException {
		// The assert only fires when assertions are enabled; otherwise a null argument fails on
		// the following getName call.
		assert invokerDefinition != null : "invokerDefinition cannot be null";
		
		// Make sure we don't already exist
		if (this.entityManager.find(PersistentWebServiceInvokerDefinition.class, invokerDefinition.getName()) != null) {
			throw new DuplicateExternalWSConfigurationException(invokerDefinition.getName(), "WebServiceInvokerDefinition already exists");
		}
		
		try {
			// Persist the definition
			this.entityManager.persist(new PersistentWebServiceInvokerDefinition(invokerDefinition));
			
			// Register the runtime
			if (invokerDefinition.isEnabled()) {
				// Disabled definitions are stored but never registered, so they have no live
				// runtime until enabled.
				this.externalWSRuntimeProvider.register(invokerDefinition);
			}
			
			// The security entity is created last, after the persist and the registration have
			// both succeeded.
			this.productSecurityManager.createControlledEntity("External Web Services.Connection", invokerDefinition.getName());
		}
		catch (ExternalWSRuntimeException e) {
			// Only runtime failures are rewrapped, under the webservicePersistenceException key
			// with the original text as the "message" parameter.
			throw new ExternalWSConfigurationException(e, "pb.external.webservices.server.webservicePersistenceException",
					Collections.singletonMap(MESSAGE, e.getMessage()));
		}
	}


	@Override
	@Transactional
	@PreAuthorize("hasPermission(#invokerDefinition.name, 'External Web Services.Connection', 'WRITE')")
	@Audit(
			module = "External Web Services",
			level = AuditLogger.Level.INFO,
			event = "Update",
			exceptionConvertsToError = true,
			objectId = "#invokerDefinition.name",
			objectType = "External Web Service",
			tags = { "Configuration", "External Web Service" },
			message = "Update External Web Service Entity"
	)
	public void update(WebServiceInvokerDefinition invokerDefinition) throws ExternalWSConfigurationException {
		assert invokerDefinition != null : "invokerDefinition cannot be null";
		
		try {
			// We need the old definition to unregister it if the current configuration is enabled
			WebServiceInvokerDefinition existingDefinition = this.get(invokerDefinition.getName());
			if (existingDefinition == null) {
				throw new ExternalWSConfigurationException(
						"Unable to load external web service definition: " + invokerDefinition.getName(),
						"pb.external.webservices.server.unableToLoadDefinition",
						Collections.singletonMap(NAME, invokerDefinition.getName()));
			}
			
			// The decision to unregister follows the stored flag, while the later register follows
			// the incoming flag. For example, stored enabled with incoming disabled gives
			// unregister, then persist, and no register; stored disabled with incoming enabled
			// gives persist, then register.
			if (existingDefinition.isEnabled()) {
				this.externalWSRuntimeProvider.unregister(invokerDefinition.getName());
			}
			
			// Unmarshal existing definition -> unregister -> update persistence definition -> register new definition if necessary
			// A new persistent object is built from the incoming definition under the same name;
			// nothing from the stored copy is carried over.
			this.entityManager.persist(new PersistentWebServiceInvokerDefinition(invokerDefinition));

			if (invokerDefinition.isEnabled()) {
				this.externalWSRuntimeProvider.register(invokerDefinition);
			}
		}
		catch (ExternalWSRuntimeException e) {
			throw new ExternalWSConfigurationException(e, "pb.external.webservices.server.webservicePersistenceException",
					Collections.singletonMap(MESSAGE, e.getMessage()));
		}
	}


	@Override
	@Transactional
	@PreAuthorize("hasPermission(#name, 'External Web Services.Connection', 'DELETE')")
	@Audit(
			module = "External Web Services",
			level = AuditLogger.Level.INFO,
			event = "Delete",
			exceptionConvertsToError = true,
			objectId = "#name",
			objectType = "External Web Service",
			tags = { "Configuration", "External Web Service" },
			message = "Delete External Web Service Entity"
	)
	public void delete(String name) throws ExternalWSConfigurationException {
		try {
			// Steps run in the order remove row, unregister runtime, delete security entity.
			// unregister is called whether or not the stored definition was enabled.
			this.entityManager.remove(PersistentWebServiceInvokerDefinition.class, name);
			this.externalWSRuntimeProvider.unregister(name);
			this.productSecurityManager.deleteControlledEntity("External Web Services.Connection", name);
		}
		catch (ExternalWSRuntimeException e) {
			// A HashMap is used here because two parameters are needed, while the other handlers
			// pass a one-entry singletonMap.
			Map<String, Serializable> params = new HashMap<>();
			params.put(NAME, name);
			params.put(MESSAGE, e.getMessage());
			
			throw new ExternalWSConfigurationException(e, "pb.external.webservices.server.webservicePersistenceDeleteException", params);
		}
	}

	
	@Override
	@Transactional
	@PreAuthorize("hasPermission(#name, 'External Web Services.Connection', 'WRITE')")
	@Audit(
			module = "External Web Services",
			level = AuditLogger.Level.INFO,
			event = "Update",
			exceptionConvertsToError = true,
			objectId = "#name",
			objectType = "External Web Service",
			tags = { "Configuration", "External Web Service" },
			message = "Enable/Disable External Web Service Entity"
	)
	public void enable(String name, boolean enabled) throws ExternalWSConfigurationException {
		// We need to load the definition, then update it
		WebServiceInvokerDefinition definition = this.get(name);
		// An unknown name returns silently with no change and no exception. Otherwise the flag is
		// set on the loaded copy and the full update sequence runs. For example, enable("x",
		// false) on an enabled x unregisters it, persists it as disabled and does not register it
		// again.
		if (definition != null) {
			definition.setEnabled(enabled);
			this.update(definition);
		}
	}
	
	@Override
	@Transactional
	public WebServiceInvokerDefinition importDefinition(InputStream inputStream, boolean overwrite) throws ExternalWSConfigurationException {
		try {
			// Unmarshal the definition
			WebServiceInvokerDefinition definition = this.objectMapper.readValue(inputStream, WebServiceInvokerDefinition.class);
			
			// Check for existing definition and create/update accordingly
			WebServiceInvokerDefinition existingDefinition = this.get(definition.getName());
			// Overwrite only matters when the name already exists. An existing name with overwrite
			// false falls through to create, which throws
			// DuplicateExternalWSConfigurationException; a new name always goes to create.
			if (existingDefinition != null && overwrite) {
				this.externalWSConfigurationManager.update(definition);
			}
			else {
				this.externalWSConfigurationManager.create(definition);
			}
			
			// Returns the parsed definition as read from the stream, not a copy reloaded from the
			// store.
			return definition;
		}
		catch (JsonParseException e) {
			throw new ExternalWSConfigurationException(e.getMessage(), ERROR_KEY_INVALID_DEFINITION);
		}
		catch (IOException e) {
			throw new ExternalWSConfigurationException(e, "pb.external.webservices.server.unableToUnmarshalJson",
					Collections.singletonMap(MESSAGE, e.getMessage()));
		}
	}
	

}
