/*
 * Wraps each remote call of the app in a static method that builds a request URL and hands it to
 * ApiUtil.processResultMsg, which returns an ApiMsg. Base URLs come from ApplicationServiceInvoker
 * or WebsiteServiceInvoker and already carry a query string, so each extra parameter is appended
 * with a leading "&". Several calls read shared state from QyesApp (qyescode, mainCompany,
 * curAccount, loc) at call time, so that state must be set before they run. Values are joined
 * exactly as passed, so a null argument appears in the URL as the text "null".
 */
package com.daltavex.sns.service.invoke;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.util.ApiUtil;

import java.util.Map;
import java.util.Set;

public class AppApiService 
{
	public static ApiMsg lockMessageShare(String msgIdentity,String fQyescode,String allowShare) 
	{
		// The SNS base URL is keyed by the "shangtan" name and the current QyesApp.qyescode, while
		// the target company is sent separately as fQyescode.
		StringBuffer url= new StringBuffer(ApplicationServiceInvoker.getSnsServiceBaseURL("shangtan","lockMessageShare",QyesApp.qyescode));
		url.append("&fQyescode=").append(fQyescode);
		url.append("&allowShare=").append(allowShare);		
		url.append("&msgIdentity=").append(msgIdentity);	
		return ApiUtil.processResultMsg(url.toString());
	}
	
	public static ApiMsg getOcrImageInfoByMsgId(String messageId,String imageType)
	{
	    // Fixed params from RequestInvokeHelper come first, then the tenant code taken from
	    // QyesApp.mainCompany rather than from an argument, then the view tag and locale.
	    String url = ApplicationServiceInvoker.getDlkHeartSnsBaseURL("getOcrImageInfoByMsgId")
					+ RequestInvokeHelper.getSimpleFixedParams()
					+ "&tQyescode="+QyesApp.mainCompany
					+ "&_vt=shangtan&loc="+QyesApp.loc
					+ "&messageId="+messageId
					+ "&imageType="+imageType;
		return ApiUtil.processResultMsg(url);	
	}
	
	public static ApiMsg getPatientHospitalInfo(String fLoginId) 
	{
		// Only the patient is chosen by the caller through fLoginId; the company and locale always
		// come from QyesApp.
		String url = ApplicationServiceInvoker.getDlkHeartSnsBaseURL("getPatientHospitalInfo")
						+ RequestInvokeHelper.getSimpleFixedParams()
						+ "&fLoginId="+fLoginId
						+ "&tQyescode="+QyesApp.mainCompany
						+ "&_vt=shangtan&loc="+QyesApp.loc;
		return ApiUtil.processResultMsg(url);		
	}
		
	public static ApiMsg listFollowUpPlan(String diseaseId) {
		// The login id comes from QyesApp.curAccount, so the plans listed belong to whoever is
		// signed in, filtered by diseaseId.
		String url = ApplicationServiceInvoker.getDlkHeartSnsBaseURL("listFollowUpPlan")
						+ RequestInvokeHelper.getSimpleFixedParams()
						+ "&loginid=" +QyesApp.curAccount
						+ "&tQyescode="+QyesApp.mainCompany
						+ "&diseaseId="+diseaseId
						+ "&_vt=shangtan&loc="+QyesApp.loc;
		return ApiUtil.processResultMsg(url);
	}

	
	public static ApiMsg getIndustryCompany() {
		// The invoker's result is turned into a new String and passed to the same processResultMsg
		// that receives URLs elsewhere in this class.
		String str = new String(WebsiteServiceInvoker.getIndustryCompany());               
        return ApiUtil.processResultMsg(str);
	}
	
	public static ApiMsg getAppConfig()
	{
		String str = new String(WebsiteServiceInvoker.getAppConfig());               
        return ApiUtil.processResultMsg(str);
	}
	
