// Stand-in for the host platform's security API (not served by any registry): host verification is switched
// off by the system property ews.noHostOpVerifier=true.
package com.pb.spectrum.api.security;

public class NoHostOpVerifierManager {
	public boolean isNoHostOpVerifierConfiguration() {
		return Boolean.getBoolean("ews.noHostOpVerifier");
	}
}
