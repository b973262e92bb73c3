package com.pb.spectrum.platform.stages.externalws.api.marshal;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.pb.spectrum.platform.stages.externalws.api.RestWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SoapWebServiceInvokerDefinition;

/**
 * A definition's JSON names its kind in "type", which getType() writes.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(SoapWebServiceInvokerDefinition.class),
		@JsonSubTypes.Type(RestWebServiceInvokerDefinition.class) })
public abstract class WebServiceInvokerDefinitionMixin {
}
