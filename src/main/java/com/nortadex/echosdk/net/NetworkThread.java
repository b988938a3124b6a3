/*
 * Sends a URL-encoded POST on a background thread and reports the outcome to a Handler. The caller
 * constructs it with the URL, form fields and handler, then starts it; run sends what 1 with the
 * parsed JSON, what -2 with the HTTP status, or what -1 with the exception, and closes the client
 * in finally whenever one was created.
 */
package com.nortadex.echosdk.net;

import android.os.Handler;
import android.os.Message;

import com.nortadex.echosdk.EchossLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NetworkThread extends Thread {
	private final String url;
	private final ArrayList<NameValuePair> formData;
	private final Handler handler;

	/**
	 * formData is held by reference and read again for logging, so the caller should not change it
	 * while the thread runs.
	 */
	public NetworkThread(String url, ArrayList<NameValuePair> formData, Handler handler) {
		this.url = url;
		this.formData = formData;
		this.handler = handler;
	}

	public void run() {
		// HTTPクライアントの準備
		AndroidHttpClient client = null;

		try {
			HttpPost request = new HttpPost(url);

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formData,
					"UTF-8");

			request.setEntity(entity);

			client = AndroidHttpClient.newInstance("SmartCode (Android)");

			//タイムアウト値を設定
			HttpParams httpParams = client.getParams();
			// All three limits are 10000 ms: connecting, waiting on a socket read, and waiting for
			// a pooled connection.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			ConnManagerParams.setTimeout(httpParams, 10000L);

			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// JSONデータ獲得
				HttpEntity responseData = response.getEntity();
				ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
				responseData.writeTo(byteOs);
				byteOs.flush();

				EchossLog.d("HTTP response :  "+byteOs.toString(getContentCharset(responseData)));
				EchossLog.d("FOR : "+url+":"+formData.toString());
				// A body that is not a JSON object throws JSONException here and is reported
				// through the what -1 branch.
				JSONObject result = new JSONObject(byteOs.toString(getContentCharset(responseData)));

				// Adding the request URL lets one handler serving several requests tell which
				// replied; it replaces any "url" key sent by the server.
				result.put("url", url);

				byteOs.close();

				Message message = Message.obtain(handler, 1);
				message.obj = result;
				message.sendToTarget();

			} else {
				EchossLog.d("HTTP returned :  " +response.getStatusLine().getStatusCode() +"\nFOR : "+url+":"+formData.toString());
				Message message = Message.obtain(handler, -2);
				// Any code other than 200, including 204, arrives as what -2 with the code in arg1
				// and no obj.
				message.arg1 = response.getStatusLine().getStatusCode();
				message.sendToTarget();
			}

		} catch (Exception e) {
			EchossLog.d("NetworkThread", "Error accessing book search", e);

			Message message = Message.obtain(handler, -1);
			message.obj = e;
			message.sendToTarget();
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}

	/**
	 * Uses the charset parameter of the first Content-Type element, e.g. "application/json;
	 * charset=Shift_JIS" gives "Shift_JIS"; without one it falls back to UTF-8.
	 */
	private static String getContentCharset(final HttpEntity entity) {
		final String DEFAULT_CHARSET = "UTF-8";
		String charset = null;
		Header header = entity.getContentType();
		HeaderElement[] elements = header.getElements();
		if (elements != null && elements.length > 0
				&& elements[0].getParameterByName("charset") != null) {
			charset = elements[0].getParameterByName("charset").getValue();
		}
		if (charset == null) {
			charset = DEFAULT_CHARSET;
		}
		return charset;
	}
}
