/*
 * Stand-in for the app's backend (the real server can't be had here): feedback.do - the user's
 * feedback from HelpActivity (action=mobileFeedback: loginid, fankuibt = title, neirong = text),
 * kept in the store. The app counts a reply that contains "true" as success.
 */
package server;

import java.util.LinkedHashMap;
import java.util.Map;

class FeedbackHandler implements Handler {

	private final Store store;

	FeedbackHandler(Store store) {
		this.store = store;
	}

	public Reply handle(String name, Request req) {
		if (!"mobileFeedback".equals(name)) {
			return Reply.unknown();
		}
		String content = req.param("neirong", "").trim();
		if (content.length() == 0) {
			return Reply.fail("10.000");
		}
		Map<String, String> feedback = new LinkedHashMap<String, String>();
		feedback.put("loginId", req.param("loginid", req.param("loginId", "")));
		feedback.put("title", req.param("fankuibt", ""));
		feedback.put("content", content);
		feedback.put("time", String.valueOf(System.currentTimeMillis()));
		store.feedbacks.add(feedback);
		return Reply.json(Reply.ok());
	}
}
