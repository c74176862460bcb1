/*
 * Turns an error code string from the server into text to show the user, choosing a Chinese or
 * English table by the app-wide locale. getErrorDetails is the only public entry: it reads
 * QyesApp.loc and passes the code to one of two private lookup chains, which test the same codes
 * in the same order. Each chain starts with the code itself as the answer and replaces it at the
 * first branch that matches, so an unknown code comes back unchanged. No state is kept between
 * calls.
 */
package com.daltavex.sns.util;

import com.daltavex.sns.QyesApp;

public class ErrorCode {
	/**
	 * Returns display text for an error code; a code that neither table knows is returned as
	 * given, so callers always have something to show. A null code throws NullPointerException at
	 * the first contains call in either table.
	 */
	public static String getErrorDetails(String code) {
		// The locale test is an exact, case-sensitive string match. Only "zh-Hans" selects the
		// Chinese table; any other value, such as "zh-CN" or "zh-hans", gets the English one.
		return QyesApp.loc.equals("zh-Hans")?getErrorDetails_zh_Hans(code):getErrorDetails_en(code);
	}
	/**
	 * English lookup: most results are upper-case, constant-style labels rather than sentences, so
	 * a caller that displays them shows that identifier text; 15.102 is the exception and returns
	 * a full sentence.
	 */
	private static  String getErrorDetails_en(String code){
		// Because the answer starts as the input, a code that misses every branch falls through
		// the whole chain and comes back unchanged, e.g. "99.999" returns "99.999".
		String des = code;
		//系统错误
		if(code.contains("10.000")) {
			des = "SYSTEM_ERROR";
		//缺少参数	
		} else if (code.contains("10.102")) {
			des = "MISS_PARAMETER";
		//缺少结果	
		} else if (code.contains("10.103")) {
			des = "MISS_RESULT";
		//无效参数	
		} else if (code.contains("10.104")) {
			des = "INVALID_PARAMETER";
		//用户没有操作权限	
		} else if (code.contains("10.105")) {
			des = "USER_HAS_NO_PERMISSTION";
		//用户不存在	
		} else if (code.contains("10.106")) {
			des = "USER_NOT_EXIST";
		//用户已存在	
		} else if (code.contains("10.107")) {
			des = "USER_HAS_EXIST";
		//用户无效	
		} else if (code.contains("10.108")) {
			des = "USER_IS_INVALID";
		//密码无效	
		} else if (code.contains("10.109")) {
			des = "USER_PWD_IS_INVALID";
		//缺少接收人
		} else if (code.contains("10.201")) {
			des = "TRANSPORT_NO_RECEIVER";
		//验证码错误
		} else if (code.contains("10.303")) {
			des = "VALIDCODE_IS_INVALID";
		//群组已存在
		} else if (code.contains("11.101")) {
			des = "COMPANY_HAS_EXIST";
		//群组不存在
		} else if (code.contains("11.102")) {
			des = "COMPANY_NOT_EXIST";
		//用户不是群组成员
		} else if (code.contains("11.103")) {
			des = "USER_IS_NOT_MEMBER";
		//用户已是群组成员
		} else if (code.contains("11.104")) {
			des = "USER_ALREADY_IS_MEMBER";
		//加入群组的申请已存在
		} else if (code.contains("12.101")) {
			des = "JOIN_APPLY_HAS_EXIST";
		//加入群组的申请已处理
		} else if (code.contains("12.102")) {
			des = "JOIN_APPLY_IS_HANDLED";
		//加入群组的邀请已存在
		} else if (code.contains("12.103")) {
			des = "JOIN_INVITE_HAS_EXIST";
		//加入群组的申请不存在
		} else if (code.contains("12.104")) {
			des = "JOIN_APPLY_NOT_EXIST";
		//加入群组的邀请不存在
		} else if (code.contains("12.105")) {
			des = "JOIN_INVITE_NOT_EXIST";		
		//加入群组的申请已取消
		} else if (code.contains("12.106")) {
			des = "JOIN_APPLY_IS_CANCELED";		
		//加入群组的邀请已取消
		} else if (code.contains("12.107")) {
			des = "JOIN_INVITE_IS_CANCELED";	
		//超级管理员不能退出群组
		} else if (code.contains("12.201")) {
			des = "COMPANY_ADMIN_CAN_NOT_EXIT";
			
		//用户已是好友
		} else if (code.contains("13.101")) {
			des = "USER_ALREADY_IS_FRIEND";
		//好友申请已存在
		} else if (code.contains("13.102")) {
			des = "FRIEND_APPLY_HAS_EXIST";
		//好友申请不存在
		} else if (code.contains("13.103")) {
			des = "FRIEND_APPLY_NOT_EXIST";
		//好友申请已取消
		} else if (code.contains("13.104")) {
			des = "FRIEND_APPLY_IS_CANCELED";
		//用户不是好友
		} else if (code.contains("13.105")) {
			des = "USER_IS_NOT_FRIEND";
		} else if (code.equals("15.102")) {
			des = "Need to bind the phone or email";
		//父部门不存在
		} else if (code.contains("21.101")) {
			des = "PARENT_DEPARTMENT_NOT_EXIST";
		//部门不存在
		} else if (code.contains("21.102")) {
			des = "DEPARTMENT_NOT_EXIST";	
		//小组不存在
		} else if (code.contains("31.101")) {
			des = "GROUP_NOT_EXIST";	
		//同名小组已存在，不能重复
		} else if (code.contains("31.102")) {
			des = "GROUP_NOT_REPEAT";
		//同名小组已存在，不能重复
		} else if (code.contains("31.102")) {
			des = "GROUP_NOT_REPEAT";
		//消息不存在
		} else if (code.contains("51.101")) {
			des = "MESSAGE_NOT_EXIST";
		//消息通知不存在
		} else if (code.contains("51.102")) {
			des = "MESSAGE_NOTICE_NOT_EXIST";	
		//消息已被修改
		} else if (code.contains("51.105")) {
			des = "MESSAGE_HAS_BEEN_MODIFIED";
		//消息锁定时不能加人
		} else if (code.contains("51.201")) {
			des = "CAN_NOT_ADD_RECEIVER_WHEN_LOCK";
		//会话不存在
		} else if (code.contains("51.301")) {
			des = "SESSION_NOT_EXIST";	
		//消息已发布
		} else if (code.contains("51.501")) {
			des = "MESSAGE_HAS_POSTED";
		//回复不存在
		} else if (code.contains("51.601")) {
			des = "COMMENT_NOT_EXIST";
		//超过时限的回复不能撤销
		} else if (code.contains("51.605")) {
			des = "CAN_NOT_CANCEL_COMMENT_AFTER_TIME_LIMIT";	
		//回复已置顶
		} else if (code.contains("51.608")) {
			des = "COMMENT_HAS_APPENDED";
			
		//都来看消息不存在
		} else if (code.contains("81.101")) {
			des = "SQUARE_MESSAGE_IS_NOT_EXIST";
		//都来看已赞
		} else if (code.contains("81.105")) {
			des = "SQUARE_PRAISE_IS_EXIST";	
			
		} else if (code.contains("55.101")) {
			des = "GRAHPIC_TITLE_COVERPHOTO_SUMMARY_AT_LEAST_ONE";	
		} else if (code.contains("55.102")) {
			des = "GRAHPIC_PRODUCTLINK_MAINBODY_ORIGINALLINK_AT_LEAST_ONE";
		} else if (code.contains("55.103")) {
			des = "GRAHPIC_CONVERPHOTO_CAN_HAVE_ONLYE_ONE";	
			
		} else if(code.contains("56.101")){
			des = "SQUARE_TITLE_NOT_NULL";
		} else if(code.contains("56.102")){
			des = "SQUARE_CONTENT_NOT_NULL";
			
		} else if (code.contains("22.101")){
			des = "VIDEO_TITLE_NOT_NULL";
		} else if(code.contains("22.102")){
			des = "VIDEO_STARTTIME_NOT_NULL";
		} else if(code.contains("22.103")){
			des = "VIDEO_ENDTIME_NOT_NULL";
		} else if(code.contains("22.104")){
			des = "VIDEO_TIME_INVALID";
			
		//部门内有成员，不能删除
		} else if (code.contains("22.101")) {
			des = "部门内有成员，不能删除";
			
		} else if (code.contains("91.101")){
			des = "MEETING_TITLE_NOT_NULL";
		} else if (code.contains("91.102")){
			des = "MEETING_USER_CREATE_FAIL";
		} else if (code.contains("91.103")){
			des = "MEETING_CREATE_FAIL";
		} else if (code.contains("91.104")){
			des = "MEETING_DELETE_FAIL";
		} else if (code.contains("91.105")){
			des = "INVALID_MEETING_USER";
		} else if (code.contains("91.106")){
			des = "MEETING_HAS_STARTED";
		} else if (code.contains("91.107")){
			des = "MEETING_HAS_ENDED";
		} else if (code.contains("91.108")){
			des = "MEETING_USER_BUSY";
		} else if (code.contains("100.102")) {
			des = "API_NO_COMPANY_PERMISSION";
		} else if (code.contains("100.103")) {
			des = "API_NO_USER_PERMISSION";
		}
		
		// Returns either a label from the chain or the unchanged input, so a non-null code never
		// yields null.
		return des;
	}
	
