// Stands in for the organisation's upload server on HTTP 8080 (/chatPic, /audio, /picVideo, /picLive, /head): keeps each upload on disk and serves it back.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * A POST carries one file as multipart/form-data; it is kept under the name the address gives
 * (?md5=name), or else a new one. The answer is what the app parses:
 * {"uploadFile_response":{"result":"success","file_id":url}}, where url (http://host:8080/path/name)
 * serves the file back on GET; a picture sent to /chatPic or /head also gets a thumbnail at most
 * 200 px wide and high (thumbnail_id, thumbnail_width, thumbnail_height). A request without a file,
 * or a picture that is none, answers {"result":"fail","reason":...}.
 */
final class Uploads implements HttpHandler {
	static final String[] PATHS = { "/chatPic", "/audio", "/picVideo", "/picLive", "/head" };
	private static final int THUMB_SIZE = 200;

	private final File dir;
	private final AtomicInteger count = new AtomicInteger();

	Uploads() throws IOException {
		dir = Files.createTempDirectory("uploads").toFile();
	}

	void register(HttpServer http) {
		for (String path : PATHS) {
			http.handle(path, this);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String context = exchange.getHttpContext().getPath();
		if ("GET".equals(exchange.getRequestMethod())) {
			serve(exchange, context);
			return;
		}
		byte[] body = HttpServer.body(exchange);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = contentType == null || !contentType.contains("boundary=") ? null
				: contentType.substring(contentType.indexOf("boundary=") + 9);
		Part file = boundary == null ? null : filePart(body, boundary);
		if (file == null) {
			fail(exchange, "没有上传文件");
			return;
		}
		String base = context + "/";
		String host = exchange.getRequestHeaders().getFirst("Host");
		// the name the app gives in the address (?md5=name, PublishActivity), else a new one
		String name = count.incrementAndGet() + "_" + file.name;
		for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
			if (pair.startsWith("md5=") && pair.length() > 4) {
				name = pair.substring(4);
			}
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		Map<String, Object> answer = Json.obj("result", "success", "file_id", "http://" + host + base + name);
		if ("/chatPic".equals(context) || "/head".equals(context)) {
			BufferedImage picture = ImageIO.read(new ByteArrayInputStream(file.data));
			if (picture == null) {
				fail(exchange, "不是图片");
				return;
			}
			double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(picture.getWidth(), picture.getHeight()));
			int w = Math.max(1, (int) (picture.getWidth() * scale));
			int h = Math.max(1, (int) (picture.getHeight() * scale));
			BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumb.createGraphics();
			g.drawImage(picture, 0, 0, w, h, null);
			g.dispose();
			String thumbName = "thumb_" + name.replaceAll("\\.[^.]*$", "") + ".jpg";
			ImageIO.write(thumb, "jpg", new File(dir, dirName(context) + thumbName));
			answer.put("thumbnail_id", "http://" + host + base + thumbName);
			answer.put("thumbnail_width", String.valueOf(w));
			answer.put("thumbnail_height", String.valueOf(h));
		}
		Files.write(new File(dir, dirName(context) + name).toPath(), file.data);
		HttpServer.reply(exchange, 200, "application/json", Json.write(Json.obj("uploadFile_response", answer)));
	}

	/** Each path keeps its files under its own prefix in the one folder. */
	private static String dirName(String context) {
		return context.substring(1) + "_";
	}

	private void serve(HttpExchange exchange, String context) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(context.length());
		File file = name.startsWith("/") && name.indexOf('/', 1) < 0 ? new File(dir, dirName(context) + name.substring(1)) : null;
		if (file == null || !file.isFile()) {
			HttpServer.reply(exchange, 404, "text/plain", "没有这个文件");
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		// as plain bytes: a JVM's URL.getContent() (ShowWebImageActivity) would turn image/* into an AWT image
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static void fail(HttpExchange exchange, String reason) throws IOException {
		HttpServer.reply(exchange, 200, "application/json",
				Json.write(Json.obj("uploadFile_response", Json.obj("result", "fail", "reason", reason))));
	}

	static final class Part {
		String name;
		byte[] data;
	}

	/** The first part of the body that carries a file name. */
	static Part filePart(byte[] body, String boundary) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headersStart);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes("ISO-8859-1"), headersStart);
			if (headersEnd < 0 || next < 0) {
				return null;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, "UTF-8");
			int at = headers.indexOf("filename=\"");
			if (at >= 0) {
				Part part = new Part();
				part.name = headers.substring(at + 10, headers.indexOf('"', at + 10));
				part.data = new byte[next - headersEnd - 4];
				System.arraycopy(body, headersEnd + 4, part.data, 0, part.data.length);
				return part;
			}
			start = next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
