// Stand-in for the host platform's security API (not served by any registry): the one local user holds every
// permission, and these are put on each securable.
package com.pb.spectrum.api.security;

import java.util.EnumSet;

public class ProductAclManager {
	public void setPermissions(Securable securable) throws ProductSecurityException {
		securable.setPermissions(EnumSet.allOf(ProductSecurityPermission.class));
	}
}
