package com.pb.spectrum.platform.stages.externalws.config.descriptor;

import java.util.List;

/**
 * What a WSDL tells of a web service: its endpoint address, its operations and its XSD schemas, each a
 * standalone text.
 */
public class Descriptor {
	private final String address;
	private final List<Operation> operations;
	private final List<String> schemas;

	public Descriptor(String address, List<Operation> operations, List<String> schemas) {
		this.address = address;
		this.operations = operations;
		this.schemas = schemas;
	}

	public String getAddress() {
		return address;
	}

	public List<Operation> getOperations() {
		return operations;
	}

	public List<String> getSchemas() {
		return schemas;
	}

	/**
	 * An operation, with the root elements of its input and output messages.
	 */
	public static class Operation {
		private final String name;
		private final String soapAction;
		private final String input;
		private final String output;

		public Operation(String name, String soapAction, String input, String output) {
			this.name = name;
			this.soapAction = soapAction;
			this.input = input;
			this.output = output;
		}

		public String getName() {
			return name;
		}

		public String getSoapAction() {
			return soapAction;
		}

		public String getInput() {
			return input;
		}

		public String getOutput() {
			return output;
		}
	}
}