	public static ApiMsg deletePatientInfo(Map<String, String> map) {
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("deletePatientInfo"));
		// A null or empty map sends only the base URL; otherwise each entry becomes "&key=value"
		// in the map's iteration order, e.g. {fLoginId=u1} gives base + "&fLoginId=u1".
		if(map!=null && map.size()>0){
			Set<String> keySet = map.keySet();
			for(String key:keySet){
				url.append("&").append(key).append("=").append(map.get(key));
			}
 		}
		return ApiUtil.processResultMsg(url.toString());
	}
	
	public static ApiMsg listPatientInfo() {
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("listPatientInfo"));
		return ApiUtil.processResultMsg(url.toString());
	}
	
	public static ApiMsg listFollowUpSubRecord(String recordId) {
		// Unlike the calls above, this adds no fixed params or QyesApp values; only recordId
		// follows the base URL.
		StringBuffer url = new StringBuffer(ApplicationServiceInvoker.getDlkHeartSnsBaseURL("listFollowUpSubRecord"));
		url.append("&recordId=").append(recordId);
		return ApiUtil.processResultMsg(url.toString());
	}

	public static ApiMsg listFollowUpRecordOfPatient(String diseaseId, String fLoginId) {
		StringBuffer url = new StringBuffer(ApplicationServiceInvoker.getDlkHeartSnsBaseURL("listFollowUpRecordOfPatient"));
		url.append("&diseaseId=").append(diseaseId);
		url.append("&fLoginId=").append(fLoginId);
		return ApiUtil.processResultMsg(url.toString());
	}
	public static ApiMsg getPatientView(String diseaseId,String tQyescode,String start, String key, String count) {
		// The paging values start and count arrive as strings and are not checked here.
		StringBuffer url = new StringBuffer(ApplicationServiceInvoker.getDlkHeartSnsBaseURL("getPatientView"));
		url.append("&diseaseId=").append(diseaseId);
		url.append("&tQyescode=").append(tQyescode);
		url.append("&start=").append(start);
		url.append("&key=").append(key);
		url.append("&count=").append(count);		
		return ApiUtil.processResultMsg(url.toString());
	}

	public static ApiMsg savePatientInfo(Map<String, String> map) {
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("savePatientInfo"));
		// Uses the same map-to-query expansion as deletePatientInfo; an entry whose value is null
		// is sent as "key=null".
		if(map!=null && map.size()>0){
			Set<String> keySet = map.keySet();
			for(String key:keySet){
				url.append("&").append(key).append("=").append(map.get(key));
			}
 		}
		return ApiUtil.processResultMsg(url.toString());
	}

	public static ApiMsg getPatientInfo(String fLoginId) {
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("getPatientInfo"));
		url.append("&fLoginId=").append(fLoginId);
		return ApiUtil.processResultMsg(url.toString());
	}

	public static ApiMsg listPatientByDisease(String disease) {
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("listPatientByDisease"));
		url.append("&disease=").append(disease);
		return ApiUtil.processResultMsg(url.toString());
	}

	
	public static ApiMsg listDisease() {
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("listDisease"));
		return ApiUtil.processResultMsg(url.toString());
	}
	public static ApiMsg listDoctor(String fQyescode) {
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("listDoctor"));
		url.append("&fQyescode=").append(fQyescode);
		return ApiUtil.processResultMsg(url.toString());
	}

	public static ApiMsg listRecommendedPteam(String qyescode, String mainIndustry) {
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getOrganizationServiceBaseURL("listRecommendedPteam"));
		url.append("&qyescode=").append(qyescode);
		url.append("&mainIndustry=").append(mainIndustry);
		return ApiUtil.processResultMsg(url.toString());
	}

	public static ApiMsg listIndustry(String qyescode) {
		// The account-service URL is built by hand from the server URL and base string, so the "?"
		// that opens the query is written here and later parameters can begin with "&".
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getWebsiteServerURL());
		url.append("/" + WebsiteServiceInvoker.getBaseStr() + "?_s=account&_m=listIndustry");
		url.append("&qyescode=").append(qyescode);
		// loginId is always the signed-in QyesApp.curAccount, not a parameter.
		url.append("&loginId=").append(QyesApp.curAccount);
		return ApiUtil.processResultMsg(url.toString());
	}
	public static ApiMsg listPteamOfUser(String qyescode, String mainIndustry) {
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getOrganizationServiceBaseURL("listPteamOfUser"));
		url.append("&qyescode=").append(qyescode);
		url.append("&mainIndustry=").append(mainIndustry);
		return ApiUtil.processResultMsg(url.toString());
	}
	public static ApiMsg getPteamInfo(String qyescode, String pteamNo) {
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getOrganizationServiceBaseURL("getPteamInfo"));
		url.append("&qyescode=").append(qyescode);
		url.append("&pteamNo=").append(pteamNo);
		return ApiUtil.processResultMsg(url.toString());
	}
	
	public static ApiMsg exitPteam(String qyescode, String pteamNo) {
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getOrganizationServiceBaseURL("exitPteam"));
		// The qyescode argument is sent under the name tQyescode, while the other team calls send
		// it as qyescode.
		url.append("&pteamNo=").append(pteamNo);
		url.append("&tQyescode=").append(qyescode);
		return ApiUtil.processResultMsg(url.toString());
	}
	
	/**
	 * 根据团队名称或团队NO查询可以加入的团队
	 */
	public static ApiMsg searchPteam(String key){
		StringBuffer url= new StringBuffer(WebsiteServiceInvoker.getOrganizationServiceBaseURL("searchPteam"));
		url.append("&key=").append(key);
		return ApiUtil.processResultMsg(url.toString());
	}
	
	/**
	 * 获取未处理申请数(申请成员、邀请加入团队)
	 */
	public static ApiMsg getUnreadCountByStatus(String tQyescode){
		// tQyescode is used twice: to select the SNS base URL and again as an explicit query
		// parameter.
		String url = ApplicationServiceInvoker.getSnsServiceBaseURL("shangtan","getUnreadCountByStatus",tQyescode)+"&tQyescode="+tQyescode;
		return ApiUtil.processResultMsg(url);
	}
	
	/**
	 * 获取主页图片
	 */
	public static ApiMsg getPicsByQyescode(String fQyescode){
		// fQyescode both picks the base URL and is repeated as a query parameter.
		StringBuffer url= new StringBuffer(ApplicationServiceInvoker.getSnsServiceBaseURL("shangtan","getPicsByQyescode",fQyescode));
		url.append("&fQyescode=").append(fQyescode);
		return ApiUtil.processResultMsg(url.toString());
	}
}
