/*
 * Stand-in for the app's backend (the real server can't be had here): mobileuser.do by `action` -
 * registration (register, sendValidCode, activation, generatePwd), password recovery (findPwd,
 * pwdValidcodeCheck, pwdUpdate), changing the bound phone or mail (changeBind, saveBind) and the
 * user's contact settings (userSetting).
 * Replies carry their result code in "message"; codes sent by SMS or mail go to the log.
 */
package server;

import com.alibaba.fastjson.JSONObject;

class MobileUserHandler implements Handler {

	private final Store store;

	MobileUserHandler(Store store) {
		this.store = store;
	}

	public Reply handle(String name, Request req) {
		if ("register".equals(name)) {
			return register(req);
		} else if ("sendValidCode".equals(name)) {
			return sendValidCode(req);
		} else if ("sendValidCodeWX".equals(name)) {
			return sendValidCodeWX(req);
		} else if ("activation".equals(name)) {
			return activation(req);
		} else if ("generatePwd".equals(name)) {
			return generatePwd(req);
		} else if ("findPwd".equals(name)) {
			return findPwd(req);
		} else if ("pwdValidcodeCheck".equals(name)) {
			return pwdValidcodeCheck(req);
		} else if ("pwdUpdate".equals(name)) {
			return pwdUpdate(req);
		} else if ("changeBind".equals(name)) {
			return changeBind(req);
		} else if ("saveBind".equals(name)) {
			return saveBind(req);
		} else if ("userSetting".equals(name)) {
			return userSetting(req);
		}
		return Reply.unknown();
	}

	/** type 0 为邮箱（email），否则为手机（phone） */
	private static String target(Request req) {
		return "0".equals(req.param("type")) ? req.param("email", "") : req.param("phone", "");
	}

	/**
	 * 注册第一步：手机或邮箱已注册时 message 17；否则发验证码，回 registerCode。
	 */
	private Reply register(Request req) {
		String target = target(req).trim();
		if (target.length() == 0) {
			return Reply.message(false, "12");
		}
		if (store.isBound(target)) {
			return Reply.message(false, "17");
		}
		String registerCode = store.newSecret();
		store.registerCodes.put(target.toLowerCase(), registerCode);
		store.sendCode(target);
		JSONObject obj = Reply.ok();
		obj.put("registerCode", registerCode);
		return Reply.json(obj);
	}

	/**
	 * 重发验证码，发到 phone 或 email（客户端有时把邮箱也放在 phone 里）。type 4 注册、6 改绑：
	 * 号码已被绑定时 17；type 2 找回密码：帐号不存在时 43。
	 */
	private Reply sendValidCode(Request req) {
		String target = req.param("phone", req.param("email", "")).trim();
		String type = req.param("type", "");
		if (target.length() == 0) {
			return Reply.message(false, "12");
		}
		if ("2".equals(type)) {
			if (store.findAccount(target) == null) {
				return Reply.message(false, "43");
			}
		} else if (store.isBound(target)) {
			return Reply.message(false, "17");
		}
		store.sendCode(target);
		return Reply.json(Reply.ok());
	}

	/**
	 * 绑定微信帐号时发验证码（type 1 手机 phone、0 邮箱 email）：要绑定的须是已有帐号（否则 43），
	 * content 为验证码的编号
	 */
	private Reply sendValidCodeWX(Request req) {
		String target = req.param("phone", req.param("email", "")).trim();
		if (store.findAccount(target) == null) {
			return Reply.message(false, "43");
		}
		store.sendCode(target);
		return Reply.ok(store.newSecret());
	}

	/**
	 * 注册第二步：username（手机或邮箱）、validCode、registerCode。验证码错 51、过期 53，
	 * 注册码不符 52；正确时回 pwdRegisterCode。
	 */
	private Reply activation(Request req) {
		String username = req.param("username", "").trim();
		String registerCode = store.registerCodes.get(username.toLowerCase());
		if (registerCode == null || !registerCode.equals(req.param("registerCode"))) {
			return Reply.message(false, "52");
		}
		String error = store.useCode(username, req.param("validCode"));
		if (error != null) {
			return Reply.message(false, error);
		}
		store.registerCodes.remove(username.toLowerCase());
		String pwdRegisterCode = store.newSecret();
		store.pwdRegisterCodes.put(pwdRegisterCode, username);
		JSONObject obj = Reply.ok();
		obj.put("pwdRegisterCode", pwdRegisterCode);
		return Reply.json(obj);
	}

	/**
	 * 注册第三步：username、pwdRegisterCode、xingming（姓名）、password（明文），建立帐号，
	 * content = 新的 loginId。错误码（GeneratePwdAsyncTask 的 311-321）：311 pwdRegisterCode 无效，
	 * 312 已注册，313 姓名为空，314 密码少于6位。
	 */
	private Reply generatePwd(Request req) {
		String username = req.param("username", "").trim();
		String pwdRegisterCode = req.param("pwdRegisterCode", "");
		if (!username.equals(store.pwdRegisterCodes.get(pwdRegisterCode))) {
			return Reply.message(false, "311");
		}
		if (store.isBound(username)) {
			return Reply.message(false, "312");
		}
		String name = req.param("xingming", "").trim();
		if (name.length() == 0) {
			return Reply.message(false, "313");
		}
		String password = req.param("password", "");
		if (password.length() < 6) {
			return Reply.message(false, "314");
		}
		store.pwdRegisterCodes.remove(pwdRegisterCode);
		boolean mail = username.contains("@");
		Store.Account a = store.createAccount(mail ? "" : username, mail ? username : "", name, password);
		System.out.println("[server] registered " + a.loginId + " " + username + " " + name);
		return Reply.ok(a.loginId);
	}

