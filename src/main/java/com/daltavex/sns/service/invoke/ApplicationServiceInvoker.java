/*
 * Builds request URLs for the application server's SNS, user and company services, sends them over
 * HTTP and returns the raw HttpResponse to the caller. Most request methods start from
 * getApplicationServerURL, which reads the server address for a qyescode from the environment
 * currently selected in EnvironmentManager. They then append shangtanservice.do with the _s
 * service and _m method keys, the fixed parameters from RequestInvokeHelper, and finally their own
 * query parameters. Most calls put everything in the URL and go through HttpUtil.postDataOfGet;
 * calls that carry maps or large content use postDataOfPost, and requestSnsWithRetry uses the
 * retrying variant. Several methods compare a target qyescode with the shared static
 * QyesApp.qyescode and add tQyescode only when the two differ.
 */
package com.daltavex.sns.service.invoke;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.HttpUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 协同应用服务调用类，通过 HttpClient 发起对服务器的请求，得到请求结果{@link HttpResponse}。
 */
public class ApplicationServiceInvoker {

	/**
	 * Value for the _s key when calling the SNS service. RULE_SERVICE holds the same string, so
	 * both constants select the same server-side service.
	 */
	private static final String SNS_SERVICE = "shangtan";
	private static final String RULE_SERVICE = "shangtan";
	
	/**
	 * The _s values for the user and company services. User covers friends, cards and company
	 * views; company covers departments, groups and members.
	 */
	private static final String USER_SERVICE = "user";
	private static final String COMPANY_SERVICE = "company";
	
	/**
	 * Resolves the base URL for a qyescode through the environment currently selected in the
	 * EnvironmentManager singleton. Because of this, every URL built here follows a runtime switch
	 * of environment.
	 */
	private static String getApplicationServerURL(String qyescode) {
		return EnvironmentManager.getInstance().getCurrentEnvironment().getApplicationServerURL(qyescode);
	}
	
	
	/**
	 * 获取 SNS Service 的 URL
	 * 
	 * @param serviceType : SNS_SERVICE、USER_SERVICE 或 COMPANY_SERVICE
	 * @param method
	 * @param qyescode
	 * @return SNS Service 的 URL
	 */
	public static String getSnsServiceBaseURL(String serviceType, String method, String qyescode) {
		// Concatenates in a fixed order: server URL, shangtanservice.do?_s=serviceType&_m=method,
		// then the fixed parameters. For example, (USER_SERVICE, "listFriend4Choose", code) yields
		// <server>shangtanservice.do?_s=user&_m=listFriend4Choose followed by the fixed
		// parameters. Neither serviceType nor method is URL-encoded, so callers pass plain
		// identifiers and append their own parameters, each beginning with &.
		return getApplicationServerURL(qyescode) + "shangtanservice.do?_s=" + serviceType + "&_m=" + method
				+ RequestInvokeHelper.getFixedParams();
	}
	
	/**
	 * 获取 Rule Service 的 URL
	 * 
	 * @param serviceType : SNS_SERVICE、USER_SERVICE 或 COMPANY_SERVICE
	 * @param method
	 * @param qyescode
	 * @return Rule Service 的 URL
	 */	
	private static String getRuleServiceBaseURL(String serviceType, String method, String qyescode) {
		// Produces the same string as getSnsServiceBaseURL for the same arguments. Callers choose
		// between the two builders by name only.
		return getApplicationServerURL(qyescode) + "shangtanservice.do?_s=" + serviceType + "&_m=" + method
				+ RequestInvokeHelper.getFixedParams();
	}

	/**
	 * Builds the base used by the three getMessageDetail overloads. It takes the SNS
	 * getMessageDetail URL for qyescode and appends RequestInvokeHelper.getFixedParams() once
	 * more. The overloads then add the message-specific parameters.
	 */
	private static String getBrmUrlByQyescode(String qyescode, String serviceType, String rquestAction) {
		return getSnsServiceBaseURL(SNS_SERVICE, "getMessageDetail", qyescode) + RequestInvokeHelper.getFixedParams();
	}

	/**
	 * 获取主公司心院服务的 URL
	 * 
	 * @param method
	 * @return
	 */
	public static String getDlkHeartSnsBaseURL(String method) {
		// Targets the dlkHeart service on the server of QyesApp.mainCompany, so the caller
		// supplies only the method name.
		return getSnsServiceBaseURL("dlkHeart", method, QyesApp.mainCompany);
	}

	
	/**
	 * 取得文件服务TOKEN
	 * 
	 * @param qyescode
	 * @return Token 若执行成功则返回 token 值，否则返回空串
	 */
	public static String getRequestToken(String qyescode) {
		// Requests getFileServerToken and parses the response body as JSON. The token is taken
		// from content only when the result field is the string "true"; every other outcome
		// returns an empty string.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "getFileServerToken", qyescode);
		try {
			HttpResponse response = HttpUtil.postDataOfGet(url);
			// isAvaliable decides whether the body is read at all. An unavailable response falls
			// through to the empty-string return at the end.
			if (HttpUtil.isAvaliable(response)) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				// json.getString throws when result or content is missing, which lands in the
				// catch and also yields an empty string. For example,
				// {"result":"false","content":"x"} returns "", and so does a body that is not
				// JSON.
				return "true".equals(json.getString("result")) ? json.getString("content") : "";
			}
		}catch(Exception e){
			// The failure is written to a file only when QyesApp.debug is set; otherwise it is
			// swallowed. Either way the caller sees only the empty string, which isValidableToken
			// reports as invalid.
			if(QyesApp.debug) ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", "请求异常：获取Token", "");
		}
		
