package com.pb.spectrum.platform.stages.externalws.api;

/**
 * A REST web service: the request is POSTed as JSON and the response is read as JSON.
 */
public class RestWebServiceInvokerDefinition extends WebServiceInvokerDefinition {
	@Override
	public String getType() {
		return "REST";
	}
}