	/**
	 * 找回密码第一步：type 0 邮箱 / 1 手机。手机号不是数字 12，帐号不存在 43；否则发验证码。
	 */
	private Reply findPwd(Request req) {
		String target = target(req).trim();
		if (!"0".equals(req.param("type")) && !target.matches("[0-9]+")) {
			return Reply.message(false, "12");
		}
		if (store.findAccount(target) == null) {
			return Reply.message(false, "43");
		}
		store.sendCode(target);
		return Reply.json(Reply.ok());
	}

	/**
	 * 找回密码第二步：username、validcode。验证码错 51、过期 53，帐号不存在 43；正确时回
	 * pwdUpdateCode。
	 */
	private Reply pwdValidcodeCheck(Request req) {
		String username = req.param("username", "").trim();
		Store.Account a = store.findAccount(username);
		if (a == null) {
			return Reply.message(false, "43");
		}
		String error = store.useCode(username, req.param("validcode"));
		if (error != null) {
			return Reply.message(false, error);
		}
		String pwdUpdateCode = store.newSecret();
		store.pwdUpdateCodes.put(pwdUpdateCode, a.loginId);
		JSONObject obj = Reply.ok();
		obj.put("pwdUpdateCode", pwdUpdateCode);
		return Reply.json(obj);
	}

	/**
	 * 找回密码第三步：username、pwdUpdateCode、password（明文）。错误码（ChangePwdAsyncTask 的
	 * 61/62/64）：64 帐号不存在，61 pwdUpdateCode 无效，62 密码少于6位。
	 */
	private Reply pwdUpdate(Request req) {
		Store.Account a = store.findAccount(req.param("username"));
		if (a == null) {
			return Reply.message(false, "64");
		}
		String pwdUpdateCode = req.param("pwdUpdateCode", "");
		if (!a.loginId.equals(store.pwdUpdateCodes.get(pwdUpdateCode))) {
			return Reply.message(false, "61");
		}
		String password = req.param("password", "");
		if (password.length() < 6) {
			return Reply.message(false, "62");
		}
		store.pwdUpdateCodes.remove(pwdUpdateCode);
		a.pwdMd5 = Store.md5(password);
		return Reply.json(Reply.ok());
	}

	/**
	 * 改绑第一步：loginid、type（1 手机 / 0 邮箱）、phone 或 email。新号码已被使用时手机 73、
	 * 邮箱 74；否则发验证码到新号码，message 71。
	 */
	private Reply changeBind(Request req) {
		Store.Account a = store.account(req.param("loginid", req.param("loginId")));
		if (a == null) {
			return Reply.message(false, "10.106");
		}
		boolean mail = "0".equals(req.param("type"));
		String target = target(req).trim();
		if (target.length() == 0 || store.isBound(target)) {
			return Reply.message(false, mail ? "74" : "73");
		}
		store.pendingBinds.put(a.loginId, target);
		store.sendCode(target);
		return Reply.message(true, "71");
	}

	/**
	 * 改绑第二步：loginid、validCode、type、phone 或 email。须是第一步的号码、验证码正确
	 * （否则 51，过期 53）；成功后帐号绑定新号码，message 72。
	 */
	private Reply saveBind(Request req) {
		Store.Account a = store.account(req.param("loginid", req.param("loginId")));
		if (a == null) {
			return Reply.message(false, "10.106");
		}
		String target = target(req).trim();
		if (!target.equalsIgnoreCase(store.pendingBinds.get(a.loginId))) {
			return Reply.message(false, "51");
		}
		String error = store.useCode(target, req.param("validCode"));
		if (error != null) {
			return Reply.message(false, error);
		}
		store.pendingBinds.remove(a.loginId);
		if ("0".equals(req.param("type"))) {
			a.mail = target;
		} else {
			a.phone = target;
		}
		return Reply.message(true, "72");
	}

	/**
	 * 用户设置（通讯录匹配页、恢复默认设置）：autoMatchcContacts（客户端的拼写）与 allowSearchPhone，
	 * "1" 为开、"2" 为关；请求里有哪项就改哪项，登录应答再带回去。
	 */
	private Reply userSetting(Request req) {
		Store.Account a = store.account(req.param("loginId"));
		if (a == null) {
			return Reply.fail("10.106");
		}
		a.autoMatchContacts = req.param("autoMatchcContacts", a.autoMatchContacts);
		a.allowSearchPhone = req.param("allowSearchPhone", a.allowSearchPhone);
		return Reply.json(Reply.ok());
	}
}
