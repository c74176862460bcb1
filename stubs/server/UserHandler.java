/*
 * Stand-in for the app's backend (the real server can't be had here): service `_s=user` - the
 * contact lists fetched at login (listFriend4Choose, listFriendOfCompany4Choose, listRemarkName)
 * and a user's card (getUserCardInfo); the contacts tab (名片夹): friends and organisations
 * (listFriendAndCompany), new relations (listNewRelation, addFriendRequest, cancelFriendRequest,
 * hideNewFriendRequest), memo names (setRemarkName), search by phone (searchUserByPhones4Request,
 * searchUserByPhones4InviteJoin), SMS invitations (inviteFriendByPhone), editing cards
 * (updateUserCardInfo, get/updateUserCardInfoInCompany), favourite cards (getCardCollect),
 * address-book matching (searchUserInContacts4Request), friends to invite (listAllFriend) and
 * one-to-one chats (chat(), for shangtan saveMessage sendType=chat).
 *
 * Error codes (msg): 10.106 no such user, 13.101 already friends, 13.102 request already handled,
 * 13.104 request cancelled, 12.102 no such request, 10.107 not a mobile number, 11.102/11.103/10.101
 * as in CompanyHandler. Seed: the key "contacts" of seed.json (people, friendRequests, joinInvites),
 * read at the first request.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class UserHandler implements Handler {

	private final Store store;

	/** 好友申请（名片夹：新的好友） */
	static class FriendRequest {
		String from;
		String to;
		String extra = "";
		/** 0 待验证，1 已添加，2 已拒绝，3 已取消 */
		String status = "0";
		long time;
		/** 在自己的"新的好友"中删掉了这一条的帐号 */
		Set<String> hiddenFor = new HashSet<String>();
	}

	/** 名片夹的数据：好友申请、收藏的名片、用短信邀请过的手机号 */
	final List<FriendRequest> friendRequests = new ArrayList<FriendRequest>();
	final List<String[]> favorites = new ArrayList<String[]>();
	final List<String> smsInvites = new ArrayList<String>();
	private boolean contactsSeeded;

	UserHandler(Store store) {
		this.store = store;
	}

	public Reply handle(String name, Request req) {
		seedContacts();
		// 组织的视图（getCompanyView、searchInCompany）由 CompanyHandler 回答
		Reply view = CompanyHandler.userView(store, name, req);
		if (view != null) {
			return view;
		}
		if ("listFriend4Choose".equals(name)) {
			return listFriend4Choose(req);
		} else if ("listFriendOfCompany4Choose".equals(name)) {
			return listFriendOfCompany4Choose(req);
		} else if ("listRemarkName".equals(name)) {
			return listRemarkName(req);
		} else if ("getUserCardInfo".equals(name)) {
			return getUserCardInfo(req);
		} else if ("listFriendAndCompany".equals(name)) {
			return listFriendAndCompany(req);
		} else if ("getAssetsInfo".equals(name)) {
			return getAssetsInfo(req);
		}
		Reply contacts = contacts(name, req);
		return contacts != null ? contacts : Reply.unknown();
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
	 * 组织时为 "1"；canSeePhone：本人、好友或同在一个允许看手机号（allowSeePhone）的组织时为 "1"；
	 * email、company 是名片上存的，没有时为登录邮箱和其所在的第一个组织。名片上其余各项来自帐号的 card。
	 */
	private Reply getUserCardInfo(Request req) {
		Store.Account f = store.account(req.param("fLoginId"));
		if (f == null) {
			return Reply.fail("10.106");
		}
		Store.Account me = store.caller(req);
		Map<Store.Company, Store.Member> companies = store.companiesOf(f.loginId);
		boolean sameCompany = false;
		boolean seePhone = me == f || me != null && store.friendsOf(me.loginId).contains(f.loginId);
		if (me != null) {
			for (Store.Company c : store.companiesOf(me.loginId).keySet()) {
				sameCompany |= companies.containsKey(c);
				seePhone |= companies.containsKey(c) && "1".equals(c.allowSeePhone);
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
		content.put("email", f.card.containsKey("email") ? f.card.get("email") : f.mail);
		content.put("inSameCompany", sameCompany ? "1" : "0");
		content.put("canSeePhone", seePhone ? "1" : "0");
		content.put("status", cardStatus(me, f));
		content.put("company", f.card.containsKey("company") ? f.card.get("company") : companies.isEmpty() ? "" : companies.keySet().iterator().next().name);
		content.put("mainCompany", companies.isEmpty() ? "" : companies.keySet().iterator().next().qyescode);
		if (store.dlkHeart != null) {
			store.dlkHeart.addCardInfo(f.loginId, content);
		}
		return Reply.ok(content);
	}

	/** 名片夹同步：请求者所在的组织（companyList）和全部好友（friendList） */
	private Reply listFriendAndCompany(Request req) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		JSONArray companyList = new JSONArray();
		for (Map.Entry<Store.Company, Store.Member> e : store.companiesOf(a.loginId).entrySet()) {
			Store.Company c = e.getKey();
			JSONObject o = new JSONObject(true);
			o.put("tQyescode", c.qyescode);
			o.put("shortName", c.shortName);
			o.put("name", c.name);
			o.put("tCompanyId", c.companyId);
			o.put("tLoginId", e.getValue().tLoginId);
			o.put("isAdmin", e.getValue().isAdmin);
			o.put("isCompanyAdmin", e.getValue().isCompanyAdmin);
			o.put("orgType", c.orgType);
			o.put("isEc", c.isEc);
			companyList.add(o);
		}
		JSONArray friendList = new JSONArray();
		for (String loginId : store.friendsOf(a.loginId)) {
			Store.Account f = store.account(loginId);
			JSONObject o = new JSONObject(true);
			o.put("loginId", f.loginId);
			o.put("qyescode", f.qyescode);
			o.put("name", f.name);
			o.put("pyszm", Store.pyszm(f.name));
			o.put("name_ver", "0");
			o.put("avatar_ver", "0");
			friendList.add(o);
		}
		JSONObject content = new JSONObject(true);
		content.put("companyList", companyList);
		content.put("friendList", friendList);
		return Reply.ok(content);
	}

	/* --------------------------- 名片夹（联系人标签页） --------------------------- */

	/**
	 * 名片夹的各方法；不认得的名字回 null。种子 "contacts"（第一次请求时读入，别的服务的种子帐号已建好）：
	 * people 是另建的帐号，friendRequests 是好友申请（from/to 为手机号），joinInvites 是组织的加入邀请。
	 */
	private Reply contacts(String name, Request req) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		if ("listNewRelation".equals(name)) {
			return listNewRelation(a);
		} else if ("addFriendRequest".equals(name)) {
			return addFriendRequest(req, a);
		} else if ("cancelFriendRequest".equals(name)) {
			return cancelFriendRequest(req, a);
		} else if ("hideNewFriendRequest".equals(name)) {
			return hideNewFriendRequest(req, a);
		} else if ("setRemarkName".equals(name)) {
			store.remarksOf(a.loginId).put(req.param("fLoginId"), req.param("remarkName", ""));
			a.remarksTime = System.currentTimeMillis();
			return Reply.ok("");
		} else if ("searchUserByPhones4Request".equals(name)) {
			return searchUserByPhones(req, a, null);
		} else if ("searchUserByPhones4InviteJoin".equals(name)) {
			Store.Company c = store.company(req.param("tQyescode"));
			return c == null ? Reply.fail("11.102") : searchUserByPhones(req, a, c);
		} else if ("inviteFriendByPhone".equals(name)) {
			return inviteFriendByPhone(req);
		} else if ("listAllFriend".equals(name)) {
			return listAllFriend(req, a);
		} else if ("searchUserInContacts4Request".equals(name)) {
			return searchUserInContacts(req, a);
		} else if ("getCardCollect".equals(name)) {
			return getCardCollect(a);
		} else if ("updateUserCardInfo".equals(name)) {
			return updateUserCardInfo(req, a);
		} else if ("getUserCardInfoInCompany".equals(name) || "updateUserCardInfoInCompany".equals(name)) {
			return cardInCompany(name, req, a);
		}
		return null;
	}

	private void seedContacts() {
		if (contactsSeeded) {
			return;
		}
		contactsSeeded = true;
		JSONObject seed = store.seed.getJSONObject("contacts");
		if (seed == null) {
			return;
		}
		JSONArray people = seed.getJSONArray("people");
		for (int i = 0; i < people.size(); i++) {
			JSONObject p = people.getJSONObject(i);
			store.createAccount(p.getString("phone"), "", p.getString("name"), p.getString("password"));
		}
		JSONArray requests = seed.getJSONArray("friendRequests");
		for (int i = 0; i < requests.size(); i++) {
			JSONObject o = requests.getJSONObject(i);
			FriendRequest r = new FriendRequest();
			r.from = store.findAccount(o.getString("from")).loginId;
			r.to = store.findAccount(o.getString("to")).loginId;
			r.extra = o.getString("extra");
			r.time = System.currentTimeMillis() - i;
			friendRequests.add(r);
		}
		JSONArray invites = seed.getJSONArray("joinInvites");
		for (int i = 0; i < invites.size(); i++) {
			JSONObject o = invites.getJSONObject(i);
			invite(store.findAccount(o.getString("to")).loginId, o.getString("org"));
		}
	}

	/** 记下组织 qyescode 对 loginId 的加入邀请（Store.joinInvites，CompanyHandler 处理接受与拒绝） */
	private void invite(String loginId, String qyescode) {
		List<String> list = store.joinInvites.get(loginId);
		if (list == null) {
			list = new ArrayList<String>();
			store.joinInvites.put(loginId, list);
		}
		if (!list.contains(qyescode)) {
			list.add(qyescode);
		}
	}

	/** me 看 f 的名片时的关系：2 好友，0 我已申请，1 对方在申请加我，3 无关系 */
	private String cardStatus(Store.Account me, Store.Account f) {
		if (me == null) {
			return "3";
		}
		if (store.friendsOf(me.loginId).contains(f.loginId)) {
			return "2";
		}
		if (pending(me.loginId, f.loginId) != null) {
			return "0";
		}
		return pending(f.loginId, me.loginId) != null ? "1" : "3";
	}

	private FriendRequest pending(String from, String to) {
		for (FriendRequest r : friendRequests) {
			if (r.from.equals(from) && r.to.equals(to) && "0".equals(r.status)) {
				return r;
			}
		}
		return null;
	}

	/** from 给 to 的最近一条申请 */
	private FriendRequest latest(String from, String to) {
		FriendRequest found = null;
		for (FriendRequest r : friendRequests) {
			if (r.from.equals(from) && r.to.equals(to) && (found == null || r.time >= found.time)) {
				found = r;
			}
		}
		return found;
	}

	/**
	 * 新的好友：type 1 我发的好友申请，2 别人加我，3 我申请加入的组织，4 组织邀请我加入；
	 * status 0 待处理，1 已添加，2 已拒绝，3 已取消
	 */
	private Reply listNewRelation(Store.Account a) {
		JSONArray content = new JSONArray();
		for (int i = friendRequests.size() - 1; i >= 0; i--) {
			FriendRequest r = friendRequests.get(i);
			if (r.hiddenFor.contains(a.loginId) || !(r.from.equals(a.loginId) || r.to.equals(a.loginId))) {
				continue;
			}
			Store.Account other = store.account(r.from.equals(a.loginId) ? r.to : r.from);
			JSONObject o = new JSONObject(true);
			o.put("type", r.from.equals(a.loginId) ? "1" : "2");
			o.put("name", other.name);
			o.put("extra", r.extra);
			o.put("fLoginId", other.loginId);
			o.put("fQyescode", other.qyescode);
			o.put("name_ver", "0");
			o.put("avatar_ver", "0");
			o.put("status", r.status);
			content.add(o);
		}
		for (Store.Company c : store.companies.values()) {
			if (c.applies.containsKey(a.loginId)) {
				content.add(orgRelation("3", c));
			}
		}
		List<String> invites = store.joinInvites.get(a.loginId);
		for (int i = 0; invites != null && i < invites.size(); i++) {
			Store.Company c = store.company(invites.get(i));
			if (c != null) {
				content.add(orgRelation("4", c));
			}
		}
		return Reply.ok(content);
	}

	private static JSONObject orgRelation(String type, Store.Company c) {
		JSONObject o = new JSONObject(true);
		o.put("type", type);
		o.put("name", c.name);
		o.put("extra", "");
		o.put("cQyescode", c.qyescode);
		o.put("status", "0");
		return o;
	}

	/**
	 * isAccept=y：同意 fLoginId 加我为好友；isAccept=n：申请加 fLoginId 为好友。imr=y 时 fLoginId 可用逗号
	 * 分隔多个，应答里每个 loginId 一项 {result,msg}。错误码：10.106 没有该用户，13.101 已是好友，
	 * 13.102 申请已处理，13.104 申请已取消。
	 */
	private Reply addFriendRequest(Request req, Store.Account a) {
		boolean accept = "y".equals(req.param("isAccept"));
		if (!"y".equals(req.param("imr"))) {
			String msg = accept ? acceptFriend(a, req.param("fLoginId")) : requestFriend(a, req.param("fLoginId"), req.param("extra", ""));
			if (msg != null) {
				return Reply.fail(msg);
			}
			Store.Account f = store.findAccount(req.param("fLoginId"));
			JSONObject content = new JSONObject(true);
			content.put("name", f.name);
			content.put("loginId", f.loginId);
			content.put("qyescode", f.qyescode);
			return Reply.ok(content);
		}
		JSONObject obj = new JSONObject(true);
		for (String id : req.param("fLoginId", "").split(",")) {
			String msg = accept ? acceptFriend(a, id) : requestFriend(a, id, req.param("extra", ""));
			JSONObject one = new JSONObject(true);
			one.put("result", msg == null);
			one.put("msg", msg == null ? "" : msg);
			obj.put(id, one);
		}
		return Reply.json(obj);
	}

	/** loginId 也可以是手机号（通讯录匹配按手机号加好友） */
	private String requestFriend(Store.Account a, String loginId, String extra) {
		Store.Account f = store.findAccount(loginId);
		if (f == null) {
			return "10.106";
		}
		if (store.friendsOf(a.loginId).contains(f.loginId)) {
			return "13.101";
		}
		if (pending(a.loginId, f.loginId) == null) {
			FriendRequest r = new FriendRequest();
			r.from = a.loginId;
			r.to = f.loginId;
			r.extra = extra;
			r.time = System.currentTimeMillis();
			friendRequests.add(r);
			// 推送给对方（type 3：名片夹"新的好友"的未读数加一）
			JSONObject push = new JSONObject(true);
			JSONObject content = new JSONObject(true);
			content.put("createUserName", a.name);
			push.put("type", 3);
			push.put("content", content);
			store.push(f.loginId, push);
		}
		return null;
	}

	private String acceptFriend(Store.Account a, String loginId) {
		Store.Account f = store.account(loginId);
		if (f == null) {
			return "10.106";
		}
		if (store.friendsOf(a.loginId).contains(f.loginId)) {
			return "13.101";
		}
		FriendRequest r = latest(f.loginId, a.loginId);
		if (r == null || "3".equals(r.status)) {
			return "13.104";
		}
		if (!"0".equals(r.status)) {
			return "13.102";
		}
		r.status = "1";
		store.addFriends(a.loginId, f.loginId);
		a.friendsTime = f.friendsTime = System.currentTimeMillis();
		return null;
	}

	/** 撤回我给 fLoginId 的申请 */
	private Reply cancelFriendRequest(Request req, Store.Account a) {
		FriendRequest r = pending(a.loginId, req.param("fLoginId"));
		if (r == null) {
			return Reply.fail(store.friendsOf(a.loginId).contains(req.param("fLoginId")) ? "13.101" : "13.102");
		}
		r.status = "3";
		return Reply.ok("");
	}

	/**
	 * 在新的好友中删掉一条（type 1/2 为与 fLoginId 的好友申请，3/4 为与组织 fQyescode 的申请或邀请）；
	 * 对方发来的待处理申请删掉即是拒绝（status 2）。
	 */
	private Reply hideNewFriendRequest(Request req, Store.Account a) {
		String type = req.param("type", "");
		String other = req.param("fLoginId");
		if ("1".equals(type) || "2".equals(type)) {
			boolean found = false;
			for (FriendRequest r : friendRequests) {
				boolean mine = "1".equals(type) ? r.from.equals(a.loginId) && r.to.equals(other)
						: r.to.equals(a.loginId) && r.from.equals(other);
				if (mine) {
					if ("2".equals(type) && "0".equals(r.status)) {
						r.status = "2";
					}
					r.hiddenFor.add(a.loginId);
					found = true;
				}
			}
			return found ? Reply.ok("") : Reply.fail("12.102");
		}
		Store.Company c = store.company(req.param("fQyescode"));
		if (c == null) {
			return Reply.fail("11.102");
		}
		boolean found = "3".equals(type) ? c.applies.remove(a.loginId) != null
				: store.joinInvites.get(a.loginId) != null && store.joinInvites.get(a.loginId).remove(c.qyescode);
		return found ? Reply.ok("") : Reply.fail("12.102");
	}

	/**
	 * 按手机号（phones 逗号分隔）查人：notUserList 未注册的手机号；c 为 null 时分成 friendUserList（已是好友）
	 * 与 notFriendUserList，否则分成 memberUserList（已是组织 c 的成员）与 notMemberUserList。
	 * 请求者自己按非好友列出（客户端显示"自己"）。
	 */
	private Reply searchUserByPhones(Request req, Store.Account a, Store.Company c) {
		JSONArray notUsers = new JSONArray();
		JSONArray inside = new JSONArray();
		JSONArray outside = new JSONArray();
		for (String phone : req.param("phones", "").split(",")) {
			phone = phone.trim();
			if (phone.length() == 0) {
				continue;
			}
			Store.Account f = null;
			for (Store.Account each : store.accounts.values()) {
				if (phone.equals(each.phone)) {
					f = each;
				}
			}
			if (f == null) {
				notUsers.add(phone);
				continue;
			}
			JSONObject o = new JSONObject(true);
			o.put("loginId", f.loginId);
			o.put("name", f.name);
			o.put("phone", f.phone);
			o.put("qyescode", f.qyescode);
			boolean in = c == null ? store.friendsOf(a.loginId).contains(f.loginId) : CompanyHandler.member(c, f.loginId) != null;
			(in ? inside : outside).add(o);
		}
		JSONObject content = new JSONObject(true);
		content.put("notUserList", notUsers);
		content.put(c == null ? "notFriendUserList" : "notMemberUserList", outside);
		content.put(c == null ? "friendUserList" : "memberUserList", inside);
		return Reply.ok(content);
	}

	/** 用短信邀请未注册的手机号（phone 逗号分隔，每个一项 {result,msg}）；手机号不对时 10.107 */
	private Reply inviteFriendByPhone(Request req) {
		JSONObject obj = new JSONObject(true);
		for (String phone : req.param("phone", "").split(",")) {
			boolean valid = phone.matches("1[0-9]{10}");
			if (valid && !smsInvites.contains(phone)) {
				smsInvites.add(phone);
			}
			JSONObject one = new JSONObject(true);
			one.put("result", valid);
			one.put("msg", valid ? "" : "10.107");
			obj.put(phone, one);
		}
		return Reply.json(obj);
	}

	/** 我的全部好友；isMember：已是组织 fQyescode 的成员时为 1 */
	private Reply listAllFriend(Request req, Store.Account a) {
		Store.Company c = store.company(req.param("fQyescode"));
		JSONArray content = new JSONArray();
		for (String loginId : store.friendsOf(a.loginId)) {
			Store.Account f = store.account(loginId);
			JSONObject o = new JSONObject(true);
			o.put("loginId", f.loginId);
			o.put("qyescode", f.qyescode);
			o.put("name", f.name);
			o.put("pyszm", Store.pyszm(f.name));
			o.put("isMember", c != null && CompanyHandler.member(c, f.loginId) != null ? 1 : 0);
			content.add(o);
		}
		return Reply.ok(content);
	}

	/** 改自己的名片：name 即帐号的名字，其余各项（gender、address、phone、email、website、company、idNum 身份证号、signature 签名、album 相册）记在名片上 */
	private Reply updateUserCardInfo(Request req, Store.Account a) {
		String name = req.param("name", a.name).trim();
		if (name.length() == 0) {
			return Reply.fail("10.000");
		}
		if (!name.equals(a.name)) {
			a.name = name;
			a.friendsTime = System.currentTimeMillis();
			for (String f : store.friendsOf(a.loginId)) {
				store.account(f).friendsTime = a.friendsTime;
			}
		}
		for (String key : new String[] { "gender", "address", "phone", "email", "website", "company", "idNum", "signature", "album" }) {
			if (req.param(key) != null) {
				a.card.put(key, req.param(key));
			}
		}
		return Reply.ok("");
	}

	/**
	 * fLoginId 在组织 tQyescode 中的名片（position、depId/depName、isAdmin、isCompanyAdmin）；改的时候
	 * 只有管理者能改（10.101），可改部门、职位和 isAdmin。11.102 没有该组织，11.103 不是成员。
	 */
	private Reply cardInCompany(String name, Request req, Store.Account a) {
		Store.Company c = store.company(req.param("tQyescode"));
		if (c == null) {
			return Reply.fail("11.102");
		}
		Store.Member me = CompanyHandler.member(c, a.loginId);
		Store.Member m = CompanyHandler.member(c, req.param("fLoginId"));
		if (me == null || m == null) {
			return Reply.fail("11.103");
		}
		if ("updateUserCardInfoInCompany".equals(name)) {
			if (!"1".equals(me.isAdmin) && !"1".equals(me.isCompanyAdmin)) {
				return Reply.fail("10.101");
			}
			String depId = req.param("depId", m.depId);
			m.depId = depId == null || "null".equals(depId) ? "" : depId;
			m.position = req.param("position", m.position);
			if (req.param("isAdmin") != null && !"null".equals(req.param("isAdmin"))) {
				m.isAdmin = req.param("isAdmin");
			}
			c.membersTime = Math.max(System.currentTimeMillis(), c.membersTime + 1);
			return Reply.ok("");
		}
		String depName = "";
		for (Store.Department d : c.departments) {
			if (d.id.equals(m.depId)) {
				depName = d.name;
			}
		}
		JSONObject content = new JSONObject(true);
		content.put("position", m.position);
		content.put("tLoginId", m.tLoginId);
		content.put("depId", m.depId);
		content.put("depName", depName);
		content.put("isAdmin", m.isAdmin);
		content.put("isCompanyAdmin", m.isCompanyAdmin);
		return Reply.ok(content);
	}

	/**
	 * 鲜贝模式：fLoginId 的资产 {point, creditLevel, credit, virtualAmount, extraInfo{giving}}，
	 * 来自 seed 的 xianbei.assets；没有资产的帐号都为 0
	 */
	private Reply getAssetsInfo(Request req) {
		if (store.account(req.param("fLoginId")) == null) {
			return Reply.fail("10.106");
		}
		JSONObject assets = store.seed.getJSONObject("xianbei").getJSONObject("assets").getJSONObject(req.param("fLoginId"));
		JSONObject content = new JSONObject(true);
		content.put("point", assets == null ? "0" : assets.getString("point"));
		content.put("creditLevel", assets == null ? "0" : assets.getString("creditLevel"));
		content.put("credit", assets == null ? "0" : assets.getString("credit"));
		content.put("virtualAmount", assets == null ? "0" : assets.getString("virtualAmount"));
		JSONObject extra = new JSONObject(true);
		extra.put("giving", assets == null ? "0" : assets.getString("giving"));
		content.put("extraInfo", extra);
		return Reply.ok(content);
	}

	/** 收藏的名片（即我的好友的名片）：{contacter:[{loginId,cpcode,name,cpname}]}，cpname 是其所在的第一个组织 */
	private Reply getCardCollect(Store.Account a) {
		JSONArray contacter = new JSONArray();
		for (String loginId : store.friendsOf(a.loginId)) {
			Store.Account f = store.account(loginId);
			Map<Store.Company, Store.Member> companies = store.companiesOf(f.loginId);
			JSONObject o = new JSONObject(true);
			o.put("loginId", f.loginId);
			o.put("cpcode", f.qyescode);
			o.put("name", f.name);
			o.put("cpname", companies.isEmpty() ? "" : companies.keySet().iterator().next().name);
			contacter.add(o);
		}
		JSONObject obj = new JSONObject(true);
		obj.put("contacter", contacter);
		return Reply.json(obj);
	}

	/**
	 * 通讯录匹配：mobileNumParams 是 [{mobileNum[,name]}] 的 JSON 文字；应答是数组
	 * [{mobileNum, isFriend Y/N, isInvite Y/N}]，isInvite 为 Y 表示该号码已注册（可加为好友）。
	 */
	private Reply searchUserInContacts(Request req, Store.Account a) {
		JSONArray nums = JSONArray.parseArray(req.param("mobileNumParams", "[]"));
		JSONArray result = new JSONArray();
		for (int i = 0; i < nums.size(); i++) {
			String num = nums.getJSONObject(i).getString("mobileNum");
			Store.Account f = null;
			for (Store.Account each : store.accounts.values()) {
				if (num != null && num.equals(each.phone)) {
					f = each;
				}
			}
			JSONObject o = new JSONObject(true);
			o.put("mobileNum", num);
			o.put("isFriend", f != null && (f == a || store.friendsOf(a.loginId).contains(f.loginId)) ? "Y" : "N");
			o.put("isInvite", f != null ? "Y" : "N");
			result.add(o);
		}
		return new Reply(200, "application/json;charset=UTF-8", result.toJSONString().getBytes(java.nio.charset.Charset.forName("UTF-8")));
	}

	/**
	 * 与一个人对话（shangtan saveMessage，sendType=chat，NotesHandler 交到这里；名片上的发消息、选人聊天）：
	 * tUser = {loginId,qyescode,name}。两人之间再次发起时回同一条消息。content = {msgIdentity, serverCode, msgId}
	 */
	static Reply chat(Store store, NewsHandler news, Store.Account a, Request req) {
		JSONObject t = JSONObject.parseObject(req.param("tUser", "{}"));
		Store.Account f = store.account(t.getString("loginId"));
		if (f == null) {
			return Reply.fail("10.106");
		}
		String first = a.loginId.compareTo(f.loginId) < 0 ? a.loginId : f.loginId;
		String rootid = "CHAT-" + first + "-" + (first.equals(a.loginId) ? f.loginId : a.loginId);
		NewsHandler.Msg m = news.msgs.get(rootid);
		if (m == null) {
			m = new NewsHandler.Msg();
			m.rootid = rootid;
			m.serverCode = a.qyescode;
			m.createUser = a.loginId;
			m.createUserName = a.name;
			m.smry = f.name;
			m.thingType = NewsHandler.CHAT;
			m.typecode = "chat";
			m.createTime = System.currentTimeMillis();
			m.updateTime = m.createTime;
			for (NewsHandler.Msg each : news.msgs.values()) {
				m.mid = Math.max(m.mid, each.mid);
			}
			m.mid++;
			news.msgs.put(rootid, m);
		}
		m.members.add(a.loginId);
		m.members.add(f.loginId);
		m.hidden.remove(a.loginId);
		JSONObject content = new JSONObject(true);
		content.put("msgIdentity", m.rootid);
		content.put("serverCode", m.serverCode);
		content.put("msgId", String.valueOf(m.mid));
		return Reply.ok(content);
	}
}
