/*
 * Stand-in for the SDK vendor's auth and log server (the test server that
 * EchossManager reaches through the echoss.testServer setting). The real server can't be had.
 *
 * - POST /auth/auth/SB4010.action, the licence check: always refuses. It answers that no app is
 *   registered for the service code, so the SDK reports A002.
 * - POST /log/log/SL0010.action, the touch log: keeps each record, prints it as a line of its
 *   form fields as received, and answers {"resCd":"0000"}.
 * - anything else: 404.
 *
 * Run: java stubs/VendorServer.java PORT   (listens on 127.0.0.1)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VendorServer {

	static final String AUTH_PATH = "/auth/auth/SB4010.action";
	static final String LOG_PATH = "/log/log/SL0010.action";

	/** A request the server took: its path and its form fields. */
	public record Request(String path, Map<String, String> fields) { }

	/** Each auth request and log record, in the order received. */
	public final BlockingQueue<Request> received = new LinkedBlockingQueue<>();

	private final HttpServer server;

	private VendorServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static VendorServer start(int port) throws IOException {
		VendorServer vendorServer = new VendorServer(port);
		vendorServer.server.start();
		return vendorServer;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean post = exchange.getRequestMethod().equals("POST");
		String reply;
		if (post && path.equals(AUTH_PATH)) {
			reply = "{\"resCd\":\"0000\",\"result\":{\"rec\":[]}}";
		} else if (post && path.equals(LOG_PATH)) {
			System.out.println(body);
			reply = "{\"resCd\":\"0000\"}";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		received.add(new Request(path, parseForm(body)));
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	public static void main(String[] args) throws IOException {
		VendorServer vendorServer = start(Integer.parseInt(args[0]));
		System.out.println("VendorServer listening on 127.0.0.1:" + vendorServer.port());
	}
}
