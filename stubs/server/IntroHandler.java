/*
 * Stand-in for the app's backend (the real server can't be had here): intro/function_intro.html -
 * the help page that HelpActivity opens in TuwenWebViewActivity, drawn as HTML from the seed's
 * "intro" part (a title and its sections).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;

class IntroHandler implements Handler {

	private final JSONObject intro;

	IntroHandler(Store store) {
		intro = store.seed.getJSONObject("intro");
	}

	public Reply handle(String name, Request req) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>");
		html.append(escape(intro.getString("title"))).append("</title></head><body><h1>")
				.append(escape(intro.getString("title"))).append("</h1>");
		JSONArray sections = intro.getJSONArray("sections");
		for (int i = 0; i < sections.size(); i++) {
			JSONObject section = sections.getJSONObject(i);
			html.append("<h2>").append(escape(section.getString("title"))).append("</h2><p>")
					.append(escape(section.getString("text"))).append("</p>");
		}
		html.append("</body></html>");
		return Reply.bytes(html.toString().getBytes(Charset.forName("UTF-8")), "text/html;charset=UTF-8");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
