// Stands in for the organisation's content servers: notices, shares, knowledge and exams on HTTP 8081 (/BOC/UploadFile, /BOC/UploadContent, /portal/UploadContent, /app/GetContent, /EXAM_ADM/PaperServlet), the 图文推送 web pages on HTTP 8080 (/sjzb/index.php/home/index/index, .../detail, .../searchDataReport.html and the pages' picture upload .../uploadImg, also under /testsjzb and /sjzb/index.php/Home/Index) and the IM requests of a share (code -113) and of marking an item read (54).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

/**
 * Keeps what is published: pictures uploaded to /BOC/UploadFile (answered with their id), and the
 * contents posted to UploadContent (answered as {"uploadContent_response":{"result":"success",
 * "content_id":id}}). A notice (INFORM) is "1|pages|0|0|0\ttext\tid#width#height|..."; a share
 * (SHARE) is its text, which its -113 packet then completes. The 图文推送 page lists the notices,
 * newest first, each linking to a page with its text and pictures; the search page lists those
 * whose text holds the keyword. The list page asks the app for a picture (its
 * "#uploadImgByClient" link); the picture the app posts is kept with the published ones.
 */
final class Notices {
	static final byte SHARE = -113, READ = 54;

	static final class Content {
		String id, type, text = "", title = "", author = "";
		/** A notice's picture ids; a share's picture file names. */
		final List<String> pictures = new ArrayList<String>();
	}

	private final Data data;
	private final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
	private final Map<String, Content> contents = new LinkedHashMap<String, Content>();
	/** "userId\ttype\tid" of what each user has read. */
	final Set<String> reads = new HashSet<String>();

	Notices(Data data) {
		this.data = data;
	}

	void register(HttpServer http8081, HttpServer http8080) {
		http8081.handle("/BOC/UploadFile", this::picture);
		http8081.handle("/BOC/UploadContent", this::content);
		http8081.handle("/portal/UploadContent", this::content);
		http8081.handle("/app/GetContent", this::knowledge);
		http8081.handle("/EXAM_ADM/PaperServlet", this::exam);
		http8080.handle("/sjzb/index.php/home/index/", this::page);
		http8080.handle("/testsjzb/index.php/home/index/", this::page);
		http8080.handle("/sjzb/index.php/Home/Index/", this::page);
	}

