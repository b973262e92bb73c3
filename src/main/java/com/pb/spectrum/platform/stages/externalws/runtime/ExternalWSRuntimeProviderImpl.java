/*
 * Holds one prepared runtime per registered definition name and makes the HTTP calls behind a
 * stage or a preview. A WebServiceRuntime is built from a definition with the two factories: the
 * input factory gives the request parser, plus a headers parser for SOAP, and the output factory
 * gives the response mapper. For each input record, call builds a POST and sends JSON for REST or
 * a SOAP envelope written by envelope, writeFields and write. It then maps the parsed reply into
 * records. Both factories are used while a runtime is built, so they must be set before register
 * or preview.
 */
package com.pb.spectrum.platform.stages.externalws.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.BasicAuthenticationSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SoapWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WSSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSPreview;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeProvider;
import com.pb.spectrum.platform.stages.externalws.api.runtime.InputParserFactory;
import com.pb.spectrum.platform.stages.externalws.api.runtime.OutputMapperFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

/**
 * Keeps a runtime for each enabled definition, and calls web services: REST with JSON, SOAP 1.1 with an
 * envelope whose Header and Body elements are in the definition's namespace.
 */
public class ExternalWSRuntimeProviderImpl implements ExternalWSRuntimeProvider {
	private static final String SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Reads the SOAP reply into a tree keyed by local element names, which is why Body is found
	 * without its prefix.
	 */
	private static final XmlMapper XML = new XmlMapper();

	/**
	 * Keyed by definition name, so register's check and insert happen as one putIfAbsent.
	 */
	private final Map<String, WebServiceRuntime> runtimes = new ConcurrentHashMap<>();
	/**
	 * Must be set before register or preview, because every runtime asks it for a request parser,
	 * even when the definition has no request mapper.
	 */
	private InputParserFactory inputParserFactory;
	/**
	 * Only asked when a definition has a response parser; without one the runtime maps every reply
	 * to no records.
	 */
	private OutputMapperFactory outputMapperFactory;

	public void setInputParserFactory(InputParserFactory inputParserFactory) {
		this.inputParserFactory = inputParserFactory;
	}

	public void setOutputMapperFactory(OutputMapperFactory outputMapperFactory) {
		this.outputMapperFactory = outputMapperFactory;
	}

	@Override
	public void register(WebServiceInvokerDefinition definition) throws ExternalWSRuntimeException {
		// The runtime is built before the check, so a definition whose parsers cannot be created
		// fails here even when the name is free. A second definition with a taken name leaves the
		// first runtime in place and throws.
		if (runtimes.putIfAbsent(definition.getName(), new WebServiceRuntime(definition)) != null) {
			throw new ExternalWSRuntimeException("A runtime is registered already for " + definition.getName());
		}
	}

	@Override
	public void unregister(String name) {
		// Removing an unknown name does nothing; afterwards register accepts the name again.
		runtimes.remove(name);
	}

	/** Only the stage's input fields of each row go into the request. */
	@Override
	public List<Map<String, Object>> preview(ExternalWSPreview preview, StageInterface stageInterface)
			throws ExternalWSRuntimeException {
		// This runtime is never registered, so a preview works for a disabled or unsaved
		// definition and cannot clash with a registered name.
		WebServiceRuntime runtime = new WebServiceRuntime(preview.getDefinition());
		List<Map<String, Object>> output = new ArrayList<>();
		for (Map<String, Object> row : preview.getInput()) {
			DataMap input = new DataMap();
			// Input fields that the row lacks are put as null; row keys that are not input fields
			// are dropped.
			stageInterface.inputFields().forEach(field -> input.put(field, row.get(field)));
			// Rows are called one at a time in order and their records are concatenated, so one
			// row can add zero, one or several records.
			output.addAll(runtime.call(input));
		}
		return output;
	}

	/**
	 * A definition made ready to call: the parsers of its request and SOAP headers, and the mapper of its
	 * response.
	 */
	private class WebServiceRuntime {
		private final WebServiceInvokerDefinition definition;
		private final DataNodeParser<DataMap> requestParser;
		private final DataNodeParser<DataMap> headersParser;
		private final Mapper<List<DataMap>> responseMapper;

		/**
		 * headersParser stays null for REST; envelope, its only user, runs only for SOAP
		 * definitions.
		 */
		WebServiceRuntime(WebServiceInvokerDefinition definition) throws ExternalWSRuntimeException {
			this.definition = definition;
			this.requestParser = inputParserFactory.create(definition.getRequestMapper());
			this.headersParser = definition instanceof SoapWebServiceInvokerDefinition
					? inputParserFactory.create(((SoapWebServiceInvokerDefinition) definition).getHeadersMapper()) : null;
			this.responseMapper = definition.getResponseParser() == null ? null
					: outputMapperFactory.create(definition.getResponseParser());
		}

