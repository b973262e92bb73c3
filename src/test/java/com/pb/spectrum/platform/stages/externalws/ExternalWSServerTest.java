package com.pb.spectrum.platform.stages.externalws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.stages.externalws.api.RestWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SoapWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.runtime.ExternalWSRuntimeProviderImpl;
import com.pb.spectrum.platform.stages.externalws.runtime.InputParserFactoryImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs over HTTP, through the program as ExternalWSServer joins it, against web services on 127.0.0.1.
 */
public class ExternalWSServerTest {
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Content type for raw uploads: imports, descriptor texts, schemas and samples.
	 */
	private static final String OCTETS = "application/octet-stream";
	/**
	 * Holds the last request each stub context saw, keyed by context path. A later request
	 * replaces the earlier one, so after a two-row preview it holds the second row's call.
	 */
	private static final Map<String, String> SEEN = new ConcurrentHashMap<>();
	/**
	 * Started once for the class with port 0 and stopped afterwards; the tests read its server and
	 * configurationManager fields directly.
	 */
	private static ExternalWSServer program;
	private static HttpServer services;
	/**
	 * Base URL of the program's endpoints; every call and get path is appended to it.
	 */
	private static String base;
	/**
	 * Root of the stub services, used for the URLs inside definitions.
	 */
	private static String servicesUrl;
	/**
	 * Text of the stock.wsdl test resource, served by the /wsdl stub and compared with what the
	 * program reads.
	 */
	private static String wsdl;

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the system pick a free port, which is read back from the server's address.
		program = new ExternalWSServer(0);
		base = "http://127.0.0.1:" + program.server.getAddress().getPort() + "/webservices";
		wsdl = new String(ExternalWSServerTest.class.getResourceAsStream("/stock.wsdl").readAllBytes(), StandardCharsets.UTF_8);
		services = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		services.createContext("/wsdl", exchange -> {
			// see returns SOAPAction, Authorization and body joined by spaces. A GET has no
			// SOAPAction, so the text starts with null. Only a request with the expected Basic
			// value is served the WSDL; any other request gets 401 with an empty body.
			boolean authorized = see(exchange).startsWith("null Basic dTpw ");
			reply(exchange, authorized ? 200 : 401, authorized ? wsdl : "");
		});
		services.createContext("/quote", exchange -> {
			// The regex strips everything before the first brace, leaving the JSON body. The reply
			// lists two prices, the symbol's length and twice that, so IBM gives 3 and 6.
			int length = JSON.readTree(see(exchange).replaceFirst("^[^{]*", "")).path("quote").path("symbol").asText().length();
			reply(exchange, 200, "{\"prices\":[{\"value\":" + length + "},{\"value\":" + 2 * length + "}]}");
		});
		services.createContext("/soap", exchange -> {
			// Replies with the length of the first ns:symbol text as the price, or -1 when there
			// is none. The response elements are in urn:stock under a different prefix.
			Matcher symbol = Pattern.compile("<ns:symbol>(\\w*)</ns:symbol>").matcher(see(exchange));
			reply(exchange, 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><r:GetQuoteResponse xmlns:r="
					+ "\"urn:stock\"><r:price><r:value>" + (symbol.find() ? symbol.group(1).length() : -1) + "</r:value></r:price>"
					+ "</r:GetQuoteResponse></s:Body></s:Envelope>");
		});
		// Always answers 500, which the provider must report as a failed call.
		services.createContext("/fail", exchange -> reply(exchange, 500, "down"));
		services.start();
		servicesUrl = "http://127.0.0.1:" + services.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		program.server.stop(0);
		services.stop(0);
	}

	/** Keeps and returns the SOAPAction, Authorization and body of a request to a service. */
	private static String see(HttpExchange exchange) throws IOException {
		// An absent header appears as the text null, which the assertions rely on.
		String request = exchange.getRequestHeaders().getFirst("SOAPAction") + " " + exchange.getRequestHeaders().getFirst("Authorization")
				+ " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		SEEN.put(exchange.getHttpContext().getPath(), request);
		return request;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// For HttpServer a length of -1 means no body, while 0 would mean chunked, so the empty
		// 401 reply sends -1.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static HttpResponse<String> call(String method, String path, String type, String body) throws Exception {
		// A new client for each request, with the method, Content-Type and string body given by
		// the caller.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", type)
				.method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Creates a definition by PUT to /external and returns only the status.
	 */
	private static int create(String definition) throws Exception {
		return call("PUT", "/external", "application/json", definition).statusCode();
	}

	private static JsonNode json(HttpResponse<String> response, int status) throws IOException {
		// The body is the assertion message, so a failing status shows the program's error text.
		assertEquals(response.body(), status, response.statusCode());
		return JSON.readTree(response.body());
	}

	/**
	 * A REST definition with Basic security that maps field symbol to quote/symbol in the request
	 * and prices/value of the reply to price.
	 */
	private static String rest(String name, String url, boolean enabled) {
		return "{\"type\":\"REST\",\"name\":\"" + name + "\",\"url\":\"" + url + "\",\"enabled\":" + enabled
				+ ",\"security\":{\"type\":\"BASIC\",\"username\":\"u\",\"password\":\"p\"},"
				+ "\"requestMapper\":{\"fieldMaps\":[{\"field\":\"symbol\",\"path\":\"quote/symbol\"}]},"
				+ "\"responseParser\":{\"fieldMaps\":[{\"field\":\"price\",\"path\":\"prices/value\"}]}}";
	}

	private static String soap(String name, boolean enabled) {
		// A SOAP definition on the /soap stub with WS-Security and namespace urn:stock. It maps
		// symbol to GetQuote/symbol, token to the header path Auth/token, and the reply's value to
		// price.
		return "{\"type\":\"SOAP\",\"name\":\"" + name + "\",\"url\":\"" + servicesUrl + "/soap\",\"enabled\":" + enabled
				+ ",\"soapAction\":\"urn:stock/GetQuote\",\"namespace\":\"urn:stock\","
				+ "\"security\":{\"type\":\"WSSECURITY\",\"username\":\"u\",\"password\":\"p\"},"
				+ "\"requestMapper\":{\"fieldMaps\":[{\"field\":\"symbol\",\"path\":\"GetQuote/symbol\"}]},"
				+ "\"headersMapper\":{\"fieldMaps\":[{\"field\":\"token\",\"path\":\"Auth/token\"}]},"
				+ "\"responseParser\":{\"fieldMaps\":[{\"field\":\"price\",\"path\":\"GetQuoteResponse/price/value\"}]}}";
	}

	/** The listed descriptor of that name, "" when there is none. */
	private static String listed(String name) throws Exception {
		// Scans the list endpoint, which must answer 200.
		for (JsonNode descriptor : json(get("/external"), 200)) {
			if (descriptor.path("name").asText().equals(name)) {
				return descriptor.toString();
			}
		}
		return "";
	}

	@Test
	public void createsAndListsDefinitionsAndRefusesADuplicate() throws Exception {
		// Nothing is called on port 1 here; the URL only has to be stored.
		assertEquals(200, create(rest("createdRest", "http://127.0.0.1:1/q", true)));
		assertEquals(200, create(soap("createdSoap", false)));
		// A second create with a taken name fails with 500 and this error key, even though enabled
		// differs.
		assertEquals("pb.external.webservices.server.duplicateDefinition",
				json(call("PUT", "/external", "application/json", soap("createdSoap", true)), 500).path("key").asText());
		// The listing is a summary without security or mappers, with keys in this order and four
		// permissions.
		assertEquals("{\"name\":\"createdRest\",\"url\":\"http://127.0.0.1:1/q\",\"type\":\"REST\",\"enabled\":true,"
				+ "\"permissions\":[\"CREATE\",\"DELETE\",\"READ\",\"WRITE\"]}", listed("createdRest"));
		assertTrue(listed("createdSoap").contains("\"type\":\"SOAP\",\"enabled\":false"));
	}

	@Test
	public void getsAndExportsTheWholeDefinition() throws Exception {
		create(soap("exported", false));
		for (String path : new String[] { "/external/", "/export/" }) {
			// Both paths must return the whole definition as sent, compared as trees so key order
			// does not matter; an unknown name gives 404.
			assertEquals(JSON.readTree(soap("exported", false)), json(get(path + "exported"), 200));
			assertEquals(404, get(path + "unknown").statusCode());
		}
	}

	@Test
	public void updatesAKnownDefinitionOnly() throws Exception {
		create(rest("updated", "http://127.0.0.1:1/old", true));
		// POST replaces a stored definition; for a name never created it returns 404 rather than
		// creating one.
		assertEquals(200, call("POST", "/external/updated", "application/json", rest("updated", "http://127.0.0.1:1/new", true)).statusCode());
		assertEquals("http://127.0.0.1:1/new", json(get("/external/updated"), 200).path("url").asText());
		assertEquals(404, call("POST", "/external/missing", "application/json", rest("missing", "http://127.0.0.1:1/", true)).statusCode());
	}

	@Test
	public void enablesAndDisables() throws Exception {
		create(rest("switched", "http://127.0.0.1:1/", true));
		// The new state is the plain-text body true or false.
		assertEquals(200, call("PUT", "/external/switched/enable", "text/plain", "false").statusCode());
		assertTrue(listed("switched").contains("\"enabled\":false"));
		assertEquals(200, call("PUT", "/external/switched/enable", "text/plain", "true").statusCode());
		assertTrue(listed("switched").contains("\"enabled\":true"));
	}

	@Test
	public void listsTheEnabledDefinitionsWhole() throws Exception {
		create(soap("enabledSoap", true));
		create(soap("disabledSoap", false));
		// Read straight from the configuration manager, which must return only enabled
		// definitions, with their mappers intact, as the SOAP header map shows.
		List<WebServiceInvokerDefinition> enabled = program.configurationManager.listEnabledDefinitions();
		assertTrue(enabled.stream().allMatch(WebServiceInvokerDefinition::isEnabled));
		SoapWebServiceInvokerDefinition soap = (SoapWebServiceInvokerDefinition) enabled.stream()
				.filter(definition -> definition.getName().equals("enabledSoap")).findFirst().get();
		assertEquals("Auth/token", soap.getHeadersMapper().getFieldMaps().get(0).getPath());
	}

	@Test
	public void importsAnExportedDefinition() throws Exception {
		create(rest("original", "http://127.0.0.1:1/a", true));
		// Renaming the exported text gives a definition with the same content under a new name.
		String exported = get("/export/original").body().replace("original", "imported");
		assertEquals(200, call("POST", "/import/false", OCTETS, exported).statusCode());
		// Without overwrite, a second import of the same name gives 409; /import/true replaces the
		// stored definition, as the changed URL shows.
		assertEquals(409, call("POST", "/import/false", OCTETS, exported).statusCode());
		assertEquals(200, call("POST", "/import/true", OCTETS, exported.replace("/a", "/b")).statusCode());
		assertEquals("http://127.0.0.1:1/b", json(get("/external/imported"), 200).path("url").asText());
		// Text that is not a definition gives 500 with the invalidDefinition key.
		assertEquals("pb.external.webservices.errors.invalidDefinition",
				json(call("POST", "/import/false", OCTETS, "hello"), 500).path("key").asText());
	}

	@Test
	public void deletesEnabledAndDisabledDefinitions() throws Exception {
		create(rest("deletedEnabled", "http://127.0.0.1:1/", true));
		create(soap("deletedDisabled", false));
		assertEquals(200, call("DELETE", "/external/deletedEnabled", "text/plain", "").statusCode());
		assertEquals(200, call("DELETE", "/external/deletedDisabled", "text/plain", "").statusCode());
		// Both names must be gone from the list, where listed returns an empty string.
		assertEquals("", listed("deletedEnabled") + listed("deletedDisabled"));
		// The runtime went with it, so the name can be created enabled again.
		assertEquals(200, create(rest("deletedEnabled", "http://127.0.0.1:1/", true)));
	}

	@Test
	public void readsTheDescriptorFromAUrlWithBasicAuth() throws Exception {
		// The program fetches the WSDL from the stub with the given Basic credentials and returns
		// its text as contents, next to the parsed descriptor.
		JsonNode read = json(get("/metadata/descriptor?url=" + servicesUrl + "/wsdl&username=u&password=p"), 200);
		assertEquals(wsdl, read.path("contents").asText());
		// The address, the operations and their SOAP actions come from the WSDL resource text, not
		// from the stub's port.
		assertEquals("http://127.0.0.1:9001/soap", read.path("descriptor").path("address").asText());
		assertEquals("[{\"name\":\"GetQuote\",\"soapAction\":\"urn:stock/GetQuote\",\"input\":\"GetQuote\",\"output\":\"GetQuoteResponse\"},"
				+ "{\"name\":\"Ping\",\"soapAction\":\"urn:stock/Ping\",\"input\":\"Ping\",\"output\":\"Ping\"}]",
				read.path("descriptor").path("operations").toString());
		// Without credentials the stub answers 401, and the program reports 500.
		assertEquals(500, get("/metadata/descriptor?url=" + servicesUrl + "/wsdl").statusCode());
	}

	@Test
	public void readsTheDescriptorFromTextAndRefusesOtherText() throws Exception {
		// Uploading the same text must give a result equal to reading it from the URL.
		assertEquals(json(get("/metadata/descriptor?url=" + servicesUrl + "/wsdl&username=u&password=p"), 200),
				json(call("POST", "/metadata/descriptor", OCTETS, wsdl), 200));
		assertEquals("pb.external.webservices.server.invalidDescriptor",
				json(call("POST", "/metadata/descriptor", OCTETS, "hello"), 500).path("key").asText());
	}

	/** The field maps generated for a root, as field=path. */
	private static String fieldMaps(String path, String contents, String root) throws Exception {
		// The regex rewrites each field map as field=path, so
		// [{"field":"symbol","path":"GetQuote/symbol"}] becomes [symbol=GetQuote/symbol].
		return json(call("POST", "/metadata/" + path, OCTETS, contents), 200).path("elements").path(root).path("fieldMaps")
				.toString().replaceAll("\\{\"field\":\"(\\w+)\",\"path\":\"([\\w/]+)\"}", "$1=$2");
	}

	@Test
	public void generatesFieldMapsFromTheSchemasOfTheDescriptor() throws Exception {
		// The first schema text embedded in the WSDL, as the descriptor lists it.
		String schema = json(call("POST", "/metadata/descriptor", OCTETS, wsdl), 200).path("descriptor").path("schemas").get(0).asText();
		// mappers build request maps from the input element and parsers build response maps from
		// the output element; nested types give paths such as GetQuote/exchange/code.
		assertEquals("[symbol=GetQuote/symbol,code=GetQuote/exchange/code]", fieldMaps("mappers/schema", schema, "GetQuote"));
		assertEquals("[currency=GetQuoteResponse/price/currency,value=GetQuoteResponse/price/value]",
				fieldMaps("parsers/schema", schema, "GetQuoteResponse"));
		// Pointing an element at an undefined type makes the schema invalid, which is reported
		// with invalidSchema.
		assertEquals("pb.external.webservices.server.invalidSchema",
				json(call("POST", "/metadata/mappers/schema", OCTETS, schema.replace("tns:Price", "tns:Missing")), 500).path("key").asText());
	}

	@Test
	public void generatesFieldMapsFromAJsonSchema() throws Exception {
		// A second field named id becomes id2. The array list adds its name to the path with no
		// index, because paths reach every element.
		assertEquals("[id=a/id,id2=list/id]", fieldMaps("parsers/schema", "{\"type\":\"object\",\"properties\":{\"a\":{\"type\":\"object\","
				+ "\"properties\":{\"id\":{}}},\"list\":{\"type\":\"array\",\"items\":{\"properties\":{\"id\":{}}}}}}", "root"));
	}

	@Test
	public void generatesFieldMapsFromSamples() throws Exception {
		String sample = "{\"quote\":{\"symbol\":\"IBM\",\"prices\":[{\"value\":1.5}]}}";
		// Both directions give the same maps for one sample, rooted at root; an array element's
		// field, such as value, is reached through prices without an index.
		assertEquals("[symbol=quote/symbol,value=quote/prices/value]", fieldMaps("mappers/sample", sample, "root"));
		assertEquals("[symbol=quote/symbol,value=quote/prices/value]", fieldMaps("parsers/sample", sample, "root"));
		// An XML sample is rooted at its top element, and its namespace does not appear in the
		// paths.
		assertEquals("[symbol=GetQuote/symbol,code=GetQuote/exchange/code]", fieldMaps("mappers/sample",
				"<GetQuote xmlns=\"urn:stock\"><symbol>IBM</symbol><exchange><code>N</code></exchange></GetQuote>", "GetQuote"));
		// A leading space before the JSON is refused with invalidSampleContents.
		assertEquals("pb.external.webservices.server.invalidSampleContents",
				json(call("POST", "/metadata/parsers/sample", OCTETS, " {}"), 500).path("key").asText());
	}

	@Test
	public void buildsTheStageInterface() throws Exception {
		// The SOAP definition adds its header field token after the request field symbol; REST has
		// only symbol.
		assertEquals("{\"inputFields\":[\"symbol\",\"token\"],\"outputFields\":[\"price\"]}",
				call("POST", "/metadata/stageInterface", "application/json", soap("staged", true)).body());
		assertEquals("{\"inputFields\":[\"symbol\"],\"outputFields\":[\"price\"]}",
				call("POST", "/metadata/stageInterface", "application/json", rest("staged", servicesUrl, true)).body());
	}

	private static HttpResponse<String> preview(String definition) throws Exception {
		// Two input rows that also carry token, which only the SOAP definition maps.
		return call("POST", "/external/preview", "application/json", "{\"definition\":" + definition
				+ ",\"input\":[{\"symbol\":\"IBM\",\"token\":\"t1\"},{\"symbol\":\"GOOGL\",\"token\":\"t2\"}]}");
	}

	@Test
	public void previewsARestServiceWithBasicAuth() throws Exception {
		// Each row yields one record per price reached: IBM gives 3 and 6, GOOGL gives 5 and 10,
		// and the values stay JSON numbers.
		assertEquals("[{\"price\":3},{\"price\":6},{\"price\":5},{\"price\":10}]", preview(rest("previewed", servicesUrl + "/quote", true)).body());
		// SEEN holds the GOOGL request: no SOAPAction, the Basic header, and a body with only the
		// mapped quote/symbol.
		assertEquals("null Basic dTpw {\"quote\":{\"symbol\":\"GOOGL\"}}", SEEN.get("/quote"));
	}

	@Test
	public void previewsASoapServiceWithAUsernameToken() throws Exception {
		// One record per row, IBM 3 and GOOGL 5, as strings because the XML reply carries text.
		assertEquals("[{\"price\":\"3\"},{\"price\":\"5\"}]", preview(soap("previewed", true)).body());
		String seen = SEEN.get("/soap");
		// The SOAPAction is quoted and no Authorization header is sent, because WS-Security
		// travels in the envelope.
		assertTrue(seen, seen.startsWith("\"urn:stock/GetQuote\" null <"));
		assertTrue(seen, seen.contains("<wsse:UsernameToken><wsse:Username>u</wsse:Username><wsse:Password>p</wsse:Password>"));
		// The header map puts the second row's token under ns:Auth, before the Body starts.
		assertTrue(seen, seen.contains("<ns:Auth><ns:token>t2</ns:token></ns:Auth></soapenv:Header><soapenv:Body><ns:GetQuote>"));
	}

	@Test
	public void reportsAFailingService() throws Exception {
		int closedPort;
		// Opening and closing a socket yields a port that is most likely unused, so a connection
		// to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// A 500 reply and a refused connection must both end as 500, with a message starting with
		// "Call of" and the URL.
		for (String url : new String[] { servicesUrl + "/fail", "http://127.0.0.1:" + closedPort + "/quote" }) {
			String message = json(preview(rest("failing", url, true)), 500).path("message").asText();
			assertTrue(message, message.startsWith("Call of " + url + " failed"));
		}
	}

	@Test
	public void registersOneRuntimeForAName() throws Exception {
		// Only the input factory is set, because register needs the output factory only for a
		// definition with a response parser.
		ExternalWSRuntimeProviderImpl provider = new ExternalWSRuntimeProviderImpl();
		provider.setInputParserFactory(new InputParserFactoryImpl());
		RestWebServiceInvokerDefinition definition = new RestWebServiceInvokerDefinition();
		definition.setName("once");
		provider.register(definition);
		// One name cannot hold two runtimes; unregister frees the name, so the third register
		// succeeds.
		assertThrows(ExternalWSRuntimeException.class, () -> provider.register(definition));
		provider.unregister("once");
		provider.register(definition);
	}
}
