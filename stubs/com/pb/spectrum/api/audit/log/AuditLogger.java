// Stand-in for the host platform's API (not served by any registry): only the audit levels are used.
package com.pb.spectrum.api.audit.log;

public interface AuditLogger {
	enum Level {
		INFO
	}
}
