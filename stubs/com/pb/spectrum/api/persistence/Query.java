// Stand-in for the host platform's persistence API (not served by any registry).
package com.pb.spectrum.api.persistence;

import java.util.List;

public interface Query<T> {
	Result<T> execute();

	interface Result<T> {
		List<T> asList();
	}
}
