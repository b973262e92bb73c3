package com.pb.spectrum.platform.stages.externalws.config.descriptor;

import java.util.List;

/**
 * What a WSDL tells of a web service: its endpoint address, its operations and its XSD schemas, each a
 * standalone text.
 */
public record Descriptor(String address, List<Operation> operations, List<String> schemas) {
	/**
	 * An operation, with the root elements of its input and output messages.
	 */
	public record Operation(String name, String soapAction, String input, String output) {
	}
}