	/** POST: one picture as multipart/form-data, answered with its id; GET .../id: the picture. */
	private synchronized void picture(HttpExchange exchange) throws IOException {
		if ("GET".equals(exchange.getRequestMethod())) {
			byte[] picture = pictures.get(exchange.getRequestURI().getPath().substring("/BOC/UploadFile/".length()));
			if (picture == null) {
				HttpServer.reply(exchange, 404, "text/plain", "没有这张图片");
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, picture.length);
			OutputStream out = exchange.getResponseBody();
			out.write(picture);
			out.close();
			return;
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = HttpServer.body(exchange);
		Uploads.Part file = contentType == null || !contentType.contains("boundary=") ? null
				: Uploads.filePart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
		if (file == null) {
			HttpServer.reply(exchange, 400, "text/plain", "没有上传文件");
			return;
		}
		HttpServer.reply(exchange, 200, "text/plain", keep(file.data));
	}

	private synchronized void content(HttpExchange exchange) throws IOException {
		Map<String, String> form = HttpServer.form(exchange);
		String text = form.get("content");
		Map<String, Object> answer;
		if (text == null || text.isEmpty()) {
			answer = Json.obj("result", "fail", "reason", "内容为空");
		} else {
			Content c = new Content();
			c.id = String.valueOf(60001 + contents.size());
			c.type = form.get("content_type");
			c.text = text;
			if ("INFORM".equals(c.type)) {
				String[] f = text.split("\t", -1);
				c.text = f.length > 1 ? f[1] : "";
				for (String picture : f.length > 2 && !f[2].isEmpty() ? f[2].split("\\|") : new String[0]) {
					c.pictures.add(picture.split("#")[0]);
				}
			}
			contents.put(c.id, c);
			answer = Json.obj("result", "success", "content_id", c.id);
		}
		HttpServer.reply(exchange, 200, "application/json", Json.write(Json.obj("uploadContent_response", answer)));
	}

	/** A share's packet: "state\tcontent_id\tpictures\tP\t\t\ttitle\t\ttext". */
	synchronized String share(Data.User user, String[] f) {
		Content c = contents.get(f[1]);
		if (c == null || !"SHARE".equals(c.type)) {
			return "F\t分享不存在";
		}
		c.author = user.name;
		c.title = f[6];
		for (String picture : f[2].isEmpty() ? new String[0] : f[2].split("\\|")) {
			c.pictures.add(picture);
		}
		return "S\t" + c.id;
	}

	/** "type\tid": the user has read it. */
	synchronized String read(Data.User user, String[] f) {
		boolean known = "KNOWLEDGE".equals(f[0]) ? data.knowledge.containsKey(f[1]) : contents.containsKey(f[1]);
		if (!known) {
			return "F\t没有这条内容";
		}
		reads.add(user.id + "\t" + f[0] + "\t" + f[1]);
		return "S\t" + f[0] + "\t" + f[1];
	}

	/** content_id "id:Q" (the question) or "id:A" (the answer), content_type KNOWLEDGE. */
	private void knowledge(HttpExchange exchange) throws IOException {
		Map<String, String> form = HttpServer.form(exchange);
		String[] key = String.valueOf(form.get("content_id")).split(":");
		Data.Knowledge k = "KNOWLEDGE".equals(form.get("content_type")) && key.length == 2 ? data.knowledge.get(key[0]) : null;
		Map<String, Object> answer;
		if (k == null || !("Q".equals(key[1]) || "A".equals(key[1]))) {
			answer = Json.obj("result", "fail", "reason", "没有这条知识");
		} else {
			answer = Json.obj("result", "success", "content", "Q".equals(key[1]) ? k.question : k.answer);
		}
		HttpServer.reply(exchange, 200, "application/json", Json.write(answer));
	}

	/** ?exam_id=&user_id=: the paper for that user. */
	private void exam(HttpExchange exchange) throws IOException {
		Map<String, String> form = HttpServer.form(exchange);
		Data.Exam e = data.exams.get(form.get("exam_id"));
		Data.User u = data.users.get(form.get("user_id"));
		if (e == null || u == null) {
			HttpServer.reply(exchange, 404, "text/html", "<html><body>没有这份试卷</body></html>");
			return;
		}
		StringBuilder html = new StringBuilder("<html><head><title>" + esc(e.title) + "</title></head><body><h3>"
				+ esc(e.title) + "</h3><p>考生：" + esc(u.name) + "</p><ol>");
		for (String q : e.questions) {
			html.append("<li>").append(esc(q)).append("</li>");
		}
		HttpServer.reply(exchange, 200, "text/html", html.append("</ol></body></html>").toString());
	}

	/**
	 * .../index?group_id=&userId=: the notices (of the whole organisation) and a link that asks the
	 * app for a picture; .../searchDataReport.html?acc=&keyword=: the notices whose text holds the
	 * keyword; .../detail?id=: one notice; .../uploadImg: the picture the app posts.
	 */
	private synchronized void page(HttpExchange exchange) throws IOException {
		String base = exchange.getHttpContext().getPath();
		String page = exchange.getRequestURI().getPath().substring(base.length()).replaceAll("\\.html$", "");
		String host = exchange.getRequestHeaders().getFirst("Host");
		if ("uploadImg".equals(page)) {
			uploadImg(exchange, host);
			return;
		}
		Map<String, String> form = HttpServer.form(exchange);
		StringBuilder html = new StringBuilder("<html><head><title>图文推送</title></head><body>");
		boolean search = "searchDataReport".equals(page);
		if ("index".equals(page) || search) {
			String key = search && form.get("keyword") != null ? form.get("keyword").trim() : "";
			Data.Group g = data.groups.get(form.get("group_id"));
			html.append("<h3>").append(search ? "含“" + esc(key) + "”的" : g == null ? "" : esc(g.name) + " ").append("图文推送</h3><ul>");
			List<Content> notices = new ArrayList<Content>();
			for (Content c : contents.values()) {
				if ("INFORM".equals(c.type) && c.text.contains(key)) {
					notices.add(0, c);
				}
			}
			for (Content c : notices) {
				html.append("<li><a href=\"http://").append(host).append(base).append("detail?id=").append(c.id)
						.append("\">").append(esc(c.text)).append("</a> (").append(c.pictures.size()).append("张图片)</li>");
			}
			html.append(notices.isEmpty() ? "</ul><p>暂无推送</p>" : "</ul>");
			if (!search) {
				// the app reads imgNum (one digit), serverurl (URL-encoded) up to "&imgSize=", imgSize (KB) and selectPhotoType
				html.append("<p><a href=\"#uploadImgByClient&imgNum=1&serverurl=")
						.append(URLEncoder.encode("http://" + host + base + "uploadImg", "UTF-8"))
						.append("&imgSize=200&selectPhotoType=\">上传图片</a></p><div id=\"pics\"></div><script>"
								+ "function uploadImgOver(r){var f=r.split('|');var i=document.createElement('img');"
								+ "i.src=f[2];document.getElementById('pics').appendChild(i);}</script>");
			}
		} else if ("detail".equals(page) && contents.containsKey(form.get("id"))) {
			Content c = contents.get(form.get("id"));
			html.append("<p>").append(esc(c.text)).append("</p>");
			for (String picture : c.pictures) {
				html.append("<img src=\"").append(pictureAddress(host, picture)).append("\"/>");
			}
		} else {
			HttpServer.reply(exchange, 404, "text/html", "<html><body>没有这个页面</body></html>");
			return;
		}
		HttpServer.reply(exchange, 200, "text/html", html.append("</body></html>").toString());
	}

	/**
	 * The body as UrlWebViewActivity posts it, not URL-encoded: "imgBase64=" the Base64 of the gzip
	 * of the Base64 of a JPEG, "&imgNum=" n. Keeps the picture with the published ones and answers
	 * "ok|n|address" (what the app hands the page's uploadImgOver), or "fail|reason".
	 */
	private void uploadImg(HttpExchange exchange, String host) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : new String(HttpServer.body(exchange), "ISO-8859-1").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		byte[] jpeg = null;
		if (fields.containsKey("imgBase64")) {
			try {
				InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(fields.get("imgBase64"))));
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					text.write(buf, 0, n);
				}
				jpeg = Base64.getDecoder().decode(text.toString("UTF-8"));
			} catch (IllegalArgumentException | IOException e) {
				// no picture: answered below
			}
		}
		if (jpeg == null || ImageIO.read(new ByteArrayInputStream(jpeg)) == null) {
			HttpServer.reply(exchange, 200, "text/plain", "fail|不是图片");
			return;
		}
		HttpServer.reply(exchange, 200, "text/plain", "ok|" + fields.get("imgNum") + "|" + pictureAddress(host, keep(jpeg)));
	}

	/** Keeps a picture; answers its id. */
	private String keep(byte[] picture) {
		String id = String.valueOf(pictures.size() + 1);
		pictures.put(id, picture);
		return id;
	}

	/** Where a kept picture is served (/BOC/UploadFile/id on 8081) to the host a page was asked from. */
	private static String pictureAddress(String host, String id) {
		return "http://" + host.replaceAll(":\\d+$", "") + ":8081/BOC/UploadFile/" + id;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
