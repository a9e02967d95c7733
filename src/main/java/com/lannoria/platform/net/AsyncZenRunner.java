/*
 * Sends one HTTP request on a new thread and hands the response body or the failure to a
 * RequestListener. request encodes the parameters and calls openUrl, which puts them in the URL
 * for GET or in a form body for POST, and returns the body as UTF-8 text. Both listener methods
 * run on that worker thread, not on the UI thread.
 */
package com.lannoria.platform.net;

import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在子线程中发送HTTP请求
 */
public class AsyncZenRunner {

	public static void request(final String url, final NetworkParameters params,
			final String httpMethod, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(openUrl(url, params.encodeUrl(), httpMethod));
				} catch (ZenException e) {
					listener.onError(e);
				}
			}
		}.start();
	}

	private static String openUrl(String url, String query, String httpMethod) throws ZenException {
		boolean isPost = "POST".equals(httpMethod);
		if (!isPost && query.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(httpMethod);
			if (isPost) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// Any status other than 200, other 2xx codes included, fails with that status as the
			// error code and the server's reason text as the message.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new ZenException(code, conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			// Connection and read failures become a ZenException with code -1 that carries the
			// IOException's text.
			throw new ZenException(e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
