// Stand-in for the TOP Android SDK's client (no registry serves that SDK). It posts the call's method,
// fields, parameters and app key to the affiliate gateway over HTTP and parses the JSON reply:
// an error_response goes to onError, an I/O or parse failure to onException, anything else to onComplete.
// With async the call runs on its own thread and the listener is called back on the caller's looper.
package com.taobao.top.android;

import android.os.Handler;
import android.os.Looper;

import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TopAndroidClient {
	static final String GATEWAY = "http://gw.api.taobao.com/router/rest";
	private static final Map<String, TopAndroidClient> clients = new HashMap<String, TopAndroidClient>();
	private final String appKey;

	private TopAndroidClient(String appKey) {
		this.appKey = appKey;
	}

	public static synchronized TopAndroidClient getAndroidClientByAppKey(String appKey) {
		TopAndroidClient client = clients.get(appKey);
		if (client == null) {
			client = new TopAndroidClient(appKey);
			clients.put(appKey, client);
		}
		return client;
	}

	/**
	 * userId is ignored in this stub, and the form carries no signature or timestamp, which the
	 * TOP gateway protocol requires of every call.
	 */
	public void api(final TopParameters params, Long userId, final TopApiListener listener, boolean async) {
		if (!async) {
			deliver(call(params), listener);
			return;
		}
		final Looper looper = Looper.myLooper();
		new Thread() {
			@Override
			public void run() {
				final Object result = call(params);
				if (looper == null) {
					deliver(result, listener);
				} else {
					new Handler(looper).post(new Runnable() {
						@Override
						public void run() {
							deliver(result, listener);
						}
					});
				}
			}
		}.start();
	}

	// the parsed reply, or the exception that stopped the call
	private Object call(TopParameters params) {
		try {
			Map<String, String> form = new HashMap<String, String>(params.getParams());
			form.put("method", params.getMethod());
			form.put("fields", params.getFields());
			form.put("app_key", appKey);
			form.put("format", "json");
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : form.entrySet()) {
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(GATEWAY).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				reply.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			return e;
		}
	}

	private static void deliver(Object result, TopApiListener listener) {
		if (result instanceof Exception) {
			listener.onException((Exception) result);
			return;
		}
		JSONObject json = (JSONObject) result;
		JSONObject error = json.optJSONObject("error_response");
		if (error != null) {
			listener.onError(new ApiError(error));
		} else {
			listener.onComplete(json);
		}
	}
}
