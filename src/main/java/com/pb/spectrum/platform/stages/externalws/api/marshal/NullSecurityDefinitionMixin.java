/*
 * Jackson type name NONE, written and read in the "type" property.
 */
package com.pb.spectrum.platform.stages.externalws.api.marshal;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("NONE")
public abstract class NullSecurityDefinitionMixin {
}