	/**
	 * Chinese lookup with the same branch order and the same substring rule as the English chain;
	 * results here are readable sentences. If you reorder branches in one chain, mirror the change
	 * in the other so a code picks the same branch in both.
	 */
	private static  String getErrorDetails_zh_Hans(String code){
		// As in the English chain, a code that no branch matches is returned untouched.
		String des = code;
		//系统错误
		if(code.contains("10.000")) {
			des = "系统错误";
		//缺少参数	
		} else if (code.contains("10.102")) {
			des = "缺少参数";
		//缺少结果	
		} else if (code.contains("10.103")) {
			des = "缺少结果";
		//无效参数	
		} else if (code.contains("10.104")) {
			des = "无效参数";		
		//用户没有操作权限	
		} else if (code.contains("10.105")) {
			des = "用户没有操作权限";		
		//用户不存在	
		} else if (code.contains("10.106")) {
			des = "用户不存在	";		
		//用户已存在	
		} else if (code.contains("10.107")) {
			des = "用户已存在";			
		//用户无效	
		} else if (code.contains("10.108")) {
			des = "用户无效";		
		//密码无效	
		} else if (code.contains("10.109")) {
			des = "密码无效";
		//缺少接收人
		} else if (code.contains("10.201")) {
			des = "缺少接收人";
		//验证码错误
		} else if (code.contains("10.303")) {
			des = "验证码错误";
		//群组已存在
		} else if (code.contains("11.101")) {
			des = "群组已存在";
		//群组不存在
		} else if (code.contains("11.102")) {
			des = "群组不存在";
		//用户不是群组成员
		} else if (code.contains("11.103")) {
			des = "用户不是群组成员";
		//用户已是群组成员
		} else if (code.contains("11.104")) {
			des = "用户已是群组成员";
		//加入群组的申请已存在
		} else if (code.contains("12.101")) {
			des = "加入群组的申请已存在";
		//加入群组的申请已处理
		} else if (code.contains("12.102")) {
			des = "加入群组的申请已处理";
		//加入群组的邀请已存在
		} else if (code.contains("12.103")) {
			des = "加入群组的邀请已存在";
		//加入群组的申请不存在
		} else if (code.contains("12.104")) {
			des = "加入群组的申请不存在";
		//加入群组的邀请不存在
		} else if (code.contains("12.105")) {
			des = "加入群组的邀请不存在";			
		//加入群组的申请已取消
		} else if (code.contains("12.106")) {
			des = "加入群组的申请已取消";		
		//加入群组的邀请已取消
		} else if (code.contains("12.107")) {
			des = "加入群组的邀请已取消";	
		//超级管理员不能退出群组
		} else if (code.contains("12.201")) {
			des = "超级管理员不能退出群组";
		//用户已是好友
		} else if (code.contains("13.101")) {
			des = "用户已是好友";
		//好友申请已存在
		} else if (code.contains("13.102")) {
			des = "好友申请已存在";
		//好友申请不存在
		} else if (code.contains("13.103")) {
			des = "好友申请不存在";
		//好友申请已取消
		} else if (code.contains("13.104")) {
			des = "好友申请已取消";
		//用户不是好友
		} else if (code.contains("13.105")) {
			des = "用户不是好友";
		} else if (code.equals("15.102")) {
			des = "需要绑定手机或者邮箱";
		//父部门不存在
		} else if (code.contains("21.101")) {
			des = "父部门不存在";
		//部门不存在
		} else if (code.contains("21.102")) {
			des = "部门不存在";
		//小组不存在
		} else if (code.contains("31.101")) {
			des = "小组不存在";	
		//同名小组已存在，不能重复
		} else if (code.contains("31.102")) {
			des = "同名小组已存在，不能重复";
		//同名小组已存在，不能重复
		} else if (code.contains("31.102")) {
			des = "同名小组已存在，不能重复";
		//消息不存在
		} else if (code.contains("51.101")) {
			des = "消息不存在";
		//消息通知不存在
		} else if (code.contains("51.102")) {
			des = "消息通知不存在";	
		//消息已被修改
		} else if (code.contains("51.105")) {
			des = "消息已被修改";
		//消息锁定时不能加人
		} else if (code.contains("51.201")) {
			des = "消息锁定时不能加人";
		//会话不存在
		} else if (code.contains("51.301")) {
			des = "会话不存在";
		//消息已发布
		} else if (code.contains("51.501")) {
			des = "消息已发布";	
		//回复不存在
		} else if (code.contains("51.601")) {
			des = "回复不存在";
		//超过时限的回复不能撤销
		} else if (code.contains("51.605")) {
			des = "超过时限的回复不能撤销";	
		//回复已置顶
		} else if (code.contains("51.608")) {
			des = "回复已置顶";	
		} else if (code.contains("81.101")) {
			des = "都来看消息不存在";
		} else if (code.contains("81.105")) {
			des = "都来看已赞";	
		} else if (code.contains("55.101")) {
			des = "图文标题，封面，摘要至少输入一项";	
		} else if (code.contains("55.102")) {
			des = "图文正文，原文链接,关联产品至少输入一项";	
		} else if (code.contains("55.103")) {
			des = "图文封面只允许一张图片";	
		} else if(code.contains("56.101")){
			des = "标题不允许为空";
		} else if(code.contains("56.102")){
			des = "内容不允许为空";
			
		} else if (code.contains("22.101")){
			des = "视频会议标题不能为空";
		} else if(code.contains("22.102")){
			des = "视频会议开始时间不能为空";
		} else if(code.contains("22.103")){
			des = "视频会议结束时间不能为空";
		} else if(code.contains("22.104")){
			des = "视频会议时间无效";
			
		//部门内有成员，不能删除
		} else if (code.contains("22.101")) {
			des = "部门内有成员，不能删除";
			
		}  else if (code.contains("91.101")){
			des = "视频会议标题不能为空";
		} else if (code.contains("91.102")){
			des = "视频会议用户创建失败";
		} else if (code.contains("91.103")){
			des = "视频会议创建失败";
		} else if (code.contains("91.104")){
			des = "视频会议删除失败";
		} else if (code.contains("91.105")){
			des = "视频会议用户无效";
		} else if (code.contains("91.106")){
			des = "视频会议已经开始";
		} else if (code.contains("91.107")){
			des = "视频会议已经结束";
		} else if (code.contains("91.108")){
			des = "视频会议系统繁忙";
		} else if (code.contains("100.102")) {
			des = "群组无权调用API";
		} else if (code.contains("100.103")) {
			des = "用户无权调用API";
		}
		
		// Returns a Chinese sentence, or the input code when nothing matched.
		return des;
	}
}
