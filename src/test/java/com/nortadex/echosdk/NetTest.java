/*
 * Tests NetworkThread and NetworkCheck against a local JDK HttpServer. post starts one
 * NetworkThread for a path and returns a copy of the message its Handler received. The server
 * echoes the posted form and answers with a JSON content type, without one, or with 404, so each
 * kind of reply can be matched to a message code.
 */
package com.nortadex.echosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;

import com.nortadex.echosdk.net.NetworkCheck;
import com.nortadex.echosdk.net.NetworkThread;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

public class NetTest extends SdkTestCase {

	private Message post(HttpServer http, String path) throws Exception {
		Message[] reply = new Message[1];
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Message.obtain copies the message, because the looper recycles the original once
				// handleMessage returns.
				reply[0] = Message.obtain(message);
			}
		};
		ArrayList<NameValuePair> form = new ArrayList<>();
		// A non-ASCII value shows that the form is sent as UTF-8, percent-encoded.
		form.add(new BasicNameValuePair("svcCd", "東京"));
		new NetworkThread("http://127.0.0.1:" + http.getAddress().getPort() + path, form, handler).start();
		awaitReply();
		return reply[0];
	}

	@Test
	public void networkThreadReportsTheReply() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			// The reply carries its own url field, and the assertion below shows that the client
			// replaces it with the URL it posted to.
			byte[] body = ("{\"form\":\"" + form + "\",\"url\":\"theirs\"}").getBytes("UTF-8");
			if (path.equals("/json")) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			Message ok = post(http, "/json");
			// what is 1 for a JSON reply, -2 for an HTTP error status (with the status in arg1),
			// and -1 for a reply without a JSON content type.
			assertEquals(1, ok.what);
			JSONObject result = (JSONObject) ok.obj;
			assertEquals("svcCd=%E6%9D%B1%E4%BA%AC", result.getString("form"));
			assertEquals("http://127.0.0.1:" + http.getAddress().getPort() + "/json", result.getString("url"));

			Message status = post(http, "/missing");
			assertEquals(-2, status.what);
			assertEquals(404, status.arg1);

			Message noContentType = post(http, "/plain");
			assertEquals(-1, noContentType.what);
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void networkIsAvailableOverWifiOrMobile() {
		setNetwork(true, false);
		assertTrue(NetworkCheck.isAvailable(app));
		setNetwork(false, true);
		assertTrue(NetworkCheck.isAvailable(app));
		setNetwork(false, false);
		assertFalse(NetworkCheck.isAvailable(app));
	}
}
