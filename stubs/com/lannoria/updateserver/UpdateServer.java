/*
 * Stand-in for the game's update server: a small HTTP server on 127.0.0.1. A GET of CHECK_PATH
 * with GameID, nowVer and channelId answers {"ret":0} when nowVer is the latest version, else
 * ret 1 (2 when forced) with the url of the APK, which it serves itself.
 */
package com.lannoria.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

	public static final String CHECK_PATH = "/check";

	private final HttpServer server;

	public UpdateServer(int port, final String latestVersion, final File apk, final boolean isForced)
			throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(CHECK_PATH, new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = new HashMap<String, String>();
				String raw = exchange.getRequestURI().getRawQuery();
				for (String pair : raw == null ? new String[0] : raw.split("&")) {
					int i = pair.indexOf('=');
					if (i > 0) {
						query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
					}
				}
				if (!query.containsKey("GameID") || !query.containsKey("channelId")) {
					send(exchange, 400, "missing GameID or channelId".getBytes("UTF-8"));
				} else if (latestVersion.equals(query.get("nowVer"))) {
					send(exchange, 200, "{\"ret\":0}".getBytes("UTF-8"));
				} else {
					String body = "{\"ret\":" + (isForced ? 2 : 1) + ",\"url\":\"" + getUrl("/" + apk.getName()) + "\"}";
					send(exchange, 200, body.getBytes("UTF-8"));
				}
			}
		});
		server.createContext("/" + apk.getName(), new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, 200, Files.readAllBytes(apk.toPath()));
			}
		});
		server.start();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public String getUrl(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}
}
