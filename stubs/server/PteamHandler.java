/*
 * Stand-in for the app's backend (the real server can't be had here): the public accounts (pteam,
 * 订阅号) of organisations and who follows them - part of service `_s=company` on the website
 * server. CompanyHandler hands on listPteamOfUser, listRecommendedPteam, getPteamInfo, exitPteam
 * and a follow (applyJoinCompany with a pteamNo), and adds an organisation's pteamNo to its search
 * result. Seed: the key "pteams" of seed.json [{pteamNo, qyescode, pteamName, summary,
 * mainIndustry, followers[]}].
 *
 * Error codes (msg): 10.106 no such user, 11.102 no such organisation or public account,
 * 12.101 already followed, 11.103 not a follower.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class PteamHandler implements Handler {

	/** 本类负责的 _m（关注是带 pteamNo 的 applyJoinCompany） */
	static final Set<String> METHODS = new HashSet<String>(Arrays.asList("listPteamOfUser",
			"listRecommendedPteam", "getPteamInfo", "exitPteam"));

	/** 一个订阅号 */
	static class Pteam {
		String pteamNo;
		String qyescode;
		String pteamName;
		String summary = "";
		String mainIndustry = "";
		Set<String> followers = new LinkedHashSet<String>();
	}

	private final Store store;
	/** pteamNo -> 订阅号 */
	final Map<String, Pteam> pteams = new LinkedHashMap<String, Pteam>();

	PteamHandler(Store store) {
		this.store = store;
		JSONArray array = store.seed.getJSONArray("pteams");
		for (int i = 0; array != null && i < array.size(); i++) {
			JSONObject o = array.getJSONObject(i);
			Pteam p = new Pteam();
			p.pteamNo = o.getString("pteamNo");
			p.qyescode = o.getString("qyescode");
			p.pteamName = o.getString("pteamName");
			p.summary = o.getString("summary") != null ? o.getString("summary") : "";
			p.mainIndustry = o.getString("mainIndustry") != null ? o.getString("mainIndustry") : "";
			JSONArray followers = o.getJSONArray("followers");
			for (int j = 0; followers != null && j < followers.size(); j++) {
				p.followers.add(followers.getString(j));
			}
			pteams.put(p.pteamNo, p);
		}
		store.pteams = this;
	}

	/** 是否由本类回答：订阅号的方法，或带 pteamNo 的关注 */
	boolean serves(String name, Request req) {
		return METHODS.contains(name)
				|| ("applyJoinCompany".equals(name) && req.param("pteamNo", "").length() > 0);
	}

	public Reply handle(String name, Request req) {
		Store.Account a = caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		if ("listPteamOfUser".equals(name) || "listRecommendedPteam".equals(name)) {
			// 已关注的，或（推荐）未关注的；mainIndustry 不空时只要该行业的
			boolean followed = "listPteamOfUser".equals(name);
			String industry = req.param("mainIndustry", "");
			JSONArray content = new JSONArray();
			for (Pteam p : pteams.values()) {
				if (p.followers.contains(a.loginId) == followed
						&& (industry.length() == 0 || industry.equals(p.mainIndustry))) {
					content.add(row(p));
				}
			}
			return Reply.ok(content);
		}
		Pteam p = pteams.get("applyJoinCompany".equals(name) ? req.param("pteamNo") : req.param("pteamNo", ""));
		String qyescode = "exitPteam".equals(name) ? req.param("tQyescode")
				: "applyJoinCompany".equals(name) ? req.param("fQyescode") : req.param("qyescode");
		if (p == null || !p.qyescode.equals(qyescode)) {
			return Reply.fail("11.102");
		}
		if ("getPteamInfo".equals(name)) {
			return info(p, a);
		} else if ("exitPteam".equals(name)) {
			if (!p.followers.remove(a.loginId)) {
				return Reply.fail("11.103");
			}
			return Reply.ok(p.pteamNo);
		} else {
			if (!p.followers.add(a.loginId)) {
				return Reply.fail("12.101");
			}
			return Reply.ok(p.pteamNo);
		}
	}

	/** 组织的搜索结果（searchCompany）带上它的订阅号编号 */
	void addTo(Store.Company c, JSONObject result) {
		for (Pteam p : pteams.values()) {
			if (p.qyescode.equals(c.qyescode)) {
				result.put("pteamNo", p.pteamNo);
				return;
			}
		}
	}

	/** 列表的一行（GetListPteamAsyncTask 读的键） */
	private static JSONObject row(Pteam p) {
		JSONObject o = new JSONObject(true);
		o.put("qyescode", p.qyescode);
		o.put("pteamNo", p.pteamNo);
		o.put("pteamName", p.pteamName);
		o.put("mainIndustry", p.mainIndustry);
		return o;
	}

	/** 订阅号与所属组织（SubInfoActivity.setApiMsg 读 pteam{pteamName,summary}、company{name,isAdmin,isCompanyAdmin}；组织没有存简介，不带 summary） */
	private Reply info(Pteam p, Store.Account a) {
		Store.Company c = store.company(p.qyescode);
		JSONObject pteam = new JSONObject(true);
		pteam.put("pteamNo", p.pteamNo);
		pteam.put("pteamName", p.pteamName);
		pteam.put("summary", p.summary);
		pteam.put("fans", p.followers.size());
		JSONObject company = new JSONObject(true);
		company.put("name", c != null ? c.name : "");
		String isAdmin = "0";
		String isCompanyAdmin = "0";
		for (int i = 0; c != null && i < c.members.size(); i++) {
			if (c.members.get(i).loginId.equals(a.loginId)) {
				isAdmin = c.members.get(i).isAdmin;
				isCompanyAdmin = c.members.get(i).isCompanyAdmin;
			}
		}
		company.put("isAdmin", isAdmin);
		company.put("isCompanyAdmin", isCompanyAdmin);
		JSONObject content = new JSONObject(true);
		content.put("pteam", pteam);
		content.put("company", company);
		return Reply.ok(content);
	}

	/** 组织服务的 URL 带 loginid（小写）；没有时按 loginId、令牌 */
	private Store.Account caller(Request req) {
		Store.Account a = store.caller(req);
		return a != null ? a : store.account(req.param("loginid"));
	}
}
