/*
 * Stand-in for the app's backend (the real server can't be had here): service `_s=account` -
 * login (LoginAsyncTask) and the count of organisation invites (register/CountJoinInviteAsyncTask).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

class AccountHandler implements Handler {

	private final Store store;

	AccountHandler(Store store) {
		this.store = store;
	}

	public Reply handle(String name, Request req) {
		if ("login".equals(name)) {
			return login(req);
		} else if ("countJoinInvite".equals(name)) {
			return countJoinInvite(req);
		}
		return Reply.unknown();
	}

	/**
	 * user = loginId、手机或邮箱，pwd = 密码的MD5。错误：10.106 用户不存在，10.109 密码错误。
	 * 成功时发新令牌（此前的令牌失效），content 带 LoginAsyncTask 读的全部字段；应用服务器、
	 * 文件服务器和模块路由都指向本服务器。
	 */
	private Reply login(Request req) {
		Store.Account a = store.findAccount(req.param("user"));
		if (a == null) {
			return Reply.fail("10.106");
		}
		String pwd = req.param("pwd");
		if (pwd == null || !pwd.equalsIgnoreCase(a.pwdMd5)) {
			return Reply.fail("10.109");
		}
		if (a.token != null) {
			// 已在别的设备登录：推送 type 10（multilogin）给那台设备，它据此提示被挤下线
			JSONObject push = new JSONObject(true);
			push.put("type", 10);
			push.put("chtype", "multilogin");
			push.put("uid", a.loginId);
			push.put("tn", a.token);
			push.put("time", String.valueOf(System.currentTimeMillis()));
			push.put("dev", req.param("device", ""));
			store.push(a.loginId, push);
		}
		a.token = store.newSecret();
		a.device = req.param("device", "");
		a.loginTime = System.currentTimeMillis();

		String appServer = req.base + "/brm";
		String fileServer = req.base + "/fileManager";
		Map<Store.Company, Store.Member> companies = store.companiesOf(a.loginId);

		JSONObject appRoute = new JSONObject(true);
		JSONObject appFileRoute = new JSONObject(true);
		appRoute.put("app", appServer);
		appFileRoute.put("app", fileServer);
		appRoute.put(routeKey(a.qyescode), appServer);
		appFileRoute.put(routeKey(a.qyescode), fileServer);
		for (Store.Company c : companies.keySet()) {
			appRoute.put(routeKey(c.qyescode), appServer);
			appFileRoute.put(routeKey(c.qyescode), fileServer);
		}
		JSONObject routes = new JSONObject(true);
		routes.put("sc:app", req.base + "/sc");

		JSONArray companyList = new JSONArray();
		for (Map.Entry<Store.Company, Store.Member> e : companies.entrySet()) {
			Store.Company c = e.getKey();
			Store.Member m = e.getValue();
			JSONObject o = new JSONObject(true);
			o.put("companyName", c.name);
			o.put("shortName", c.shortName);
			o.put("tQyescode", c.qyescode);
			o.put("tCompanyId", c.companyId);
			o.put("tLoginId", m.tLoginId);
			o.put("brmurl", appServer);
			o.put("brmfileurl", req.base);
			o.put("isCompanyAdmin", m.isCompanyAdmin);
			o.put("isAdmin", m.isAdmin);
			o.put("invitePermission", c.invitePermission);
			o.put("orgType", c.orgType);
			o.put("isEc", c.isEc);
			companyList.add(o);
		}

		JSONArray formTypeList = new JSONArray();
		for (Store.FormType f : store.formTypesOf(a.qyescode)) {
			JSONObject o = new JSONObject(true);
			o.put("id", f.id);
			o.put("name", f.name);
			o.put("isFlow", f.isFlow);
			o.put("lastTime", String.valueOf(f.lastTime));
			o.put("typecode", f.typecode);
			formTypeList.add(o);
		}

		JSONObject content = new JSONObject(true);
		content.put("appRoute", appRoute);
		content.put("routes", routes);
		content.put("appFileRoute", appFileRoute);
		content.put("loginId", a.loginId);
		content.put("bindPhone", a.phone);
		content.put("userName", a.name);
		content.put("qyescode", a.qyescode);
		content.put("companyId", a.companyId);
		content.put("brmurl", appServer);
		// 客户端在 brmfileurl 后面接 "/fileManager/"
		content.put("brmfileurl", req.base);
		content.put("token", a.token);
		content.put("autoMatchContacts", a.autoMatchContacts);
		content.put("allowSearchPhone", a.allowSearchPhone);
		content.put("autoSyncContacts", a.autoSyncContacts);
		content.put("companyList", companyList);
		content.put("formTypeList", formTypeList);
		return Reply.ok(content);
	}

	/**
	 * 客户端按商招码取路由的键（DynamicResourceManager）：到第一个数字为止（含），如
	 * "qy1001" -> "qy1"；以数字开头或没有数字时用 "app"。
	 */
	private static String routeKey(String qyescode) {
		for (int i = 0; i < qyescode.length(); i++) {
			if (Character.isDigit(qyescode.charAt(i))) {
				return i > 0 ? qyescode.substring(0, i + 1) : "app";
			}
		}
		return "app";
	}

	/** loginId 收到的组织加入邀请数，content 为数字文字 */
	private Reply countJoinInvite(Request req) {
		Store.Account a = store.account(req.param("loginId"));
		if (a == null) {
			return Reply.fail("10.106");
		}
		return Reply.ok(String.valueOf(store.countJoinInvites(a.loginId)));
	}
}
