/*
 * Stand-in for the app's backend (the real server can't be had here): the notes (笔记) part of
 * service `_s=shangtan` - form templates (表单类型) with their fields, form packages to subscribe
 * and templates of one's own (managed by the organisation's managers), notes written from them
 * (saveMessage, with attachments, receivers, alarms and a location; an edit made against a
 * template or note changed since is refused), the receivers of a note (add, kick out, lock),
 * workflow steps and their history. ShangtanHandler hands the methods named in METHODS on to this
 * class. A note also becomes a message thread of NewsHandler, so it shows in the message lists and
 * details of its writer and receivers; its attachments are those NewsHandler's saveAttachment
 * registered. Seed: the "notes" key of seed.json (the fields of each template by typecode, extra
 * form types, form packages, workflows).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class NotesHandler implements Handler {

	/** 本类负责的 _m */
	static final Set<String> METHODS = new HashSet<String>(Arrays.asList("listFormType", "getFormType",
			"saveMessage", "addReceiver", "kickoutMessage", "lockMessage",
			"getWorkflowHistoryView", "getFormTypes", "initFormXml", "unSubscribeFormXml", "addFormType",
			"updateFormType", "getFormTypeBeforeUpdate", "deleteFormType"));

	/** 字段设置（FieldConfigureActivity）的类型编号 "1".."15" 对应的控件与 EditText 的 type */
	private static final String[][] FIELD_TYPES = { { "EditText", "String" }, { "Spinner", null },
			{ "EditText", "Int" }, { "EditText", "Money" }, { "Percent", null }, { "Date", null }, { "DateTime", null },
			{ "LongText", null }, { "Employee", null }, { "Url", null }, { "Images", null }, { "Attachment", null },
			{ "Record", null }, { "Location", null }, { "Telephone", null } };

	/** 一条笔记：表单内容、接收人、附件、提醒；rootid 同 NewsHandler 中的消息 */
	static class Note {
		String rootid;
		long msgId;
		String formTypeId;
		String serverCode;
		String createUser;
		String title;
		JSONArray formContent = new JSONArray();
		JSONArray receiverInfo = new JSONArray();
		String alarm = "";
		String location = "";
		List<String> attachmentIds = new ArrayList<String>();
		/** 流程表单：当前节点（流程结束时为空串）、其处理人（loginId），已办的步骤 */
		String currentNode;
		List<String> assignees = new ArrayList<String>();
		JSONArray history = new JSONArray();
		/** 写笔记时表单类型的版本（formModifyTime：编辑时客户端带回，表单类型此后改过则冲突 61.105） */
		long formModifyTime;
		/** 最后修改时间（modifyTimestamp：编辑时客户端带回，比它旧则是别处改过，冲突 51.105） */
		long modifyTimestamp;
		boolean locked;
	}

	private final Store store;
	/** 消息（笔记也是其中的一条）与 saveAttachment 登记的附件 */
	final NewsHandler news;
	/** 各 typecode 的模板字段、流程节点、表单包（种子） */
	private final JSONObject templates;
	private final JSONObject workflows;
	private final JSONArray packages;
	/** 组织 -> 已订阅的表单包 id -> 由它加入的表单类型 id */
	final Map<String, Map<String, List<String>>> subscribed = new HashMap<String, Map<String, List<String>>>();
	/** 自定义表单（addFormType）的字段设置原样（getFormTypeBeforeUpdate 回给客户端） */
	final Map<String, JSONArray> customOptions = new HashMap<String, JSONArray>();
	/** 表单类型 id -> 字段（components）；没有时按 typecode 取模板字段 */
	final Map<String, JSONArray> components = new HashMap<String, JSONArray>();
	/** rootid -> 笔记 */
	final Map<String, Note> notes = new LinkedHashMap<String, Note>();
	private long lastMsgId = 1000;

	NotesHandler(Store store, NewsHandler news) {
		this.store = store;
		this.news = news;
		JSONObject seed = store.seed.getJSONObject("notes");
		templates = seed.getJSONObject("templates");
		workflows = seed.getJSONObject("workflows");
		packages = seed.getJSONArray("packages");
		JSONArray types = seed.getJSONArray("formTypes");
		for (int i = 0; i < types.size(); i++) {
			JSONObject o = types.getJSONObject(i);
			Store.FormType f = new Store.FormType();
			f.id = o.getString("id");
			f.qyescode = o.getString("qyescode");
			f.name = o.getString("name");
			f.isFlow = o.getString("isFlow");
			f.typecode = o.getString("typecode");
			f.lastTime = System.currentTimeMillis();
			store.formTypes.add(f);
		}
		store.notes = this;
	}

	/** 表单类型的字段 */
	private JSONArray fields(Store.FormType f) {
		JSONArray fields = components.get(f.id);
		if (fields == null) {
			fields = templates.getJSONArray(f.typecode);
			fields = fields == null ? new JSONArray() : (JSONArray) fields.clone();
			components.put(f.id, fields);
		}
		return fields;
	}

	public Reply handle(String name, Request req) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		if ("listFormType".equals(name)) {
			return listFormType(a, req);
		} else if ("getFormType".equals(name)) {
			return getFormType(a, req);
		} else if ("saveMessage".equals(name)) {
			return "3".equals(req.param("messageType")) ? doTask(a, req) : saveMessage(a, req);
		} else if ("getWorkflowHistoryView".equals(name)) {
			return history(req);
		} else if ("getFormTypes".equals(name)) {
			return listPackages(a, req);
		} else if ("addReceiver".equals(name) || "kickoutMessage".equals(name) || "lockMessage".equals(name)) {
			Note n = notes.get(req.param("msgIdentity"));
			if (n == null) {
				return Reply.fail("51.101");
			}
			if ("addReceiver".equals(name)) {
				return addReceiver(a, n, req);
			} else if (!a.loginId.equals(n.createUser)) {
				// 只有发起人能移除接收人、锁定
				return Reply.fail("kickoutMessage".equals(name) ? "10.105" : "10.101");
			} else if ("kickoutMessage".equals(name)) {
				return kickout(n, req.param("kickoutInfo", ""));
			}
			n.locked = "1".equals(req.param("isLock"));
			syncDetail(n);
			return Reply.json(Reply.ok());
		}
		// 以下是表单类型的管理：组织的管理员（个人组织是本人）才可以
		String qyescode = org(a, req);
		if (!isManager(a, qyescode)) {
			return Reply.fail("10.105");
		}
		if ("initFormXml".equals(name)) {
			return subscribe(qyescode, req.param("formPackageId", ""));
		} else if ("unSubscribeFormXml".equals(name)) {
			return unsubscribe(qyescode, req.param("formPackageId", ""));
		} else if ("addFormType".equals(name) || "updateFormType".equals(name)) {
			return saveFormType(qyescode, req.param("formTypeId"), JSON.parseObject(req.param("formContent", "{}")));
		} else if ("getFormTypeBeforeUpdate".equals(name) || "deleteFormType".equals(name)) {
			Store.FormType f = formType(req.param("formTypeId"));
			if (f == null || !f.qyescode.equals(qyescode)) {
				return Reply.fail("61.101");
			}
			if ("deleteFormType".equals(name)) {
				store.formTypes.remove(f);
				return Reply.json(Reply.ok());
			}
			JSONObject content = new JSONObject(true);
			content.put("name", f.name);
			content.put("options", customOptions.containsKey(f.id) ? customOptions.get(f.id) : options(fields(f)));
			return Reply.ok(content);
		}
		return Reply.unknown();
	}

	/* ------------------------------ 表单类型 ------------------------------ */

	/** 调用人能否管理该组织的表单：个人组织是本人，公司要是其管理员 */
	private boolean isManager(Store.Account a, String qyescode) {
		if (a.qyescode.equals(qyescode)) {
			return true;
		}
		Store.Company c = store.company(qyescode);
		Store.Member m = c == null ? null : store.companiesOf(a.loginId).get(c);
		return m != null && ("1".equals(m.isAdmin) || "1".equals(m.isCompanyAdmin));
	}

	/* ---------------------------- 表单包与自定义表单 ---------------------------- */

	/** getFormTypes：表单包 id、图片、名称，及该组织是否已订阅 */
	private Reply listPackages(Store.Account a, Request req) {
		String qyescode = req.param("tQyescode", req.param("companyid", a.qyescode));
		JSONArray content = new JSONArray();
		for (int i = 0; i < packages.size(); i++) {
			JSONObject p = packages.getJSONObject(i);
			JSONObject o = new JSONObject(true);
			o.put("id", p.getString("id"));
			o.put("picturePath", p.getString("picturePath"));
			o.put("typeName", p.getString("typeName"));
			o.put("isDownload", String.valueOf(subscribedOf(qyescode).containsKey(p.getString("id"))));
			content.add(o);
		}
		return Reply.ok(content);
	}

	private Map<String, List<String>> subscribedOf(String qyescode) {
		Map<String, List<String>> map = subscribed.get(qyescode);
		if (map == null) {
			map = new LinkedHashMap<String, List<String>>();
			subscribed.put(qyescode, map);
		}
		return map;
	}

	private JSONObject pkg(String id) {
		for (int i = 0; i < packages.size(); i++) {
			if (packages.getJSONObject(i).getString("id").equals(id)) {
				return packages.getJSONObject(i);
			}
		}
		return null;
	}

	/** 新的表单类型 id */
	private String newFormTypeId() {
		int id = 0;
		for (Store.FormType f : store.formTypes) {
			id = Math.max(id, (int) number(f.id));
		}
		return String.valueOf(id + 1);
	}

	/** initFormXml：订阅表单包，其表单加入组织；回新加的表单类型 */
	private Reply subscribe(String qyescode, String packageId) {
		JSONObject p = pkg(packageId);
		if (p == null) {
			return Reply.fail("61.101");
		}
		JSONArray content = new JSONArray();
		if (!subscribedOf(qyescode).containsKey(packageId)) {
			List<String> ids = new ArrayList<String>();
			for (int i = 0; i < p.getJSONArray("forms").size(); i++) {
				JSONObject o = p.getJSONArray("forms").getJSONObject(i);
				Store.FormType f = new Store.FormType();
				f.id = newFormTypeId();
				f.qyescode = qyescode;
				f.name = o.getString("name");
				f.typecode = o.getString("typecode");
				f.lastTime = System.currentTimeMillis();
				store.formTypes.add(f);
				ids.add(f.id);
				content.add(formTypeRow(f));
			}
			subscribedOf(qyescode).put(packageId, ids);
		}
		return Reply.ok(content);
	}

	/** unSubscribeFormXml：取消订阅，去掉由它加入的表单 */
	private Reply unsubscribe(String qyescode, String packageId) {
		List<String> ids = subscribedOf(qyescode).remove(packageId);
		if (ids == null) {
			return Reply.fail("61.101");
		}
		for (String id : ids) {
			store.formTypes.remove(formType(id));
		}
		// 组织的表单列表变了：以后的 listFormType 都有新数据
		for (Store.FormType f : store.formTypesOf(qyescode)) {
			f.lastTime = System.currentTimeMillis();
		}
		return Reply.json(Reply.ok());
	}

	/**
	 * addFormType / updateFormType：formContent = {name, options[{display, component 类型编号, default,
	 * notnull, options 选项以 <=@=> 分隔, id}]}；回 {id,name,isFlow,lastTime,typecode}
	 */
	private Reply saveFormType(String qyescode, String formTypeId, JSONObject formContent) {
		String name = formContent.getString("name");
		Store.FormType f = formTypeId == null ? null : formType(formTypeId);
		for (Store.FormType other : store.formTypesOf(qyescode)) {
			if (other.name.equals(name) && other != f) {
				return Reply.fail("61.102");
			}
		}
		if (f == null) {
			f = new Store.FormType();
			f.id = newFormTypeId();
			f.qyescode = qyescode;
			f.typecode = "custom" + f.id;
			store.formTypes.add(f);
		}
		f.name = name;
		f.lastTime = System.currentTimeMillis();
		JSONArray options = formContent.getJSONArray("options");
		JSONArray fields = new JSONArray();
		for (int i = 0; i < options.size(); i++) {
			JSONObject o = options.getJSONObject(i);
			if (!o.containsKey("id")) {
				o.put("id", "f" + (i + 1));
			}
			String[] type = FIELD_TYPES[Math.max(0, Math.min(14, (int) number(o.getString("component")) - 1))];
			JSONObject field = new JSONObject(true);
			field.put("id", o.getString("id"));
			field.put("display", o.getString("display"));
			field.put("component", type[0]);
			if (type[1] != null) {
				field.put("type", type[1]);
			}
			field.put("notnull", "yes".equals(o.getString("notnull")) ? "yes" : "no");
			if (o.getString("default") != null) {
				field.put("default", o.getString("default"));
			}
			if ("Spinner".equals(type[0])) {
				field.put("options", JSON.toJSON(Arrays.asList(o.getString("options") == null ? new String[0]
						: o.getString("options").split("<=@=>"))));
			}
			fields.add(field);
		}
		components.put(f.id, fields);
		customOptions.put(f.id, options);
		return Reply.ok(formTypeRow(f));
	}

	/** 字段的设置（字段设置界面的类型编号，选项以 <=@=> 分隔），用于修改表单 */
	private static JSONArray options(JSONArray fields) {
		JSONArray options = new JSONArray();
		for (int i = 0; i < fields.size(); i++) {
			JSONObject field = fields.getJSONObject(i);
			int code = 1;
			for (int t = 0; t < FIELD_TYPES.length; t++) {
				if (FIELD_TYPES[t][0].equals(field.getString("component"))
						&& (FIELD_TYPES[t][1] == null || FIELD_TYPES[t][1].equals(field.getString("type")))) {
					code = t + 1;
					break;
				}
			}
			JSONObject o = new JSONObject(true);
			o.put("id", field.getString("id"));
			o.put("display", field.getString("display"));
			o.put("component", String.valueOf(code));
			o.put("notnull", field.getString("notnull"));
			o.put("default", field.containsKey("default") ? field.getString("default") : "");
			if (field.containsKey("options")) {
				StringBuilder sb = new StringBuilder();
				for (Object each : field.getJSONArray("options")) {
					sb.append(sb.length() > 0 ? "<=@=>" : "").append(each);
				}
				o.put("options", sb.toString());
			}
			options.add(o);
		}
		return options;
	}

	/** 请求所指的组织：tQyescode，没有时为调用人的个人商招码 */
	private static String org(Store.Account a, Request req) {
		return req.param("tQyescode", a.qyescode);
	}

	/** 调用人能否使用该组织的表单：自己的个人组织，或是其成员 */
	private boolean isMember(Store.Account a, String qyescode) {
		if (a.qyescode.equals(qyescode)) {
			return true;
		}
		Store.Company c = store.company(qyescode);
		return c != null && store.companiesOf(a.loginId).containsKey(c);
	}

	private Store.FormType formType(String id) {
		for (Store.FormType f : store.formTypes) {
			if (f.id.equals(id)) {
				return f;
			}
		}
		return null;
	}

	/** listFormType：组织的表单类型；lastTime 之后没有变动时 hasNewData=false */
	private Reply listFormType(Store.Account a, Request req) {
		String qyescode = org(a, req);
		if (!isMember(a, qyescode)) {
			return Reply.fail("201.102");
		}
		long since = number(req.param("lastTime", "0"));
		long last = 0;
		JSONArray content = new JSONArray();
		for (Store.FormType f : store.formTypesOf(qyescode)) {
			last = Math.max(last, f.lastTime);
			content.add(formTypeRow(f));
		}
		JSONObject extra = new JSONObject(true);
		extra.put("hasNewData", last > since ? "true" : "false");
		extra.put("lastTime", String.valueOf(Math.max(last, since)));
		JSONObject obj = Reply.ok();
		obj.put("extra", extra);
		obj.put("content", content);
		return Reply.json(obj);
	}

	private static JSONObject formTypeRow(Store.FormType f) {
		JSONObject o = new JSONObject(true);
		o.put("id", f.id);
		o.put("name", f.name);
		o.put("isFlow", f.isFlow);
		o.put("lastTime", String.valueOf(f.lastTime));
		o.put("typecode", f.typecode);
		return o;
	}

	/** getFormType：表单类型的字段与类型信息 */
	private Reply getFormType(Store.Account a, Request req) {
		Store.FormType f = formType(req.param("formTypeId"));
		if (f == null || !f.qyescode.equals(org(a, req))) {
			return Reply.fail("61.101");
		}
		if (!isMember(a, f.qyescode)) {
			return Reply.fail("201.102");
		}
		JSONObject content = new JSONObject(true);
		content.put("components", fields(f));
		JSONObject type = new JSONObject(true);
		type.put("typename", f.name);
		type.put("isflow", f.isFlow);
		type.put("typecode", f.typecode);
		type.put("lastmodifytime", String.valueOf(f.lastTime));
		content.put("topictype", type);
		JSONArray nodes = workflows.getJSONArray(f.typecode);
		if ("1".equals(f.isFlow) && nodes != null) {
			// 新建时处于第一个节点
			putNode(content, nodes.getJSONObject(0), a);
		}
		return Reply.ok(content);
	}

	/** 节点的编码、按钮，及需要指定下一步处理人时可选的人（调用人的好友 "loginId-名字,.."） */
	private void putNode(JSONObject content, JSONObject node, Store.Account a) {
		content.put("current_node", node.getString("code"));
		JSONArray buttons = new JSONArray();
		for (int i = 0; i < node.getJSONArray("buttons").size(); i++) {
			JSONObject b = node.getJSONArray("buttons").getJSONObject(i);
			JSONObject o = new JSONObject(true);
			o.put("key", b.getString("key"));
			o.put("buttonCode", b.getString("key"));
			o.put("display", b.getString("display"));
			buttons.add(o);
		}
		content.put("buttons", buttons);
		content.put("isrequired", "false");
		content.put("islocation", "false");
		content.put("chooseEmpsStr", chooseEmps(node, a));
	}

	/** 节点需要指定下一步处理人时可选的人（调用人的好友 "loginId-名字,.."），否则为空串 */
	private String chooseEmps(JSONObject node, Store.Account a) {
		StringBuilder emps = new StringBuilder();
		if (node != null && node.getBooleanValue("chooseEmps")) {
			for (String friend : store.friendsOf(a.loginId)) {
				emps.append(emps.length() > 0 ? "," : "").append(friend).append("-").append(store.account(friend).name);
			}
		}
		return emps.toString();
	}

	/** 流程笔记的当前节点（getMessageDetail 的 currentNode）：调用人是其处理人时带按钮，否则为空；不是流程笔记时为 null */
	JSONObject currentNode(String rootid, Store.Account a) {
		Note n = notes.get(rootid);
		if (n == null || n.currentNode == null) {
			return null;
		}
		JSONObject current = new JSONObject(true);
		if (n.currentNode.length() > 0 && n.assignees.contains(a.loginId)) {
			putNode(current, node(workflows.getJSONArray(formType(n.formTypeId).typecode), n.currentNode), a);
			current.put("components", new JSONArray());
		}
		return current;
	}

	private static JSONObject node(JSONArray nodes, String code) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.getJSONObject(i).getString("code").equals(code)) {
				return nodes.getJSONObject(i);
			}
		}
		return null;
	}

	/* ------------------------------ 流程 ------------------------------ */

	/**
	 * saveMessage（messageType 3，流程表单的按钮）：formDataId 为空时新建流程。currentNodeCode 不是
	 * 流程当前的节点时 msg 1000（已处理），调用人不是该节点的处理人时 1001。按钮的 next 是下一节点，
	 * 其处理人为 assignedEmpsStr（loginId，逗号分隔），没有时为发起人。
	 */
	private Reply doTask(Store.Account a, Request req) {
		String qyescode = req.param("tQyescode", a.qyescode);
		Note n = notes.get(req.param("formDataId", ""));
		Store.FormType f = n == null ? formType(req.param("formTypeId")) : formType(n.formTypeId);
		JSONArray nodes = f == null ? null : workflows.getJSONArray(f.typecode);
		if (nodes == null) {
			return Reply.fail("1001");
		}
		NewsHandler.Msg m;
		if (n == null) {
			n = new Note();
			n.msgId = ++lastMsgId;
			n.rootid = "MSG-N" + n.msgId;
			n.formTypeId = f.id;
			n.serverCode = qyescode;
			n.createUser = a.loginId;
			n.currentNode = nodes.getJSONObject(0).getString("code");
			n.assignees.add(a.loginId);
			n.title = req.param("title", "");
			notes.put(n.rootid, n);
			m = new NewsHandler.Msg();
			m.rootid = n.rootid;
			m.serverCode = qyescode;
			m.createUser = a.loginId;
			m.createUserName = a.name;
			m.smry = n.title;
			m.thingType = f.name;
			m.typecode = f.typecode;
			m.createTime = System.currentTimeMillis();
			m.members.add(a.loginId);
			news.msgs.put(m.rootid, m);
		} else {
			m = news.msgs.get(n.rootid);
		}
		if (!n.currentNode.equals(req.param("currentNodeCode"))) {
			return Reply.fail("1000");
		}
		if (!n.assignees.contains(a.loginId)) {
			return Reply.fail("1001");
		}
		JSONObject node = node(nodes, n.currentNode);
		JSONObject button = null;
		for (int i = 0; i < node.getJSONArray("buttons").size(); i++) {
			if (node.getJSONArray("buttons").getJSONObject(i).getString("key").equals(req.param("buttonCode"))) {
				button = node.getJSONArray("buttons").getJSONObject(i);
			}
		}
		if (button == null) {
			return Reply.fail("1001");
		}
		if (!parseArray(req.param("formContent")).isEmpty()) {
			n.formContent = parseArray(req.param("formContent"));
		}
		JSONObject step = new JSONObject(true);
		step.put("iscurrent", "N");
		step.put("nodename", node.getString("name"));
		step.put("action", button.getString("display"));
		JSONArray people = new JSONArray();
		people.add(person(a.loginId));
		step.put("people", people);
		step.put("data", displayed(n));
		step.put("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
		n.history.add(step);
		n.assignees.clear();
		String next = button.getString("next");
		if (next == null) {
			n.currentNode = "";
		} else {
			n.currentNode = next;
			for (String s : req.param("assignedEmpsStr", "").split(",")) {
				if (store.account(s) != null) {
					n.assignees.add(s);
				}
			}
			if (n.assignees.isEmpty()) {
				n.assignees.add(n.createUser);
			}
		}
		n.modifyTimestamp = System.currentTimeMillis();
		m.updateTime = n.modifyTimestamp;
		for (String s : n.assignees) {
			if (m.members.add(s)) {
				m.unread.put(s, 1);
			}
		}
		JSONObject content = noteReply(n);
		content.put("serverCode", n.serverCode);
		content.put("chooseEmpsStr", next == null ? "" : chooseEmps(node(nodes, next), a));
		return Reply.ok(content);
	}

	/** getWorkflowHistoryView：已办的步骤，再加当前节点及其处理人 */
	private Reply history(Request req) {
		Note n = notes.get(req.param("topicdataid", ""));
		if (n == null) {
			return Reply.fail("51.101");
		}
		JSONArray content = (JSONArray) n.history.clone();
		if (n.currentNode.length() > 0) {
			JSONObject current = new JSONObject(true);
			current.put("iscurrent", "Y");
			current.put("nodename", node(workflows.getJSONArray(formType(n.formTypeId).typecode), n.currentNode).getString("name"));
			JSONArray people = new JSONArray();
			for (String s : n.assignees) {
				people.add(person(s));
			}
			current.put("people", people);
			content.add(current);
		}
		return Reply.ok(content);
	}

	private JSONObject person(String loginId) {
		Store.Account who = store.account(loginId);
		JSONObject o = new JSONObject(true);
		o.put("login_id", who.loginId);
		o.put("qyes_code", who.qyescode);
		o.put("name", who.name);
		return o;
	}

	/** 笔记的 mobileContent：topicdataid、topictypeid、formModifyTime，内容各项（label、value、id、component、notnull、type、options） */
	JSONObject mobileContent(Note n) {
		JSONObject mobile = new JSONObject(true);
		mobile.put("topicdataid", n.rootid);
		mobile.put("topictypeid", n.formTypeId);
		mobile.put("formModifyTime", String.valueOf(n.formModifyTime));
		JSONArray fields = fields(formType(n.formTypeId));
		JSONArray items = new JSONArray();
		for (int i = 0; i < n.formContent.size(); i++) {
			JSONObject o = n.formContent.getJSONObject(i);
			for (int j = 0; j < fields.size(); j++) {
				JSONObject field = fields.getJSONObject(j);
				if (field.getString("id").equals(o.getString("id"))) {
					JSONObject item = new JSONObject(true);
					item.put("label", field.getString("display"));
					item.put("value", o.getString("value"));
					item.put("id", o.getString("id"));
					item.put("component", field.getString("component"));
					item.put("notnull", field.getString("notnull"));
					if (field.containsKey("type")) {
						item.put("type", field.getString("type"));
					}
					if (field.containsKey("options")) {
						item.put("options", field.getJSONArray("options"));
					}
					items.add(item);
				}
			}
		}
		mobile.put("content", items);
		return mobile;
	}

	/** 笔记内容中各项加上字段名与控件（显示用） */
	private JSONArray displayed(Note n) {
		JSONArray fields = fields(formType(n.formTypeId));
		JSONArray out = new JSONArray();
		for (int i = 0; i < n.formContent.size(); i++) {
			JSONObject o = n.formContent.getJSONObject(i);
			for (int j = 0; j < fields.size(); j++) {
				JSONObject field = fields.getJSONObject(j);
				if (field.getString("id").equals(o.getString("id"))) {
					JSONObject item = new JSONObject(true);
					item.put("id", o.getString("id"));
					item.put("display", field.getString("display"));
					item.put("value", o.getString("value"));
					item.put("component", field.getString("component"));
					out.add(item);
				}
			}
		}
		return out;
	}

	/* ------------------------------ 笔记 ------------------------------ */

	/**
	 * saveMessage（messageType 2，表单笔记）：sendType=new 新建，update 修改 msgIdentity 那条
	 * （modifyTimestamp 比服务器上的旧时 61.105）。接收人成为消息的参与人。
	 */
	private Reply saveMessage(Store.Account a, Request req) {
		// 组织、部门、小组的群聊由 CompanyHandler 建立
		if ("groupChat".equals(req.param("sendType"))) {
			return CompanyHandler.groupChat(store, news, a, req);
		}
		// 与一个人的对话由 UserHandler 建立
		if ("chat".equals(req.param("sendType"))) {
			return UserHandler.chat(store, news, a, req);
		}
		String qyescode = req.param("tQyescode", a.qyescode);
		if (!isMember(a, qyescode)) {
			return Reply.fail("201.102");
		}
		Note n;
		NewsHandler.Msg m;
		if ("update".equals(req.param("sendType"))) {
			n = notes.get(req.param("msgIdentity"));
			if (n == null) {
				return Reply.fail("51.101");
			}
			if (number(req.param("formModifyTime", "0")) < formType(n.formTypeId).lastTime) {
				return Reply.fail("61.105");
			}
			if (number(req.param("modifyTimestamp", "0")) < n.modifyTimestamp) {
				return Reply.fail("51.105");
			}
			m = news.msgs.get(n.rootid);
		} else {
			Store.FormType f = formType(req.param("formTypeId"));
			if (f == null || !f.qyescode.equals(qyescode)) {
				return Reply.fail("201.101");
			}
			n = new Note();
			n.msgId = ++lastMsgId;
			n.rootid = "MSG-N" + n.msgId;
			n.formTypeId = f.id;
			n.serverCode = qyescode;
			n.createUser = a.loginId;
			notes.put(n.rootid, n);
			m = new NewsHandler.Msg();
			m.rootid = n.rootid;
			m.serverCode = qyescode;
			m.createUser = a.loginId;
			m.createUserName = a.name;
			m.thingType = f.name;
			m.typecode = f.typecode;
			m.createTime = System.currentTimeMillis();
			m.members.add(a.loginId);
			news.msgs.put(m.rootid, m);
		}
		n.title = req.param("title", "");
		n.formContent = parseArray(req.param("formContent"));
		n.alarm = req.param("alarm", "");
		n.location = req.param("location", "");
		n.modifyTimestamp = System.currentTimeMillis();
		n.formModifyTime = formType(n.formTypeId).lastTime;
		JSONArray receivers = parseArray(req.param("receiverInfo"));
		if (!receivers.isEmpty()) {
			n.receiverInfo = receivers;
		}
		List<String> ids = new ArrayList<String>();
		for (String s : (req.param("keepAttachmentInfo", "") + "," + req.param("attachmentInfo", "")).split(",")) {
			if (s.length() > 0 && news.attachments.containsKey(s)) {
				ids.add(s);
			}
		}
		n.attachmentIds = ids;
		m.smry = n.title;
		m.updateTime = n.modifyTimestamp;
		for (int i = 0; i < n.receiverInfo.size(); i++) {
			String loginId = n.receiverInfo.getJSONObject(i).getString("loginId");
			if (store.account(loginId) != null && m.members.add(loginId)) {
				m.unread.put(loginId, 1);
			}
		}
		return Reply.ok(noteReply(n));
	}

	/** addReceiver：消息的参与人才能添加（否则 10.105），锁定后只有发起人能添加（51.201） */
	private Reply addReceiver(Store.Account a, Note n, Request req) {
		NewsHandler.Msg m = news.msgs.get(n.rootid);
		if (!a.loginId.equals(n.createUser) && !m.members.contains(a.loginId)) {
			return Reply.fail("10.105");
		}
		if (n.locked && !a.loginId.equals(n.createUser)) {
			return Reply.fail("51.201");
		}
		JSONArray added = parseArray(req.param("receiverInfo"));
		for (int i = 0; i < added.size(); i++) {
			JSONObject r = added.getJSONObject(i);
			String loginId = r.getString("loginId");
			if (loginId != null && receiverIndex(n, loginId) < 0) {
				n.receiverInfo.add(r);
				if (store.account(loginId) != null && m.members.add(loginId)) {
					m.unread.put(loginId, 1);
					m.hidden.remove(loginId);
				}
			}
		}
		syncDetail(n);
		return Reply.json(Reply.ok());
	}

	/** kickoutMessage：kickoutInfo 为 loginId、dep_部门id 或 grp_小组id */
	private Reply kickout(Note n, String info) {
		NewsHandler.Msg m = news.msgs.get(n.rootid);
		for (int i = n.receiverInfo.size() - 1; i >= 0; i--) {
			JSONObject r = n.receiverInfo.getJSONObject(i);
			String key = info.startsWith("dep_") || info.startsWith("grp_") ? info.substring(4) : info;
			String value = info.startsWith("dep_") || info.startsWith("grp_") ? r.getString("deptId") : r.getString("loginId");
			if (key.equals(value)) {
				n.receiverInfo.remove(i);
				m.members.remove(r.getString("loginId"));
			}
		}
		syncDetail(n);
		return Reply.json(Reply.ok());
	}

	private static int receiverIndex(Note n, String loginId) {
		for (int i = 0; i < n.receiverInfo.size(); i++) {
			if (loginId.equals(n.receiverInfo.getJSONObject(i).getString("loginId"))) {
				return i;
			}
		}
		return -1;
	}

	/** 笔记在消息详情（NewsHandler 的 getMessageDetail）中的各项：表单内容、接收人、锁定、提醒、位置、附件 */
	private void syncDetail(Note n) {
		NewsHandler.Msg m = news.msgs.get(n.rootid);
		m.mid = n.msgId;
		m.smry = formType(n.formTypeId).name;
		m.summary = n.title;
		JSONArray files = new JSONArray();
		for (String id : n.attachmentIds) {
			files.add(news.attachments.get(id));
		}
		m.attachment = files;
		m.detail.put("bizType", n.currentNode != null ? "流程表单" : "业务表单");
		m.detail.put("summary", formType(n.formTypeId).name);
		m.detail.put("mobileContent", mobileContent(n));
		m.detail.put("receiversInfo", n.receiverInfo.toJSONString());
		m.detail.put("isLock", n.locked ? "1" : "0");
		m.detail.put("alarm", n.alarm.length() > 0 ? n.alarm : "[]");
		m.detail.put("location", n.location);
		m.detail.put("modifyTimestamp", String.valueOf(n.modifyTimestamp));
	}

	/** saveMessage 的应答内容 */
	private JSONObject noteReply(Note n) {
		syncDetail(n);
		JSONObject content = new JSONObject(true);
		content.put("msgIdentity", n.rootid);
		content.put("msgId", String.valueOf(n.msgId));
		content.put("mobileContent", mobileContent(n));
		JSONArray files = new JSONArray();
		for (String id : n.attachmentIds) {
			files.add(news.attachments.get(id).clone());
		}
		content.put("messageFiles", files);
		content.put("modifyTimestamp", String.valueOf(n.modifyTimestamp));
		if (n.alarm.length() > 2) {
			content.put("alarmContent", n.title);
		}
		return content;
	}

	/* ------------------------------ 测试读取 ------------------------------ */

	/** 笔记的概况（测试读取用；rootid 为 null 时取最新一条）："rootid 标题 | 表单类型名 | 字段名=值.. | 接收人=loginId.. | 附件=名字.. | 提醒=..[ | 位置=..][ | 锁定]“ */
	String summary(String rootid) {
		Note n = null;
		for (Note each : notes.values()) {
			if (rootid == null || rootid.equals(each.rootid)) {
				n = each;
			}
		}
		if (n == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(n.rootid + " " + n.title + " | " + formType(n.formTypeId).name + " |");
		for (int i = 0; i < n.formContent.size(); i++) {
			JSONObject o = n.formContent.getJSONObject(i);
			String label = o.getString("id");
			JSONArray fields = fields(formType(n.formTypeId));
			for (int j = 0; j < fields.size(); j++) {
				if (label.equals(fields.getJSONObject(j).getString("id"))) {
					label = fields.getJSONObject(j).getString("display");
				}
			}
			sb.append(" ").append(label).append("=").append(o.getString("value"));
		}
		sb.append(" | 接收人=");
		for (int i = 0; i < n.receiverInfo.size(); i++) {
			sb.append(i > 0 ? "," : "").append(n.receiverInfo.getJSONObject(i).getString("loginId"));
		}
		sb.append(" | 附件=");
		for (String id : n.attachmentIds) {
			sb.append(news.attachments.get(id).getString("name")).append(" ");
		}
		sb.append("| 提醒=").append(n.alarm);
		if (n.location.length() > 0) {
			sb.append(" | 位置=").append(n.location);
		}
		if (n.locked) {
			sb.append(" | 锁定");
		}
		return sb.toString();
	}

	/** 组织的表单类型（测试读取用）："名称[字段名:控件(*必填)(选项/..),..] .." */
	String formsSummary(String qyescode) {
		StringBuilder sb = new StringBuilder();
		for (Store.FormType f : store.formTypesOf(qyescode)) {
			sb.append(sb.length() > 0 ? " " : "").append(f.name).append("[");
			JSONArray fields = fields(f);
			for (int i = 0; i < fields.size(); i++) {
				JSONObject o = fields.getJSONObject(i);
				sb.append(i > 0 ? "," : "").append(o.getString("display")).append(":").append(o.getString("component"))
						.append("yes".equals(o.getString("notnull")) ? "*" : "");
				if (o.containsKey("options")) {
					sb.append("(");
					for (int j = 0; j < o.getJSONArray("options").size(); j++) {
						sb.append(j > 0 ? "/" : "").append(o.getJSONArray("options").getString(j));
					}
					sb.append(")");
				}
			}
			sb.append("]");
		}
		return sb.toString();
	}

	/* ------------------------------ 工具 ------------------------------ */

	private static JSONArray parseArray(String s) {
		if (s == null || s.trim().length() == 0 || "null".equals(s)) {
			return new JSONArray();
		}
		Object o = JSON.parse(s);
		return o instanceof JSONArray ? (JSONArray) o : new JSONArray();
	}

	private static long number(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
