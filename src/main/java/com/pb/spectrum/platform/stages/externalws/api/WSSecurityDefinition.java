package com.pb.spectrum.platform.stages.externalws.api;

/**
 * A WS-Security UsernameToken in the SOAP header. It carries a username and password like basic
 * authentication, but sends them in the envelope instead of the HTTP header.
 */
public class WSSecurityDefinition extends BasicAuthenticationSecurityDefinition {
}
