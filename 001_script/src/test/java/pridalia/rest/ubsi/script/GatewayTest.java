/*
 * Tests the /request gateway, which takes a UBSI call written as XML, and the mock endpoints under
 * /controller/mock. REQUEST calls runScript with the script name, a map holding one value of each
 * XML type, and a list that ends up as the roles, plus a data_owner header. The tests check the
 * echoed result as XML, as XML with CDATA, and as JSON. enableGateway runs before each test
 * because one test switches the gateway off.
 */
package pridalia.rest.ubsi.script;

import static org.junit.jupiter.api.Assertions.*;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class GatewayTest extends TestBase {
	/**
	 * PARAMS must come back unchanged, so the order of the tags and their text (byte ff, bytes "a0
	 * b1 c2", the pattern flags) has to survive decoding and encoding again.
	 */
	static final String PARAMS = "<map><str>null</str><null/><str>bool</str><bool>true</bool>"
			+ "<str>byte</str><byte>ff</byte><str>int</str><int>1234</int><str>long</str><long>123456789012</long>"
			+ "<str>bigint</str><bigint>123456789012345678901234567890</bigint><str>double</str><double>1.23</double>"
			+ "<str>bignum</str><bignum>1.2345678901234567890123</bignum><str>bytes</str><bytes>a0 b1 c2</bytes>"
			+ "<str>array</str><array><int>1</int><str>a</str></array><str>list</str><list><long>2</long></list>"
			+ "<str>set</str><set><str>s</str><double>0.5</double></set><str>id</str><id>5f1d7a3b9c8e4a2b1c0d9e8f</id>"
			+ "<str>pattern</str><pattern flags=\"2\">^H.*T$</pattern></map>";
	/**
	 * The params are positional: the script name "job", then the PARAMS map, then the list the
	 * result reports as roles.
	 */
	static final String REQUEST = "<ubsi service=\"pridalia.ubsi.script\" entry=\"runScript\" timeout=\"5\">"
			+ "<header><data_owner><str>org9</str></data_owner></header>"
			+ "<params><str>job</str>" + PARAMS + "<list><str>r1</str></list></params></ubsi>";

	@BeforeEach
	void enableGateway() {
		post("/controller/config", "{\"restful\":{\"gateway\":true}}", MediaType.APPLICATION_JSON);
	}

	String request(String query, String body) {
		// The body is posted as text/xml; the query string picks output options such as ?xml,
		// ?cdata or ?help.
		return post("/request" + query, body, MediaType.TEXT_XML).getBody();
	}

	@Test
	void refusesUntilEnabledAndInvalidBody() {
		post("/controller/config", "{\"restful\":{\"gateway\":false}}", MediaType.APPLICATION_JSON);
		// With the gateway off the real request is refused, yet ?help still answers with a request
		// template.
		assertTrue(request("", REQUEST).contains("Restful API Gateway not enabled"));
		assertTrue(request("?help", "x").startsWith("<ubsi service=\"SERVICE_NAME\""));
		enableGateway();
		// The root element must be ubsi; a request root is refused as invalid.
		assertTrue(request("", "<request service=\"a\" entry=\"b\"/>").contains("invalid xml request in body"));
	}

	@Test
	void requestCarriesTypedValues() {
		String xml = request("?xml", REQUEST);
		// With ?xml the result keeps the exact types, so PARAMS must appear word for word after
		// <str>params</str>.
		assertTrue(xml.contains("<str>params</str>" + PARAMS), xml);
		assertTrue(xml.contains("<str>roles</str><list><str>r1</str></list>"), xml);
		assertTrue(xml.contains("<str>data_owner</str><str>org9</str>"), xml);
		// ?cdata wraps every string, keys included, in a CDATA section.
		assertTrue(request("?xml&cdata", REQUEST).contains("<str><![CDATA[data_owner]]></str><str><![CDATA[org9]]></str>"));
		String json = request("", REQUEST);
		// In JSON the Pattern becomes an object whose pattern field holds the regex text.
		assertEquals("^H.*T$", JsonPath.read(json, "$.params.pattern.pattern"));
		assertEquals("job", JsonPath.read(json, "$.script"));
	}

	@Test
	void mocksAnswerCalls() {
		// A mock answers a call without reaching the container: the /script/hello call below gets
		// "mocked" as its data.
		post("/controller/mock/pridalia.ubsi.script/runScript", "<str>mocked</str>", MediaType.TEXT_XML);
		post("/controller/mock/svc/a", "<map><str>k</str><int>5</int></map>", MediaType.TEXT_XML);
		post("/controller/mock/svc/b", "<null/>", MediaType.TEXT_XML);
		// Filtering by service lists only that service's mocked entries, in the order they were
		// added.
		assertEquals(Map.of("svc", List.of("a", "b")), rest.getForObject("/controller/mocked?service=svc", Map.class));
		assertEquals("{\"k\":5}", get("/controller/mocked/svc/a"));
		assertTrue(get("/controller/mocked/svc/a?xml").endsWith("<map><str>k</str><int>5</int></map>"));
		// The gateway serves the map mock as JSON.
		assertEquals("{\"k\":5}", request("", "<ubsi service=\"svc\" entry=\"a\"/>"));
		assertEquals("mocked", script(null).get("data"));

		// Clearing one entry leaves svc with only b; clearing svc removes the whole service; a
		// bare mockclean removes all mocks.
		post("/controller/mockclean/svc/a", null, MediaType.TEXT_XML);
		assertEquals(Map.of("svc", List.of("b"), "pridalia.ubsi.script", List.of("runScript")),
				rest.getForObject("/controller/mocked", Map.class));
		post("/controller/mockclean/svc", null, MediaType.TEXT_XML);
		assertEquals(Map.of("pridalia.ubsi.script", List.of("runScript")), rest.getForObject("/controller/mocked", Map.class));
		post("/controller/mockclean", null, MediaType.TEXT_XML);
		assertEquals(Map.of(), rest.getForObject("/controller/mocked", Map.class));
	}
}