		return "";
	}
	
	/**
	 * Checks that the token is neither null nor blank.
	 * 
	 * @param token
	 * @return {@code true} if the token is not null and not blank, else {@code false}
	 * @see com.daltavex.sns.service.invoke.ApplicationServiceInvoker#getRequestToken
	 */
	public static boolean isValidableToken(String token) {
		// Because of trim(), a token made only of spaces, such as "  ", counts as invalid, just
		// like the empty string that getRequestToken returns on failure.
		return null != token && token.trim().length() > 0;
	}
	
	/**
	 * 忽略新朋友消息。
	 * 
	 * @param tLoginIds
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse ignoreNewFriendRequest(String tLoginIds, String qyescode) 
			throws Exception{
		// tLoginIds is appended as given, without encoding, so a list of ids must already be in a
		// URL-safe form.
		String url = getSnsServiceBaseURL(USER_SERVICE, "ignoreNewFriendRequest", qyescode) + "&tLoginIds=" + tLoginIds;
		return HttpUtil.postDataOfGet(url);
	}		

	/**
	 * 获取新朋友消息。
	 * 
	 * @param qyescode
	 * @return 
	 * @throws Exception
	 */
	public static HttpResponse listNewRelation(String qyescode) throws Exception{
		// Uses the rule-service builder with the user service. Nothing beyond the fixed parameters
		// is sent.
		String url = getRuleServiceBaseURL(USER_SERVICE, "listNewRelation", qyescode);
		return HttpUtil.postDataOfGet(url);
	}		

	/**
	 * 列出切换的消息类型。
	 * 
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listMessageGroupByType(String qyescode) throws Exception {
		// Only the fixed parameters are sent. listMessageByType below has the same shape, with a
		// different method name.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "listMessageGroupByType", qyescode);
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 分类列出消息
	 * 
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listMessageByType(String qyescode) throws Exception {
		String url = getSnsServiceBaseURL(SNS_SERVICE, "listMessageByType", qyescode);
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * Sends the global QyesApp.daltavexCompanyId as companyid rather than taking it as a
	 * parameter, and pins method_version=2. key is URL-encoded with the single-argument
	 * URLEncoder.encode, which uses the platform default charset. A null key throws
	 * NullPointerException there before any request is made.
	 */
	public static HttpResponse searchCard(String key, String qyescode) throws Exception {
		String url = getRuleServiceBaseURL(USER_SERVICE, "searchCard", qyescode) 
				+ "&companyid=" + QyesApp.daltavexCompanyId + "&key=" + URLEncoder.encode(key) + "&method_version=2";
		return HttpUtil.postDataOfGet(url);
	}

	public static HttpResponse getUserCardInfoInCompany(String fLoginId, String tQyescode) throws Exception {
		// tQyescode serves twice: it picks the server, and it is also sent as the tQyescode
		// parameter.
		String url = getSnsServiceBaseURL(USER_SERVICE, "getUserCardInfoInCompany", tQyescode) 
			+ "&fLoginId=" + fLoginId + "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * HttpUtil.postDataOfPost sends datas as the POST body, so its values need no URL encoding
	 * here.
	 */
	public static HttpResponse saveComment(Map<String, Object> datas, String qyescode) throws Exception {
		String url = getSnsServiceBaseURL(SNS_SERVICE, "saveComment", qyescode);
		return HttpUtil.postDataOfPost(url, datas);
	}

	/**
	 * 发表开启视频会议的评论，返回的 content 中带有会议信息(videoMeeting)
	 */
	public static HttpResponse saveCommentMeeting(Map<String, Object> datas, String qyescode) throws Exception {
		// Same request shape as saveComment; only the server method name differs.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "saveCommentMeeting", qyescode);
		return HttpUtil.postDataOfPost(url, datas);
	}

	/**
	 * 删除评论
	 */
	public static HttpResponse cancelComment(String fQyescode, String msgIdentity, String cmtIdentity) throws Exception {
		// fQyescode selects the server and is repeated as a parameter; msgIdentity and cmtIdentity
		// are appended without encoding. appendCommentToMessage and cancelAppendCommentToMessage
		// build the same three parameters under other method names.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "cancelComment", fQyescode)
				+ "&fQyescode=" + fQyescode + "&msgIdentity=" + msgIdentity + "&cmtIdentity=" + cmtIdentity;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 把评论追加到消息
	 */
	public static HttpResponse appendCommentToMessage(String fQyescode, String msgIdentity, String cmtIdentity) throws Exception {
		String url = getSnsServiceBaseURL(SNS_SERVICE, "appendCommentToMessage", fQyescode)
				+ "&fQyescode=" + fQyescode + "&msgIdentity=" + msgIdentity + "&cmtIdentity=" + cmtIdentity;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 取消追加到消息的评论
	 */
	public static HttpResponse cancelAppendCommentToMessage(String fQyescode, String msgIdentity, String cmtIdentity) throws Exception {
		String url = getSnsServiceBaseURL(SNS_SERVICE, "cancelAppendCommentToMessage", fQyescode)
				+ "&fQyescode=" + fQyescode + "&msgIdentity=" + msgIdentity + "&cmtIdentity=" + cmtIdentity;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 取模板类型列表
	 * 
	 * @param tQyescode 目标企业编号，与当前企业不同时附带
	 * @param formInfo 仅在 status 为 2 时附带
	 * @param status 状态
	 * @param lastTime 上次更新时间
	 * @return 返回该列表
	 * @throws Exception
	 */
	public static HttpResponse listFormType(String tQyescode, String formInfo,
			String status, String lastTime) throws Exception {
		// formInfo is encoded and sent only when status is "2"; for any other status it is ignored
		// and may be null. status itself must be non-null, because equals is called on it.
		String formInfoStr="";
		if(status.equals("2")){
			formInfoStr="&formInfo="+URLEncoder.encode(formInfo);//需要URLEncode
		}
		String qyescodeStr ="";
		// tQyescode is added only when it differs from the logged-in company's QyesApp.qyescode.
		// Calling equals on QyesApp.qyescode means a null tQyescode does not throw here.
		if(!QyesApp.qyescode.equals(tQyescode)){
			qyescodeStr="&tQyescode="+tQyescode;//目标企业
		}
		// The URL tail is ordered tQyescode, formInfo, status, lastTime. For example, status "1"
		// on the current company gives ...&status=1&lastTime=<lastTime>.
		String url = getRuleServiceBaseURL(SNS_SERVICE, "listFormType", tQyescode)
				+ qyescodeStr + formInfoStr +"&status="+status+"&lastTime="+lastTime;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 获取模板详细内容
	 * 
	 * @param formTypeId
	 * @param tQyescode 目标企业编号，与当前企业不同时附带
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getFormType(String formTypeId, String tQyescode)
			throws Exception {
		String qyescodeStr="";
		// Applies the same conditional tQyescode rule as listFormType: the parameter is sent only
		// for a company other than QyesApp.qyescode.
		if(!QyesApp.qyescode.equals(tQyescode)){
			qyescodeStr="&tQyescode="+tQyescode;
		}
		String url = getRuleServiceBaseURL(SNS_SERVICE, "getFormType", tQyescode)
				+ qyescodeStr + "&formTypeId=" + formTypeId ;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 通过columnCode取模板类型
	 * 
	 * @param spId
	 * @param tQyescode 目标企业编号，与当前企业不同时附带
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getFormTypeBySpId(String spId, String tQyescode)
			throws Exception {
		String qyescodeStr="";
		if(!QyesApp.qyescode.equals(tQyescode)){
			qyescodeStr="&tQyescode="+tQyescode;
		}
		// Calls the same getFormType server method as getFormType, but identifies the template by
		// columnsCode instead of formTypeId.
		String url = getRuleServiceBaseURL(SNS_SERVICE, "getFormType", tQyescode)
				+ qyescodeStr + "&columnsCode=" + spId ;
		return HttpUtil.postDataOfGet(url);
	}


	/**
	 * 更新内容前查看模板详细内容
	 * 
	 * @param formTypeId
	 * @param tQyescode 目标企业编号，与当前企业不同时附带
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getFormTypeBeforeUpdate(String formTypeId, String tQyescode)
			throws Exception {
		String qyescodeStr="";
		if(!QyesApp.qyescode.equals(tQyescode)){
			qyescodeStr="&tQyescode="+tQyescode;
		}
		
		// Differs from getFormType only in the server method name, getFormTypeBeforeUpdate.
		String url = getRuleServiceBaseURL(SNS_SERVICE, "getFormTypeBeforeUpdate", tQyescode)
				+ qyescodeStr + "&formTypeId=" + formTypeId;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 取表单引用字段的选项
	 * 
	 * @param key 字段
	 * @param tQyescode 企业编号
	 */
	public static HttpResponse getRefOptions(String key, String tQyescode) throws Exception {
		// Unlike the template calls above, this always sends tQyescode, even for the current
		// company. key is not encoded.
		String url = getRuleServiceBaseURL(SNS_SERVICE, "getRefOptions", tQyescode)
				+ "&key=" + key + "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 取表单动态字段的选项，params 为查询条件
	 */
	public static HttpResponse getDynamicOptions(String key, Map<String, Object> params, String tQyescode, String formTypeId) throws Exception {
		// The identifying values go in the URL, while params travels in the POST body. This lets
		// query conditions of any shape be sent as a map.
		String url = getRuleServiceBaseURL(SNS_SERVICE, "getDynamicOptions", tQyescode)
				+ "&key=" + key + "&tQyescode=" + tQyescode + "&formTypeId=" + formTypeId;
		return HttpUtil.postDataOfPost(url, params);
	}

	public static HttpResponse favoriteMessage(String msgIdentity, String isFav, String qyescode) throws Exception{
		// isFav is passed through as a string, so the caller chooses how the favourite flag is
		// written.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "favoriteMessage", qyescode) 
					+ "&msgIdentity="+msgIdentity + "&isFav="+isFav;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * Unlike the other message calls, this identifies the message by a numeric messageId rather
	 * than by msgIdentity.
	 */
	public static HttpResponse shieldMessage(long messageId, String qyescode) throws Exception{
		String url = getSnsServiceBaseURL(SNS_SERVICE, "shieldMessage", qyescode)
			 + "&messageId="+messageId;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 更新消息的处理状态
	 */
	public static HttpResponse updateMsgHandle(String msgIdentity, String operation, String qyescode) throws Exception{
		// operation is appended as given, without encoding.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "updateMsgHandle", qyescode)
			 + "&msgIdentity="+msgIdentity + "&operation="+operation;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 列出消息, 可以设置消息类型。
	 * 
	 * @param startNum
	 * @param count
	 * @param otherParams
	 * @param fQyescode
	 * @param thingType
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listMessage(Integer startNum, int count, String otherParams, String fQyescode, String thingType) throws Exception { 
		String fQyescodeStr = "";
		// otherParams must not be null, because startsWith is called on it. fQyescode is repeated
		// as a parameter only when otherParams starts with type=company, with or without a leading
		// &. For other types, fQyescode only selects the server.
		if(otherParams.startsWith("type=company")||otherParams.startsWith("&type=company")){
			fQyescodeStr = "&fQyescode="+fQyescode;
		} 
		
		// otherParams is joined after a literal &, so a leading & in it gives && in the URL.
		// Example: start 0, count 20, thingType t and otherParams type=company give
		// ...&start=0&count=20&thingType=t&type=company&fQyescode=<code>.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "listMessage", fQyescode)
				+ "&start=" + startNum + "&count=" + count + "&thingType=" + thingType + "&" + otherParams + fQyescodeStr;
		
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 列出消息, 使用默认消息类型。
	 * 
	 * @param startNum
	 * @param count
	 * @param otherParams
	 * @param fQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listMessage(Integer startNum, int count, String otherParams, String fQyescode) throws Exception { 
		String fQyescodeStr = "";
		if(otherParams.startsWith("type=company")||otherParams.startsWith("&type=company")){
			fQyescodeStr = "&fQyescode="+fQyescode;
		} 
		
		// Built the same way as the five-argument overload, but without the thingType parameter.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "listMessage", fQyescode)
				+ "&start=" + startNum + "&count=" + count + "&" + otherParams + fQyescodeStr;
		
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 列出消息，key、fLoginId 不为 null 时附带
	 */
	public static HttpResponse listMessage(Integer startNum, int count, String otherParams, String fQyescode, String thingType, String key, String fLoginId) throws Exception { 
		// key is URL-encoded and fLoginId is not, and each is appended only when non-null. The
		// extended otherParams then goes through the five-argument overload. The type=company
		// check there still sees the original start of otherParams, because the additions go at
		// the end.
		if (key != null) {
			otherParams += "&key=" + URLEncoder.encode(key);
		}
		if (fLoginId != null) {
			otherParams += "&fLoginId=" + fLoginId;
		}
		return listMessage(startNum, count, otherParams, fQyescode, thingType);
	}
	
	/**
	 * 列出他人的事务（参数同 listMessage）
	 */
	public static HttpResponse listMessage_otherthing(int startNum, int count, String otherParams, String fQyescode, String thingType) throws Exception { 
		// Unlike listMessage, this never adds fQyescode as a parameter, whatever otherParams
		// contains.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "listMessage_otherthing", fQyescode)
				+ "&start=" + startNum + "&count=" + count + "&thingType=" + thingType + "&" + otherParams;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 列出某用户在某企业的消息
	 * 
	 * @param fQyescode 企业编号
	 * @param fLoginId 用户
	 * @param key 检索关键字
	 * @param type 消息类型
	 * @param start
	 * @param count
	 * @param vt 版本参数(_vt)，可带其它参数如 "shangtan&mTag=heart"
	 */
	public static HttpResponse listMessageOfUser(String fQyescode, String fLoginId, String key, String type, int start, int count, String vt) throws Exception { 
		// key is encoded, so it must be non-null. vt is appended raw after _vt=, which lets it
		// carry extra parameters such as shangtan&mTag=heart, as the Javadoc shows.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "listMessageOfUser", fQyescode)
				+ "&fQyescode=" + fQyescode + "&fLoginId=" + fLoginId + "&key=" + URLEncoder.encode(key) + "&type=" + type
				+ "&start=" + start + "&count=" + count + "&_vt=" + vt;
		return HttpUtil.postDataOfGet(url);
	}
	
	public static HttpResponse getMessageInfo(String msgIdentity) throws Exception{
		// Always targets the logged-in company's server through QyesApp.qyescode, so there is no
		// company argument.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "getMessageInfo", QyesApp.qyescode)
					+ "&msgIdentity=" + msgIdentity;
		
		return HttpUtil.postDataOfGet(url); 
	}
	
	public static HttpResponse listReplyableMessage(int start, int count, String key, String fQyescode) throws Exception{
		// Pages by start and count; key is encoded and must be non-null. listShareableArticle and
		// listLinkProduct follow the same pattern, and listLinkProduct also repeats fQyescode as a
		// parameter.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "listReplyableMessage", fQyescode)
			 + "&start="+start+"&count="+count+"&key="+URLEncoder.encode(key);

		return HttpUtil.postDataOfGet(url); 
	}
	
	public static HttpResponse listShareableArticle(int start, int count, String key, String fQyescode) throws Exception{
		String url = getSnsServiceBaseURL(SNS_SERVICE, "listShareableArticle", fQyescode)
			 + "&start="+start+"&count="+count+"&key="+URLEncoder.encode(key);
		return HttpUtil.postDataOfGet(url); 
	}

	public static HttpResponse getArticleInfo(String msgIdentity, String fQyescode) throws Exception{
		// fQyescode selects the server and is repeated as a parameter next to msgIdentity.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "getArticleInfo", fQyescode)
			 + "&msgIdentity="+msgIdentity + "&fQyescode=" + fQyescode;
		return HttpUtil.postDataOfGet(url); 
	}
	
	public static HttpResponse listLinkProduct(int start, int count, String key, String fQyescode) throws Exception{
		String url = getSnsServiceBaseURL(SNS_SERVICE, "listLinkProduct", fQyescode)
		+ "&start="+start+"&count="+count+"&key="+URLEncoder.encode(key)
		+ "&fQyescode=" + fQyescode;
		return HttpUtil.postDataOfGet(url); 
	}
	
	public static String getFileDownloadURL(String fileNum, String qyescode){
		// Uses the /snsbcs/snsmobile.do path with action=downFileUrl instead of
		// shangtanservice.do. It only returns the URL; no request is made here.
		String baseUrl = getApplicationServerURL(qyescode) + "/snsbcs/snsmobile.do?action=downFileUrl" + RequestInvokeHelper.getFixedParams();
		return baseUrl + "&fileNum=" + fileNum;
	}
	
	/**
	 * 以带重试的 POST 方式请求 SNS 服务
	 * 
	 * @param method 服务方法名
	 * @param datas
	 * @param qyescode
	 * @return The http response
	 */
	public static HttpResponse requestSnsWithRetry(String method, Map<String, Object> datas, String qyescode) throws Exception {
		// Uses the same URL as the other SNS requests but sends it through
		// postDataOfPostWithRetry. doTask relies on this for saveMessage.
		String url = getSnsServiceBaseURL(SNS_SERVICE, method, qyescode);
		return HttpUtil.postDataOfPostWithRetry(url, datas);
	}
	
	public static HttpResponse addReceiver(String fQyescode, String msgIdentity, String receiverInfo) throws Exception {
		
		// receiverInfo is URL-encoded, while fQyescode and msgIdentity are sent raw.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "addReceiver", fQyescode)
			 + "&fQyescode=" + fQyescode
			 + "&msgIdentity=" + msgIdentity
			 + "&receiverInfo=" + URLEncoder.encode(receiverInfo);
		return HttpUtil.postDataOfGet(url);
	}
	
	
	/**
	 * 拉取好友列表
	 * 
	 * @param lastTime
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listFriend4Choose(String lastTime, String qyescode) throws Exception {
		String url = getSnsServiceBaseURL(USER_SERVICE, "listFriend4Choose",qyescode) + "&lastTime=" + lastTime;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 拉取指定企业的好友列表
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listFriendOfCompany4Choose(String tQyescode, String lastTime) throws Exception {
		// Targets the server of tQyescode and repeats it as a parameter, unlike listFriend4Choose,
		// which sends no company code.
		String url = getSnsServiceBaseURL(USER_SERVICE, "listFriendOfCompany4Choose",tQyescode) + "&tQyescode=" + tQyescode + "&lastTime=" + lastTime;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 获取消息详情
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getMessageDetail(String msgIdentity, long lastCmtId, boolean returnMsg, String fQyescode, String sessionId) throws Exception {
		// This overload pages comments by lastCmtId, while the other two page by start and count.
		// returnMsg becomes true or false in the URL.
		String url =  getBrmUrlByQyescode(fQyescode, SNS_SERVICE, "getMessageDetail") +
				"&msgIdentity=" + msgIdentity + "&lastCmtId=" + lastCmtId + "&returnMsg=" + returnMsg + "&sessionId="
				+ sessionId + "&fQyescode=" + fQyescode;

		return HttpUtil.postDataOfGet(url); 
	}
	
	public static HttpResponse getMessageDetail(String msgIdentity, boolean returnMsg, String fQyescode, String start, String sessionId) throws Exception {
        // count is fixed at 10, a null sessionId is sent as an empty value, and start is passed
        // through as a string.
        String url =  getBrmUrlByQyescode(fQyescode, SNS_SERVICE, "getMessageDetail") 
            + "&msgIdentity=" + msgIdentity 
            + "&returnMsg=" + returnMsg + "&start=" + start 
            + "&count=" + "10" + "&sessionId=" + (sessionId == null ? "" : sessionId) + "&fQyescode=" + fQyescode;

        return HttpUtil.postDataOfGet(url); 
    }
	
	public static HttpResponse getMessageDetail(String msgIdentity, boolean returnMsg, String fQyescode, int start, String sessionId, int count) throws Exception {
        // Works like the string-start overload, but the caller chooses an int start and count. For
        // example, start 20 and count 10 add &start=20&count=10.
        String url =  getBrmUrlByQyescode(fQyescode, SNS_SERVICE, "getMessageDetail") 
            + "&msgIdentity=" + msgIdentity 
            + "&returnMsg=" + returnMsg + "&start=" + start 
            + "&count=" + count + "&sessionId=" + (sessionId == null ? "" : sessionId) + "&fQyescode=" + fQyescode;

        return HttpUtil.postDataOfGet(url); 
    }
	
	public static HttpResponse lockMessage(String msgIdentity, String fQyescode,String isLock) throws Exception {
		// isLock is appended as a raw string. fQyescode both selects the server and is sent as a
		// parameter.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "lockMessage", fQyescode) 
			 + "&msgIdentity="+msgIdentity + "&fQyescode=" + fQyescode+"&isLock="+isLock;
		return HttpUtil.postDataOfGet(url); 
	}
	
	public static HttpResponse kickoutMessage(String msgIdentity, String fQyescode,String kickoutInfo) throws Exception {
		// kickoutInfo is appended without encoding, so it must already be URL-safe.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "kickoutMessage", fQyescode) 
			 + "&msgIdentity="+msgIdentity + "&fQyescode=" + fQyescode+"&kickoutInfo="+kickoutInfo;
		return HttpUtil.postDataOfGet(url); 
	}
	
	public static HttpResponse listFriendAndCompany(String qyescode) throws Exception{
		// Uses the rule-service builder under the user service, with no extra parameters;
		// listCompanyOfUser below has the same shape.
		String url = getRuleServiceBaseURL(USER_SERVICE, "listFriendAndCompany", qyescode);
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 列出关联的单位
	 * 
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listCompanyOfUser(String qyescode) throws Exception{
		String url = getRuleServiceBaseURL(USER_SERVICE, "listCompanyOfUser", qyescode);
		return HttpUtil.postDataOfGet(url);
	}

	public static HttpResponse listAllFriend(String fQyescode) throws Exception {
		// fQyescode is repeated as a parameter, and the full URL is printed to standard output
		// before the request is sent.
		String url = getRuleServiceBaseURL(USER_SERVICE, "listAllFriend", fQyescode) + "&fQyescode=" + fQyescode;
		System.out.println("listAllFriend url is : " + url);
		return HttpUtil.postDataOfGet(url);
	}
	
	public static HttpResponse saveAttachment(String fileInfo, String msgType, String displayName,
			 long fileSize, Integer timeLong, String fQyescode) throws Exception {
		// displayName is the only encoded field. A null timeLong is sent as an empty value.
		// fromQyescode is always the logged-in company, while fQyescode names the target.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "saveAttachment", fQyescode)
				+ "&fileInfo="+fileInfo+"&type="+msgType+"&displayName="+URLEncoder.encode(displayName)+"&fileSize="+fileSize+"&timeLong=" + (timeLong == null ? "" : timeLong) +"&fromQyescode="+QyesApp.qyescode+"&fQyescode="+fQyescode;
		return HttpUtil.postDataOfGet(url);
	}
	
	@Deprecated
	public static HttpResponse inviteFriend(String friendLoginId) throws Exception{// TODO:logic here
		String url = "inviteFriend";
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 登录企业应用
	 * 
	 * @param qyesCode
	 * @param userName
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse loginApplication(String qyesCode, String userName, String password)throws Exception {

		// Calls /login.do with action=loginFromQyes and mobile=true instead of shangtanservice.do.
		// It sends the encoded password and username and ends with
		// RequestInvokeHelper.getNoLoginFixedParams(userName) in place of the usual fixed
		// parameters.
		String url = getApplicationServerURL(qyesCode) 
						+ "/login.do?action=loginFromQyes&mobile=true"
						+ "&j_password=" + URLEncoder.encode(password) + "&j_username=" + URLEncoder.encode(userName)
						+ "&j_companyname=" + qyesCode
						+ RequestInvokeHelper.getNoLoginFixedParams(userName);
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 初始化用户信息
	 * 
	 * @param qyescode
	 * @return HttpResponse
	 * @throws Exception
	 */
	public static HttpResponse initUserInfo(String qyescode) throws Exception {
		// Sends the global QyesApp.daltavexCompanyId as companyid, as searchCard does.
		String url = getRuleServiceBaseURL(USER_SERVICE, 
				"mobileInitUserInfo",qyescode)+ "&companyid="+QyesApp.daltavexCompanyId;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 获取FILE-Server的地址
	 * @param qyesCode
	 * @return 地址，失败时返回空串
	 */
	public static String getFileServerUrl(String qyesCode) {
		// qyesCode selects the server and is also sent as fileName.
		String url = getSnsServiceBaseURL(USER_SERVICE, "getFileManagerUrl", qyesCode) + "&fileName=" + qyesCode;
		try {
			HttpResponse response = HttpUtil.postDataOfGet(url);
			if (HttpUtil.isAvaliable(response)) {
				String content = EntityUtils.toString(response.getEntity());
				// When the body contains uploadImage, everything from the character just before it
				// onward is cut off. For example, "abc/uploadImage" has idx 4 and becomes
				// substring(0, 3), which is "abc".
				int idx = content.indexOf("uploadImage");
				if (idx != -1) {
					content = content.substring(0, idx - 1);
				}
				// Without the marker, the whole body is returned unchanged.
				return content;
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, and the caller gets an empty string.
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 发送待办任务
	 * 
	 * @param sendMessageBillTypeId
	 * @param topicdataid
	 * @param time
	 * @param location
	 * @param key
	 * @param sendMessageParams
	 * @param current_node
	 * @param title
	 * @param sendType
	 * @param msgIdentity
	 * @param tQyescode
	 * @param assignedEmpsStr
	 * @param modifyTimestamp
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse doTask(String sendMessageBillTypeId, String topicdataid, String time, String location, String key, String sendMessageParams, String current_node, String title, String sendType, String msgIdentity, String tQyescode,String assignedEmpsStr,String modifyTimestamp) throws Exception {
		
		// Builds the saveMessage POST body. messageType is fixed to 3 and fromType to 1, the form
		// and workflow fields come from the arguments, and the message, receiver and attachment
		// fields are sent empty.
		Map<String,Object> datas = new HashMap<String, Object>();
		
		// tQyescode is included only for a company other than the logged-in one, the same
		// conditional rule the template calls use.
		if(!QyesApp.qyescode.equals(tQyescode)){
			datas.put("tQyescode",tQyescode);
		}
        datas.put("messageContent", "");
        datas.put("sendType",sendType);
        datas.put("sendUsers", "");
        datas.put("msgIdentity", msgIdentity);
        datas.put("location", location);
        datas.put("fromQyescode",QyesApp.qyescode);
        datas.put("messageType", "3");
        datas.put("receiverInfo","");
        // The sender's company and name come from the shared QyesApp state rather than from the
        // arguments.
        datas.put("user",QyesApp.employeeName);
        
        datas.put("formTypeId", sendMessageBillTypeId);
        datas.put("fromType","1");
        datas.put("formContent", sendMessageParams);
        datas.put("title",title);
        datas.put("time",time);
        // Putting location or fromType again leaves a single entry, because HashMap keeps one
        // value per key.
        datas.put("location",location); 
        
        datas.put("buttonCode",key); 
        datas.put("fromType","1");
        datas.put("attachmentInfo","");
        datas.put("currentNodeCode",current_node);
        datas.put("formDataId",topicdataid);
        datas.put("keepAttachment","");
        datas.put("attachment","");
        datas.put("assignedEmpsStr",assignedEmpsStr);
        datas.put("modifyTimestamp",modifyTimestamp);
        
		// Always goes to the logged-in company's server with retry, whatever tQyescode is;
		// tQyescode travels only inside the body.
		return requestSnsWithRetry("saveMessage", datas, QyesApp.qyescode);
	}

	public static HttpResponse getWorkflowHistoryView(String topicdataid,
			String qyescode) throws Exception {
		// RULE_SERVICE is the same _s value as SNS_SERVICE, and qyescode is repeated as fQyescode.
		String url = getRuleServiceBaseURL(RULE_SERVICE,"getWorkflowHistoryView",qyescode)
			+ "&topicdataid="+topicdataid+"&fQyescode="+qyescode;

		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 获取单个业务单元
	 * @param id
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getBusinessFormToJson(String id,String qyescode)throws Exception{
		// Sends the global daltavexCompanyId as companyid and the id argument as typeid to
		// displayBillIdentity.
		String url = getRuleServiceBaseURL(RULE_SERVICE,"displayBillIdentity",qyescode)
			+  "&companyid="+QyesApp.daltavexCompanyId + "&typeid=" + id;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 初始化表单,初始化分配出去的表单时
	 * 
	 * @param formPackageId
	 * @param tQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse initFormXml(String formPackageId, String tQyescode)throws Exception{
		String qyescodeStr="";
		// Here equals is called on tQyescode, as in unSubscribeFormXml, addFormType,
		// deleteFormType, updateFormType and getFormTypes. A null tQyescode therefore throws
		// NullPointerException, unlike the calls that compare from QyesApp.qyescode.
		if(!tQyescode.equals(QyesApp.qyescode)){
			qyescodeStr="&tQyescode="+tQyescode;
		}
		String url = getRuleServiceBaseURL(RULE_SERVICE,"initFormXml",tQyescode)
						+  "&formPackageId="+formPackageId+qyescodeStr;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 取消订阅表单
	 * 
	 * @param formPackageId
	 * @param tQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse unSubscribeFormXml(String formPackageId, String tQyescode)throws Exception{
		String qyescodeStr="";
		if(!tQyescode.equals(QyesApp.qyescode)){
			qyescodeStr="&tQyescode="+tQyescode;
		}
		String url = getRuleServiceBaseURL(RULE_SERVICE,"unSubscribeFormXml",tQyescode)
						+  "&formPackageId="+formPackageId+qyescodeStr;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 添加模板
	 * 
	 * @param tQyescode
	 * @param formContent
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse addFormType(String tQyescode, String formContent) throws Exception {
		// Template content goes in the POST body rather than the URL. tQyescode is added to the
		// body only for another company.
		String url = getRuleServiceBaseURL(RULE_SERVICE, "addFormType",tQyescode);
		Map<String, Object> datas = new HashMap<String, Object>();
		if(!tQyescode.equals(QyesApp.qyescode)){
			datas.put("tQyescode", tQyescode);
		}
		datas.put("formContent", formContent);
		
		return HttpUtil.postDataOfPost(url, datas);
	}
	
	/**
	 * 删除表单
	 * 
	 * @param tQyescode
	 * @param formTypeId
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse deleteFormType(String tQyescode, String formTypeId)
			throws Exception {
		String qyescodeStr="";
		if(!tQyescode.equals(QyesApp.qyescode)){
			qyescodeStr="&tQyescode="+tQyescode;
		}
		String url = getRuleServiceBaseURL(RULE_SERVICE, "deleteFormType",tQyescode) 
				+"&formTypeId="+formTypeId+qyescodeStr;
		
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 更新模板
	 * 
	 * @param tQyescode
	 * @param formTypeId
	 * @param formContent
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse updateFormType(String tQyescode,
			String formTypeId,String formContent) throws Exception {
		// Same body shape as addFormType, with formTypeId added.
		String url = getRuleServiceBaseURL(RULE_SERVICE, "updateFormType",tQyescode);
		Map<String, Object> datas = new HashMap<String, Object>();
		if(!tQyescode.equals(QyesApp.qyescode)){
			datas.put("tQyescode", tQyescode);
		}
		datas.put("formTypeId", formTypeId);
		datas.put("formContent", formContent);		
		return HttpUtil.postDataOfPost(url, datas);
	}

	public static HttpResponse deleteMyCollection(String accountId, String qyesCode) {
		return null;
	}

	/**
	 * 删除消息记录
	 * 
	 * @param msgIdentity
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse deleteMessageRecord(String msgIdentity, String qyescode) throws Exception {
		String url = getSnsServiceBaseURL(SNS_SERVICE, "deleteMessageRecord", qyescode) +
				"&msgIdentity=" + msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 创建部门接口
	 * 
	 * @param companyId 必填
	 * @param pDepId 当创建子部门时，必填
	 * @param name 使用URLEncoder编码
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse createDepartment(String tLoginId, String companyId, String pDepId, String name, String tQyescode) throws Exception{
		String url = null;
		// A null pDepId leaves pDepId out of the URL; otherwise it is inserted before tLoginId,
		// which the Javadoc ties to creating a child department. name is encoded and must be
		// non-null.
		if(pDepId == null){
			url = getSnsServiceBaseURL(COMPANY_SERVICE, "createDepartment", tQyescode)
			+ "&depName="+URLEncoder.encode(name) + "&tCompanyId="+ companyId + "&tLoginId=" + tLoginId + "&tQyescode="+ tQyescode;
		} else {
			url = getSnsServiceBaseURL(COMPANY_SERVICE, "createDepartment", tQyescode)
			+ "&depName="+URLEncoder.encode(name) + "&tCompanyId="+ companyId + "&pDepId=" + pDepId + "&tLoginId=" + tLoginId + "&tQyescode="+ tQyescode;
		}
		
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 更新部门
	 * 
	 * @param companyId :企业编号
	 * @param depId :部门编号
	 * @param depName :部门名称
	 * @param tLoginId :操作者 loginId
	 * @param tQyescode :操作者企业编号
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse updateDepartment(String companyId, String depId, String depName, String tLoginId, String tQyescode) throws Exception{
		// depName is encoded, and the URL is printed to standard output before the request.
		String url = getSnsServiceBaseURL(COMPANY_SERVICE, "updateDepartment", tQyescode)
				+ "&depName="+URLEncoder.encode(depName) + "&tCompanyId="+ companyId + "&depId=" + depId+ "&tLoginId=" + tLoginId + "&tQyescode="+ tQyescode;
		System.out.println("updateDepartment url is : " + url);
		return HttpUtil.postDataOfGet(url);
	}
	
	
	/**
	 * 删除部门
	 * 
	 * @param depId :部门编号
	 * @param tQyescode :操作者企业编号
	 * @return
	 * @throws Exception
	 */	
	public static HttpResponse deleteDepartment(String depId, String tQyescode) throws Exception{
		String url = getSnsServiceBaseURL(COMPANY_SERVICE, "deleteDepartment", tQyescode)
				+ "&depId=" + depId + "&tQyescode="+ tQyescode;
		System.out.println(" delete department url is : " + url);
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 移动部门成员
	 * 
	 * @param fDepId : 源部门编号
	 * @param fLoginIds : 要移动的部门成员编号
	 * @param tQyescode : 要移动的部门所在企业编号
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse moveDepartmentMember(String fDepId, String fLoginIds, String tQyescode) throws Exception{
		// fLoginIds is appended raw, so a value holding several ids must already be URL-safe.
		String url = getSnsServiceBaseURL(COMPANY_SERVICE, "moveDepartmentMember", tQyescode)
		+ "&fDepId=" + fDepId +"&fLoginIds=" + fLoginIds + "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 列出部门成员
	 * 
	 * @param tCompanyId : 企业ID
	 * @param depId : 部门编号，若为null 则表示企业模式
	 * @param tQyescode : 企业编号
	 * @param lastTime : 上次更新时间
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listDepartmentMember(String tCompanyId, String depId, String tQyescode, String lastTime) throws Exception{
		String url;
		// A null depId leaves the depId parameter out, which the Javadoc describes as company
		// mode. lastTime is appended last in both branches.
		if(depId == null) {
			url = getSnsServiceBaseURL(COMPANY_SERVICE, "listDepartmentMember", tQyescode)
				 + "&tCompanyId=" + tCompanyId +"&tQyescode=" + tQyescode;
		} else {
			url = getSnsServiceBaseURL(COMPANY_SERVICE, "listDepartmentMember", tQyescode)
				 + "&tCompanyId=" + tCompanyId + "&depId=" + depId + "&tQyescode=" + tQyescode;
		}
		return HttpUtil.postDataOfGet(url+"&lastTime="+lastTime);
	}
	
	/**
	 * 创建小组
	 * 
	 * @param tLoginId : 操作者loginId;
	 * @param companyId : 企业编码；
	 * @param teamName : 小组名称
	 * @param tQyescode : 企业编码
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse createTeam(String tLoginId, String companyId, String teamName, String tQyescode) throws Exception{
		// Teams map to the server's group methods: createGroup takes grpName, and updateGroup,
		// deleteGroup and moveGroupMember below use grpId or sGrpId.
		String url = getSnsServiceBaseURL(COMPANY_SERVICE, "createGroup", tQyescode)
				+ "&tLoginId=" + tLoginId + "&tCompanyId=" + companyId + "&grpName=" + URLEncoder.encode(teamName)
				+ "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 更新团队名称
	 * 
	 * @param teamId : 团队ID
	 * @param teamName : 团队名称
	 * @param tQyescode :　企业编号
	 * @return
	 */
	public static HttpResponse updateTeam(String teamId, String teamName, String tQyescode) throws Exception {
		String url = getSnsServiceBaseURL(COMPANY_SERVICE, "updateGroup", tQyescode)
			+ "&grpId=" + teamId + "&grpName=" + URLEncoder.encode(teamName)
			+ "&tQyescode=" + tQyescode;
		System.out.println("updateTeam url is : " + url);
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 删除小组
	 * 
	 * @param teamId : 小组编号
	 * @param tQyescode ：企业编号
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse deleteTeam(String teamId, String tQyescode) throws Exception {
		String url = getSnsServiceBaseURL(COMPANY_SERVICE, "deleteGroup", tQyescode)
				+ "&grpId=" + teamId + "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(url);
	}
	
	
	/**
	 * 移动团队成员
	 * 
	 * @param tQyescode : 目标企业编号
	 * @param sTeamId : 目标团队编号
	 * @param floginIds : 所要移动的成员编号
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse moveTeamMember(String tQyescode, String sTeamId , String floginIds) throws Exception{
		String url = getSnsServiceBaseURL(COMPANY_SERVICE, "moveGroupMember", tQyescode) + "&sGrpId=" + sTeamId
			+ "&fLoginIds=" + floginIds + "&tQyescode=" + tQyescode;
		System.out.println("move team member url is : " + url + "     adsfasdfadfadfaf");
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 更新名片信息
	 * 
	 * @param datas
	 * @param qyescode
	 * @return
	 */
	public static HttpResponse updateUserCardInfoInCompany(Map<String, Object> datas, String qyescode) throws Exception {
		// The card fields travel in the POST body.
		String url = getSnsServiceBaseURL(USER_SERVICE, "updateUserCardInfoInCompany", qyescode);
		return HttpUtil.postDataOfPost(url, datas);
	}

	/**
	 * 获取企业视图。
	 * 
	 * @param tCompanyId
	 * @param tQyescode
	 * @param lastTime
	 * @return
	 */
	public static HttpResponse getCompanyView(String tCompanyId, String tQyescode, String lastTime) throws Exception {
		// tQyescode selects the server and is sent as a parameter along with tCompanyId and
		// lastTime.
		String url = getSnsServiceBaseURL(USER_SERVICE, "getCompanyView", tQyescode)
			+ "&tQyescode=" + tQyescode + "&tCompanyId=" + tCompanyId + "&lastTime=" + lastTime;
		return HttpUtil.postDataOfGet(url);
	}


	/**
	 * 在指定企业内搜索
	 * 
	 * @param tQyescode
	 * @param key
	 * @return
	 */
	public static HttpResponse searchInCompany(String tQyescode, String key) throws Exception{
		// key is encoded and must be non-null.
		String url = getSnsServiceBaseURL(USER_SERVICE, "searchInCompany", tQyescode)
			+ "&tQyescode=" + tQyescode + "&key=" + URLEncoder.encode(key);
		return HttpUtil.postDataOfGet(url);
	}


	public static HttpResponse listAllDepartment(String tCompanyId, String tQyescode, String lastTime) throws Exception {
		String url = getSnsServiceBaseURL(COMPANY_SERVICE, "listAllDepartment", tQyescode)
			+ "&tCompanyId=" + tCompanyId + "&tQyescode=" + tQyescode + "&lastTime=" + lastTime;
		return HttpUtil.postDataOfGet(url);

	}


	/**
	 * 选取部门成员
	 * 
	 * @param depId : 部门编号
	 * @param fLoginIds : 选中成员编号
	 * @param tQyescode : 企业编号
	 * @return
	 */
	public static HttpResponse selectDepartmentMember(String depId, String fLoginIds, String tQyescode) throws Exception{
		String url = getSnsServiceBaseURL(COMPANY_SERVICE, "selectDepartmentMember", tQyescode)
				+ "&depId=" + depId + "&fLoginIds=" + fLoginIds
				+ "&tQyescode=" + tQyescode;
		
		System.out.println(">>>>>>>>selectDepartmentMember url is : " + url + "<<<<<<<<<<<<");
		return HttpUtil.postDataOfGet(url);
	}


	public static HttpResponse listDepartmentAndMember(String tQyescode, String tCompanyId, String depId, String lastTime) throws Exception {
		String url = getSnsServiceBaseURL(COMPANY_SERVICE, "listDepartmentAndMember", tQyescode)
		+ "&tCompanyId=" + tCompanyId + "&tQyescode=" + tQyescode + "&depId=" + depId + "&lastTime=" + lastTime;
		return HttpUtil.postDataOfGet(url);
	}



	/**
	 * 列出指定企业的所有成员。
	 * 
	 * @param tQyescode 企业编号
	 * @param fQyescode 自己的企业编号，可为null
	 * @return
	 */
	public static HttpResponse listAllMember(String tQyescode, String fQyescode) throws Exception{
		String url;
		// A null fQyescode leaves that parameter out; tQyescode is sent either way.
		if(fQyescode == null){
			url = getSnsServiceBaseURL(COMPANY_SERVICE, "listAllMember", tQyescode) + "&tQyescode=" + tQyescode;
		} else {
			url = getSnsServiceBaseURL(COMPANY_SERVICE, "listAllMember", tQyescode)
				+ "&tQyescode=" + tQyescode + "&fQyescode=" + fQyescode;
		}
		System.out.println("listAllMember url is : " + url);
		return HttpUtil.postDataOfGet(url);
	}


	public static HttpResponse selectGroupMember(String tQyescode,
			String teamId, String fLoginIds) throws Exception{
			String url = getSnsServiceBaseURL(COMPANY_SERVICE, "selectGroupMember", tQyescode) 
				+"&tQyescode="+tQyescode+"&grpId="+teamId+"&fLoginIds="+fLoginIds;
			System.out.println("select team member url is :"+url+"xxxxxxxxxxxxx");
		return HttpUtil.postDataOfGet(url);
	}


	public static HttpResponse listGroupMember(String tQyescode, String grpId,
			String lastTime) throws Exception{
		String url = getSnsServiceBaseURL(COMPANY_SERVICE, "listGroupMember", tQyescode) 
			+"&tQyescode="+tQyescode+"&grpId="+grpId+"&lastTime="+lastTime;
		System.out.println("team list url is : "+url+"<<<<<<<<<<<<<<<<");
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 检查是否已经收藏
	 * @param msgIdentity
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse checkMessageFavorite(String msgIdentity , String qyescode) throws Exception{
		String url = getSnsServiceBaseURL(SNS_SERVICE, "checkMessageFavorite", qyescode)
					+ "&msgIdentity="+msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 退出消息
	 * 
	 * @param msgIdentity
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse exitMessage(String msgIdentity , String qyescode) throws Exception{
		String url = getSnsServiceBaseURL(SNS_SERVICE, "exitMessage", qyescode)
					+ "&msgIdentity="+msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 列出企业的所有联系人，用于选择
	 * 
	 * @param tqyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listAllMember4Choose(String tqyescode) throws Exception {
		// Unlike listAllMember, this sends tQyescode only when it differs from QyesApp.qyescode,
		// and it uses the rule-service builder with the company service.
		String qyescodeStr = "";
		if (!QyesApp.qyescode.equals(tqyescode)) {
			qyescodeStr = "&tQyescode=" + tqyescode;
		}
		
		String url = getRuleServiceBaseURL(COMPANY_SERVICE,"listAllMember4Choose",tqyescode) + qyescodeStr;
		System.out.println("listAllMember4Choose url is : " + url);
		return HttpUtil.postDataOfGet(url); 
	}

	/**
	 * 获取未读条数
	 * 
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getUnreadCount() throws Exception {
		// Takes no arguments and always uses the logged-in company's server.
		String url = getSnsServiceBaseURL(SNS_SERVICE, "getUnreadCount", QyesApp.qyescode);
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 得到模板存储表的Format
	 * 
	 * @param companyid
	 * @param tQyescode 目标企业编号，与当前企业不同时附带
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getFormTypes(String companyid,String tQyescode) throws Exception {
		String qyescodeStr="";
		if(!tQyescode.equals(QyesApp.qyescode)){
			qyescodeStr="&tQyescode="+tQyescode;
		}
		String url = getRuleServiceBaseURL(SNS_SERVICE, "getFormTypes", tQyescode) 
				+ "&companyid=" + tQyescode +qyescodeStr;
		return HttpUtil.postDataOfGet(url);
	}

}
