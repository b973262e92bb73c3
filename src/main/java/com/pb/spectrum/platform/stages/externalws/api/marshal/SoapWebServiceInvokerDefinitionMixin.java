/*
 * Jackson type name SOAP, matching what SoapWebServiceInvokerDefinition.getType() returns.
 */
package com.pb.spectrum.platform.stages.externalws.api.marshal;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("SOAP")
public abstract class SoapWebServiceInvokerDefinitionMixin {
}
