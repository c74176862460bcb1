/*
 * Stand-in for the app's backend (the real server can't be had here): service `_s=dlkHeart` of the
 * medical ("心院", dlk_heart) mode, on the website and the application server - diseases, the
 * doctors of a hospital, the patients' disease registrations, follow-up plans and records,
 * a patient's hospital info and profile form, OCR results. Data from seed.json key "dlkHeart",
 * registrations kept here (savePatientInfo / deletePatientInfo change them).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DlkHeartHandler implements Handler {

	private final Store store;
	private final JSONObject seed;
	/** 病种登记：code -> {code, loginId, diseaseId, diagnoseDate, mainDoctor, hospitalCode, birthday} */
	private final Map<String, JSONObject> patientInfos = new LinkedHashMap<String, JSONObject>();
	private int lastCode;

	DlkHeartHandler(Store store) {
		this.store = store;
		this.seed = store.seed.getJSONObject("dlkHeart");
		JSONArray infos = seed.getJSONArray("patientInfos");
		for (int i = 0; i < infos.size(); i++) {
			JSONObject o = infos.getJSONObject(i);
			patientInfos.put(o.getString("code"), o);
		}
		lastCode = patientInfos.size();
		store.dlkHeart = this;
	}

	public Reply handle(String name, Request req) {
		if ("listDisease".equals(name)) {
			return Reply.ok(seed.getJSONArray("diseases"));
		} else if ("listDoctor".equals(name)) {
			return listDoctor(req);
		} else if ("getPatientView".equals(name)) {
			return getPatientView(req);
		} else if ("listPatientByDisease".equals(name)) {
			return listPatientByDisease(req);
		} else if ("getPatientHospitalInfo".equals(name)) {
			JSONArray rows = seed.getJSONObject("hospitalInfo").getJSONArray(req.param("fLoginId"));
			return Reply.ok(rows == null ? new JSONArray() : rows);
		} else if ("listFollowUpPlan".equals(name)) {
			return listFollowUpPlan(req);
		} else if ("listFollowUpRecordOfPatient".equals(name)) {
			return listFollowUpRecordOfPatient(req);
		} else if ("listFollowUpSubRecord".equals(name)) {
			return listFollowUpSubRecord(req);
		} else if ("getOcrImageInfoByMsgId".equals(name)) {
			return getOcrImageInfoByMsgId(req);
		} else if ("listPatientInfo".equals(name)) {
			return listPatientInfo(req);
		} else if ("savePatientInfo".equals(name)) {
			return savePatientInfo(req);
		} else if ("deletePatientInfo".equals(name)) {
			Store.Account a = store.caller(req);
			JSONObject o = patientInfos.get(req.param("code"));
			if (a == null || o == null || !a.loginId.equals(o.getString("loginId"))) {
				return Reply.fail("10.000");
			}
			patientInfos.remove(o.getString("code"));
			return Reply.json(Reply.ok());
		} else if ("getPatientInfo".equals(name)) {
			return getPatientInfo(req);
		}
		return Reply.unknown();
	}

	/** 医院 fQyescode 的医生：[{loginId, name}] */
	private Reply listDoctor(Request req) {
		JSONArray content = new JSONArray();
		JSONArray ids = seed.getJSONObject("doctors").getJSONArray(req.param("fQyescode"));
		for (int i = 0; ids != null && i < ids.size(); i++) {
			Store.Account d = store.account(ids.getString(i));
			JSONObject o = new JSONObject(true);
			o.put("loginId", d.loginId);
			o.put("name", d.name);
			content.add(o);
		}
		return Reply.ok(content);
	}

	/** 医院 tQyescode 里病种 diseaseId 的患者，姓名含 key 的，从 start 起 count 个：[{patientName, patient, patientCompanyCode}] */
	private Reply getPatientView(Request req) {
		String key = req.param("key", "");
		int start = Integer.parseInt(req.param("start", "0"));
		int count = Integer.parseInt(req.param("count", "10"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : patientInfos.values()) {
			Store.Account p = store.account(o.getString("loginId"));
			if (o.getString("diseaseId").equals(req.param("diseaseId")) && o.getString("hospitalCode").equals(req.param("tQyescode"))
					&& p.name.contains(key)) {
				JSONObject row = new JSONObject(true);
				row.put("patientName", p.name);
				row.put("patient", p.loginId);
				row.put("patientCompanyCode", p.qyescode);
				found.add(row);
			}
		}
		JSONArray content = new JSONArray();
		for (int i = start; i < found.size() && i < start + count; i++) {
			content.add(found.get(i));
		}
		return Reply.ok(content);
	}

	private Reply listPatientByDisease(Request req) {
		JSONArray content = new JSONArray();
		for (JSONObject o : patientInfos.values()) {
			if (o.getString("diseaseId").equals(req.param("disease"))) {
				JSONObject row = new JSONObject(true);
				row.put("loginId", o.getString("loginId"));
				row.put("name", store.account(o.getString("loginId")).name);
				content.add(row);
			}
		}
		return Reply.ok(content);
	}

	/** 病种 diseaseId 的随访计划（companyName 为计划所属医院的名字） */
	private Reply listFollowUpPlan(Request req) {
		JSONArray content = new JSONArray();
		JSONArray plans = seed.getJSONArray("followUpPlans");
		for (int i = 0; i < plans.size(); i++) {
			JSONObject plan = plans.getJSONObject(i);
			if (plan.getString("diseaseId").equals(req.param("diseaseId"))) {
				JSONObject o = new JSONObject(true);
				o.putAll(plan);
				Store.Company c = store.company(plan.getString("hospitalCode"));
				o.put("companyName", c == null ? "" : c.name);
				content.add(o);
			}
		}
		return Reply.ok(content);
	}

	private JSONObject record(String recordId) {
		JSONArray records = seed.getJSONArray("followUpRecords");
		for (int i = 0; i < records.size(); i++) {
			if (records.getJSONObject(i).getString("recordId").equals(recordId)) {
				return records.getJSONObject(i);
			}
		}
		return null;
	}

	/** 随访记录 recordId 里填的表单（records 中 rootid 为其 forms 的），每项另带 msgIdentity，msg 带 serverCode、rootid */
	private Reply listFollowUpSubRecord(Request req) {
		JSONObject r = record(req.param("recordId"));
		if (r == null) {
			return Reply.fail("10.000");
		}
		Store.Account p = store.account(r.getString("loginId"));
		JSONArray forms = r.getJSONArray("forms");
		JSONArray records = seed.getJSONObject("records").getJSONArray(p.loginId);
		JSONArray content = new JSONArray();
		for (int i = 0; forms != null && records != null && i < records.size(); i++) {
			JSONObject f = records.getJSONObject(i);
			if (forms.contains(f.getString("rootid"))) {
				JSONObject o = item(f.getString("rootid"), f.getString("form"), f.getString("summary"), f.getString("createUser"),
						f.getLongValue("createTime"), f.getJSONArray("content"), p.qyescode);
				o.put("msgIdentity", f.getString("rootid"));
				o.getJSONObject("msg").put("serverCode", p.qyescode);
				o.getJSONObject("msg").put("rootid", f.getString("rootid"));
				content.add(o);
			}
		}
		return Reply.ok(content);
	}

	/** 患者 fLoginId 在病种 diseaseId 下的随访记录：[{recordId, summary, createTime, nodeDays}] */
	private Reply listFollowUpRecordOfPatient(Request req) {
		JSONArray content = new JSONArray();
		JSONArray records = seed.getJSONArray("followUpRecords");
		for (int i = 0; i < records.size(); i++) {
			JSONObject r = records.getJSONObject(i);
			if (r.getString("diseaseId").equals(req.param("diseaseId")) && r.getString("loginId").equals(req.param("fLoginId"))) {
				JSONObject o = new JSONObject(true);
				o.put("recordId", r.getIntValue("recordId"));
				o.put("summary", r.getString("summary"));
				o.put("createTime", r.getLongValue("createTime"));
				o.put("nodeDays", r.getString("nodeDays"));
				content.add(o);
			}
		}
		return Reply.ok(content);
	}

	/** 消息 messageId 里 imageType 图片的识别结果：[{prop, value}]；没有时回错误码 10.000 */
	private Reply getOcrImageInfoByMsgId(Request req) {
		JSONArray ocr = seed.getJSONArray("ocr");
		for (int i = 0; i < ocr.size(); i++) {
			JSONObject o = ocr.getJSONObject(i);
			if (o.getString("messageId").equals(req.param("messageId")) && o.getString("imageType").equals(req.param("imageType"))) {
				return Reply.ok(o.getJSONArray("rows"));
			}
		}
		return Reply.fail("10.000");
	}

	/** 病种登记连同病种名、主治医生名 */
	private JSONObject withNames(JSONObject o) {
		JSONObject row = new JSONObject(true);
		row.putAll(o);
		row.put("diseaseName", diseaseName(o.getString("diseaseId")));
		Store.Account d = store.account(o.getString("mainDoctor"));
		row.put("mainDoctorName", d == null ? "" : d.name);
		return row;
	}

	private String diseaseName(String id) {
		JSONArray diseases = seed.getJSONArray("diseases");
		for (int i = 0; i < diseases.size(); i++) {
			if (diseases.getJSONObject(i).getString("id").equals(id)) {
				return diseases.getJSONObject(i).getString("name");
			}
		}
		return "";
	}

	/** 本人的病种登记 */
	private Reply listPatientInfo(Request req) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		JSONArray content = new JSONArray();
		for (JSONObject o : patientInfos.values()) {
			if (o.getString("loginId").equals(a.loginId)) {
				content.add(withNames(o));
			}
		}
		return Reply.ok(content);
	}

	/** 保存本人的病种登记：带 code 时改该条，否则新增 */
	private Reply savePatientInfo(Request req) {
		Store.Account a = store.caller(req);
		if (a == null) {
			return Reply.fail("10.106");
		}
		String code = req.param("code");
		JSONObject o = code == null ? null : patientInfos.get(code);
		if (code != null && (o == null || !a.loginId.equals(o.getString("loginId")))) {
			return Reply.fail("10.000");
		}
		if (o == null) {
			o = new JSONObject(true);
			o.put("code", "pi" + (++lastCode));
			o.put("loginId", a.loginId);
			patientInfos.put(o.getString("code"), o);
		}
		for (String k : new String[] { "diseaseId", "diagnoseDate", "mainDoctor", "hospitalCode", "birthday" }) {
			if (req.param(k) != null) {
				o.put(k, req.param(k));
			}
		}
		return Reply.ok(o.getString("code"));
	}

	/** 患者 fLoginId 的第一条病种登记 */
	private Reply getPatientInfo(Request req) {
		for (JSONObject o : patientInfos.values()) {
			if (o.getString("loginId").equals(req.param("fLoginId"))) {
				return Reply.ok(withNames(o));
			}
		}
		return Reply.fail("10.106");
	}

	/**
	 * 名片（user.getUserCardInfo）上的心院各项：age 为出生日期，mainCompanyRole（1 医生 2 患者），
	 * extraInfo {companyRole, infos: 病种登记}
	 */
	void addCardInfo(String loginId, JSONObject content) {
		JSONArray infos = new JSONArray();
		for (JSONObject o : patientInfos.values()) {
			if (o.getString("loginId").equals(loginId)) {
				infos.add(withNames(o));
			}
		}
		boolean doctor = false;
		for (Object ids : seed.getJSONObject("doctors").values()) {
			doctor |= ((JSONArray) ids).contains(loginId);
		}
		String role = doctor ? "1" : infos.isEmpty() ? "" : "2";
		content.put("age", infos.isEmpty() ? "" : infos.getJSONObject(0).getString("birthday"));
		content.put("mainCompanyRole", role);
		JSONObject extra = new JSONObject(true);
		extra.put("companyRole", role);
		extra.put("infos", infos);
		content.put("extraInfo", extra);
	}

	/**
	 * 服务 shangtan 的 listMessageOfUser：用户 fLoginId 的消息，从 start 起 count 条。mTag=hospitalInfo 时是
	 * 病人资料表（一条），heart 病历、follwUPQA 随访表为 seed 的 records 中该标签的，不带 mTag 时为全部病历与随访表。
	 * 每项 {summary, createTime, rootid, serverCode, external, createUser, msg{消息详情的各项}}
	 */
	Reply listMessageOfUser(Request req) {
		Store.Account p = store.account(req.param("fLoginId"));
		if (p == null) {
			return Reply.fail("10.106");
		}
		String mTag = req.param("mTag", "");
		String serverCode = req.param("fQyescode", p.qyescode);
		List<JSONObject> items = new ArrayList<JSONObject>();
		if ("hospitalInfo".equals(mTag)) {
			JSONArray rows = seed.getJSONObject("profiles").getJSONArray(p.loginId);
			if (rows != null) {
				items.add(item("hi-" + p.loginId, "病人资料", "病人资料", p.loginId, 1767225600000L, rows, serverCode));
			}
		} else {
			JSONArray records = seed.getJSONObject("records").getJSONArray(p.loginId);
			for (int i = 0; records != null && i < records.size(); i++) {
				JSONObject r = records.getJSONObject(i);
				if (mTag.length() == 0 || mTag.equals(r.getString("mTag"))) {
					items.add(item(r.getString("rootid"), r.getString("form"), r.getString("summary"), r.getString("createUser"),
							r.getLongValue("createTime"), r.getJSONArray("content"), serverCode));
				}
			}
		}
		int start = Integer.parseInt(req.param("start", "0"));
		int count = Integer.parseInt(req.param("count", "10"));
		JSONArray content = new JSONArray();
		for (int i = start; i < items.size() && i < start + count; i++) {
			content.add(items.get(i));
		}
		return Reply.ok(content);
	}

	/** 一条表单消息：rows 为表单各项 {id, label, value, component} */
	private JSONObject item(String rootid, String form, String summary, String createUser, long createTime, JSONArray rows, String serverCode) {
		Store.Account creator = store.account(createUser);
		JSONObject mobileContent = new JSONObject(true);
		mobileContent.put("topicdataid", rootid);
		mobileContent.put("topictypeid", form);
		mobileContent.put("content", rows);
		JSONObject msg = new JSONObject(true);
		msg.put("mid", Math.abs(rootid.hashCode()));
		msg.put("cpcode", serverCode);
		msg.put("fromType", "0");
		msg.put("createTime", createTime);
		msg.put("username", creator == null ? "" : creator.name);
		msg.put("user", createUser);
		msg.put("bizType", form);
		msg.put("summary", summary);
		msg.put("mobileContent", mobileContent.toJSONString());
		msg.put("attachment", new JSONArray());
		msg.put("location", "");
		JSONObject o = new JSONObject(true);
		o.put("summary", summary);
		o.put("createTime", String.valueOf(createTime));
		o.put("rootid", rootid);
		o.put("serverCode", serverCode);
		o.put("external", "0");
		o.put("createUser", createUser);
		o.put("msg", msg);
		return o;
	}
}
