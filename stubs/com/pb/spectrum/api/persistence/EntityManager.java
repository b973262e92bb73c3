// Stand-in for the host platform's persistence API (not served by any registry): an in-memory store.
// Each registered entity class is a table keyed by the entity's "id" bean property.
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class EntityManager {
	private final Map<Class<?>, Map<Object, Object>> tables = new ConcurrentHashMap<>();

	public void registerEntity(Class<?> entityClass) {
		tables.putIfAbsent(entityClass, new ConcurrentHashMap<>());
	}

	public StatementBuilder createStatementBuilder() {
		return new StatementBuilder();
	}

	public <T> Query<T> createQuery(Select select) {
		return () -> {
			List<T> rows = table(select.getEntityClass()).values().stream().filter(select.getCondition())
					.map(row -> (T) row).collect(Collectors.toList());
			return () -> rows;
		};
	}

	public <T> T find(Class<T> entityClass, Object id) {
		return entityClass.cast(table(entityClass).get(id));
	}

	public void persist(Object entity) {
		table(entity.getClass()).put(property(entity, "id"), entity);
	}

	public void remove(Class<?> entityClass, Object id) {
		table(entityClass).remove(id);
	}

	private Map<Object, Object> table(Class<?> entityClass) {
		Map<Object, Object> table = tables.get(entityClass);
		if (table == null) {
			throw new IllegalStateException("Entity not registered: " + entityClass.getName());
		}
		return table;
	}

	/** Reads a bean property of an entity, as queries and ids name them. */
	public static Object property(Object entity, String name) {
		try {
			for (PropertyDescriptor descriptor : Introspector.getBeanInfo(entity.getClass()).getPropertyDescriptors()) {
				if (descriptor.getName().equals(name) && descriptor.getReadMethod() != null) {
					return descriptor.getReadMethod().invoke(entity);
				}
			}
		}
		catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException("No property " + name + " on " + entity.getClass().getName());
	}
}
