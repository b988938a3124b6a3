/*
 * Wraps one DefaultHttpClient per instance and exposes only its parameters, request execution and
 * shutdown. newInstance writes the user agent into that client's own params, so every request the
 * instance executes afterwards carries it.
 */
package com.nortadex.echosdk.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The HTTP client NetworkThread posts with: hands the work to httpclient's DefaultHttpClient.
 */
@SuppressWarnings("deprecation")
class AndroidHttpClient {

	private final DefaultHttpClient client = new DefaultHttpClient();

	/** A client that sends the given user agent. */
	static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient httpClient = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
		return httpClient;
	}

	HttpParams getParams() {
		return client.getParams();
	}

	HttpResponse execute(HttpUriRequest request) throws IOException {
		// Any IOException from the transport reaches the caller unchanged.
		return client.execute(request);
	}

	/** Closes the client: shuts its connection manager down. */
	void close() {
		// Shutting down the connection manager releases its pooled connections, and close does
		// nothing else to the client.
		client.getConnectionManager().shutdown();
	}
}
