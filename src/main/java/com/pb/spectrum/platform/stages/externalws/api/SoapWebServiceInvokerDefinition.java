package com.pb.spectrum.platform.stages.externalws.api;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;

/**
 * A SOAP 1.1 web service: the request goes into the Body and the headers into the Header of an envelope,
 * their elements in the given namespace.
 */
public class SoapWebServiceInvokerDefinition extends WebServiceInvokerDefinition {
	private Mapper<?> headersMapper;
	private String soapAction;
	private String namespace;

	@Override
	public String getType() {
		return "SOAP";
	}

	public Mapper<?> getHeadersMapper() {
		return headersMapper;
	}

	public void setHeadersMapper(Mapper<?> headersMapper) {
		this.headersMapper = headersMapper;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
