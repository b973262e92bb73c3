/*
 * Snapshots a definition for storage. Name, URL, type and enabled flag are copied into fields for
 * listing, and the whole object graph is written into a byte array with Java serialization. Each
 * read deserializes those bytes. Changes made to the source definition after construction
 * therefore never reach the stored row, and neither do changes made to a copy returned by a read.
 */
package com.pb.spectrum.platform.stages.externalws.config.impl;

import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The stored row of a definition: its name is the id, and the whole definition is kept serialized, so
 * that each getDefinition() hands back a fresh copy.
 */
public class PersistentWebServiceInvokerDefinition {
	private final String name;
	private final String url;
	private final String type;
	private final boolean enabled;
	private final byte[] definition;

	/**
	 * Everything reachable from the definition, including security, mappers and parsers, must be
	 * serializable, or construction fails with IllegalStateException.
	 */
	public PersistentWebServiceInvokerDefinition(WebServiceInvokerDefinition definition) {
		this.name = definition.getName();
		this.url = definition.getUrl();
		this.type = definition.getType();
		this.enabled = definition.isEnabled();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(definition);
		}
		catch (IOException e) {
			throw new IllegalStateException("Unable to store definition " + name, e);
		}
		this.definition = bytes.toByteArray();
	}

	/**
	 * The id is the name itself, so two definitions with the same name map to the same id.
	 */
	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public WebServiceInvokerDefinition getDefinition() {
		// IO and missing-class failures are wrapped in IllegalStateException, as this getter
		// declares no checked exception.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(definition))) {
			return (WebServiceInvokerDefinition) in.readObject();
		}
		catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Unable to load definition " + name, e);
		}
	}
}
