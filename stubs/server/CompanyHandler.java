/*
 * Stand-in for the app's backend (the real server can't be had here): service `_s=company` -
 * organisations, their departments, teams (groups), members and join applications, on the website
 * server (getCompanyInfo, createCompany, updateCompany, disbandCompany, searchCompany, applying and
 * invitations, kickOutCompany, exitCompany) and on the application server (departments, groups,
 * member lists). The two `_s=user` views of an organisation (getCompanyView, searchInCompany) are
 * answered by userView(), which UserHandler hands on here; the group chats of an organisation,
 * department or group (shangtan saveMessage, sendType=groupChat) by groupChat(), which NotesHandler
 * hands on here (the chat becomes a message thread of NewsHandler).
 *
 * Error codes (msg): 10.101 no right (only managers, isAdmin or isCompanyAdmin, change an
 * organisation), 10.106 no such user, 11.102 no such organisation, 11.103 not a member,
 * 11.104 already a member, 12.101 already applied, 12.102 no such application, 12.107 no such invitation, 12.201 the
 * creator (isCompanyAdmin) can't be removed, 21.102 no such department, 31.101 no such group,
 * 31.102 group name already used.
 *
 * Seed: the key "organizations" of seed.json (read once when the server starts): per organisation
 * code its profile, departments (with parent and members), groups, extra members and applicants
 * (accounts made for them), "newCompanies" (further organisations) and "invites" (loginId -> the
 * organisations that invited this user).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class CompanyHandler implements Handler {

	private final Store store;

	CompanyHandler(Store store) {
		this.store = store;
		seed(store.seed.getJSONObject("organizations"));
	}

	public Reply handle(String name, Request req) {
		if (store.pteams != null && store.pteams.serves(name, req)) {
			return store.pteams.handle(name, req); // 订阅号（PteamHandler）
		}
		Store.Account a = store.caller(req);
		if ("searchCompany".equals(name)) {
			return searchCompany(req, a);
		}
		if (a == null) {
			return Reply.fail("10.106");
		}
		if ("createCompany".equals(name)) {
			return createCompany(req, a);
		} else if ("getCompanyInfo".equals(name)) {
			return companyInfo(store.company(req.param("fQyescode")), a);
		} else if ("applyJoinCompany".equals(name)) {
			return applyJoinCompany(req, a);
		} else if ("cancelApplyJoinCompany".equals(name)) {
			return cancelApplyJoinCompany(req, a);
		} else if ("acceptJoinInvite".equals(name)) {
			return answerInvite(req, a, true);
		} else if ("rejectJoinInvite".equals(name)) {
			return answerInvite(req, a, false);
		} else if ("listAllMember4Choose".equals(name)) {
			return listAllMember4Choose(req, a);
		}
		// 以下都针对一个组织 tQyescode
		Store.Company c = store.company(req.param("tQyescode"));
		if (c == null) {
			return Reply.fail("11.102");
		}
		Store.Member me = member(c, a.loginId);
		if (me == null) {
			return Reply.fail("11.103");
		}
		if ("exitCompany".equals(name)) {
			return exitCompany(c, me);
		} else if ("listDepartmentAndMember".equals(name)) {
			return listDepartmentAndMember(req, c);
		} else if ("listDepartmentMember".equals(name)) {
			return listDepartmentMember(req, c);
		} else if ("listAllDepartment".equals(name)) {
			return listAllDepartment(req, c);
		} else if ("listGroupMember".equals(name)) {
			return listGroupMember(req, c);
		} else if ("listAllMember".equals(name)) {
			return listAllMember(req, c);
		} else if ("inviteJoinCompany".equals(name) || "inviteJoinCompanyByPhone".equals(name)) {
			return inviteJoinCompany(req, c, me, "inviteJoinCompanyByPhone".equals(name));
		}
		// 以下是管理者才能做的事
		if (!manager(me)) {
			return Reply.fail("10.101");
		}
		if ("updateCompany".equals(name)) {
			return updateCompany(req, c);
		} else if ("disbandCompany".equals(name)) {
			return disbandCompany(c, me);
		} else if ("listJoinApply".equals(name)) {
			return listJoinApply(c);
		} else if ("acceptJoinApply".equals(name)) {
			return acceptJoinApply(req, c);
		} else if ("rejectJoinApply".equals(name)) {
			return c.applies.remove(req.param("fLoginId")) == null ? Reply.fail("12.102") : Reply.ok("");
		} else if ("kickOutCompany".equals(name)) {
			return kickOutCompany(req, c);
		} else if ("createDepartment".equals(name)) {
			return createDepartment(req, c);
		} else if ("updateDepartment".equals(name)) {
			return updateDepartment(req, c);
		} else if ("deleteDepartment".equals(name)) {
			return deleteDepartment(req, c);
		} else if ("moveDepartmentMember".equals(name)) {
			return moveDepartmentMember(req, c);
		} else if ("selectDepartmentMember".equals(name)) {
			return selectDepartmentMember(req, c);
		} else if ("createGroup".equals(name)) {
			return createGroup(req, c);
		} else if ("updateGroup".equals(name)) {
			return updateGroup(req, c);
		} else if ("deleteGroup".equals(name)) {
			return deleteGroup(req, c);
		} else if ("selectGroupMember".equals(name)) {
			return selectGroupMember(req, c);
		} else if ("moveGroupMember".equals(name)) {
			return moveGroupMember(req, c);
		}
		return Reply.unknown();
	}

	/** `_s=user` 的 getCompanyView、searchInCompany；其他名字回 null */
	static Reply userView(Store store, String name, Request req) {
		if (!"getCompanyView".equals(name) && !"searchInCompany".equals(name)) {
			return null;
		}
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		Store.Company c = store.company(req.param("tQyescode"));
		if (c == null) {
			return Reply.fail("11.102");
		}
		if (member(c, a.loginId) == null) {
			return Reply.fail("11.103");
		}
		return "getCompanyView".equals(name) ? getCompanyView(store, req, c) : searchInCompany(store, req, c);
	}

	/**
	 * 群聊（shangtan saveMessage，sendType=groupChat，NotesHandler 交到这里）：groupInfo.type 5 整个组织
	 * tQyescode，2 部门 groupInfo.id（含下级部门），4 小组 groupInfo.id。同一群再次发起时回同一条消息；
	 * 参与人是群里此时的成员。content = {msgIdentity, serverCode, msgId}
	 */
	static Reply groupChat(Store store, NewsHandler news, Store.Account a, Request req) {
		Store.Company c = store.company(req.param("tQyescode"));
		if (c == null) {
			return Reply.fail("11.102");
		}
		if (member(c, a.loginId) == null) {
			return Reply.fail("11.103");
		}
		JSONObject group = JSONObject.parseObject(req.param("groupInfo", "{}"));
		String type = group.getString("type");
		String id = group.getString("id");
		List<String> people = new ArrayList<String>();
		if ("2".equals(type)) {
			if (department(c, id) == null) {
				return Reply.fail("21.102");
			}
			for (Store.Member m : c.members) {
				for (Store.Department d = department(c, m.depId); d != null; d = department(c, d.parentId)) {
					if (d.id.equals(id)) {
						people.add(m.loginId);
						break;
					}
				}
			}
		} else if ("4".equals(type)) {
			Store.Team t = team(c, id);
			if (t == null) {
				return Reply.fail("31.101");
			}
			people.addAll(t.members);
		} else {
			for (Store.Member m : c.members) {
				people.add(m.loginId);
			}
		}
		String rootid = "GRP-" + c.qyescode + "-" + type + (id == null ? "" : "-" + id);
		NewsHandler.Msg m = news.msgs.get(rootid);
		if (m == null) {
			m = new NewsHandler.Msg();
			m.rootid = rootid;
			m.serverCode = c.qyescode;
			m.createUser = a.loginId;
			m.createUserName = a.name;
			m.smry = group.getString("name");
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
		m.members.addAll(people);
		JSONObject content = new JSONObject(true);
		content.put("msgIdentity", m.rootid);
		content.put("serverCode", m.serverCode);
		content.put("msgId", String.valueOf(m.mid));
		return Reply.ok(content);
	}

	/* ------------------------------ 组织 ------------------------------ */

	/** 组织资料；isCompanyAdmin/isAdmin 是请求者在其中的身份（不是成员时为 0） */
	private Reply companyInfo(Store.Company c, Store.Account a) {
		if (c == null) {
			return Reply.fail("11.102");
		}
		Store.Member me = a == null ? null : member(c, a.loginId);
		JSONObject o = profile(c);
		o.put("isCompanyAdmin", me == null ? 0 : Integer.parseInt(me.isCompanyAdmin));
		o.put("isAdmin", me == null ? 0 : Integer.parseInt(me.isAdmin));
		return Reply.ok(o);
	}

	private JSONObject profile(Store.Company c) {
		JSONObject o = new JSONObject(true);
		o.put("name", c.name);
		o.put("qyescode", c.qyescode);
		o.put("shortName", c.shortName);
		o.put("province", c.province);
		o.put("city", c.city);
		o.put("address", c.address);
		o.put("mainIndustry", c.mainIndustry);
		o.put("subIndustry", c.subIndustry);
		o.put("invitePermission", c.invitePermission);
		o.put("companyId", c.companyId);
		o.put("brmurl", "");
		o.put("brmfileurl", "");
		o.put("allowSeePhone", c.allowSeePhone);
		o.put("allowSeeMember", c.allowSeeMember);
		o.put("orgType", c.orgType);
		o.put("isEc", c.isEc);
		return o;
	}

	/** 按组织码或名称（含简称）找一个组织 */
	private Reply searchCompany(Request req, Store.Account a) {
		String key = req.param("key", "").trim();
		for (Store.Company c : store.companies.values()) {
			if (key.length() > 0 && (key.equalsIgnoreCase(c.qyescode) || c.name.contains(key) || c.shortName.contains(key))) {
				JSONObject o = profile(c);
				String base = req.base + "/brm";
				o.put("brmurl", base);
				o.put("brmfileurl", req.base);
				if (store.pteams != null) {
					store.pteams.addTo(c, o);
				}
				return Reply.ok(o);
			}
		}
		return Reply.fail("11.102");
	}

	/** 新组织：请求者是创建者（isCompanyAdmin）；name 同时作简称 */
	private Reply createCompany(Request req, Store.Account a) {
		String name = req.param("name", "").trim();
		if (name.length() == 0) {
			return Reply.fail("11.101");
		}
		int num = 1000;
		for (Store.Company each : store.companies.values()) {
			num = Math.max(num, number(each.companyId));
		}
		Store.Company c = new Store.Company();
		c.companyId = String.valueOf(num + 1);
		c.qyescode = "qy" + c.companyId;
		c.name = name;
		c.shortName = name;
		c.orgType = req.param("orgType", "1");
		Store.Member m = addMember(c, a.loginId);
		m.isAdmin = "1";
		m.isCompanyAdmin = "1";
		store.companies.put(c.qyescode, c);
		JSONObject o = new JSONObject(true);
		o.put("tQyescode", c.qyescode);
		o.put("shortName", c.shortName);
		o.put("brmurl", req.base + "/brm");
		o.put("brmfileurl", req.base);
		o.put("tCompanyId", c.companyId);
		o.put("tLoginId", m.tLoginId);
		o.put("invitePermission", c.invitePermission);
		o.put("allowSeePhone", c.allowSeePhone);
		o.put("allowSeeMember", c.allowSeeMember);
		o.put("orgType", c.orgType);
		o.put("isEc", c.isEc);
		return Reply.ok(o);
	}

	/** 改组织资料：只改请求里带了的项 */
	private Reply updateCompany(Request req, Store.Company c) {
		c.name = req.param("name", c.name);
		c.shortName = req.param("shortName", c.shortName);
		c.province = req.param("province", c.province);
		c.city = req.param("city", c.city);
		c.address = req.param("address", c.address);
		c.mainIndustry = req.param("mainIndustry", c.mainIndustry);
		c.subIndustry = req.param("subIndustry", c.subIndustry);
		c.invitePermission = req.param("invitePermission", c.invitePermission);
		c.allowSeePhone = req.param("allowSeePhone", c.allowSeePhone);
		c.allowSeeMember = req.param("allowSeeMember", c.allowSeeMember);
		c.orgType = req.param("orgType", c.orgType);
		touch(c);
		return Reply.ok("");
	}

	/** 只有创建者（isCompanyAdmin）能解散 */
	private Reply disbandCompany(Store.Company c, Store.Member me) {
		if (!"1".equals(me.isCompanyAdmin)) {
			return Reply.fail("10.101");
		}
		store.companies.remove(c.qyescode);
		for (Store.Member m : c.members) {
			pushLeft(c, m.loginId, c.name + " 已解散");
		}
		return Reply.ok("");
	}

	/** 退出组织；创建者不能退出 */
	private Reply exitCompany(Store.Company c, Store.Member me) {
		if ("1".equals(me.isCompanyAdmin)) {
			return Reply.fail("12.201");
		}
		removeMember(c, me.loginId);
		pushLeft(c, me.loginId, "已退出 " + c.name);
		return Reply.ok("");
	}

	/** 推送（type 41）给不再是组织 c 成员的帐号：其设备删掉该组织、关闭它的页面 */
	private void pushLeft(Store.Company c, String loginId, String text) {
		JSONObject push = new JSONObject(true);
		push.put("type", 41);
		push.put("tQyescode", c.qyescode);
		push.put("n_content", text);
		store.push(loginId, push);
	}

	/* ---------------------------- 申请与邀请 ---------------------------- */

	private Reply applyJoinCompany(Request req, Store.Account a) {
		Store.Company c = store.company(req.param("fQyescode"));
		if (c == null) {
			return Reply.fail("11.102");
		}
		if (member(c, a.loginId) != null) {
			return Reply.fail("11.104");
		}
		if (c.applies.containsKey(a.loginId)) {
			return Reply.fail("12.101");
		}
		c.applies.put(a.loginId, System.currentTimeMillis());
		return Reply.ok("");
	}

	private Reply cancelApplyJoinCompany(Request req, Store.Account a) {
		Store.Company c = store.company(req.param("fQyescode"));
		if (c == null) {
			return Reply.fail("11.102");
		}
		if (member(c, a.loginId) != null) {
			return Reply.fail("11.104");
		}
		return c.applies.remove(a.loginId) == null ? Reply.fail("12.102") : Reply.ok("");
	}

	/** 接受或拒绝组织 fQyescode 的加入邀请（邀请记在 Store.joinInvites） */
	private Reply answerInvite(Request req, Store.Account a, boolean accept) {
		Store.Company c = store.company(req.param("fQyescode"));
		List<String> invites = store.joinInvites.get(a.loginId);
		if (c == null) {
			if (invites != null) {
				invites.remove(req.param("fQyescode"));
			}
			return Reply.fail("11.102");
		}
		if (member(c, a.loginId) != null) {
			return Reply.fail("11.104");
		}
		if (invites == null || !invites.remove(c.qyescode)) {
			return Reply.fail("12.107");
		}
		if (accept) {
			addMember(c, a.loginId);
			c.applies.remove(a.loginId);
		}
		return Reply.ok("");
	}

	/**
	 * 邀请加入（名片夹的邀请）：fLoginId（或 byPhone 时 phone）可用逗号分隔多个，应答里每个一项
	 * {result,msg}。invitePermission 为 "y" 时成员都可邀请，否则只有管理者（每一项都回 10.101）。
	 * 10.106 没有该用户，10.107 手机号不对，11.104 已是成员；未注册的手机号的邀请记在该号码下，注册时交给新帐号。
	 */
	private Reply inviteJoinCompany(Request req, Store.Company c, Store.Member me, boolean byPhone) {
		boolean allowed = manager(me) || "y".equals(c.invitePermission);
		JSONObject obj = new JSONObject(true);
		for (String key : req.param(byPhone ? "phone" : "fLoginId", "").split(",")) {
			Store.Account f = byPhone ? null : store.account(key);
			for (Store.Account each : store.accounts.values()) {
				if (byPhone && key.equals(each.phone)) {
					f = each;
				}
			}
			String msg = null;
			if (!allowed) {
				msg = "10.101";
			} else if (byPhone && !key.matches("1[0-9]{10}")) {
				msg = "10.107";
			} else if (f == null && !byPhone) {
				msg = "10.106";
			} else if (f != null && member(c, f.loginId) != null) {
				msg = "11.104";
			} else {
				String to = f != null ? f.loginId : key;
				List<String> invites = store.joinInvites.get(to);
				if (invites == null) {
					invites = new ArrayList<String>();
					store.joinInvites.put(to, invites);
				}
				if (!invites.contains(c.qyescode)) {
					invites.add(c.qyescode);
				}
			}
			JSONObject one = new JSONObject(true);
			one.put("result", msg == null);
			one.put("msg", msg == null ? "" : msg);
			obj.put(key, one);
		}
		return Reply.json(obj);
	}

	private Reply listJoinApply(Store.Company c) {
		JSONArray content = new JSONArray();
		for (Map.Entry<String, Long> e : c.applies.entrySet()) {
			Store.Account f = store.account(e.getKey());
			JSONObject o = new JSONObject(true);
			o.put("loginId", f.loginId);
			o.put("qyescode", f.qyescode);
			o.put("name", f.name);
			o.put("createTime", e.getValue());
			content.add(o);
		}
		return Reply.ok(content);
	}

	private Reply acceptJoinApply(Request req, Store.Company c) {
		String loginId = req.param("fLoginId");
		if (!c.applies.containsKey(loginId)) {
			return member(c, loginId) != null ? Reply.fail("12.102") : Reply.fail("12.106");
		}
		c.applies.remove(loginId);
		addMember(c, loginId);
		return Reply.ok("");
	}

	/** 把成员（fLoginId，可用逗号分隔多个）移出组织 */
	private Reply kickOutCompany(Request req, Store.Company c) {
		String[] ids = req.param("fLoginId", "").split(",");
		for (String id : ids) {
			Store.Member m = member(c, id);
			if (m == null) {
				return Reply.fail("11.103");
			}
			if ("1".equals(m.isCompanyAdmin)) {
				return Reply.fail("12.201");
			}
		}
		for (String id : ids) {
			removeMember(c, id);
			pushLeft(c, id, "已被移出 " + c.name);
		}
		return Reply.ok("");
	}

	/* ------------------------------ 视图 ------------------------------ */

	/** 顶层部门、全部小组和不在任何部门的成员 */
	private static Reply getCompanyView(Store store, Request req, Store.Company c) {
		JSONObject content = new JSONObject(true);
		content.put("depList", departments(c, ""));
		JSONArray grpList = new JSONArray();
		for (Store.Team t : c.teams) {
			JSONObject o = new JSONObject(true);
			o.put("id", t.id);
			o.put("name", t.name);
			o.put("count", t.members.size());
			grpList.add(o);
		}
		content.put("grpList", grpList);
		content.put("memberList", members(store, c, ""));
		return changes(content, req, c);
	}

	/** 名称含 key 的部门（type 2）、小组（type 4）和成员（type 0） */
	private static Reply searchInCompany(Store store, Request req, Store.Company c) {
		String key = req.param("key", "").trim();
		JSONArray content = new JSONArray();
		for (Store.Department d : c.departments) {
			if (d.name.contains(key)) {
				JSONObject o = new JSONObject(true);
				o.put("type", 2);
				o.put("id", d.id);
				o.put("name", d.name);
				o.put("pyszm", Store.pyszm(d.name));
				content.add(o);
			}
		}
		for (Store.Team t : c.teams) {
			if (t.name.contains(key)) {
				JSONObject o = new JSONObject(true);
				o.put("type", 4);
				o.put("id", t.id);
				o.put("name", t.name);
				o.put("pyszm", Store.pyszm(t.name));
				content.add(o);
			}
		}
		for (Store.Member m : c.members) {
			Store.Account f = store.account(m.loginId);
			if (f.name.contains(key)) {
				JSONObject o = memberJson(store, m);
				o.put("type", 0);
				o.put("tQyescode", c.qyescode);
				content.add(o);
			}
		}
		return Reply.ok(content);
	}

	/** 部门 depId 的子部门和成员 */
	private Reply listDepartmentAndMember(Request req, Store.Company c) {
		String depId = req.param("depId");
		if (department(c, depId) == null) {
			return Reply.fail("21.102");
		}
		JSONObject content = new JSONObject(true);
		content.put("depList", departments(c, depId));
		content.put("memberList", members(store, c, depId));
		return changes(content, req, c);
	}

	/** 部门 depId 的成员；没有 depId 时是不在任何部门的成员 */
	private Reply listDepartmentMember(Request req, Store.Company c) {
		String depId = req.param("depId", "");
		if (depId.length() > 0 && department(c, depId) == null) {
			return Reply.fail("21.102");
		}
		return changes(members(store, c, depId), req, c);
	}

	/** 全部部门，namePath 是从顶层起的 "上级/下级" 路径 */
	private Reply listAllDepartment(Request req, Store.Company c) {
		JSONArray content = new JSONArray();
		for (Store.Department d : c.departments) {
			String path = d.name;
			for (Store.Department p = department(c, d.parentId); p != null; p = department(c, p.parentId)) {
				path = p.name + "/" + path;
			}
			JSONObject o = new JSONObject(true);
			o.put("id", d.id);
			o.put("name", d.name);
			o.put("namePath", path);
			content.add(o);
		}
		return changes(content, req, c);
	}

	/** 组织的全部成员；isMember：此人也是组织 fQyescode 的成员时为 1 */
	private Reply listAllMember(Request req, Store.Company c) {
		Store.Company other = store.company(req.param("fQyescode"));
		JSONArray content = new JSONArray();
		for (Store.Member m : c.members) {
			JSONObject o = memberJson(store, m);
			o.put("isMember", other != null && member(other, m.loginId) != null ? 1 : 0);
			content.add(o);
		}
		return Reply.ok(content);
	}

	/** 选人用：组织 tQyescode 的成员；没有 tQyescode（自己的个人空间）时是自己和好友。[{id,name}] */
	private Reply listAllMember4Choose(Request req, Store.Account a) {
		List<String> ids = new ArrayList<String>();
		Store.Company c = store.company(req.param("tQyescode"));
		if (req.param("tQyescode") != null) {
			if (c == null) {
				return Reply.fail("11.102");
			}
			if (member(c, a.loginId) == null) {
				return Reply.fail("11.103");
			}
			for (Store.Member m : c.members) {
				ids.add(m.loginId);
			}
		} else {
			ids.add(a.loginId);
			ids.addAll(store.friendsOf(a.loginId));
		}
		JSONArray content = new JSONArray();
		for (String id : ids) {
			JSONObject o = new JSONObject(true);
			o.put("id", id);
			o.put("name", store.account(id).name);
			content.add(o);
		}
		return Reply.ok(content);
	}

	/* ------------------------------ 部门 ------------------------------ */

	private Reply createDepartment(Request req, Store.Company c) {
		String name = req.param("depName", "").trim();
		String parent = req.param("pDepId", "");
		if (parent.length() > 0 && department(c, parent) == null) {
			return Reply.fail("21.102");
		}
		Store.Department d = new Store.Department();
		d.id = nextDepartmentId();
		d.name = name;
		d.parentId = parent;
		c.departments.add(d);
		touch(c);
		JSONObject o = new JSONObject(true);
		o.put("id", d.id);
		return Reply.ok(o);
	}

	private Reply updateDepartment(Request req, Store.Company c) {
		Store.Department d = department(c, req.param("depId"));
		if (d == null) {
			return Reply.fail("21.102");
		}
		d.name = req.param("depName", d.name);
		touch(c);
		return Reply.ok("");
	}

	/** 删除部门与它的各级子部门；其中的成员回到 "不在部门" */
	private Reply deleteDepartment(Request req, Store.Company c) {
		Store.Department d = department(c, req.param("depId"));
		if (d == null) {
			return Reply.fail("21.102");
		}
		List<String> gone = new ArrayList<String>();
		gone.add(d.id);
		for (int i = 0; i < gone.size(); i++) {
			for (Store.Department each : c.departments) {
				if (each.parentId.equals(gone.get(i))) {
					gone.add(each.id);
				}
			}
		}
		for (Iterator<Store.Department> it = c.departments.iterator(); it.hasNext();) {
			if (gone.contains(it.next().id)) {
				it.remove();
			}
		}
		for (Store.Member m : c.members) {
			if (gone.contains(m.depId)) {
				m.depId = "";
			}
		}
		touch(c);
		return Reply.ok("");
	}

	/** 把成员 fLoginIds 移到部门 fDepId（"null" 或空：移出部门） */
	private Reply moveDepartmentMember(Request req, Store.Company c) {
		String depId = req.param("fDepId", "");
		if ("null".equals(depId)) {
			depId = "";
		}
		if (depId.length() > 0 && department(c, depId) == null) {
			return Reply.fail("21.102");
		}
		return setDepartment(req, c, depId);
	}

	/** 把成员 fLoginIds 放进部门 depId */
	private Reply selectDepartmentMember(Request req, Store.Company c) {
		if (department(c, req.param("depId")) == null) {
			return Reply.fail("21.102");
		}
		return setDepartment(req, c, req.param("depId"));
	}

	private Reply setDepartment(Request req, Store.Company c, String depId) {
		List<Store.Member> list = new ArrayList<Store.Member>();
		for (String id : req.param("fLoginIds", "").split(",")) {
			Store.Member m = member(c, id);
			if (m == null) {
				return Reply.fail("11.103");
			}
			list.add(m);
		}
		for (Store.Member m : list) {
			m.depId = depId;
		}
		touch(c);
		return Reply.ok("");
	}

	/* ------------------------------ 小组 ------------------------------ */

	private Reply createGroup(Request req, Store.Company c) {
		String name = req.param("grpName", "").trim();
		if (teamNamed(c, name) != null) {
			return Reply.fail("31.102");
		}
		Store.Team t = new Store.Team();
		t.id = nextTeamId();
		t.name = name;
		c.teams.add(t);
		touch(c);
		JSONObject o = new JSONObject(true);
		o.put("id", t.id);
		return Reply.ok(o);
	}

	private Reply updateGroup(Request req, Store.Company c) {
		Store.Team t = team(c, req.param("grpId"));
		if (t == null) {
			return Reply.fail("31.101");
		}
		String name = req.param("grpName", "").trim();
		Store.Team same = teamNamed(c, name);
		if (same != null && same != t) {
			return Reply.fail("31.102");
		}
		t.name = name;
		touch(c);
		return Reply.ok("");
	}

	private Reply deleteGroup(Request req, Store.Company c) {
		Store.Team t = team(c, req.param("grpId"));
		if (t == null) {
			return Reply.fail("31.101");
		}
		c.teams.remove(t);
		touch(c);
		return Reply.ok("");
	}

	private Reply listGroupMember(Request req, Store.Company c) {
		Store.Team t = team(c, req.param("grpId"));
		if (t == null) {
			return Reply.fail("31.101");
		}
		JSONArray content = new JSONArray();
		for (String id : t.members) {
			Store.Member m = member(c, id);
			if (m != null) {
				content.add(memberJson(store, m));
			}
		}
		return changes(content, req, c);
	}

	/** 把组织成员 fLoginIds 加进小组 grpId */
	private Reply selectGroupMember(Request req, Store.Company c) {
		Store.Team t = team(c, req.param("grpId"));
		if (t == null) {
			return Reply.fail("31.101");
		}
		List<String> ids = new ArrayList<String>();
		for (String id : req.param("fLoginIds", "").split(",")) {
			if (member(c, id) == null) {
				return Reply.fail("11.103");
			}
			ids.add(id);
		}
		for (String id : ids) {
			if (!t.members.contains(id)) {
				t.members.add(id);
			}
		}
		touch(c);
		return Reply.ok("");
	}

	/** 把成员 fLoginIds 移出小组 sGrpId */
	private Reply moveGroupMember(Request req, Store.Company c) {
		Store.Team t = team(c, req.param("sGrpId"));
		if (t == null) {
			return Reply.fail("31.101");
		}
		for (String id : req.param("fLoginIds", "").split(",")) {
			t.members.remove(id);
		}
		touch(c);
		return Reply.ok("");
	}

	/* ------------------------------ 工具 ------------------------------ */

	static Store.Member member(Store.Company c, String loginId) {
		for (Store.Member m : c.members) {
			if (m.loginId.equals(loginId)) {
				return m;
			}
		}
		return null;
	}

	private static boolean manager(Store.Member m) {
		return "1".equals(m.isAdmin) || "1".equals(m.isCompanyAdmin);
	}

	private Store.Member addMember(Store.Company c, String loginId) {
		Store.Member m = member(c, loginId);
		if (m == null) {
			m = new Store.Member();
			m.loginId = loginId;
			m.tLoginId = c.qyescode + "_" + loginId;
			c.members.add(m);
			touch(c);
		}
		return m;
	}

	private void removeMember(Store.Company c, String loginId) {
		c.members.remove(member(c, loginId));
		for (Store.Team t : c.teams) {
			t.members.remove(loginId);
		}
		touch(c);
	}

	private static Store.Department department(Store.Company c, String id) {
		for (Store.Department d : c.departments) {
			if (d.id.equals(id)) {
				return d;
			}
		}
		return null;
	}

	private static Store.Team team(Store.Company c, String id) {
		for (Store.Team t : c.teams) {
			if (t.id.equals(id)) {
				return t;
			}
		}
		return null;
	}

	private static Store.Team teamNamed(Store.Company c, String name) {
		for (Store.Team t : c.teams) {
			if (t.name.equals(name)) {
				return t;
			}
		}
		return null;
	}

	/** 上级为 parentId（"" 为顶层）的部门 [{id,name,count}]，count 是部门（含子部门）的人数 */
	private static JSONArray departments(Store.Company c, String parentId) {
		JSONArray list = new JSONArray();
		for (Store.Department d : c.departments) {
			if (d.parentId.equals(parentId)) {
				JSONObject o = new JSONObject(true);
				o.put("id", d.id);
				o.put("name", d.name);
				o.put("count", count(c, d.id));
				list.add(o);
			}
		}
		return list;
	}

	private static int count(Store.Company c, String depId) {
		int n = 0;
		for (Store.Member m : c.members) {
			if (m.depId.equals(depId)) {
				n++;
			}
		}
		for (Store.Department d : c.departments) {
			if (d.parentId.equals(depId)) {
				n += count(c, d.id);
			}
		}
		return n;
	}

	/** 直接在部门 depId（"" 为不在部门）中的成员 */
	private static JSONArray members(Store store, Store.Company c, String depId) {
		JSONArray list = new JSONArray();
		for (Store.Member m : c.members) {
			if (m.depId.equals(depId)) {
				list.add(memberJson(store, m));
			}
		}
		return list;
	}

	private static JSONObject memberJson(Store store, Store.Member m) {
		Store.Account f = store.account(m.loginId);
		JSONObject o = new JSONObject(true);
		o.put("loginId", f.loginId);
		o.put("name", f.name);
		o.put("pyszm", Store.pyszm(f.name));
		o.put("position", m.position);
		o.put("qyescode", f.qyescode);
		o.put("tLoginId", m.tLoginId);
		o.put("isCompanyAdmin", m.isCompanyAdmin);
		o.put("isAdmin", m.isAdmin);
		return o;
	}

	/** 组织内容变动了（增量列表的 lastTime 随之变） */
	private static void touch(Store.Company c) {
		c.membersTime = Math.max(System.currentTimeMillis(), c.membersTime + 1);
	}

	/** 增量应答：extra.hasNewData 表示 lastTime 之后组织有无变动，extra.lastTime 是新的时间戳 */
	private static Reply changes(Object content, Request req, Store.Company c) {
		long since = 0;
		try {
			since = Long.parseLong(req.param("lastTime"));
		} catch (NumberFormatException e) {
			// 没有或不是数字时从头取
		}
		boolean newData = since < c.membersTime;
		JSONObject extra = new JSONObject(true);
		extra.put("hasNewData", String.valueOf(newData));
		extra.put("lastTime", String.valueOf(newData ? c.membersTime : since));
		JSONObject obj = Reply.ok();
		obj.put("extra", extra);
		obj.put("content", content);
		return Reply.json(obj);
	}

	private String nextDepartmentId() {
		int n = 0;
		for (Store.Company c : store.companies.values()) {
			for (Store.Department d : c.departments) {
				n = Math.max(n, number(d.id));
			}
		}
		return "d" + (n + 1);
	}

	private String nextTeamId() {
		int n = 0;
		for (Store.Company c : store.companies.values()) {
			for (Store.Team t : c.teams) {
				n = Math.max(n, number(t.id));
			}
		}
		return "g" + (n + 1);
	}

	private static int number(String s) {
		String digits = s == null ? "" : s.replaceAll("[^0-9]", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	/* ------------------------------ 种子 ------------------------------ */

	private void seed(JSONObject orgs) {
		if (orgs == null) {
			return;
		}
		JSONArray more = orgs.getJSONArray("newCompanies");
		for (int i = 0; more != null && i < more.size(); i++) {
			JSONObject o = more.getJSONObject(i);
			Store.Company c = new Store.Company();
			c.qyescode = o.getString("qyescode");
			c.companyId = o.getString("companyId");
			c.name = o.getString("name");
			c.shortName = o.getString("shortName");
			c.membersTime = System.currentTimeMillis();
			store.companies.put(c.qyescode, c);
			JSONArray admins = o.getJSONArray("admins");
			for (int j = 0; j < admins.size(); j++) {
				Store.Member m = addMember(c, admins.getString(j));
				m.isAdmin = "1";
				m.isCompanyAdmin = j == 0 ? "1" : "0";
			}
		}
		JSONObject invites = orgs.getJSONObject("invites");
		for (String loginId : invites == null ? new ArrayList<String>() : invites.keySet()) {
			List<String> list = store.joinInvites.get(loginId);
			if (list == null) {
				list = new ArrayList<String>();
				store.joinInvites.put(loginId, list);
			}
			for (int i = 0; i < invites.getJSONArray(loginId).size(); i++) {
				list.add(invites.getJSONArray(loginId).getString(i));
			}
		}
		for (String code : orgs.keySet()) {
			Store.Company c = store.company(code);
			if (c == null) {
				continue;
			}
			JSONObject o = orgs.getJSONObject(code);
			c.province = o.getString("province");
			c.city = o.getString("city");
			c.address = o.getString("address");
			c.mainIndustry = o.getString("mainIndustry");
			c.subIndustry = o.getString("subIndustry");
			JSONArray people = o.getJSONArray("newMembers");
			for (int i = 0; i < people.size(); i++) {
				JSONObject p = people.getJSONObject(i);
				Store.Account a = store.createAccount(p.getString("phone"), "", p.getString("name"), p.getString("password"));
				addMember(c, a.loginId).position = p.getString("position");
			}
			people = o.getJSONArray("applicants");
			for (int i = 0; i < people.size(); i++) {
				JSONObject p = people.getJSONObject(i);
				Store.Account a = store.createAccount(p.getString("phone"), "", p.getString("name"), p.getString("password"));
				c.applies.put(a.loginId, System.currentTimeMillis());
			}
			JSONArray deps = o.getJSONArray("departments");
			for (int i = 0; i < deps.size(); i++) {
				JSONObject d = deps.getJSONObject(i);
				Store.Department dep = new Store.Department();
				dep.id = nextDepartmentId();
				dep.name = d.getString("name");
				for (Store.Department p : c.departments) {
					if (p.name.equals(d.getString("parent"))) {
						dep.parentId = p.id;
					}
				}
				c.departments.add(dep);
				JSONArray ms = d.getJSONArray("members");
				for (int j = 0; j < ms.size(); j++) {
					member(c, ms.getString(j)).depId = dep.id;
				}
			}
			JSONArray teams = o.getJSONArray("teams");
			for (int i = 0; i < teams.size(); i++) {
				JSONObject t = teams.getJSONObject(i);
				Store.Team team = new Store.Team();
				team.id = nextTeamId();
				team.name = t.getString("name");
				JSONArray ms = t.getJSONArray("members");
				for (int j = 0; j < ms.size(); j++) {
					team.members.add(ms.getString(j));
				}
				c.teams.add(team);
			}
		}
	}
}
