/*
 * Returns complete page URLs as strings for the caller to open; nothing is requested here. The two
 * trade pages read the "sc:app" route through AppRouteService, which needs an Android Context,
 * while the card-info URL is built on WebsiteServiceInvoker's server URL.
 */
package com.daltavex.sns.service.invoke;

import android.content.Context;

import com.daltavex.sns.db.AppRouteService;

public class ShangpiaoHangwebsiteServiceInvoker {

	/**
	 * 获取M版我的财富页面
	 */
	public static String getMyFortuneURL(Context context) {
		AppRouteService routeService = new AppRouteService(context);
		String baseStr = routeService.getRoute("sc:app");
		return  baseStr + "/rs/b?_s=trade&_m=myFortune" 
				+ RequestInvokeHelper.getSimpleFixedParams()
				+ "&_vt=shangtan";
	}
	
	/**
	 * 获取M版我的投资页面
	 */
    public static String getMyInvestURL(Context context) {
		AppRouteService routeService = new AppRouteService(context);
		String baseStr = routeService.getRoute("sc:app");
		return  baseStr + "/rs/b?_s=trade&_m=myInvest" 
				+ RequestInvokeHelper.getSimpleFixedParams()
				+ "&_vt=shangtan";

	}
    
    /**
     * 获取用户商拍号信息
     */
    public static String getUserCardInfoURL(String fLoginId, String fQyescode) {
    	// fQyescode is added only when it is non-null and non-empty: null or "" adds nothing,
    	// while "abc" adds "&fQyescode=abc".
    	String cp = "";
    	if(fQyescode != null && !"".equals(fQyescode)) {
    		cp = "&fQyescode=" + fQyescode;
    	}
    	StringBuffer url = new StringBuffer(WebsiteServiceInvoker.getWebsiteServerURL());
		// fLoginId is written with no check, so a null id appears as "fLoginId=null".
		url.append("/" + WebsiteServiceInvoker.getBaseStr()
			    + "?_s=user&_m=getUserCardInfo&fLoginId="+ fLoginId + cp
			    + RequestInvokeHelper.getSimpleFixedParams());
        return url.toString();
    }
}
