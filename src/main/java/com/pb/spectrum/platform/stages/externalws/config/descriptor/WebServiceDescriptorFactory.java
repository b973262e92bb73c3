/*
 * Parses a WSDL 1.1 stream with a namespace-aware DOM and extracts the first port address, one
 * Operation for each portType operation, and each embedded XSD as a standalone text. Two lookup
 * maps are built first: message name to part element, and binding operation name to SOAP action.
 * Each portType operation is then joined to both maps through its name and its message references.
 * Any parse, I/O or serialization failure becomes an InvalidDescriptorException.
 */
package com.pb.spectrum.platform.stages.externalws.config.descriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a WSDL 1.1 document into a Descriptor.
 */
public class WebServiceDescriptorFactory {
	/**
	 * Checks the root element and restricts the message, binding, portType and operation searches
	 * to WSDL elements.
	 */
	private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";

	public Descriptor load(InputStream inputStream) throws InvalidDescriptorException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, getLocalName returns null and getElementsByTagNameNS
			// finds nothing, so the root check below would reject every document.
			factory.setNamespaceAware(true);
			Element definitions = factory.newDocumentBuilder().parse(inputStream).getDocumentElement();
			// Both the namespace and the local name must match, so a root from another namespace
			// or another root name is rejected.
			if (!WSDL.equals(definitions.getNamespaceURI()) || !"definitions".equals(definitions.getLocalName())) {
				throw new InvalidDescriptorException("Not a WSDL 1.1 document: " + definitions.getTagName(), null);
			}
			return new Descriptor(address(definitions), operations(definitions), schemas(definitions));
		}
		catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
			throw new InvalidDescriptorException("Unable to read the descriptor: " + e.getMessage(), e);
		}
	}

	/** The location of the first address of a port. */
	private static String address(Element definitions) {
		// The "*" namespace lets address elements of any binding namespace match; document order
		// decides, so the first one with a location wins, and null is returned when none has one.
		for (Element address : elements(definitions, "*", "address")) {
			if (address.hasAttribute("location")) {
				return address.getAttribute("location");
			}
		}
		return null;
	}

	private static List<Descriptor.Operation> operations(Element definitions) {
		Map<String, String> partElements = new HashMap<>();
		for (Element message : elements(definitions, WSDL, "message")) {
			for (Element part : elements(message, WSDL, "part")) {
				// Keyed by the message's unprefixed name; putIfAbsent keeps only the first part of
				// a message with several parts.
				partElements.putIfAbsent(message.getAttribute("name"), localName(part.getAttribute("element")));
			}
		}
		Map<String, String> soapActions = new HashMap<>();
		for (Element binding : elements(definitions, WSDL, "binding")) {
			for (Element operation : elements(binding, WSDL, "operation")) {
				// Any-namespace search under a binding operation picks up its SOAP operation
				// element; put overwrites, so when two bindings share an operation name the later
				// binding's action wins.
				for (Element soapOperation : elements(operation, "*", "operation")) {
					soapActions.put(operation.getAttribute("name"), soapOperation.getAttribute("soapAction"));
				}
			}
		}
		List<Descriptor.Operation> operations = new ArrayList<>();
		for (Element portType : elements(definitions, WSDL, "portType")) {
			for (Element operation : elements(portType, WSDL, "operation")) {
				String name = operation.getAttribute("name");
				// soapActions.get returns null for an operation that no binding lists.
				operations.add(new Descriptor.Operation(name, soapActions.get(name),
						messageElement(operation, "input", partElements), messageElement(operation, "output", partElements)));
			}
		}
		return operations;
	}

	private static String messageElement(Element operation, String direction, Map<String, String> partElements) {
		List<Element> messages = elements(operation, WSDL, direction);
		// Only the first input or output child counts. A reference such as tns:GetQuote is
		// stripped to GetQuote before the lookup, since the map holds unprefixed message names.
		// Null when the operation has no such child.
		return messages.isEmpty() ? null : partElements.get(localName(messages.get(0).getAttribute("message")));
	}

	/** Each schema as a text of its own, with the namespace declarations of its ancestors carried in. */
	private static List<String> schemas(Element definitions) throws TransformerException {
		// An identity transform that omits the XML declaration, so each text starts at the schema
		// element itself.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		List<String> schemas = new ArrayList<>();
		for (Element schema : elements(definitions, XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema")) {
			// A deep clone, so adding declarations never changes the parsed document.
			Element standalone = (Element) schema.cloneNode(true);
			// Climbs to the root element and stops at the Document node, which is not an Element.
			for (Node ancestor = schema.getParentNode(); ancestor instanceof Element; ancestor = ancestor.getParentNode()) {
				NamedNodeMap attributes = ancestor.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					Attr attribute = (Attr) attributes.item(i);
					// Copies only namespace declarations that the schema does not make itself.
					// Nearer ancestors are visited first, so their declaration of a prefix wins. A
					// prefix declared only on definitions thus still resolves in the standalone
					// text.
					if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
							&& !standalone.hasAttribute(attribute.getName())) {
						standalone.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attribute.getName(), attribute.getValue());
					}
				}
			}
			StringWriter text = new StringWriter();
			transformer.transform(new DOMSource(standalone), new StreamResult(text));
			schemas.add(text.toString());
		}
		return schemas;
	}

	/**
	 * getElementsByTagNameNS searches every descendant in document order, not only direct
	 * children; the live NodeList is copied into a plain list.
	 */
	private static List<Element> elements(Element parent, String namespace, String localName) {
		NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static String localName(String qualifiedName) {
		// Drops everything up to the first colon: tns:GetQuote becomes GetQuote, and a name
		// without a colon comes back whole because indexOf returns -1.
		return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
	}
}
