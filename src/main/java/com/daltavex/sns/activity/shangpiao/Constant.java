package com.daltavex.sns.activity.shangpiao;

import com.daltavex.sns.activity.shangpiao.activity.base.BaseActivity;
import com.daltavex.sns.service.invoke.RequestInvokeHelper;

/**
 * 商票行常量
 */
public class Constant {

	/**
	 * 商票行 M 版页面地址。
	 * 基础地址取本账号的路由 "sc:app"（登录时保存），参数取当前账号的固定参数（mtn、loginId 等）。
	 * 每次用到时才按当前会话取，所以换账号登录后跟着变。
	 */
	public static class NetUrl {
		/** 首页 */
		public static String TRADE_HOME() { return BaseActivity.getBaseShangPiaoUrl() + "/trade/home"; }
		/** 提现 */
		public static String TRADE() { return BaseActivity.getBaseShangPiaoUrl() + "/trade/cash"; }
		/** 理财 */
		public static String TRADE_INVESTMENT() { return BaseActivity.getBaseShangPiaoUrl() + "/trade/investment"; }
		/** 通用参数：&mtn=..&loginId=..&mobile=true&versionID=..&custID=.. */
		public static String GEN_PARAM() { return RequestInvokeHelper.getSimpleFixedParams(); }
	}
}
