package com.pb.spectrum.platform.stages.externalws.api.marshal;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.pb.spectrum.platform.stages.externalws.api.BasicAuthenticationSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.NullSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WSSecurityDefinition;

/**
 * A security definition's JSON names its kind in "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(NullSecurityDefinition.class),
		@JsonSubTypes.Type(BasicAuthenticationSecurityDefinition.class),
		@JsonSubTypes.Type(WSSecurityDefinition.class) })
public abstract class SecurityDefinitionMixin {
}
