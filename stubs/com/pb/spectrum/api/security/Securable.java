// Stand-in for the host platform's security API (not served by any registry): an object that carries the
// caller's permissions on it.
package com.pb.spectrum.api.security;

import java.util.Set;

public interface Securable {
	void setPermissions(Set<ProductSecurityPermission> permissions);
}
