// Stand-in for the host platform's API (not served by any registry): audit marker; this stand-in host does not apply it.
package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {
	String module();

	AuditLogger.Level level();

	String event();

	boolean exceptionConvertsToError();

	String objectId();

	String objectType();

	String[] tags();

	String message();
}
