/*
 * Stand-in for the app's backend (the real server can't be had here): service `_s=user` - the
 * contact lists fetched at login (listFriend4Choose, listFriendOfCompany4Choose, listRemarkName)
 * and a user's card (getUserCardInfo).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

class UserHandler implements Handler {

	private final Store store;

	UserHandler(Store store) {
		this.store = store;
	}

	public Reply handle(String name, Request req) {
		if ("listFriend4Choose".equals(name)) {
			return listFriend4Choose(req);
		} else if ("listFriendOfCompany4Choose".equals(name)) {
			return listFriendOfCompany4Choose(req);
		} else if ("listRemarkName".equals(name)) {
			return listRemarkName(req);
		} else if ("getUserCardInfo".equals(name)) {
			return getUserCardInfo(req);
		}
		return Reply.unknown();
	}

	/** 个人好友（type 0）；lastTime 之后没有变动时 hasNewData 为 "false" */
	private Reply listFriend4Choose(Request req) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		JSONArray content = new JSONArray();
		for (String loginId : store.friendsOf(a.loginId)) {
			Store.Account f = store.account(loginId);
			JSONObject o = new JSONObject(true);
			o.put("type", "0");
			o.put("loginId", f.loginId);
			o.put("qyescode", f.qyescode);
			o.put("name", f.name);
			o.put("pyszm", Store.pyszm(f.name));
			o.put("tLoginId", f.loginId);
			content.add(o);
		}
		return changes(content, req.param("lastTime"), a.friendsTime);
	}

	/** 组织 tQyescode 的成员（type 1），只有成员能取 */
	private Reply listFriendOfCompany4Choose(Request req) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		Store.Company c = store.company(req.param("tQyescode"));
		if (c == null || !store.companiesOf(a.loginId).containsKey(c)) {
			return Reply.fail("10.000");
		}
		JSONArray content = new JSONArray();
		for (Store.Member m : c.members) {
			Store.Account f = store.account(m.loginId);
			JSONObject o = new JSONObject(true);
			o.put("type", "1");
			o.put("loginId", f.loginId);
			o.put("qyescode", f.qyescode);
			o.put("name", f.name);
			o.put("pyszm", Store.pyszm(f.name));
			o.put("position", m.position);
			o.put("tLoginId", m.tLoginId);
			if (m.depId.length() > 0) {
				o.put("id", m.depId);
			}
			content.add(o);
		}
		return changes(content, req.param("lastTime"), c.membersTime);
	}

	/** 自己给好友设的备注名：content = {loginId: 备注} */
	private Reply listRemarkName(Request req) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		JSONObject content = new JSONObject(true);
		for (Map.Entry<String, String> e : store.remarksOf(a.loginId).entrySet()) {
			content.put(e.getKey(), e.getValue());
		}
		// 没有备注名时不报新数据（客户端读 content 的名字列表，空对象没有名字）
		return changes(content, req.param("lastTime"), content.isEmpty() ? 0 : a.remarksTime);
	}

	/** 增量应答：extra.hasNewData 表示 lastTime（毫秒）之后有无变动，extra.lastTime 是新的时间戳 */
	private static Reply changes(Object content, String lastTime, long changed) {
		long since = 0;
		try {
			since = Long.parseLong(lastTime);
		} catch (NumberFormatException e) {
			// 没有或不是数字时从头取
		}
		boolean newData = since < changed;
		JSONObject extra = new JSONObject(true);
		extra.put("hasNewData", String.valueOf(newData));
		extra.put("lastTime", String.valueOf(newData ? changed : since));
		JSONObject obj = Reply.ok();
		obj.put("extra", extra);
		obj.put("content", newData ? content : content instanceof JSONArray ? new JSONArray() : new JSONObject());
		return Reply.json(obj);
	}

	/**
	 * fLoginId 的名片（fQyescode 可省）。status：2 好友，3 无关系；inSameCompany：与请求者同在一个
	 * 组织时为 "1"；company 为其所在的第一个组织。名片上其余各项来自帐号的 card。
	 */
	private Reply getUserCardInfo(Request req) {
		Store.Account f = store.account(req.param("fLoginId"));
		if (f == null) {
			return Reply.fail("10.106");
		}
		Store.Account me = store.caller(req);
		Map<Store.Company, Store.Member> companies = store.companiesOf(f.loginId);
		boolean sameCompany = false;
		if (me != null) {
			for (Store.Company c : store.companiesOf(me.loginId).keySet()) {
				sameCompany |= companies.containsKey(c);
			}
		}
		JSONObject content = new JSONObject(true);
		content.put("gender", "1");
		content.put("address", "");
		content.put("phone", "");
		content.put("qq", "");
		content.put("website", "");
		content.put("signature", "");
		content.put("name_ver", "0");
		content.put("avatar_ver", "0");
		content.putAll(f.card);
		content.put("loginId", f.loginId);
		content.put("qyescode", req.param("fQyescode", f.qyescode));
		content.put("name", f.name);
		content.put("bindPhone", f.phone);
		content.put("email", f.mail);
		content.put("inSameCompany", sameCompany ? "1" : "0");
		content.put("canSeePhone", "1");
		content.put("status", me != null && store.friendsOf(me.loginId).contains(f.loginId) ? "2" : "3");
		content.put("company", companies.isEmpty() ? "" : companies.keySet().iterator().next().name);
		content.put("mainCompany", companies.isEmpty() ? "" : companies.keySet().iterator().next().qyescode);
		return Reply.ok(content);
	}
}
