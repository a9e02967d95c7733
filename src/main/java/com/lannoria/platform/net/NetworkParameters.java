/*
 * Collects query parameters in the order they are added, each key and value percent-encoded by
 * Uri.Builder; a repeated key is kept each time.
 */
package com.lannoria.platform.net;

import android.net.Uri;

/**
 * 按添加顺序保存的请求参数
 */
public class NetworkParameters {

	private final Uri.Builder builder = new Uri.Builder();

	public void add(String key, String value) {
		builder.appendQueryParameter(key, value);
	}

	public void add(String key, int value) {
		add(key, String.valueOf(value));
	}

	public String encodeUrl() {
		String query = builder.build().getEncodedQuery();
		// With no parameters getEncodedQuery is null, so the result is "".
		return query == null ? "" : query;
	}
}
