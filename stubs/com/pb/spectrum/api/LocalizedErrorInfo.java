// Stand-in for the host platform's API (not served by any registry): the serialisable body of an error.
package com.pb.spectrum.api;

import java.io.Serializable;
import java.util.Map;

public record LocalizedErrorInfo(String message, String key, Map<String, ? extends Serializable> parameters)
		implements Serializable {
}
