/*
 * Holds the credentials as two plain bean properties, which travel with a definition when it is
 * serialized; WSSecurityDefinition inherits both.
 */
package com.pb.spectrum.platform.stages.externalws.api;

/**
 * HTTP basic authentication with a username and password.
 */
public class BasicAuthenticationSecurityDefinition extends SecurityDefinition {
	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
