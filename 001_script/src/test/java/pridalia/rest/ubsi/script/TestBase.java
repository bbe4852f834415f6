/*
 * Base class shared by the tests. It starts one script container on a free port and patches the
 * consumer settings file so the route points at that port. It also offers helpers to POST, to GET
 * and to call /script/hello on the server Spring starts on a random port.
 */
package pridalia.rest.ubsi.script;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import pridalia.ubsi.container.ScriptContainer;

//测试在target/run中运行程序, 使用随附的配置文件, 路由到另一端口上的替身容器
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class TestBase {
	/**
	 * Static, and checked for null, so the container is started once for all test classes in the
	 * JVM rather than once per class.
	 */
	static ServerSocket container;

	@Autowired
	TestRestTemplate rest;

	@BeforeAll
	static void startContainer() throws Exception {
		if ( container == null ) {
			// Port 0 takes any free port; the tokens file decides which tokens the container
			// knows.
			container = ScriptContainer.start(0, new File("../../../stubs/tokens.json"));
			// Copies the settings file from two levels up into the working folder, replacing each
			// "7050" with the container's real port.
			String settings = Files.readString(Paths.get("../../pridalia.ubsi.consumer.json"));
			Files.writeString(Paths.get("pridalia.ubsi.consumer.json"),
					settings.replace("7050", String.valueOf(container.getLocalPort())));
		}
	}

	ResponseEntity<String> post(String url, String body, MediaType type) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(type);
		// exchange returns the whole ResponseEntity, so callers can check the status as well as
		// the body.
		return rest.exchange(url, HttpMethod.POST, new HttpEntity<String>(body, headers), String.class);
	}

	String get(String url) {
		// Returns the body as text; an empty body gives null.
		return rest.getForObject(url, String.class);
	}

	Map<?, ?> script(String token) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_PLAIN);
		// When there is no token the header is left out, so the call is anonymous.
		if ( token != null )
			headers.set("token", token);
		// The body is always {"a":1}, and the JSON reply becomes a Map with code and data.
		return rest.postForObject("/script/hello", new HttpEntity<String>("{\"a\":1}", headers), Map.class);
	}
}
