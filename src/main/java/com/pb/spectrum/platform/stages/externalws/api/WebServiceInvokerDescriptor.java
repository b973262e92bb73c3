/*
 * Carries one definition's list entry. Name, URL, type and enabled flag are fixed when it is
 * built, while the permission set is filled in afterwards through the Securable setter.
 */
package com.pb.spectrum.platform.stages.externalws.api;

import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.api.security.Securable;

import java.util.Set;

/**
 * The summary of a definition that the list shows, with the caller's permissions on it.
 */
public class WebServiceInvokerDescriptor implements Securable {
	private final String name;
	private final String url;
	private final String type;
	private final boolean enabled;
	/**
	 * Not set by the constructor, so getPermissions() returns null until setPermissions has been
	 * called.
	 */
	private Set<ProductSecurityPermission> permissions;

	public WebServiceInvokerDescriptor(String name, String url, String type, boolean enabled) {
		this.name = name;
		this.url = url;
		this.type = type;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Set<ProductSecurityPermission> getPermissions() {
		return permissions;
	}

	@Override
	public void setPermissions(Set<ProductSecurityPermission> permissions) {
		this.permissions = permissions;
	}
}
