package com.pb.spectrum.platform.stages.externalws.api;

/**
 * No authentication.
 */
public class NullSecurityDefinition extends SecurityDefinition {
}
