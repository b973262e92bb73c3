// Stand-in for the host platform's persistence API (not served by any registry): builds selects and conditions.
package com.pb.spectrum.api.persistence.query;

import com.pb.spectrum.api.persistence.EntityManager;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;

public class StatementBuilder {
	public Select select(Class<?> entityClass) {
		return new Select(entityClass);
	}

	@SafeVarargs
	public static Predicate<Object> and(Predicate<Object>... conditions) {
		return row -> Arrays.stream(conditions).allMatch(condition -> condition.test(row));
	}

	/** True for the rows whose bean property of that name equals the value. */
	public static Predicate<Object> eq(String property, Object value) {
		return row -> Objects.equals(EntityManager.property(row, property), value);
	}
}
