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
	 * 这些值在第一次用到 NetUrl 时（已登录之后）才取，所以不是编译期常量。
	 */
	public static class NetUrl {
		/** 首页 */
		public static final String TRADE_HOME = BaseActivity.getBaseShangPiaoUrl() + "/trade/home";
		/** 提现 */
		public static final String TRADE = BaseActivity.getBaseShangPiaoUrl() + "/trade/cash";
		/** 理财 */
		public static final String TRADE_INVESTMENT = BaseActivity.getBaseShangPiaoUrl() + "/trade/investment";
		/** 通用参数：&mtn=..&loginId=..&mobile=true&versionID=..&custID=.. */
		public static final String GEN_PARAM = RequestInvokeHelper.getSimpleFixedParams();
	}
}
