/*
 * Stand-in for the app's backend (the real server can't be had here): the article-sharing part of
 * service `_s=shangtan` - the threads an article can be shared into (listReplyableMessage, read by
 * NewsList4TuwenActivity) and a thread as an article to share to the square (getArticleInfo). The
 * threads are NewsHandler's; sharing itself is NewsHandler's saveComment with an `article`.
 * ShangtanHandler hands the methods named in METHODS on to this class.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ArticleHandler implements Handler {

	/** 本类负责的 _m */
	static final Set<String> METHODS = new HashSet<String>(Arrays.asList("listReplyableMessage", "getArticleInfo"));

	private final Store store;
	private final NewsHandler news;

	ArticleHandler(Store store, NewsHandler news) {
		this.store = store;
		this.news = news;
	}

	public Reply handle(String name, Request req) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		if ("getArticleInfo".equals(name)) {
			return articleInfo(a, req.param("msgIdentity", ""));
		}
		return listReplyableMessage(a, req);
	}

	/** getArticleInfo：调用人参与的消息作为可分享的图文（title、summary、qyescode、code、cover、msgIdentity） */
	private Reply articleInfo(Store.Account a, String msgIdentity) {
		NewsHandler.Msg m = news.msgs.get(msgIdentity);
		if (m == null || !m.members.contains(a.loginId)) {
			return Reply.fail("10.105");
		}
		JSONObject o = new JSONObject(true);
		o.put("title", m.smry);
		o.put("summary", m.content);
		o.put("qyescode", m.serverCode);
		o.put("code", m.rootid);
		o.put("cover", "");
		o.put("msgIdentity", m.rootid);
		return Reply.ok(o);
	}

	/**
	 * 可以回复（把图文分享进去）的消息：调用人参与且未从列表删除的，最近更新的在前；
	 * key 不空时只要标题或摘要含 key 的；按 start、count 分页
	 */
	private Reply listReplyableMessage(Store.Account a, Request req) {
		String key = req.param("key", "").trim();
		List<NewsHandler.Msg> list = new ArrayList<NewsHandler.Msg>();
		for (NewsHandler.Msg m : news.msgs.values()) {
			if (m.members.contains(a.loginId) && !m.hidden.contains(a.loginId)
					&& (key.length() == 0 || m.smry.contains(key) || m.summary.contains(key))) {
				list.add(m);
			}
		}
		Collections.sort(list, new Comparator<NewsHandler.Msg>() {
			public int compare(NewsHandler.Msg x, NewsHandler.Msg y) {
				return Long.compare(y.updateTime, x.updateTime);
			}
		});
		int start = Integer.parseInt(req.param("start", "0"));
		int count = Integer.parseInt(req.param("count", "10"));
		JSONArray content = new JSONArray();
		for (int i = start; i < list.size() && i < start + count; i++) {
			content.add(row(list.get(i)));
		}
		return Reply.ok(content);
	}

	/** 一行（NewsList4TuwenActivity.createNewsItem 读的键） */
	private static JSONObject row(NewsHandler.Msg m) {
		JSONObject o = new JSONObject(true);
		o.put("rootid", m.rootid);
		o.put("smry", m.smry);
		o.put("summary", m.summary);
		o.put("external", m.external);
		o.put("cpcode", m.serverCode);
		o.put("createUser", m.createUser);
		o.put("createUserName", m.createUserName);
		o.put("createTime", m.createTime);
		o.put("updateTime", m.updateTime);
		o.put("ownerQyescode", m.serverCode);
		o.put("serverCode", m.serverCode);
		if (m.cmts.isEmpty()) {
			o.put("username", m.createUserName);
			o.put("reply", "");
			o.put("lastUser", m.createUser);
		} else {
			NewsHandler.Cmt last = m.cmts.get(m.cmts.size() - 1);
			o.put("username", last.username);
			o.put("reply", last.summary);
			o.put("lastUser", last.createUser);
		}
		return o;
	}
}
