/*
 * Jackson type name WSSECURITY, used in place of the BASIC of its parent class.
 */
package com.pb.spectrum.platform.stages.externalws.api.marshal;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("WSSECURITY")
public abstract class WSSecurityDefinitionMixin {
}
