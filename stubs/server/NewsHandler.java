/*
 * Stand-in for the app's backend (the real server can't be had here): the messages (商谈) part of
 * service `_s=shangtan` - message threads, their comments, favourites and unread state per user.
 * ShangtanHandler hands the methods named in METHODS on to this class. Seed: the "messages" key of
 * seed.json.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class NewsHandler implements Handler {

	/** 本类负责的 _m */
	static final Set<String> METHODS = new HashSet<String>(Arrays.asList("listMessage",
			"listMessageByType", "getUnreadCount", "deleteMessageRecord", "exitMessage", "getMessageDetail",
			"checkMessageFavorite", "favoriteMessage", "saveComment", "saveAttachment"));

	/** 对话（聊天）类消息的类型名 */
	static final String CHAT = "聊天";

	/** 一条消息（主题）：参与人、各人的未读数、收藏、从列表删除，以及它的评论 */
	static class Msg {
		String rootid;
		/** 消息所属的组织码（个人消息为发起人的个人商招码） */
		String serverCode;
		String createUser;
		String createUserName;
		/** 标题（摘要）与转发摘要 */
		String smry;
		String summary = "";
		/** 表单类型名（对话为“聊天”） */
		String thingType = "";
		String typecode = "";
		/** 1 普通，2 系统消息 */
		String external = "1";
		long createTime;
		long updateTime;
		Set<String> members = new LinkedHashSet<String>();
		Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
		Set<String> favorites = new HashSet<String>();
		/** 从自己的列表中删除（deleteMessageRecord）的人 */
		Set<String> hidden = new HashSet<String>();
		List<Cmt> cmts = new ArrayList<Cmt>();
		/** 消息编号（mid）；正文（文本消息）与附件 */
		long mid;
		String content = "";
		JSONArray attachment = new JSONArray();
		/** 消息详情（getMessageDetail 的 msg）中要替换或补充的键，如表单消息的 bizType、mobileContent */
		JSONObject detail = new JSONObject(true);
	}

	/** 一条评论 */
	static class Cmt {
		long mid;
		String createUser;
		String username;
		String companycode;
		String summary;
		String location = "";
		long createTime;
		/** 附件（saveAttachment 登记的文件），无附件时为空数组 */
		JSONArray attachment = new JSONArray();
		/** 分享进来的图文（NewsList4TuwenActivity 的 article），没有时为空串 */
		String article = "";
	}

	private final Store store;
	/** rootid -> 消息，按创建顺序 */
	final Map<String, Msg> msgs = new LinkedHashMap<String, Msg>();
	/** saveAttachment 登记的附件：编号 -> {id, path, name, fileNum, type, timeLong, attachSize} */
	final Map<String, JSONObject> attachments = new LinkedHashMap<String, JSONObject>();
	private long lastMid = 0;
	private int lastMsgNum = 0;
	private int lastAttachmentId = 0;

	NewsHandler(Store store) {
		this.store = store;
		JSONArray array = store.seed.getJSONObject("messages").getJSONArray("threads");
		long now = System.currentTimeMillis();
		for (int i = 0; array != null && i < array.size(); i++) {
			JSONObject o = array.getJSONObject(i);
			Store.Account creator = store.account(o.getString("createUser"));
			Msg m = new Msg();
			m.rootid = "MSG-" + (++lastMsgNum);
			m.serverCode = o.getString("serverCode") != null ? o.getString("serverCode") : creator.qyescode;
			m.createUser = creator.loginId;
			m.createUserName = creator.name;
			m.smry = o.getString("smry");
			m.content = o.getString("content") != null ? o.getString("content") : m.smry;
			m.mid = ++lastMid;
			m.thingType = o.getString("thingType") != null ? o.getString("thingType") : "";
			m.typecode = o.getString("typecode") != null ? o.getString("typecode") : "";
			// 越靠前的种子消息越新：每条早一小时
			m.createTime = now - (i + 1) * 3600 * 1000L;
			m.updateTime = m.createTime;
			m.members.add(creator.loginId);
			JSONArray members = o.getJSONArray("members");
			for (int j = 0; members != null && j < members.size(); j++) {
				m.members.add(members.getString(j));
			}
			if (CHAT.equals(m.thingType)) {
				m.rootid = "MSG-CT-" + lastMsgNum;
			}
			for (String member : m.members) {
				if (!member.equals(m.createUser) && !o.getBooleanValue("read")) {
					m.unread.put(member, 1);
				}
			}
			msgs.put(m.rootid, m);
			JSONArray cmts = o.getJSONArray("comments");
			for (int j = 0; cmts != null && j < cmts.size(); j++) {
				JSONObject c = cmts.getJSONObject(j);
				addCmt(m, store.account(c.getString("createUser")), c.getString("summary"), null, "", m.createTime + (j + 1) * 60 * 1000L);
			}
		}
	}

	public Reply handle(String name, Request req) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		if ("listMessage".equals(name)) {
			return listMessage(a, req);
		} else if ("listMessageByType".equals(name)) {
			return listMessageByType(a);
		} else if ("getUnreadCount".equals(name)) {
			int count = 0;
			for (Msg m : msgs.values()) {
				if (visible(m, a.loginId)) {
					count += unread(m, a.loginId);
				}
			}
			return Reply.ok(count);
		} else if ("saveAttachment".equals(name)) {
			return saveAttachment(req);
		}
		Msg m = msgs.get(req.param("msgIdentity", ""));
		if (m == null || !m.members.contains(a.loginId)) {
			// 不是参与人（或已退出）：没有权限看这条消息
			return Reply.fail("10.105");
		}
		if ("deleteMessageRecord".equals(name)) {
			m.hidden.add(a.loginId);
			return Reply.json(Reply.ok());
		} else if ("exitMessage".equals(name)) {
			if (a.loginId.equals(m.createUser)) {
				return Reply.fail("10.105");
			}
			m.members.remove(a.loginId);
			m.unread.remove(a.loginId);
			m.favorites.remove(a.loginId);
			return Reply.json(Reply.ok());
		} else if ("getMessageDetail".equals(name)) {
			return detail(m, a, req);
		} else if ("checkMessageFavorite".equals(name)) {
			return Reply.ok(m.favorites.contains(a.loginId));
		} else if ("favoriteMessage".equals(name)) {
			if ("true".equals(req.param("isFav"))) {
				m.favorites.add(a.loginId);
			} else {
				m.favorites.remove(a.loginId);
			}
			return Reply.json(Reply.ok());
		} else if ("saveComment".equals(name)) {
			return saveComment(m, a, req);
		}
		return Reply.unknown();
	}

	/* ------------------------------ 数据 ------------------------------ */

	/** 加一条评论：其他参与人的未读数加一（从列表删除过的人重新看到它），消息移到最前 */
	Cmt addCmt(Msg m, Store.Account by, String text, JSONObject attachment, String location, long time) {
		Cmt c = new Cmt();
		c.mid = ++lastMid;
		c.createUser = by.loginId;
		c.username = by.name;
		c.companycode = by.qyescode;
		c.summary = text;
		c.location = location;
		c.createTime = time;
		if (attachment != null) {
			c.attachment.add(attachment);
		}
		m.cmts.add(c);
		m.updateTime = time;
		m.members.add(by.loginId);
		for (String member : m.members) {
			if (!member.equals(by.loginId)) {
				m.unread.put(member, unread(m, member) + 1);
				m.hidden.remove(member);
			}
		}
		return c;
	}

	private static int unread(Msg m, String loginId) {
		Integer n = m.unread.get(loginId);
		return n == null ? 0 : n;
	}

	private static boolean visible(Msg m, String loginId) {
		return m.members.contains(loginId) && !m.hidden.contains(loginId);
	}

	private static boolean isChat(Msg m) {
		return CHAT.equals(m.thingType) || m.rootid.startsWith("MSG-CT");
	}

	/** 列表中的一行（NewsAsyncTask.newJson2Map 读的键） */
	private JSONObject row(Msg m, String loginId) {
		JSONObject o = new JSONObject(true);
		o.put("rootid", m.rootid);
		o.put("unread", unread(m, loginId));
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
			Cmt last = m.cmts.get(m.cmts.size() - 1);
			o.put("username", last.username);
			o.put("reply", last.summary);
			o.put("lastUser", last.createUser);
		}
		return o;
	}

	/** 调用人能看到的消息，最近更新的在前 */
	private List<Msg> visibleMsgs(String loginId) {
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : msgs.values()) {
			if (visible(m, loginId)) {
				list.add(m);
			}
		}
		Collections.sort(list, new Comparator<Msg>() {
			public int compare(Msg x, Msg y) {
				return Long.compare(y.updateTime, x.updateTime);
			}
		});
		return list;
	}

	/* ------------------------------ 详情与评论 ------------------------------ */

	/** 评论（getMessageDetail、saveComment 的 cmt[] 中的一项） */
	private static JSONObject cmtJson(Msg m, Cmt c) {
		JSONObject o = new JSONObject(true);
		o.put("mid", c.mid);
		o.put("rootMid", m.rootid);
		o.put("companycode", c.companycode);
		o.put("createUser", c.createUser);
		o.put("username", c.username);
		o.put("summary", c.summary);
		o.put("location", c.location);
		o.put("createTime", String.valueOf(c.createTime));
		o.put("fromType", "1");
		o.put("attachment", c.attachment);
		if (c.article.length() > 0) {
			o.put("article", c.article);
		}
		return o;
	}

	/** 消息详情（NewsDetailAsyncTask.handleMSg 读的键） */
	private JSONObject msgJson(Msg m) {
		Store.Company company = store.company(m.serverCode);
		JSONObject o = new JSONObject(true);
		o.put("mid", m.mid);
		o.put("cpcode", m.serverCode);
		o.put("fromType", "1");
		o.put("companyName", company != null ? company.name : "");
		o.put("mobileSummary", m.smry);
		o.put("createTime", m.createTime);
		o.put("user", m.createUser);
		o.put("username", m.createUserName);
		o.put("bizType", "文本消息");
		o.put("summary", m.thingType);
		o.put("content", m.content.length() > 0 ? m.content : m.smry);
		o.put("isLock", "0");
		o.put("attachment", m.attachment);
		JSONArray receivers = new JSONArray();
		for (String loginId : m.members) {
			Store.Account r = store.account(loginId);
			if (r != null && !loginId.equals(m.createUser)) {
				JSONObject each = new JSONObject(true);
				each.put("loginId", r.loginId);
				each.put("id", r.loginId);
				each.put("qyescode", r.qyescode);
				each.put("name", r.name);
				each.put("type", "0");
				receivers.add(each);
			}
		}
		o.put("receiversInfo", receivers.toJSONString());
		o.put("location", "");
		o.put("alarm", "[]");
		o.put("modifyTimestamp", String.valueOf(m.createTime));
		o.putAll(m.detail);
		return o;
	}

	/**
	 * getMessageDetail：lastCmtId>0 时回它之后的全部评论；否则从最新往前，跳过 start 条后回 count 条（默认 10）。
	 * 看过的消息对调用人不再算未读。
	 */
	private Reply detail(Msg m, Store.Account a, Request req) {
		long lastCmtId = Long.parseLong(req.param("lastCmtId", "-1"));
		int start = Integer.parseInt(req.param("start", "0"));
		int count = Integer.parseInt(req.param("count", "10"));
		JSONArray cmt = new JSONArray();
		if (lastCmtId > 0) {
			for (Cmt c : m.cmts) {
				if (c.mid > lastCmtId) {
					cmt.add(cmtJson(m, c));
				}
			}
		} else {
			int to = m.cmts.size() - start;
			for (int i = Math.max(0, to - count); i < to; i++) {
				cmt.add(cmtJson(m, m.cmts.get(i)));
			}
		}
		JSONObject content = new JSONObject(true);
		if (!"false".equals(req.param("returnMsg"))) {
			content.put("msg", msgJson(m));
		}
		content.put("cmt", cmt);
		JSONObject current = store.notes == null ? null : store.notes.currentNode(m.rootid, a);
		if (current != null) {
			content.put("currentNode", current);
		}
		m.unread.remove(a.loginId);
		return Reply.ok(content);
	}

	/** saveComment：文字（已 URL 编码）或附件（attachmentInfo = saveAttachment 的编号）；回新评论的 msgId 和 lastCmtId 之后的评论 */
	private Reply saveComment(Msg m, Store.Account a, Request req) {
		String text = decode(req.param("messageContent", ""));
		JSONObject attachment = attachments.get(req.param("attachmentInfo", ""));
		String article = req.param("article", "");
		if (text.trim().length() == 0 && attachment == null && article.length() == 0) {
			return Reply.fail("10.101");
		}
		String location = req.param("location", "");
		Cmt c = addCmt(m, a, text, attachment, "null".equals(location) ? "" : location, System.currentTimeMillis());
		c.article = article; // 分享图文到话题（只有图文的评论）
		for (String member : m.members) {
			if (!member.equals(a.loginId)) {
				store.push(member, replyPush(m, c));
			}
		}
		long lastCmtId = Long.parseLong(req.param("lastCmtId", "-1"));
		JSONArray cmt = new JSONArray();
		for (Cmt each : m.cmts) {
			if (each.mid > lastCmtId || each == c) {
				cmt.add(cmtJson(m, each));
			}
		}
		m.unread.remove(a.loginId);
		JSONObject content = new JSONObject(true);
		content.put("msgId", String.valueOf(c.mid));
		content.put("cmt", cmt);
		return Reply.ok(content);
	}

	/** 新回复的推送（type 1，SnsReceiver 读的键；reply 为“名字:内容”） */
	private static JSONObject replyPush(Msg m, Cmt c) {
		JSONObject o = new JSONObject(true);
		o.put("type", 1);
		o.put("rootid", m.rootid);
		o.put("reply", c.username + ":" + (c.attachment.isEmpty() ? c.summary : "[" + c.attachment.getJSONObject(0).getString("name") + "]"));
		o.put("cuser", m.createUser);
		o.put("ccpcode", m.serverCode);
		o.put("createusername", m.createUserName);
		o.put("smry", m.smry);
		o.put("summary", m.summary);
		o.put("time", c.createTime);
		o.put("ctime", m.createTime);
		o.put("lastUser", c.createUser);
		o.put("serverCode", m.serverCode);
		return o;
	}

	/** saveAttachment：登记已上传到文件服务器的文件（fileInfo = "编号,路径,类型"），回附件编号 */
	private Reply saveAttachment(Request req) {
		String[] info = req.param("fileInfo", "").split(",");
		if (info.length != 3) {
			return Reply.fail("10.101");
		}
		String ext = info[2].toLowerCase();
		JSONObject o = new JSONObject(true);
		o.put("id", String.valueOf(++lastAttachmentId));
		o.put("fileNum", info[0]);
		o.put("path", info[1]);
		o.put("name", req.param("displayName", info[0] + "." + ext));
		o.put("type", Arrays.asList("jpg", "jpeg", "png", "gif", "bmp").contains(ext) ? "1" : "amr".equals(ext) ? "2" : "3");
		o.put("timeLong", req.param("timeLong", "0"));
		o.put("attachSize", req.param("fileSize", "0"));
		attachments.put(o.getString("id"), o);
		return Reply.ok(lastAttachmentId);
	}

	private static String decode(String s) {
		try {
			return java.net.URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/* ------------------------------ 列表 ------------------------------ */

	/** listMessage：type=all|pubmsg|unread|favorites|attach|pic|chat|company|personal|receive，key 搜索，start/count 分页 */
	private Reply listMessage(Store.Account a, Request req) {
		String type = req.param("type", "all");
		String key = req.param("key", "");
		String thingType = req.param("thingType", "");
		String fQyescode = req.param("fQyescode", "");
		String tag = req.param("tag", "");
		int start = Integer.parseInt(req.param("start", "0"));
		int count = Integer.parseInt(req.param("count", "10"));
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : visibleMsgs(a.loginId)) {
			boolean ok;
			if ("pubmsg".equals(type)) {
				ok = a.loginId.equals(m.createUser);
			} else if ("unread".equals(type)) {
				ok = unread(m, a.loginId) > 0;
			} else if ("favorites".equals(type)) {
				ok = m.favorites.contains(a.loginId);
			} else if ("attach".equals(type) || "pic".equals(type)) {
				ok = hasAttachment(m, "pic".equals(type));
			} else if ("chat".equals(type)) {
				ok = isChat(m);
			} else if ("company".equals(type)) {
				ok = fQyescode.equals(m.serverCode);
			} else if ("personal".equals(type)) {
				ok = a.qyescode.equals(m.serverCode);
			} else if ("receive".equals(type)) {
				ok = m.members.contains(tag);
			} else {
				ok = true;
			}
			if (ok && thingType.length() > 0 && !"null".equals(thingType)) {
				ok = thingType.equals(m.thingType);
			}
			if (ok && key.length() > 0) {
				ok = contains(m, key);
			}
			if (ok) {
				list.add(m);
			}
		}
		JSONArray content = new JSONArray();
		for (int i = start; i < list.size() && i < start + count; i++) {
			content.add(row(list.get(i), a.loginId));
		}
		return Reply.ok(content);
	}

	/** 消息或其评论带附件（onlyPictures 时只算图片） */
	private static boolean hasAttachment(Msg m, boolean onlyPictures) {
		List<JSONArray> all = new ArrayList<JSONArray>();
		all.add(m.attachment);
		for (Cmt c : m.cmts) {
			all.add(c.attachment);
		}
		for (JSONArray array : all) {
			for (int i = 0; i < array.size(); i++) {
				if (!onlyPictures || "1".equals(array.getJSONObject(i).getString("type"))) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean contains(Msg m, String key) {
		if (m.smry != null && m.smry.contains(key) || m.summary.contains(key) || m.createUserName.contains(key)) {
			return true;
		}
		for (Cmt c : m.cmts) {
			if (c.summary != null && c.summary.contains(key)) {
				return true;
			}
		}
		return false;
	}

	/** listMessageByType：九宫格 - 调用人的组织、各组织（和个人）的表单类型及其未读数、最近的对话 */
	private Reply listMessageByType(Store.Account a) {
		List<Msg> mine = visibleMsgs(a.loginId);
		JSONObject content = new JSONObject(true);
		JSONArray companyList = new JSONArray();
		List<String> codes = new ArrayList<String>();
		for (Store.Company c : store.companiesOf(a.loginId).keySet()) {
			JSONObject o = new JSONObject(true);
			o.put("name", c.shortName != null ? c.shortName : c.name);
			o.put("qyescode", c.qyescode);
			o.put("orgType", c.orgType);
			companyList.add(o);
			codes.add(c.qyescode);
		}
		codes.add(a.qyescode);
		content.put("companyList", companyList);
		JSONObject types = new JSONObject(true);
		for (String code : codes) {
			JSONArray array = new JSONArray();
			for (Store.FormType f : store.formTypesOf(code)) {
				if (CHAT.equals(f.name)) {
					continue;
				}
				int n = 0;
				for (Msg m : mine) {
					if (code.equals(m.serverCode) && f.name.equals(m.thingType)) {
						n += unread(m, a.loginId);
					}
				}
				JSONObject o = new JSONObject(true);
				o.put("count", n);
				o.put("name", f.name);
				o.put("id", f.id);
				o.put("isFlow", f.isFlow);
				o.put("sourcecode", "");
				o.put("formstyle", "1");
				o.put("typecode", f.typecode);
				array.add(o);
			}
			if (!array.isEmpty()) {
				types.put(code, array);
			}
		}
		content.put("types", types);
		JSONObject chats = new JSONObject(true);
		JSONArray recent = new JSONArray();
		int n = 0;
		for (Msg m : mine) {
			if (isChat(m)) {
				n += unread(m, a.loginId);
				recent.add(row(m, a.loginId));
			}
		}
		chats.put("count", n);
		chats.put("name", CHAT);
		chats.put("sourcecode", "");
		chats.put("recent", recent);
		content.put("chats", chats);
		return Reply.ok(content);
	}
}
