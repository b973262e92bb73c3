/*
 * Contract for storing definitions keyed by their name. Callers can read them as list summaries or
 * as whole definitions. Every operation reports failure as an ExternalWSConfigurationException,
 * whose message key a client can localize.
 */
package com.pb.spectrum.platform.stages.externalws.config;

import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDescriptor;
import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationException;

import java.io.InputStream;
import java.util.List;

/**
 * Keeps the definitions of external web services.
 */
public interface ExternalWSConfigurationManager {
	/**
	 * Returns descriptors, not whole definitions, so a listing exposes only name, URL, type,
	 * enabled flag and permissions.
	 */
	List<WebServiceInvokerDescriptor> list() throws ExternalWSConfigurationException;

	/** Null when no definition has this name. */
	WebServiceInvokerDefinition get(String name) throws ExternalWSConfigurationException;

	void create(WebServiceInvokerDefinition invokerDefinition) throws ExternalWSConfigurationException;

	void update(WebServiceInvokerDefinition invokerDefinition) throws ExternalWSConfigurationException;

	void delete(String name) throws ExternalWSConfigurationException;

	void enable(String name, boolean enabled) throws ExternalWSConfigurationException;

	WebServiceInvokerDefinition importDefinition(InputStream inputStream, boolean overwrite)
			throws ExternalWSConfigurationException;
}
