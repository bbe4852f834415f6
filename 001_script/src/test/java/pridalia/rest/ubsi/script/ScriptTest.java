/*
 * Tests /script/hello through TestBase.script. The token header decides which roles and data owner
 * go with the call, and an unknown or missing token runs the script anonymously. A repeated token
 * must not be checked again, and when there is no route the call must fail with a route error,
 * whatever token is sent.
 */
package pridalia.rest.ubsi.script;

import static org.junit.jupiter.api.Assertions.*;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import pridalia.ubsi.rest.Starter;

class ScriptTest extends TestBase {
	@Test
	void runsScriptAsTokenUser() {
		Map<?, ?> res = script("token-alice");
		assertEquals(0, res.get("code"));
		// token-alice is expected to map to roles admin and developer and data owner sales; the
		// script echoes its name and body along with them.
		assertEquals(Map.of("script", "hello", "params", "{\"a\":1}", "roles", List.of("admin", "developer"),
				"data_owner", "sales"), res.get("data"));
	}

	@Test
	void runsScriptAnonymouslyWithoutKnownToken() {
		for ( String token : new String[] {null, "token-unknown"} ) {
			Map<?, ?> data = (Map<?, ?>)script(token).get("data");
			// An anonymous call gets an empty role list and no data owner.
			assertEquals(List.of(), data.get("roles"));
			assertNull(data.get("data_owner"));
		}
	}

	/**
	 * Reads how many checkToken calls the consumer has made so far.
	 */
	long checkTokenCalls() {
		return ((Number)JsonPath.read(get("/controller/info"),
				"$.consumer_statistics['pridalia.ubsi.script'].checkToken.calls")).longValue();
	}

	@Test
	void cachesToken() {
		script("token-bob");
		// The second call with the same token must be served from the cache, so the checkToken
		// count stays the same.
		long calls = checkTokenCalls();
		Map<?, ?> data = (Map<?, ?>)script("token-bob").get("data");
		assertEquals(List.of("reader"), data.get("roles"));
		assertEquals(calls, checkTokenCalls());
	}

	//无路由时, 检查token(同步)和调用脚本(异步)都返回错误; 路由表在重启后保持
	@Test
	void answersErrorWithoutRouteAndKeepsRouteTable() throws Exception {
		String router = get("/controller/router");
		// An empty route table removes every route, including the one to the script service.
		post("/controller/router", "[]", MediaType.APPLICATION_JSON);
		try {
			for ( String token : new String[] {null, "token-unknown"} ) {
				Map<?, ?> res = script(token);
				assertNotEquals(0, res.get("code"));
				assertEquals("no route to service pridalia.ubsi.script", res.get("data"));
			}
			// The restart must keep the empty table.
			Starter.startup(".");
			assertEquals("[]", get("/controller/router"));
		} finally {
			// Puts back the saved table so the final call and later tests can reach the container
			// again.
			post("/controller/router", router, MediaType.APPLICATION_JSON);
		}
		assertEquals(0, script(null).get("code"));
	}
}
