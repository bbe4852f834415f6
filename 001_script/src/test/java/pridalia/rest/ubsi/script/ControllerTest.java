/*
 * Exercises the /controller endpoints of the running app, using the TestBase helpers and raw
 * sockets. The tests cover call statistics in /controller/info, address-based access control,
 * consumer config together with the register, and log settings and files. Several tests change a
 * persisted setting and then call Starter.startup to check what a restart keeps. The changed
 * setting is put back in a finally block, so later tests on the same shared server and container
 * see the usual values again.
 */
package pridalia.rest.ubsi.script;

import static org.junit.jupiter.api.Assertions.*;

import com.jayway.jsonpath.JsonPath;

import java.net.InetAddress;
import java.net.Socket;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

import pridalia.ubsi.rest.Starter;

class ControllerTest extends TestBase {
	/**
	 * The first %d is redis_port and the second is timeout: configAndRegister fills in port 1 and
	 * timeout 3 to cut off Redis, then 6379 and 10 to restore it.
	 */
	static final String CONSUMER = "{\"consumer\":{\"redis_host\":\"localhost\",\"redis_port\":%d,\"timeout\":%d}}";

	@Test
	void infoCountsCalls() {
		// The path reads the runScript call counter, which is kept per service and per entry.
		String path = "$.consumer_statistics['pridalia.ubsi.script'].runScript.calls";
		// This first call makes sure the runScript counter exists before it is read as the
		// baseline.
		script(null);
		int calls = JsonPath.read(get("/controller/info"), path);
		script(null);
		String info = get("/controller/info");
		// The second call must raise the count by exactly one, so a baseline of 4 must read 5
		// here.
		assertEquals(calls + 1, (int)JsonPath.read(info, path));
		assertEquals(System.getProperty("java.version"), JsonPath.read(info, "$.java_version"));
		assertTrue(JsonPath.<String>read(info, "$.run_path").endsWith("run"));
	}

	/**
	 * This is the random port Spring chose for the test server; request() connects to it directly.
	 */
	@LocalServerPort
	int port;

