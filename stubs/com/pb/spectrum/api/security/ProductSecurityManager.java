// Stand-in for the host platform's security API (not served by any registry). Security is not rebuilt:
// there is one local user who holds every permission, so controlled types and entities need no bookkeeping.
package com.pb.spectrum.api.security;

public class ProductSecurityManager {
	public void registerControlledEntityType(String type, ProductSecurityPermission[] permissions) {
	}

	public void createControlledEntity(String type, String name) {
	}

	public void deleteControlledEntity(String type, String name) {
	}
}
