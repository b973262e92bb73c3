// Stand-in for the host platform's persistence API (not served by any registry): a select of one entity class.
package com.pb.spectrum.api.persistence.query;

import java.util.function.Predicate;

public class Select extends Statement {
	private final Class<?> entityClass;
	private Predicate<Object> condition = row -> true;

	Select(Class<?> entityClass) {
		this.entityClass = entityClass;
	}

	public Statement where(Predicate<Object> condition) {
		this.condition = condition;
		return this;
	}

	public Class<?> getEntityClass() {
		return entityClass;
	}

	public Predicate<Object> getCondition() {
		return condition;
	}
}
