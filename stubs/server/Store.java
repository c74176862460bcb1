/*
 * Stand-in for the app's backend (the real server can't be had here): the stand-in server's data,
 * in plain maps and lists, seeded from stubs/server/seed.json. Verification codes that the real
 * service sends by SMS or mail are written to the log ("[sms] <phone> code <code>") and kept here
 * for lastCode().
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;

public class Store {

	/** 验证码的有效期（毫秒），过期时回 53 */
	static final long CODE_VALID_MS = 30 * 60 * 1000L;

	/** 帐号：loginId 是系统内的帐号，登录时也可用绑定的手机或邮箱 */
	static class Account {
		String loginId;
		String phone = "";
		String mail = "";
		String name;
		/** 密码的MD5（小写十六进制），客户端登录时发的就是它 */
		String pwdMd5;
		/** 个人商招码与个人公司id（登录应答的 qyescode、companyId） */
		String qyescode;
		String companyId;
		/** 最近一次登录发给客户端的令牌（mtn）、设备名和时间 */
		String token;
		String device = "";
		long loginTime;
		String autoMatchContacts = "1";
		String allowSearchPhone = "1";
		String autoSyncContacts = "0";
		/** 名片上的其他项（gender、address、phone、qq、website、signature ...） */
		Map<String, String> card = new LinkedHashMap<String, String>();
		/** 好友列表、备注名最后变动的时间（listFriend4Choose、listRemarkName 的 lastTime） */
		long friendsTime;
		long remarksTime;
	}

	/** 组织（公司） */
	static class Company {
		String qyescode;
		String companyId;
		String name;
		String shortName;
		String orgType = "1";
		String isEc = "0";
		String invitePermission = "0";
		/** 组织资料（updateCompany 可改）与它的部门、小组、加入申请（申请人 loginId -> 申请时间） */
		String province = "", city = "", address = "", mainIndustry = "", subIndustry = "";
		String allowSeePhone = "1", allowSeeMember = "1";
		List<Department> departments = new ArrayList<Department>();
		List<Team> teams = new ArrayList<Team>();
		Map<String, Long> applies = new LinkedHashMap<String, Long>();
		List<Member> members = new ArrayList<Member>();
		/** 成员最后变动的时间（listFriendOfCompany4Choose 的 lastTime） */
		long membersTime;
	}

	/** 部门：parentId 为空时是顶层部门；成员记在 Member.depId */
	static class Department {
		String id;
		String name;
		String parentId = "";
	}

	/** 小组（团队）与其成员的 loginId */
	static class Team {
		String id;
		String name;
		List<String> members = new ArrayList<String>();
	}

	/** 组织成员：tLoginId 是此人在该组织内的编号 */
	static class Member {
		String loginId;
		String tLoginId;
		String position = "";
		String depId = "";
		String isAdmin = "0";
		String isCompanyAdmin = "0";
	}

	/** 表单类型（登录应答的 formTypeList） */
	static class FormType {
		String id;
		String qyescode;
		String name;
		String isFlow = "0";
		String typecode = "";
		long lastTime;
	}

	/** 发给手机或邮箱的验证码 */
	static class Code {
		String code;
		long time;
	}

	/** 文件服务器上保存的文件 */
	static class StoredFile {
		String name;
		String contentType;
		byte[] data;
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Company> companies = new LinkedHashMap<String, Company>();
	/** 好友关系（双向） */
	final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	/** 备注名：帐号 -> (好友 loginId -> 备注) */
	final Map<String, Map<String, String>> remarks = new HashMap<String, Map<String, String>>();
	/** 组织的加入邀请：被邀请的 loginId（未注册时为手机号）-> 组织码列表 */
	final Map<String, List<String>> joinInvites = new HashMap<String, List<String>>();
	final List<FormType> formTypes = new ArrayList<FormType>();
	/** 新注册帐号得到的表单类型（名称、isFlow、typecode） */
	final List<FormType> newAccountFormTypes = new ArrayList<FormType>();

	/** 手机/邮箱（小写） -> 最近发出的验证码 */
	final Map<String, Code> codes = new HashMap<String, Code>();
	/** 注册中：手机/邮箱 -> registerCode */
	final Map<String, String> registerCodes = new HashMap<String, String>();
	/** 激活后：pwdRegisterCode -> 手机/邮箱 */
	final Map<String, String> pwdRegisterCodes = new HashMap<String, String>();
	/** 找回密码：pwdUpdateCode -> loginId */
	final Map<String, String> pwdUpdateCodes = new HashMap<String, String>();
	/** 改绑中：loginId -> 新手机/邮箱 */
	final Map<String, String> pendingBinds = new HashMap<String, String>();

	/** 文件服务器令牌 -> loginId */
	final Map<String, String> fileTokens = new HashMap<String, String>();
	/** 相对路径（如 uploadImage/qy1001/1.jpg） -> 文件 */
	final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	int lastFileNum = 0;

	final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();

	/** 推送（代替个推/极光）：loginId -> 发往该帐号设备、还未送达的消息（{"n_content":{type,...}} 文字） */
	final Map<String, List<String>> pushes = new HashMap<String, List<String>>();

	/** 最新发布的客户端版本（检查更新） */
	int releaseVersionCode;
	String releaseVersionName = "";
	String releaseFileName = "";
	String releaseContent = "";
	String releaseIsMust = "false";
	/** 该版本的安装包（mobiledown.do?action=downapp），没有时为 null */
	byte[] releaseFile;

	/** 种子数据（各服务的处理类读取自己那一部分） */
	final JSONObject seed;
	/** 心院模式的服务（名片上的心院各项由它补上），未注册时为 null */
	DlkHeartHandler dlkHeart;
	/** 笔记的服务（测试读取笔记用），未注册时为 null */
	NotesHandler notes;
	/** 商圈的服务（发布到商圈的 getFormType、saveMessage 带 columnsCode，由它处理），未注册时为 null */
	SquareHandler square;
	/** 订阅号（公众号）的服务（组织服务交给它订阅号的方法、关注），未建立时为 null */
	PteamHandler pteams;

	private final SecureRandom random = new SecureRandom();
	private int lastAccountNum = 10000;

	/** 从种子数据文件建立数据 */
	Store(File seedFile) throws IOException {
		seed = JSON.parseObject(new String(Files.readAllBytes(seedFile.toPath()), "UTF-8"));
		long now = System.currentTimeMillis();
		JSONArray array = seed.getJSONArray("accounts");
		for (int i = 0; i < array.size(); i++) {
			JSONObject o = array.getJSONObject(i);
			Account a = new Account();
			a.loginId = o.getString("loginId");
			a.phone = o.getString("phone") == null ? "" : o.getString("phone");
			a.mail = o.getString("mail") == null ? "" : o.getString("mail");
			a.name = o.getString("name");
			a.pwdMd5 = md5(o.getString("password"));
			a.qyescode = o.getString("qyescode");
			a.companyId = o.getString("companyId");
			a.friendsTime = now;
			a.remarksTime = now;
			JSONObject card = o.getJSONObject("card");
			if (card != null) {
				for (String key : card.keySet()) {
					a.card.put(key, card.getString(key));
				}
			}
			accounts.put(a.loginId, a);
			lastAccountNum = Math.max(lastAccountNum, number(a.loginId));
		}
		array = seed.getJSONArray("companies");
		for (int i = 0; i < array.size(); i++) {
			JSONObject o = array.getJSONObject(i);
			Company c = new Company();
			c.qyescode = o.getString("qyescode");
			c.companyId = o.getString("companyId");
			c.name = o.getString("name");
			c.shortName = o.getString("shortName");
			c.membersTime = now;
			JSONArray members = o.getJSONArray("members");
			for (int j = 0; j < members.size(); j++) {
				JSONObject mo = members.getJSONObject(j);
				Member m = new Member();
				m.loginId = mo.getString("loginId");
				m.tLoginId = c.qyescode + "_" + m.loginId;
				m.position = mo.getString("position");
				m.isAdmin = mo.getString("isAdmin");
				m.isCompanyAdmin = mo.getString("isCompanyAdmin");
				c.members.add(m);
			}
			companies.put(c.qyescode, c);
		}
		array = seed.getJSONArray("friends");
		for (int i = 0; i < array.size(); i++) {
			JSONArray pair = array.getJSONArray(i);
			addFriends(pair.getString(0), pair.getString(1));
		}
		array = seed.getJSONArray("remarks");
		for (int i = 0; i < array.size(); i++) {
			JSONObject o = array.getJSONObject(i);
			remarksOf(o.getString("owner")).put(o.getString("loginId"), o.getString("memo"));
		}
		array = seed.getJSONArray("formTypes");
		for (int i = 0; i < array.size(); i++) {
			JSONObject o = array.getJSONObject(i);
			FormType f = formType(o);
			f.id = o.getString("id");
			f.qyescode = o.getString("qyescode");
			f.lastTime = now;
			formTypes.add(f);
		}
		array = seed.getJSONArray("newAccountFormTypes");
		for (int i = 0; i < array.size(); i++) {
			newAccountFormTypes.add(formType(array.getJSONObject(i)));
		}
		JSONObject release = seed.getJSONObject("release");
		releaseVersionCode = release.getIntValue("versionCode");
		releaseVersionName = release.getString("versionName");
		releaseFileName = release.getString("filename");
		releaseContent = release.getString("upcontent");
		releaseIsMust = release.getString("isMust");
	}

	private static FormType formType(JSONObject o) {
		FormType f = new FormType();
		f.name = o.getString("name");
		f.isFlow = o.getString("isFlow");
		f.typecode = o.getString("typecode");
		return f;
	}

	/** "u10001" 中的数字 */
	private static int number(String s) {
		String digits = s.replaceAll("[^0-9]", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	/* ------------------------------- 帐号 ------------------------------- */

	Account account(String loginId) {
		return loginId == null ? null : accounts.get(loginId);
	}

	/** 按 loginId、绑定的手机或邮箱（不分大小写）找帐号 */
	Account findAccount(String key) {
		if (key == null || key.trim().length() == 0) {
			return null;
		}
		key = key.trim();
		for (Account a : accounts.values()) {
			if (key.equals(a.loginId) || key.equals(a.phone) || key.equalsIgnoreCase(a.mail)) {
				return a;
			}
		}
		return null;
	}

	/** 发出请求的帐号：按第一个 loginId 参数，没有时按令牌 mtn */
	Account caller(Request req) {
		Account a = account(req.param("loginId"));
		if (a == null) {
			String token = req.param("mtn");
			for (Account each : accounts.values()) {
				if (token != null && token.equals(each.token)) {
					return each;
				}
			}
		}
		return a;
	}

	/** 注册新帐号：新的 loginId、个人商招码和公司id，以及新帐号的表单类型 */
	Account createAccount(String phone, String mail, String name, String password) {
		lastAccountNum++;
		Account a = new Account();
		a.loginId = "u" + lastAccountNum;
		a.qyescode = "p" + lastAccountNum;
		a.companyId = String.valueOf(lastAccountNum);
		a.phone = phone;
		a.mail = mail;
		a.name = name;
		a.pwdMd5 = md5(password);
		a.friendsTime = System.currentTimeMillis();
		a.remarksTime = a.friendsTime;
		accounts.put(a.loginId, a);
		// 注册前用这个手机号邀请过的组织
		if (joinInvites.containsKey(phone)) {
			joinInvites.put(a.loginId, joinInvites.remove(phone));
		}
		int id = 0;
		for (FormType f : formTypes) {
			id = Math.max(id, number(f.id));
		}
		for (FormType template : newAccountFormTypes) {
			FormType f = new FormType();
			f.id = String.valueOf(++id);
			f.qyescode = a.qyescode;
			f.name = template.name;
			f.isFlow = template.isFlow;
			f.typecode = template.typecode;
			f.lastTime = a.friendsTime;
			formTypes.add(f);
		}
		return a;
	}

	/** 手机或邮箱是否已被某个帐号绑定 */
	boolean isBound(String phoneOrMail) {
		for (Account a : accounts.values()) {
			if (phoneOrMail.equals(a.phone) || phoneOrMail.equalsIgnoreCase(a.mail)) {
				return true;
			}
		}
		return false;
	}

	/** 新的随机码（注册码、令牌等） */
	String newSecret() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
	}

	/* ----------------------------- 组织与好友 ----------------------------- */

	Company company(String qyescode) {
		return qyescode == null ? null : companies.get(qyescode);
	}

	/** 帐号所在的组织，和该帐号在其中的成员记录 */
	Map<Company, Member> companiesOf(String loginId) {
		Map<Company, Member> result = new LinkedHashMap<Company, Member>();
		for (Company c : companies.values()) {
			for (Member m : c.members) {
				if (m.loginId.equals(loginId)) {
					result.put(c, m);
				}
			}
		}
		return result;
	}

	void addFriends(String a, String b) {
		friendsOf(a).add(b);
		friendsOf(b).add(a);
	}

	Set<String> friendsOf(String loginId) {
		Set<String> set = friends.get(loginId);
		if (set == null) {
			set = new LinkedHashSet<String>();
			friends.put(loginId, set);
		}
		return set;
	}

	Map<String, String> remarksOf(String loginId) {
		Map<String, String> map = remarks.get(loginId);
		if (map == null) {
			map = new LinkedHashMap<String, String>();
			remarks.put(loginId, map);
		}
		return map;
	}

	int countJoinInvites(String loginId) {
		List<String> list = joinInvites.get(loginId);
		return list == null ? 0 : list.size();
	}

	List<FormType> formTypesOf(String qyescode) {
		List<FormType> list = new ArrayList<FormType>();
		for (FormType f : formTypes) {
			if (f.qyescode.equals(qyescode)) {
				list.add(f);
			}
		}
		return list;
	}

	/* ------------------------------ 验证码 ------------------------------ */

	/** 发验证码：写入日志（代替短信/邮件）并记下 */
	String sendCode(String phoneOrMail) {
		Code c = new Code();
		c.code = String.valueOf(100000 + random.nextInt(900000));
		c.time = System.currentTimeMillis();
		codes.put(phoneOrMail.trim().toLowerCase(), c);
		System.out.println((phoneOrMail.contains("@") ? "[mail] " : "[sms] ") + phoneOrMail + " code " + c.code);
		return c.code;
	}

	/** 校验并用掉验证码：null 为正确，"51" 错误，"53" 过期 */
	String useCode(String phoneOrMail, String code) {
		String key = phoneOrMail == null ? "" : phoneOrMail.trim().toLowerCase();
		Code c = codes.get(key);
		if (c == null || code == null || !c.code.equals(code.trim())) {
			return "51";
		}
		if (System.currentTimeMillis() - c.time > CODE_VALID_MS) {
			return "53";
		}
		codes.remove(key);
		return null;
	}

	/** 最近发给该手机或邮箱、还未用掉的验证码（测试读取用），没有时为 null */
	/** 推送一条消息给该帐号的设备：记下并写入日志（测试或启动器取走后以个推的广播交给 SnsReceiver） */
	void push(String loginId, JSONObject nContent) {
		JSONObject payload = new JSONObject(true);
		payload.put("n_content", nContent);
		List<String> list = pushes.get(loginId);
		if (list == null) {
			list = new ArrayList<String>();
			pushes.put(loginId, list);
		}
		list.add(payload.toJSONString());
		System.out.println("[server] push to " + loginId + ": " + payload.toJSONString());
	}

	/** 取走发给该帐号、还未送达的推送 */
	public synchronized List<String> takePushes(String loginId) {
		List<String> list = pushes.remove(loginId);
		return list == null ? new ArrayList<String>() : list;
	}

	public synchronized String lastCode(String phoneOrMail) {
		Code c = codes.get(phoneOrMail.trim().toLowerCase());
		return c == null ? null : c.code;
	}

	/* ------------------------------ 文件 ------------------------------ */

	/** 帐号的文件服务器令牌 */
	String fileToken(String loginId) {
		for (Map.Entry<String, String> e : fileTokens.entrySet()) {
			if (e.getValue().equals(loginId)) {
				return e.getKey();
			}
		}
		String token = newSecret();
		fileTokens.put(token, loginId);
		return token;
	}

	void saveFile(String path, String name, String contentType, byte[] data) {
		StoredFile f = new StoredFile();
		f.name = name;
		f.contentType = contentType;
		f.data = data;
		files.put(path, f);
	}

	/**
	 * 组织的概况（测试读取用）："name=.. shortName=.. address=.. industry=.. invite=.. seePhone=.. members=[名字..] deps=[部门:成员名..] teams=[小组:成员名..]
	 * applies=[名字..]"；没有该组织时为 null
	 */
	public synchronized String orgSummary(String qyescode) {
		Company c = company(qyescode);
		if (c == null) {
			return null;
		}
		List<String> members = new ArrayList<String>();
		Map<String, List<String>> deps = new LinkedHashMap<String, List<String>>();
		for (Department d : c.departments) {
			deps.put(d.name, new ArrayList<String>());
		}
		for (Member m : c.members) {
			members.add(account(m.loginId).name);
			for (Department d : c.departments) {
				if (d.id.equals(m.depId)) {
					deps.get(d.name).add(account(m.loginId).name);
				}
			}
		}
		Map<String, List<String>> teams = new LinkedHashMap<String, List<String>>();
		for (Team t : c.teams) {
			List<String> names = new ArrayList<String>();
			for (String id : t.members) {
				names.add(account(id).name);
			}
			teams.put(t.name, names);
		}
		List<String> applies = new ArrayList<String>();
		for (String id : c.applies.keySet()) {
			applies.add(account(id).name);
		}
		return "name=" + c.name + " shortName=" + c.shortName + " address=" + c.address + " industry=" + c.mainIndustry
				+ " invite=" + c.invitePermission + " seePhone=" + c.allowSeePhone + " members=" + members
				+ " deps=" + deps + " teams=" + teams + " applies=" + applies;
	}

	/** 发布新的客户端版本（放入安装包，检查更新时提供它） */
	public synchronized void publishRelease(int versionCode, String versionName, String fileName, String content, byte[] apk) {
		releaseVersionCode = versionCode;
		releaseVersionName = versionName;
		releaseFileName = fileName;
		releaseContent = content;
		releaseFile = apk;
	}

	/* ------------------------------ 反馈 ------------------------------ */

	/** 收到的反馈（loginId、title、content、time） */
	public synchronized List<Map<String, String>> feedbacks() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(feedbacks));
	}

	/** 笔记的概况（NotesHandler.summary；测试读取用），rootid 为 null 时取最新一条；没有时为 null */
	public synchronized String noteSummary(String rootid) {
		return notes == null ? null : notes.summary(rootid);
	}

	/** 组织的表单类型及其字段（NotesHandler.formsSummary；测试读取用） */
	public synchronized String formsSummary(String qyescode) {
		return notes == null ? null : notes.formsSummary(qyescode);
	}

	/** 帐号的通讯录设置 "autoMatchContacts,allowSearchPhone"（"1" 开 "2" 关；测试读取用） */
	public synchronized String contactSettings(String loginId) {
		Account a = account(loginId);
		return a == null ? null : a.autoMatchContacts + "," + a.allowSearchPhone;
	}

	/* ------------------------------ 工具 ------------------------------ */

	/** 与客户端 CryptUtils.encryptToMD5 相同：UTF-8 字节的MD5，小写十六进制 */
	static String md5(String s) {
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 拼音首字母（大写），名字不以汉字或字母开头时为空串 */
	static String pyszm(String name) {
		if (name == null || name.length() == 0) {
			return "";
		}
		char c = name.charAt(0);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return String.valueOf(Character.toUpperCase(c));
		}
		String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyins == null || pinyins.length == 0 || pinyins[0].length() == 0) {
			return "";
		}
		return pinyins[0].substring(0, 1).toUpperCase();
	}
}
