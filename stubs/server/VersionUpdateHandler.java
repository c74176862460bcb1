/*
 * Stand-in for the app's backend (the real server can't be had here): versionUpdate.do - the old
 * update check (VersionUpdateAsyncTask): resultCode 1 with info "name#url#text" when the store's
 * release is newer than curVersionCode, resultCode 2 when there is no update.
 */
package server;

import com.alibaba.fastjson.JSONObject;

class VersionUpdateHandler implements Handler {

	private final Store store;

	VersionUpdateHandler(Store store) {
		this.store = store;
	}

	public Reply handle(String name, Request req) {
		if (!"checkUpdate4Android".equals(name)) {
			return Reply.unknown();
		}
		int current = 0;
		try {
			current = Integer.parseInt(req.param("curVersionCode", "0"));
		} catch (NumberFormatException e) {
			// 版本号不是数字时当作 0
		}
		JSONObject obj = new JSONObject(true);
		if (store.releaseVersionCode > current) {
			obj.put("resultCode", 1);
			obj.put("info", store.releaseFileName + "#" + req.base + "/mobiledown.do?action=downapp&version="
					+ store.releaseVersionName + "#" + store.releaseContent);
		} else {
			obj.put("resultCode", 2);
		}
		return Reply.json(obj);
	}
}
