// Stands in for the organisation's content server's check-in records: POST /server/GetContent on HTTP 8081 (content_id, content_type=CHECKIN).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers a check-in's content from the seed data as JSON: {"result":"success","content":
 * "longitude\tlatitude\ttext"}, or {"result":"fail","reason":...} for an unknown id or type.
 */
final class CheckinContent implements HttpHandler {
	private final Data data;

	CheckinContent(Data data) {
		this.data = data;
	}

	void register(HttpServer http) {
		http.handle("/server/GetContent", this);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = HttpServer.form(exchange);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		Data.Checkin checkin = "CHECKIN".equals(form.get("content_type")) ? data.checkins.get(form.get("content_id")) : null;
		if (checkin == null) {
			answer.put("result", "fail");
			answer.put("reason", "没有这条签到记录");
		} else {
			answer.put("result", "success");
			answer.put("content", checkin.lng + "\t" + checkin.lat + "\t" + checkin.text);
		}
		HttpServer.reply(exchange, 200, "application/json", Json.write(answer));
	}
}