	//从本机的某一地址发出请求, 返回响应
	String request(String from, String line, String forwardedFor) throws Exception {
		// Binding the local end to `from` with port 0 (any free port) lets the test choose which
		// loopback source address the server sees.
		try ( Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(from), 0) ) {
			// Sends a minimal HTTP/1.0 request with an empty body and an optional X-Forwarded-For
			// header; the final blank line ends the headers.
			socket.getOutputStream().write((line + " HTTP/1.0\r\nContent-Length: 0\r\n"
					+ (forwardedFor != null ? "X-Forwarded-For: " + forwardedFor + "\r\n" : "") + "\r\n").getBytes());
			// The reply is read until the server closes the connection, so the returned text
			// starts with the status line.
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	//按连接的地址授权: 不看客户端的转发头, 哈希值相同的地址(127.0.1.226与127.0.0.1)不混同
	@Test
	void aclGrantsReadAndWritePerAddress() throws Exception {
		post("/controller/acl", "{\"default_auth\":\"r\",\"spec_auth\":{\"localhost\":\"rw\"}}", MediaType.APPLICATION_JSON);
		try {
			// Under the default "r", reads are allowed from any address.
			assertTrue(request("127.0.0.2", "GET /controller/acl", null).startsWith("HTTP/1.1 200"));
			assertTrue(request("127.0.0.2", "POST /controller/mockclean", null).contains("access denied"));
			assertTrue(request("127.0.0.2", "POST /controller/mockclean", "127.0.0.1").contains("access denied"));
			assertTrue(request("127.0.1.226", "POST /controller/mockclean", null).contains("access denied"));
			assertTrue(request("127.0.0.1", "POST /controller/mockclean", "192.0.2.1").startsWith("HTTP/1.1 200"));
			// After a restart the ACL must still hold: the denial and the default "r" are both
			// checked again.
			Starter.startup(".");
			assertTrue(request("127.0.0.2", "POST /controller/mockclean", null).contains("access denied"));
			assertEquals("r", JsonPath.read(get("/controller/acl"), "$.default_auth"));
		} finally {
			// This runs even when an assertion fails, so other tests can still POST from any
			// address.
			assertEquals(HttpStatus.OK, post("/controller/acl", "{\"default_auth\":\"rw\"}", MediaType.APPLICATION_JSON).getStatusCode());
		}
		// Once default_auth is back to rw, a POST from a non-localhost address succeeds again.
		assertTrue(request("127.0.0.2", "POST /controller/mockclean", null).startsWith("HTTP/1.1 200"));
	}

	//consumer参数保存后下次启动生效: Redis端口无效时register为空
	@Test
	void configAndRegister() throws Exception {
		// t is taken before the config change; the loop below waits for a register entry stamped
		// no earlier than t.
		long t = System.currentTimeMillis();
		post("/controller/config", "{\"restful\":{\"url\":\"http://test-node\",\"gateway\":true}}", MediaType.APPLICATION_JSON);
		String key = "$['http://test-node']";
		String reg = null;
		// Polls up to 30 times, 500 ms apart (about 15 s), until the register holds test-node with
		// a timestamp of at least t; an entry left over from an earlier run does not count.
		for ( int i = 0; i < 30 && (reg == null || !reg.contains("test-node")
				|| ((Number)JsonPath.read(reg, key + ".timestamp")).longValue() < t); ++i ) {
			Thread.sleep(500);
			reg = get("/controller/register");
		}
		assertTrue(JsonPath.<Boolean>read(reg, key + ".gateway"));

		// Port 1 is meant to be unreachable, so that after the restart no register can be read.
		post("/controller/config", String.format(CONSUMER, 1, 3), MediaType.APPLICATION_JSON);
		String config = get("/controller/config");
		// The running value stays 10 while consumer_restart shows the saved 3, because consumer
		// settings are expected to apply only after a restart.
		assertEquals(10, (int)JsonPath.read(config, "$.consumer.timeout"));
		assertEquals(3, (int)JsonPath.read(config, "$.consumer_restart.timeout"));
		assertNotNull(JsonPath.read(config, "$.consumer_comment.timeout"));
		assertEquals("http://test-node", JsonPath.read(config, "$.restful.url"));
		try {
			Starter.startup(".");
			assertEquals(3, (int)JsonPath.read(get("/controller/config"), "$.consumer.timeout"));
			// With Redis unreachable, the register request is expected to return an empty body,
			// which get() turns into null.
			assertNull(get("/controller/register"));
		} finally {
			// Restores the working Redis port and timeout, then restarts so later tests run
			// against Redis again.
			post("/controller/config", String.format(CONSUMER, 6379, 10), MediaType.APPLICATION_JSON);
			Starter.startup(".");
		}
	}

	@Test
	void logConfigAndFiles() throws Exception {
		// The file path is the date folder (LocalDate.now() in ISO form) followed by ubsi.log.
		String file = "/controller/log/file/" + LocalDate.now() + "/ubsi.log";
		// No entry is given, so access logging covers every entry of the script service.
		post("/controller/log/config", "{\"options\":{\"level\":\"info\"},\"consumer\":[{\"service\":\"pridalia.ubsi.script\"}]}",
				MediaType.APPLICATION_JSON);
		script(null);
		String log = get(file);
		// The access line for runScript with code 0 must appear; the whole log is passed as the
		// failure message.
		assertTrue(log.contains("access\tpridalia.ubsi.script#runScript\tcode=0"), log);
		// At level error the info-level access line is filtered out, so the next call must leave
		// the file unchanged.
		post("/controller/log/config", "{\"options\":{\"level\":\"error\"},\"consumer\":[{\"service\":\"pridalia.ubsi.script\"}]}",
				MediaType.APPLICATION_JSON);
		script(null);
		assertEquals(log, get(file));
		assertEquals("error", JsonPath.read(get("/controller/log/config"), "$.options.level"));
		// The root listing is expected to show today's folder first, and that folder to hold
		// ubsi.log.
		assertEquals(LocalDate.now().toString(), JsonPath.read(get("/controller/log/files"), "$[0].name"));
		assertEquals("ubsi.log", JsonPath.read(get("/controller/log/files?dir=" + LocalDate.now()), "$[0].name"));
		// %2E%2E is an encoded "..", sent over a raw socket so the client cannot rewrite it; a
		// path leading out of the log folder must be refused.
		assertTrue(request("127.0.0.1", "GET /controller/log/file/%2E%2E/pridalia.ubsi.consumer.json", null).contains("access denied"));
		assertTrue(get("/controller/log/files?dir=..").contains("access denied"));
		// Puts back level info and an empty consumer list, which turns access logging off again.
		post("/controller/log/config", "{\"options\":{\"level\":\"info\"},\"consumer\":[]}", MediaType.APPLICATION_JSON);
	}
}