		List<DataMap> call(DataMap input) throws ExternalWSRuntimeException {
			try {
				Request request = Request.Post(definition.getUrl());
				// Only plain Basic security adds this header. A WSSecurityDefinition is excluded
				// because envelope writes its credentials as a UsernameToken instead.
				if (definition.getSecurity() instanceof BasicAuthenticationSecurityDefinition
						&& !(definition.getSecurity() instanceof WSSecurityDefinition)) {
					BasicAuthenticationSecurityDefinition basic = (BasicAuthenticationSecurityDefinition) definition.getSecurity();
					// Username and password are joined by a colon, encoded as UTF-8 and then in
					// Base64, as HTTP Basic authentication defines.
					request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(
							(basic.getUsername() + ":" + basic.getPassword()).getBytes(StandardCharsets.UTF_8)));
				}
				JsonNode response;
				if (definition instanceof SoapWebServiceInvokerDefinition) {
					SoapWebServiceInvokerDefinition soap = (SoapWebServiceInvokerDefinition) definition;
					// SOAP 1.1 expects the action in quotes; a null action is sent as two quotes,
					// an empty action.
					request.addHeader("SOAPAction", "\"" + (soap.getSoapAction() == null ? "" : soap.getSoapAction()) + "\"")
							.bodyString(envelope(soap, input), ContentType.create("text/xml", StandardCharsets.UTF_8));
					// The mapper sees only the Body's content, so response paths start at the
					// payload element, such as GetQuoteResponse/price/value. A reply without a
					// Body gives a missing node rather than null.
					response = XML.readTree(request.execute().returnContent().asString(StandardCharsets.UTF_8)).path("Body");
				}
				else {
					request.bodyString(JSON.writeValueAsString(requestParser.parse(input)), ContentType.APPLICATION_JSON);
					// returnContent throws for a status of 300 or more, so an error status
					// surfaces as an IOException and reaches the catch below.
					response = JSON.readTree(request.execute().returnContent().asString(StandardCharsets.UTF_8));
				}
				// With no response parser, a successful call yields no records.
				return responseMapper == null ? Collections.emptyList() : responseMapper.map(response);
			}
			catch (IOException | XMLStreamException e) {
				// Connection failures, error statuses, unreadable replies and envelope errors all
				// become this one exception, whose message starts with "Call of" and the URL.
				throw new ExternalWSRuntimeException("Call of " + definition.getUrl() + " failed: " + e.getMessage(), e);
			}
		}

		private String envelope(SoapWebServiceInvokerDefinition soap, DataMap input)
				throws ExternalWSRuntimeException, XMLStreamException {
			StringWriter text = new StringWriter();
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
			xml.writeStartElement("soapenv", "Envelope", SOAP_ENVELOPE);
			// The prefixes are declared once on Envelope, so write can use wsse and ns later
			// without declaring them again.
			xml.writeNamespace("soapenv", SOAP_ENVELOPE);
			xml.writeNamespace("wsse", WSSE);
			if (soap.getNamespace() != null && !soap.getNamespace().isEmpty()) {
				// Without a namespace no ns prefix exists, and write then emits unqualified
				// element names.
				xml.writeNamespace("ns", soap.getNamespace());
			}
			xml.writeStartElement("soapenv", "Header", SOAP_ENVELOPE);
			// The token object becomes wsse:Security/wsse:UsernameToken with Username and Password
			// children, all in the WSSE namespace, ahead of any mapped header fields.
			if (soap.getSecurity() instanceof WSSecurityDefinition) {
				WSSecurityDefinition security = (WSSecurityDefinition) soap.getSecurity();
				JsonNode token = JSON.createObjectNode().put("Username", security.getUsername())
						.put("Password", security.getPassword());
				write(xml, "wsse", WSSE, "Security", JSON.createObjectNode().set("UsernameToken", token));
			}
			// The Header element is written even with no header fields; it is then empty unless
			// WS-Security added to it.
			writeFields(xml, soap.getNamespace(), headersParser.parse(input));
			xml.writeEndElement();
			xml.writeStartElement("soapenv", "Body", SOAP_ENVELOPE);
			writeFields(xml, soap.getNamespace(), requestParser.parse(input));
			// Closes the still open Body and Envelope and ends the document.
			xml.writeEndDocument();
			return text.toString();
		}

		private void writeFields(XMLStreamWriter xml, String namespace, JsonNode document) throws XMLStreamException {
			// fields returns a new iterator on each call, so the method reference serves as an
			// Iterable for this loop. Top-level keys become element names in document order.
			for (Map.Entry<String, JsonNode> field : (Iterable<Map.Entry<String, JsonNode>>) document::fields) {
				write(xml, "ns", namespace, field.getKey(), field.getValue());
			}
		}

		/** An element for a value, repeated for each element of an array; the Envelope declares the prefixes. */
		private void write(XMLStreamWriter xml, String prefix, String namespace, String name, JsonNode value)
				throws XMLStreamException {
			// Arrays get no element of their own: each item repeats the field's name, so
			// {"id":[1,2]} writes <ns:id>1</ns:id><ns:id>2</ns:id>, and nested arrays are
			// flattened.
			if (value.isArray()) {
				for (JsonNode element : value) {
					write(xml, prefix, namespace, name, element);
				}
				return;
			}
			if (namespace == null || namespace.isEmpty()) {
				xml.writeStartElement(name);
			}
			else {
				xml.writeStartElement(prefix, name, namespace);
			}
			// Objects recurse with the same prefix and namespace, so children are in the parent's
			// namespace.
			if (value.isObject()) {
				for (Map.Entry<String, JsonNode> field : (Iterable<Map.Entry<String, JsonNode>>) value::fields) {
					write(xml, prefix, namespace, field.getKey(), field.getValue());
				}
			}
			else {
				// A JSON null gives an empty element rather than being left out; other scalars use
				// their text form.
				xml.writeCharacters(value.isNull() ? "" : value.asText());
			}
			xml.writeEndElement();
		}
	}
}
