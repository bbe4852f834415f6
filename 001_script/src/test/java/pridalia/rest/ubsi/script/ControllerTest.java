package pridalia.rest.ubsi.script;

import static org.junit.jupiter.api.Assertions.*;

import com.jayway.jsonpath.JsonPath;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import pridalia.ubsi.rest.Starter;

class ControllerTest extends TestBase {
	static final String CONSUMER = "{\"consumer\":{\"redis_host\":\"localhost\",\"redis_port\":%d,\"timeout\":%d}}";

	@Test
	void infoCountsCalls() {
		String path = "$.consumer_statistics['pridalia.ubsi.script'].runScript.calls";
		script(null);
		int calls = JsonPath.read(get("/controller/info"), path);
		script(null);
		String info = get("/controller/info");
		assertEquals(calls + 1, (int)JsonPath.read(info, path));
		assertEquals(System.getProperty("java.version"), JsonPath.read(info, "$.java_version"));
		assertTrue(JsonPath.<String>read(info, "$.run_path").endsWith("run"));
	}

	HttpStatus status(HttpMethod method, String url, String forwardedFor) {
		return send(method, url, null, MediaType.TEXT_PLAIN, forwardedFor).getStatusCode();
	}

	@Test
	void aclGrantsReadAndWritePerAddress() throws Exception {
		post("/controller/acl", "{\"default_auth\":\"r\",\"spec_auth\":{\"127.0.0.1\":\"rw\"}}", MediaType.APPLICATION_JSON);
		try {
			assertEquals(HttpStatus.OK, status(HttpMethod.GET, "/controller/acl", "192.0.2.1"));
			ResponseEntity<String> denied = send(HttpMethod.POST, "/controller/mockclean", null, MediaType.TEXT_PLAIN, "192.0.2.1");
			assertTrue(denied.getBody().contains("access denied"), denied.getBody());
			assertEquals(HttpStatus.OK, status(HttpMethod.POST, "/controller/mockclean", "unknown, 127.0.0.1"));
			assertNotEquals(HttpStatus.OK, status(HttpMethod.POST, "/controller/mockclean", "unknown, 192.0.2.1, 127.0.0.1"));
			Starter.startup(".");
			assertNotEquals(HttpStatus.OK, status(HttpMethod.POST, "/controller/mockclean", "192.0.2.1"));
			assertEquals("r", JsonPath.read(get("/controller/acl"), "$.default_auth"));
		} finally {
			assertEquals(HttpStatus.OK, send(HttpMethod.POST, "/controller/acl", "{\"default_auth\":\"rw\"}",
					MediaType.APPLICATION_JSON, "127.0.0.1").getStatusCode());
		}
		assertEquals(HttpStatus.OK, status(HttpMethod.POST, "/controller/mockclean", "192.0.2.1"));
	}

	//consumer参数保存后下次启动生效: Redis端口无效时register为空
	@Test
	void configAndRegister() throws Exception {
		long t = System.currentTimeMillis();
		post("/controller/config", "{\"restful\":{\"url\":\"http://test-node\",\"gateway\":true}}", MediaType.APPLICATION_JSON);
		String key = "$['http://test-node']";
		String reg = null;
		for ( int i = 0; i < 30 && (reg == null || !reg.contains("test-node")
				|| ((Number)JsonPath.read(reg, key + ".timestamp")).longValue() < t); ++i ) {
			Thread.sleep(500);
			reg = get("/controller/register");
		}
		assertTrue(JsonPath.<Boolean>read(reg, key + ".gateway"));

		post("/controller/config", String.format(CONSUMER, 1, 3), MediaType.APPLICATION_JSON);
		String config = get("/controller/config");
		assertEquals(10, (int)JsonPath.read(config, "$.consumer.timeout"));
		assertEquals(3, (int)JsonPath.read(config, "$.consumer_restart.timeout"));
		assertNotNull(JsonPath.read(config, "$.consumer_comment.timeout"));
		assertEquals("http://test-node", JsonPath.read(config, "$.restful.url"));
		try {
			Starter.startup(".");
			assertEquals(3, (int)JsonPath.read(get("/controller/config"), "$.consumer.timeout"));
			assertNull(get("/controller/register"));
		} finally {
			post("/controller/config", String.format(CONSUMER, 6379, 10), MediaType.APPLICATION_JSON);
			Starter.startup(".");
		}
	}

	@Test
	void logConfigAndFiles() {
		String file = "/controller/log/file/" + LocalDate.now() + "/ubsi.log";
		post("/controller/log/config", "{\"options\":{\"level\":\"info\"},\"consumer\":[{\"service\":\"pridalia.ubsi.script\"}]}",
				MediaType.APPLICATION_JSON);
		script(null);
		String log = get(file);
		assertTrue(log.contains("access\tpridalia.ubsi.script#runScript\tcode=0"), log);
		post("/controller/log/config", "{\"options\":{\"level\":\"error\"},\"consumer\":[{\"service\":\"pridalia.ubsi.script\"}]}",
				MediaType.APPLICATION_JSON);
		script(null);
		assertEquals(log, get(file));
		assertEquals("error", JsonPath.read(get("/controller/log/config"), "$.options.level"));
		assertEquals(LocalDate.now().toString(), JsonPath.read(get("/controller/log/files"), "$[0].name"));
		assertEquals("ubsi.log", JsonPath.read(get("/controller/log/files?dir=" + LocalDate.now()), "$[0].name"));
		post("/controller/log/config", "{\"options\":{\"level\":\"info\"},\"consumer\":[]}", MediaType.APPLICATION_JSON);
	}
}
