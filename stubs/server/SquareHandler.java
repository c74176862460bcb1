/*
 * Stand-in for the app's backend (the real server can't be had here): service `_s=square` on the
 * website, the square of posts: the file server token that uploads need (getFileServerToken), the
 * feed (listMessageNew, listMessage), praise and hiding, the columns (square programs), comments
 * between a post's author and one other user (listComment, saveComment, getMessageView) and the
 * notices about them (getNewsCount, listMessageNews, hideMessageNews). Posting to a column goes to
 * the application server's `_s=shangtan` (getFormType, saveMessage with columnsCode), which
 * ShangtanHandler hands on to this class. Its data is seeded from the "square" key of seed.json.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SquareHandler implements Handler {

	/** 一条发布 */
	static class Post {
		String msgId;
		String createUser;
		/** 发布的范围：组织的商招码，或作者的个人商招码（公开） */
		String companyCode;
		String spId = "";
		String summary = "";
		String content = "";
		String location = "";
		String article = "";
		String attachArticle = "";
		/** 链接文本、关联产品（"名称<=@=>链接"） */
		String linkedText = "";
		String linkedProduct = "";
		JSONArray msgFiles = new JSONArray();
		long createTime;
		boolean hidden;
		Set<String> praisedBy = new LinkedHashSet<String>();
	}

	/** 发布者与另一人之间的一条评论 */
	static class Comment {
		String msgId;
		String from;
		/** 会话的另一方（不是发布者的那个人） */
		String other;
		String content;
		String location = "";
		JSONArray files = new JSONArray();
		long createTime;
	}

	/** 一条提醒（评论、赞） */
	static class News {
		String msgnewsId;
		String to;
		String from;
		String msgId;
		String type;
		String content;
		String msgContent;
		long createTime;
		boolean hidden;
	}

	/** 栏目（权限分组） */
	static class Program {
		String spId;
		String qyescode;
		String name;
		String permission;
	}

	private final Store store;
	final List<Post> posts = new ArrayList<Post>();
	final List<Comment> comments = new ArrayList<Comment>();
	final List<News> news = new ArrayList<News>();
	final List<Program> programs = new ArrayList<Program>();
	private int lastId;

	SquareHandler(Store store) {
		this.store = store;
		store.square = this;
		JSONObject seed = store.seed.getJSONObject("square");
		long now = System.currentTimeMillis();
		JSONArray array = seed.getJSONArray("programs");
		for (int i = 0; i < array.size(); i++) {
			JSONObject o = array.getJSONObject(i);
			Program p = new Program();
			p.spId = o.getString("spId");
			p.qyescode = o.getString("qyescode");
			p.name = o.getString("name");
			p.permission = o.getString("permission");
			programs.add(p);
		}
		array = seed.getJSONArray("posts");
		for (int i = 0; i < array.size(); i++) {
			JSONObject o = array.getJSONObject(i);
			Post p = new Post();
			p.msgId = "MSG-SQ-" + o.getIntValue("id");
			lastId = Math.max(lastId, o.getIntValue("id"));
			p.createUser = o.getString("createUser");
			Store.Account a = store.account(p.createUser);
			p.companyCode = o.getString("companyCode") != null ? o.getString("companyCode") : a.qyescode;
			p.spId = o.getString("spId") != null ? o.getString("spId") : "";
			p.summary = o.getString("summary");
			p.content = o.getString("content");
			p.createTime = now - o.getLongValue("minutesAgo") * 60000L;
			JSONArray praised = o.getJSONArray("praisedBy");
			for (int j = 0; praised != null && j < praised.size(); j++) {
				p.praisedBy.add(praised.getString(j));
			}
			posts.add(p);
		}
		array = seed.getJSONArray("comments");
		for (int i = 0; i < array.size(); i++) {
			JSONObject o = array.getJSONObject(i);
			Comment c = new Comment();
			c.msgId = "MSG-SQ-" + o.getIntValue("post");
			c.from = o.getString("from");
			c.other = post(c.msgId).createUser.equals(c.from) ? o.getString("to") : c.from;
			c.content = o.getString("content");
			c.createTime = now - o.getLongValue("minutesAgo") * 60000L;
			comments.add(c);
		}
		array = seed.getJSONArray("news");
		for (int i = 0; i < array.size(); i++) {
			JSONObject o = array.getJSONObject(i);
			News n = new News();
			n.msgnewsId = "N" + (i + 1);
			n.to = o.getString("to");
			n.from = o.getString("from");
			n.msgId = "MSG-SQ-" + o.getIntValue("post");
			n.type = o.getString("type");
			n.content = o.getString("content");
			n.msgContent = o.getString("msgContent");
			n.createTime = now - o.getLongValue("minutesAgo") * 60000L;
			news.add(n);
		}
	}

	public Reply handle(String name, Request req) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		if ("getFileServerToken".equals(name)) {
			return Reply.ok(store.fileToken(a.loginId));
		} else if ("listMessageNew".equals(name) || "listMessage".equals(name)) {
			return listMessage(a, req);
		} else if ("praiseMessage".equals(name) || "unpraiseMessage".equals(name)) {
			return praise(a, req.param("msgIdentity"), "praiseMessage".equals(name));
		} else if ("hideMessage".equals(name)) {
			return hide(a, req.param("msgIdentity"));
		} else if ("getNewsCount".equals(name)) {
			return Reply.ok(newsOf(a.loginId).size());
		} else if ("listMessageNews".equals(name)) {
			return listNews(a, req);
		} else if ("hideMessageNews".equals(name)) {
			for (News n : newsOf(a.loginId)) {
				if ("all".equals(req.param("delType")) || n.msgnewsId.equals(req.param("msgnewsId"))) {
					n.hidden = true;
				}
			}
			return Reply.json(Reply.ok());
		} else if ("listSquareProgram".equals(name)) {
			return listPrograms(a, "y".equals(req.param("filtrNoPermission")));
		} else if ("listSquareProgramOfCompany".equals(name)) {
			return listProgramsOf(req.param("fQyescode"));
		} else if ("addSquareProgram".equals(name) || "updateSquareProgram".equals(name)
				|| "deleteSquareProgram".equals(name)) {
			return editProgram(a, name, req);
		} else if ("getMessageView".equals(name) || "getMessageDetail".equals(name)) {
			return messageView(a, req.param("msgIdentity"), req.param("sessionId", ""));
		} else if ("listPraiseMessage".equals(name)) {
			return listPraise(req.param("msgIdentity"));
		} else if ("listComment".equals(name)) {
			return listComment(a, req.param("msgIdentity"), req.param("anotherUser"));
		} else if ("saveComment".equals(name)) {
			return saveComment(a, req);
		} else if ("getFormType".equals(name)) {
			return formType(a, req);
		} else if ("saveMessage".equals(name)) {
			return saveMessage(a, req);
		}
		return Reply.unknown();
	}

	/* ------------------------------- 发布 ------------------------------- */

	Post post(String msgId) {
		for (Post p : posts) {
			if (p.msgId.equals(msgId) && !p.hidden) {
				return p;
			}
		}
		return null;
	}

	/** 帐号看得到的发布：公开的，和他所在组织里的 */
	private boolean visible(Post p, Store.Account a) {
		Store.Company c = store.company(p.companyCode);
		return c == null || store.companiesOf(a.loginId).containsKey(c);
	}

	/**
	 * 发布列表（最新的在前）：type=pub 看得到的全部，company&fQyescode 某组织的，user&createUser 某人的，
	 * all&msgId 某一条；key 在标题和内容里找，spName 按栏目名，spId 按栏目；start、count 分页。
	 */
	private Reply listMessage(Store.Account a, Request req) {
		String type = req.param("type", "pub");
		String key = req.param("key", "");
		String spName = req.param("spName", "");
		String msgId = req.param("msgId", "");
		String spId = req.param("spId", "");
		List<Post> list = new ArrayList<Post>();
		for (Post p : posts) {
			if (p.hidden || !visible(p, a)) {
				continue;
			}
			if ("company".equals(type) && !p.companyCode.equals(req.param("fQyescode"))) {
				continue;
			}
			if ("user".equals(type) && !p.createUser.equals(req.param("createUser"))) {
				continue;
			}
			if (msgId.length() > 0 && !p.msgId.equals(msgId)) {
				continue;
			}
			if (key.length() > 0 && !p.summary.contains(key) && !p.content.contains(key)) {
				continue;
			}
			if (spName.length() > 0 && !spName.equals(programName(p.spId))) {
				continue;
			}
			if (spId.length() > 0 && !spId.equals(p.spId)) {
				continue; // 订阅栏目（SubscriptionColumnsListActivity）
			}
			list.add(p);
		}
		Collections.sort(list, new Comparator<Post>() {
			public int compare(Post x, Post y) {
				return Long.compare(y.createTime, x.createTime);
			}
		});
		int start = Integer.parseInt(req.param("start", "0"));
		int count = Integer.parseInt(req.param("count", "10"));
		JSONArray content = new JSONArray();
		for (int i = start; i < list.size() && i < start + count; i++) {
			content.add(item(list.get(i), a));
		}
		return Reply.ok(content);
	}

	/** 列表里的一条：只用客户端 shangquan 表里有的列 */
	JSONObject item(Post p, Store.Account viewer) {
		Store.Account author = store.account(p.createUser);
		Store.Company c = store.company(p.companyCode);
		JSONObject o = new JSONObject(true);
		o.put("msgId", p.msgId);
		o.put("createUser", p.createUser);
		o.put("createUserName", author.name);
		o.put("createCompanyCode", author.qyescode);
		o.put("companyCode", p.companyCode);
		o.put("companyName", c != null ? c.name : author.name);
		o.put("createTime", String.valueOf(p.createTime));
		o.put("summary", p.summary);
		o.put("content", p.content);
		o.put("location", p.location);
		o.put("article", p.article);
		o.put("attachArticle", p.attachArticle);
		o.put("linked_text", p.linkedText);
		o.put("linked_produt", p.linkedProduct);
		o.put("msgFiles", p.msgFiles);
		o.put("spName", programName(p.spId));
		o.put("praiseCount", String.valueOf(p.praisedBy.size()));
		o.put("praised", p.praisedBy.contains(viewer.loginId));
		o.put("newReplyCount", String.valueOf(sessions(p).size()));
		return o;
	}

	/** 赞 / 取消赞：81.101 发布不存在，81.105 已赞过，81.106 还没赞过 */
	private Reply praise(Store.Account a, String msgId, boolean praise) {
		Post p = post(msgId);
		if (p == null) {
			return Reply.fail("81.101");
		}
		if (praise && !p.praisedBy.add(a.loginId)) {
			return Reply.fail("81.105");
		}
		if (!praise && !p.praisedBy.remove(a.loginId)) {
			return Reply.fail("81.106");
		}
		if (praise && !p.createUser.equals(a.loginId)) {
			addNews(p.createUser, a.loginId, p.msgId, "2", "赞了你的发布", "");
		}
		return Reply.json(Reply.ok());
	}

	/** 隐藏（删除）一条：作者或该组织的管理员才可以，否则 10.105 */
	private Reply hide(Store.Account a, String msgId) {
		Post p = post(msgId);
		if (p == null) {
			return Reply.fail("81.101");
		}
		Store.Member m = store.companiesOf(a.loginId).get(store.company(p.companyCode));
		if (!p.createUser.equals(a.loginId) && (m == null || !"1".equals(m.isAdmin))) {
			return Reply.fail("10.105");
		}
		p.hidden = true;
		return Reply.json(Reply.ok());
	}

	/* ------------------------------- 栏目 ------------------------------- */

	private String programName(String spId) {
		for (Program p : programs) {
			if (p.spId.equals(spId)) {
				return p.name;
			}
		}
		return "";
	}

	/**
	 * 帐号可发布到的范围：每个所在组织 {name,qyescode,isAdmin,sps[{spId,name,permission}]}；
	 * filtrNoPermission=y 时去掉只有管理员可发（permission 0，1 为所有人）而他不是管理员的栏目
	 */
	private Reply listPrograms(Store.Account a, boolean filter) {
		JSONArray content = new JSONArray();
		for (Map.Entry<Store.Company, Store.Member> e : store.companiesOf(a.loginId).entrySet()) {
			Store.Company c = e.getKey();
			boolean admin = "1".equals(e.getValue().isAdmin);
			JSONArray sps = new JSONArray();
			for (Program p : programs) {
				if (p.qyescode.equals(c.qyescode) && !(filter && "0".equals(p.permission) && !admin)) {
					JSONObject s = new JSONObject(true);
					s.put("spId", p.spId);
					s.put("name", p.name);
					s.put("permission", p.permission);
					sps.add(s);
				}
			}
			JSONObject o = new JSONObject(true);
			o.put("name", c.name);
			o.put("qyescode", c.qyescode);
			o.put("isAdmin", admin ? "1" : "0");
			o.put("sps", sps);
			content.add(o);
		}
		return Reply.ok(content);
	}

	/** 某组织的全部栏目 [{spId,name,permission}] */
	private Reply listProgramsOf(String qyescode) {
		JSONArray content = new JSONArray();
		for (Program p : programs) {
			if (p.qyescode.equals(qyescode)) {
				JSONObject s = new JSONObject(true);
				s.put("spId", p.spId);
				s.put("name", p.name);
				s.put("permission", p.permission);
				content.add(s);
			}
		}
		return Reply.ok(content);
	}

	/** 组织管理员增、改、删栏目（tQyescode、spId、name、permission）；不是管理员时 10.105 */
	private Reply editProgram(Store.Account a, String name, Request req) {
		Store.Company c = store.company(req.param("tQyescode"));
		Store.Member m = c == null ? null : store.companiesOf(a.loginId).get(c);
		if (m == null || !"1".equals(m.isAdmin)) {
			return Reply.fail("10.105");
		}
		Program p = null;
		for (Program each : programs) {
			if (each.spId.equals(req.param("spId")) && each.qyescode.equals(c.qyescode)) {
				p = each;
			}
		}
		if ("addSquareProgram".equals(name)) {
			p = new Program();
			p.spId = "sp" + (programs.size() + 1) + "_" + System.nanoTime() % 1000;
			p.qyescode = c.qyescode;
			programs.add(p);
		} else if (p == null) {
			return Reply.fail("10.000");
		} else if ("deleteSquareProgram".equals(name)) {
			programs.remove(p);
			return Reply.json(Reply.ok());
		}
		p.name = req.param("name", "");
		p.permission = req.param("permission", "1");
		return Reply.ok(p.spId);
	}

	/* ------------------------------- 发表 ------------------------------- */

	/** 栏目 spId 在组织 qyescode 中，且帐号可向它发布（成员；permission 0 的栏目要管理员） */
	private Program postable(Store.Account a, String spId, String qyescode) {
		Store.Company c = store.company(qyescode);
		Store.Member m = c == null ? null : store.companiesOf(a.loginId).get(c);
		for (Program p : programs) {
			if (m != null && p.spId.equals(spId) && p.qyescode.equals(qyescode)
					&& ("1".equals(p.permission) || "1".equals(m.isAdmin))) {
				return p;
			}
		}
		return null;
	}

	/** 发布到栏目用的表单（columnsCode）：标题、内容、链接文本、关联产品四项（文字控件）；不能发布时 10.105 */
	private Reply formType(Store.Account a, Request req) {
		if (postable(a, req.param("columnsCode"), req.param("tQyescode", a.qyescode)) == null) {
			return Reply.fail("10.105");
		}
		JSONArray components = new JSONArray();
		String[] displays = { "标题", "内容", "链接文本", "关联产品" };
		for (int i = 0; i < displays.length; i++) {
			JSONObject o = new JSONObject(true);
			o.put("id", "sq" + (i + 1));
			o.put("display", displays[i]);
			o.put("component", i == 1 ? "TextArea" : "Text");
			components.add(o);
		}
		JSONObject topictype = new JSONObject(true);
		topictype.put("id", "square");
		JSONObject content = new JSONObject(true);
		content.put("components", components);
		content.put("topictype", topictype);
		return Reply.ok(content);
	}

	/**
	 * saveMessage（messageType 5，发布到商圈）：formContent 的标题、内容成为发布的 summary、content
	 * （分享的图文没有 formContent：title 为标题，article 为图文），
	 * attachmentInfo 是已登记（saveAttachment）附件的 id，attachArticleInfo 是关联的商谈；不能发布到该栏目时 10.105
	 */
	private Reply saveMessage(Store.Account a, Request req) {
		String qyescode = req.param("tQyescode", a.qyescode);
		if (postable(a, req.param("columnsCode"), qyescode) == null) {
			return Reply.fail("10.105");
		}
		Post p = new Post();
		p.msgId = "MSG-SQ-" + (++lastId);
		p.createUser = a.loginId;
		p.companyCode = qyescode;
		p.spId = req.param("columnsCode");
		p.location = req.param("location", "");
		p.createTime = System.currentTimeMillis();
		JSONArray form = JSONArray.parseArray(req.param("formContent", "[]"));
		for (int i = 0; i < form.size(); i++) {
			JSONObject o = form.getJSONObject(i);
			if ("sq1".equals(o.getString("id"))) {
				p.summary = o.getString("value");
			} else if ("sq2".equals(o.getString("id"))) {
				p.content = o.getString("value");
			} else if ("sq3".equals(o.getString("id"))) {
				p.linkedText = o.getString("value");
			} else if ("sq4".equals(o.getString("id"))) {
				p.linkedProduct = o.getString("value");
			}
		}
		if (form.isEmpty()) {
			// 分享图文（TuwenWebViewActivity.saveMessage4Shangquan）：没有表单，标题为 title，带 article
			p.summary = req.param("title", "");
			p.article = req.param("article", "");
		}
		// 关联的商谈（attachArticleInfo = "rootid@serverCode"）成为发布的图文卡片
		String[] link = req.param("attachArticleInfo", "").split("@");
		NewsHandler.Msg linked = link.length == 2 && store.notes != null ? store.notes.news.msgs.get(link[0]) : null;
		if (linked != null) {
			JSONObject article = new JSONObject(true);
			article.put("title", linked.smry);
			article.put("summary", linked.summary);
			article.put("code", linked.rootid);
			article.put("qyescode", link[1]);
			article.put("msgIdentity", linked.rootid);
			p.attachArticle = article.toJSONString();
		}
		JSONArray files = new JSONArray();
		for (String id : req.param("attachmentInfo", "").split(",")) {
			// 附件由 saveAttachment（NewsHandler）登记：type 1 图片、2 语音、其他为文件
			JSONObject at = store.notes == null ? null : store.notes.news.attachments.get(id);
			if (at != null) {
				JSONObject f = new JSONObject(true);
				f.put("fileType", "1".equals(at.getString("type")) ? "image" : "2".equals(at.getString("type")) ? "voice" : "other");
				f.put("filePath", at.getString("path"));
				f.put("companyCode", qyescode);
				f.put("fileNum", at.getString("fileNum"));
				f.put("displayName", at.getString("name"));
				p.msgFiles.add(f);
				files.add(at.clone());
			}
		}
		posts.add(p);
		JSONObject mobile = new JSONObject(true);
		mobile.put("topicdataid", p.msgId);
		mobile.put("formModifyTime", String.valueOf(p.createTime));
		JSONObject content = new JSONObject(true);
		content.put("mobileContent", mobile.toJSONString());
		content.put("modifyTimestamp", String.valueOf(p.createTime));
		content.put("messageFiles", files);
		return Reply.ok(content);
	}

	/* ------------------------------- 评论与提醒 ------------------------------- */

	/**
	 * 一条发布和它的回复会话：content{msg(同商谈详情 getMessageDetail 的 msg，表单内容在 mobileContent),
	 * sessions[{sessionId,serverCode,lastUser,lastUserName,lastContent,createTime}]}；
	 * 发布者看到全部会话，别人只看到自己的那一个；cmt 为一个会话（sessionId，没有时是调用人自己的）的评论（商谈详情的 cmt）
	 */
	private Reply messageView(Store.Account a, String msgId, String sessionId) {
		Post p = post(msgId);
		if (p == null) {
			return Reply.fail("81.101");
		}
		Store.Account author = store.account(p.createUser);
		Store.Company c = store.company(p.companyCode);
		JSONArray form = new JSONArray();
		String[][] fields = { { "sq1", "标题", p.summary, "Text" }, { "sq2", "内容", p.content, "TextArea" },
				{ "sq3", "链接文本", p.linkedText, "Text" }, { "sq4", "关联产品", p.linkedProduct, "Text" } };
		for (String[] f : fields) {
			JSONObject o = new JSONObject(true);
			o.put("id", f[0]);
			o.put("label", f[1]);
			o.put("value", f[2]);
			o.put("component", f[3]);
			form.add(o);
		}
		JSONObject mobile = new JSONObject(true);
		mobile.put("topicdataid", p.msgId);
		mobile.put("topictypeid", "square");
		mobile.put("formModifyTime", String.valueOf(p.createTime));
		mobile.put("content", form);
		JSONObject msg = new JSONObject(true);
		msg.put("mid", Long.parseLong(p.msgId.substring(p.msgId.lastIndexOf('-') + 1)));
		msg.put("cpcode", p.companyCode);
		msg.put("fromType", "1");
		msg.put("companyName", c != null ? c.name : "");
		msg.put("mobileSummary", programName(p.spId));
		msg.put("createTime", p.createTime);
		msg.put("username", author.name);
		msg.put("user", p.createUser);
		msg.put("bizType", "表单");
		msg.put("summary", p.summary);
		msg.put("mobileContent", mobile.toJSONString());
		msg.put("location", p.location);
		msg.put("attachment", new JSONArray());
		msg.put("praised", p.praisedBy.contains(a.loginId));
		JSONArray sessions = new JSONArray();
		for (String other : sessions(p)) {
			if (!a.loginId.equals(p.createUser) && !a.loginId.equals(other)) {
				continue;
			}
			Comment last = null;
			for (Comment each : comments) {
				if (each.msgId.equals(p.msgId) && each.other.equals(other)) {
					last = each;
				}
			}
			JSONObject o = new JSONObject(true);
			o.put("sessionId", p.msgId + "_" + other);
			o.put("serverCode", p.companyCode);
			o.put("lastUser", last.from);
			o.put("lastUserName", store.account(last.from).name);
			o.put("lastContent", last.content);
			o.put("createTime", String.valueOf(last.createTime));
			sessions.add(o);
		}
		String session = sessionId.length() > 0 ? sessionId : p.msgId + "_" + a.loginId;
		JSONArray cmt = new JSONArray();
		for (int i = 0; i < comments.size(); i++) {
			if (comments.get(i).msgId.equals(p.msgId) && (p.msgId + "_" + comments.get(i).other).equals(session)) {
				cmt.add(cmt(comments.get(i), i + 1));
			}
		}
		JSONObject content = new JSONObject(true);
		content.put("msg", msg);
		content.put("sessions", sessions);
		content.put("cmt", cmt);
		content.put("sessionId", session);
		return Reply.ok(content);
	}

	/** 赞过一条发布的人 [{loginId,name}] */
	private Reply listPraise(String msgId) {
		Post p = post(msgId);
		if (p == null) {
			return Reply.fail("81.101");
		}
		JSONArray content = new JSONArray();
		for (String id : p.praisedBy) {
			JSONObject o = new JSONObject(true);
			o.put("loginId", id);
			o.put("name", store.account(id).name);
			content.add(o);
		}
		return Reply.ok(content);
	}

	/** 调用人与 anotherUser 之间（其中一人是发布者）关于一条发布的评论（新的在前） */
	private Reply listComment(Store.Account a, String msgId, String anotherUser) {
		Post p = post(msgId);
		if (p == null) {
			return Reply.fail("81.101");
		}
		String other = p.createUser.equals(anotherUser) ? a.loginId : anotherUser;
		JSONArray content = new JSONArray();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Comment c = comments.get(i);
			if (c.msgId.equals(msgId) && c.other.equals(other)) {
				content.add(comment(c));
			}
		}
		return Reply.ok(content);
	}

	private JSONObject comment(Comment c) {
		Store.Account from = store.account(c.from);
		JSONObject o = new JSONObject(true);
		o.put("createUser", c.from);
		o.put("createCompanyCode", from.qyescode);
		o.put("createUserName", from.name);
		o.put("content", c.content);
		o.put("createTime", String.valueOf(c.createTime));
		o.put("location", c.location);
		o.put("name_ver", "1");
		o.put("avatar_ver", "1");
		o.put("cmtMsgFiles", c.files);
		return o;
	}

	/** 评论在商谈详情中的样子（mid 为它在评论中的序号） */
	private JSONObject cmt(Comment c, int mid) {
		JSONObject o = new JSONObject(true);
		o.put("mid", mid);
		o.put("rootMid", c.msgId);
		o.put("companycode", store.account(c.from).qyescode);
		o.put("createUser", c.from);
		o.put("username", store.account(c.from).name);
		o.put("summary", c.content);
		o.put("location", c.location);
		o.put("createTime", String.valueOf(c.createTime));
		o.put("fromType", "1");
		o.put("attachment", new JSONArray());
		return o;
	}

	/**
	 * 评论（messageContent 客户端已 URL 编码一次，replyTo 为对方，商谈详情中发的是 sessionId 的对方）：发布者只能回复评论过他的人；
	 * 对方收到一条提醒。回 content{msg:评论, msgId, cmt:[同商谈详情的评论]}
	 */
	private Reply saveComment(Store.Account a, Request req) {
		Post p = post(req.param("msgIdentity"));
		if (p == null) {
			return Reply.fail("81.101");
		}
		Comment c = new Comment();
		c.msgId = p.msgId;
		c.from = a.loginId;
		c.other = a.loginId.equals(p.createUser) ? req.param("replyTo", req.param("sessionId", "").replace(p.msgId + "_", "")) : a.loginId;
		if (store.account(c.other) == null || c.other.equals(p.createUser)) {
			return Reply.fail("10.000");
		}
		try {
			c.content = java.net.URLDecoder.decode(req.param("messageContent", ""), "UTF-8");
		} catch (Exception e) {
			c.content = req.param("messageContent", "");
		}
		c.location = req.param("location", "");
		c.createTime = System.currentTimeMillis();
		JSONArray files = JSONArray.parseArray(req.param("attachmentJsonInfo", "[]"));
		for (int i = 0; files != null && i < files.size(); i++) {
			JSONObject f = files.getJSONObject(i);
			JSONObject file = new JSONObject(true);
			file.put("filePath", f.getString("filePath") != null ? f.getString("filePath") : f.getString("path"));
			file.put("displayName", f.getString("displayName") != null ? f.getString("displayName") : f.getString("name"));
			file.put("fileNum", f.getString("fileNum"));
			file.put("timeLong", f.getString("timeLong") != null ? f.getString("timeLong") : "-1");
			c.files.add(file);
		}
		comments.add(c);
		String to = a.loginId.equals(p.createUser) ? c.other : p.createUser;
		addNews(to, a.loginId, p.msgId, "2", to.equals(p.createUser) ? "评论了你的发布" : "回复了你的评论", c.content);
		JSONObject content = new JSONObject(true);
		content.put("msg", comment(c));
		JSONArray cmt = new JSONArray();
		cmt.add(cmt(c, comments.size()));
		content.put("msgId", String.valueOf(comments.size()));
		content.put("cmt", cmt);
		return Reply.ok(content);
	}

	/** 一条发布的评论会话：另一方 loginId 的列表（按最后一条评论，新的在前） */
	List<String> sessions(Post p) {
		List<String> others = new ArrayList<String>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Comment c = comments.get(i);
			if (c.msgId.equals(p.msgId) && !others.contains(c.other)) {
				others.add(c.other);
			}
		}
		return others;
	}

	private List<News> newsOf(String loginId) {
		List<News> list = new ArrayList<News>();
		for (News n : news) {
			if (n.to.equals(loginId) && !n.hidden) {
				list.add(n);
			}
		}
		return list;
	}

	void addNews(String to, String from, String msgId, String type, String content, String msgContent) {
		News n = new News();
		n.msgnewsId = "N" + (news.size() + 1);
		n.to = to;
		n.from = from;
		n.msgId = msgId;
		n.type = type;
		n.content = content;
		n.msgContent = msgContent;
		n.createTime = System.currentTimeMillis();
		news.add(n);
	}

	/** 提醒列表（新的在前），start、count 分页 */
	private Reply listNews(Store.Account a, Request req) {
		List<News> list = newsOf(a.loginId);
		Collections.sort(list, new Comparator<News>() {
			public int compare(News x, News y) {
				return Long.compare(y.createTime, x.createTime);
			}
		});
		int start = Integer.parseInt(req.param("start", "0"));
		int count = Integer.parseInt(req.param("count", "10"));
		JSONArray content = new JSONArray();
		for (int i = start; i < list.size() && i < start + count; i++) {
			News n = list.get(i);
			Store.Account from = store.account(n.from);
			JSONObject o = new JSONObject(true);
			o.put("msgnewsId", n.msgnewsId);
			o.put("msgId", n.msgId);
			o.put("sessionId", n.msgId + "_" + (n.from.equals(post(n.msgId) == null ? "" : post(n.msgId).createUser) ? n.to : n.from));
			o.put("type", n.type);
			o.put("createUser", n.from);
			o.put("createUserName", from.name);
			o.put("createCompanyCode", from.qyescode);
			o.put("content", n.content);
			o.put("msgContent", n.msgContent);
			o.put("createTime", String.valueOf(n.createTime));
			content.add(o);
		}
		return Reply.ok(content);
	}
}
