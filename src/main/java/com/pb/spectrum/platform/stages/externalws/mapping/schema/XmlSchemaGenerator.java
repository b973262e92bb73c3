/*
 * Infers XSD texts from one XML sample with XmlBeans' Inst2Xsd under default options, and returns
 * the serialized text of each schema document it produces, in the order they come. Unreadable or
 * malformed XML becomes a configuration exception with the same invalidSample key that the JSON
 * generator uses.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.schema;

import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.inst2xsd.Inst2Xsd;
import org.apache.xmlbeans.impl.inst2xsd.Inst2XsdOptions;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;

/**
 * Generates XSDs from an XML sample, one for each namespace.
 */
public class XmlSchemaGenerator implements SchemaGenerator {
	@Override
	public List<String> generateSchema(InputStream inputStream) throws ExternalWSConfigurationException {
		try {
			List<String> schemas = new ArrayList<>();
			// The sample is passed as the only instance, so the schemas describe just this one
			// document.
			for (SchemaDocument schema : Inst2Xsd.inst2xsd(new XmlObject[] { XmlObject.Factory.parse(inputStream) },
					new Inst2XsdOptions())) {
				schemas.add(schema.xmlText());
			}
			return schemas;
		}
		catch (IOException | XmlException e) {
			throw new ExternalWSConfigurationException(e, "pb.external.webservices.server.invalidSample",
					Collections.singletonMap("message", e.getMessage()));
		}
	}
}
