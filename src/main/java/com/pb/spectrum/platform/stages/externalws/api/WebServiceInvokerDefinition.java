package com.pb.spectrum.platform.stages.externalws.api;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.io.Serializable;

/**
 * The definition of an external web service: where it is, how to authenticate, how input fields become
 * the request and how the response becomes output fields.
 */
public abstract class WebServiceInvokerDefinition implements Serializable {
	private String name;
	private String url;
	private boolean enabled;
	private SecurityDefinition security;
	private Mapper<?> requestMapper;
	private DataNodeParser<?> responseParser;

	/** "SOAP" or "REST". */
	public abstract String getType();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public SecurityDefinition getSecurity() {
		return security;
	}

	public void setSecurity(SecurityDefinition security) {
		this.security = security;
	}

	public Mapper<?> getRequestMapper() {
		return requestMapper;
	}

	public void setRequestMapper(Mapper<?> requestMapper) {
		this.requestMapper = requestMapper;
	}

	public DataNodeParser<?> getResponseParser() {
		return responseParser;
	}

	public void setResponseParser(DataNodeParser<?> responseParser) {
		this.responseParser = responseParser;
	}
}
