// Stands in for the organisation's HTTP servers (ports 8080 and 8081) on this machine: one small server per port on 127.0.0.1; each area registers the paths it answers.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plain HTTP server on one port. {@link #handle} registers a path (and the paths below it);
 * {@link #form} reads a request's form fields and {@link #reply} answers with text.
 */
final class HttpServer {
	private final com.sun.net.httpserver.HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	HttpServer(int port) throws IOException {
		server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.start();
	}

	void handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** The fields of the query string and of an application/x-www-form-urlencoded body. */
	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			parse(query, fields);
		}
		parse(new String(body(exchange), "UTF-8"), fields);
		return fields;
	}

	private static void parse(String text, Map<String, String> fields) throws UnsupportedEncodingException {
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
