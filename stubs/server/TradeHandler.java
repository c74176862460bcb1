/*
 * Stand-in for the app's backend (the real server can't be had here): service `_s=trade` of the
 * ShangPiaoHang (商票行, dlk_sph) mode, under the "sc:app" route (<route>/rs/b) - the account's
 * fortune (myFortune) and holdings (myInvest), from seed.json key "shangpiao".
 */
package server;

import com.alibaba.fastjson.JSONObject;

class TradeHandler implements Handler {

	private static final String[] FORTUNE = { "lastIncome", "totalAssets", "totalIncome", "usableAssets" };
	private static final String[] INVEST = { "holdNum", "redeemingNum", "botNum", "canSellOffNum" };

	private final Store store;
	private final JSONObject seed;

	TradeHandler(Store store) {
		this.store = store;
		this.seed = store.seed.getJSONObject("shangpiao");
	}

	public Reply handle(String name, Request req) {
		if ("myFortune".equals(name)) {
			return figures(req, "fortune", FORTUNE, "0.00");
		} else if ("myInvest".equals(name)) {
			return figures(req, "invest", INVEST, "0");
		}
		return Reply.unknown();
	}

	/** 请求者在 seed 的 key 下的各项；没有记录的帐号各项都为 zero */
	private Reply figures(Request req, String key, String[] names, String zero) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		JSONObject mine = seed.getJSONObject(key).getJSONObject(a.loginId);
		JSONObject content = new JSONObject(true);
		for (String n : names) {
			content.put(n, mine == null ? zero : mine.getString(n));
		}
		return Reply.ok(content);
	}
}
