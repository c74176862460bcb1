/*
 * Builds the invitation and introduction texts an app variant shares, then picks a display name
 * and theme color for whichever variant the QyesApp flags select. Three static maps are filled
 * once during class initialization, keyed by variant, and each getter reads only the "shangtan"
 * entry. The phone number and employee name are concatenated into the strings at that moment, so
 * later changes to them do not reach the stored texts. getStringByOldStr pads the introduction
 * texts through one shared static buffer, which must exist before the third static block runs.
 */
package com.daltavex.sns.util.base;

import android.content.Context;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 应用的一些文字变量
 */
public class AppConfigUtil {
	// 内容前补24个不换行空格，后补8个
	static char nbsp = '\u00a0';
	/**
	 * Reused by every getStringByOldStr call; it is declared above the static blocks so that it is
	 * already created when the third block calls getStringByOldStr during class initialization.
	 */
	static StringBuffer spaceBuffer = new StringBuffer();

	/**
	 * This map and the next two are written only in the static blocks below and read only through
	 * the "shangtan" key in the getters.
	 */
	private static Map<String, Object> wxmessageBody = new HashMap<String, Object>();
	private static Map<String, Object> dxmessageBody;
	private static Map<String, Object> appMessageBody;
	/**
	 * Value that getAppColor compares its style argument against.
	 */
	static final int TITLECOLOR = 1;

	// 静态初始化 传给微信的信息
	static {

		// QyesApp.getMyPhoneNumber() is evaluated here, once, when the class is first loaded, so
		// the stored text keeps whatever number was current then.
		wxmessageBody.put("shangtan", "我安装了商谈，想邀您一起谈事，快安装一个登录进来看看吧 http://www.appdownload.example/download_mobile，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		wxmessageBody.put("dlk_howfix", "我安装了好修手机版，想邀您一起谈事，快安装一个登录进来看看吧https://www.pgyer.com/dlk_howfix，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		wxmessageBody.put("dlk_weisha", "我安装了微纱，想邀您一起谈事，快安装一个登录进来看看吧https://www.pgyer.com/dlk_wstalk，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		wxmessageBody.put("dlk_xb", "我安装了鲜贝，想邀您一起谈事，快安装一个登录进来看看吧https://www.pgyer.com/dlk_xbdj，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		wxmessageBody.put("dlk_hq", "我安装了虹桥购，想邀您一起谈事，快安装一个登录进来看看吧http://www.pgyer.com/hqgo，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		wxmessageBody.put("dlk_hc", "我安装了幸福中国，想邀您一起谈事，快安装一个登录进来看看吧http://www.pgyer.com/happychina，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		wxmessageBody.put("dlk_heart", "我安装了心院，想邀您一起谈事，快安装一个登录进来看看吧http://www.pgyer.com/dlk_heart，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		wxmessageBody.put("dlk_sph", "我安装了商票行，想邀您一起谈事，快安装一个登录进来看看吧https://www.pgyer.com/dlk_sph，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		wxmessageBody.put("doulaikan", "我安装了都来看，想邀您一起谈事，快安装一个登录进来看看吧http://www.pgyer.com/dlk_3n，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		wxmessageBody.put("logistics", "我安装了商谈物流版，想邀您一起谈事，快安装一个登录进来看看吧 http://www.appdownload.example/download_mobile，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
        wxmessageBody.put("sjyj", "我安装了世界一家，想邀您一起谈事，快安装一个登录进来看看吧 http://www.appdownload.example/download_mobile，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
	}

	// 静态初始化 传给短信的信息
	static {
		// Each entry prefixes QyesApp.employeeName as it stands at class initialization; if it is
		// still null then, string concatenation writes the word "null" into the text.
		dxmessageBody = new HashMap<String, Object>();
		dxmessageBody.put("shangtan",
				QyesApp.employeeName
						+ "邀请您下载商谈，这是一款专业的事情沟通应用，适合你更亲的小伙伴。快安装一个登录进来看看吧http://www.appdownload.example/download_mobile ，记得在名片中搜索手机号(" + QyesApp.getMyPhoneNumber()
						+ ")");
		dxmessageBody.put("dlk_howfix", QyesApp.employeeName + "邀请您下载好修，快安装一个登录进来看看吧https://www.pgyer.com/dlk_howfix，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		dxmessageBody.put("dlk_weisha", QyesApp.employeeName + "邀请您下载微纱，快安装一个登录进来看看吧https://www.pgyer.com/dlk_wstalk，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		dxmessageBody.put("dlk_xb", QyesApp.employeeName + "邀请您下载鲜贝，快安装一个登录进来看看吧https://www.pgyer.com/dlk_xbdj，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		dxmessageBody.put("dlk_hq", QyesApp.employeeName + "邀请您下载虹桥购，快安装一个登录进来看看吧http://www.pgyer.com/hqgo，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		dxmessageBody.put("dlk_hc", QyesApp.employeeName + "邀请您下载幸福中国，快安装一个登录进来看看吧http://www.pgyer.com/happychina，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		dxmessageBody.put("dlk_heart", QyesApp.employeeName + "邀请您下载心院，快安装一个登录进来看看吧http://www.pgyer.com/dlk_heart，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		dxmessageBody.put("dlk_sph", QyesApp.employeeName + "邀请您下载商票行，快安装一个登录进来看看吧https://www.pgyer.com/dlk_sph，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		dxmessageBody.put("doulaikan", QyesApp.employeeName + "邀请您下载都来看，快安装一个登录进来看看吧http://www.pgyer.com/dlk_3n，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
		dxmessageBody.put("logistics", QyesApp.employeeName + "邀请您下载商谈物流版，快安装一个登录进来看看吧 http://www.appdownload.example/download_mobile，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
        dxmessageBody.put("sjyj", QyesApp.employeeName + "邀请您下载世界一家，快安装一个登录进来看看吧 http://www.appdownload.example/download_mobile，记得在名片中搜索我的手机号(" + QyesApp.getMyPhoneNumber() + ")加我为好友哦。");
	}

	// 静态初始化 传给app内部的信息
	static {
		// Unlike the other two maps, this one has no entries for "dlk_hq", "dlk_hc", "logistics"
		// or "sjyj".
		appMessageBody = new HashMap<String, Object>();
		appMessageBody
				.put("shangtan",
						getStringByOldStr(" 商谈Thing Talk是一款专注事情沟通的即时通讯应用，它可以帮助您实现：\n\n  \t对事情进行精确管理。商谈中，所有事情的沟通和处理情况都能一目了然，并有多种搜索方式可供灵活选择。\n\n \t摒弃繁琐的多团队管理。商谈中，每件事情的参与者可以根据具体需要灵活选择，沟通团队可以随时灵活组建。\n\n自定义、个性化的事情沟通方式。通过商谈可以设置多种自定义事情模版，例如日记、差旅、维修单、项目组、活动等等，满足不同人群的个性化常用需求。\n\n因此，我们有理由相信，商谈将成为您人生和事业管理的好帮手！\n"));

		appMessageBody
				.put("dlk_howfix",
						getStringByOldStr(" 好修是一款专注事情沟通的即时通讯应用，它可以帮助您实现：\n\n  \t对事情进行精确管理。好修中，所有事情的沟通和处理情况都能一目了然，并有多种搜索方式可供灵活选择。\n\n \t摒弃繁琐的多团队管理。商谈中，每件事情的参与者可以根据具体需要灵活选择，沟通团队可以随时灵活组建。\n\n自定义、个性化的事情沟通方式。通过好修可以设置多种自定义事情模版，例如日记、差旅、维修单、项目组、活动等等，满足不同人群的个性化常用需求。\n\n因此，我们有理由相信，好修将成为您人生和事业管理的好帮手！\n"));

		appMessageBody
				.put("dlk_weisha",
						getStringByOldStr(" 【微纱•移动互联网启示录】\n\n  \t企业是一个系统，移动互联网是企业新的操作系统。学习型组织的目的，是构建系统运作平台，创造系统就是制造参与，没有参与就没有体验，没有体验就无法连接系统价值。现在，一切取决于你如何参与？\n"));

		appMessageBody
				.put("dlk_xb",
						getStringByOldStr(" 鲜贝是一款专注事情沟通的即时通讯应用，它可以帮助您实现：\n\n  \t对事情进行精确管理。鲜贝中，所有事情的沟通和处理情况都能一目了然，并有多种搜索方式可供灵活选择。\n\n \t摒弃繁琐的多团队管理。鲜贝中，每件事情的参与者可以根据具体需要灵活选择，沟通团队可以随时灵活组建。\n\n自定义、个性化的事情沟通方式。通过鲜贝可以设置多种自定义事情模版，例如日记、差旅、维修单、项目组、活动等等，满足不同人群的个性化常用需求。\n\n因此，我们有理由相信，鲜贝将成为您人生和事业管理的好帮手！"));

		appMessageBody
				.put("dlk_heart",
						getStringByOldStr(" 心院是一款专注事情沟通的即时通讯应用，它可以帮助您实现：\n\n  \t对事情进行精确管理。心院中，所有事情的沟通和处理情况都能一目了然，并有多种搜索方式可供灵活选择。\n\n \t摒弃繁琐的多团队管理。商谈中，每件事情的参与者可以根据具体需要灵活选择，沟通团队可以随时灵活组建。\n\n自定义、个性化的事情沟通方式。通过心院可以设置多种自定义事情模版，例如日记、差旅、维修单、项目组、活动等等，满足不同人群的个性化常用需求。\n\n因此，我们有理由相信，心院将成为您人生和事业管理的好帮手！\n"));

		appMessageBody
				.put("dlk_sph",
						getStringByOldStr(" 商票行是一款专注事情沟通的即时通讯应用，它可以帮助您实现：\n\n  \t对事情进行精确管理。商票行中，所有事情的沟通和处理情况都能一目了然，并有多种搜索方式可供灵活选择。\n\n \t摒弃繁琐的多团队管理。商票行中，每件事情的参与者可以根据具体需要灵活选择，沟通团队可以随时灵活组建。\n\n自定义、个性化的事情沟通方式。通过商票行可以设置多种自定义事情模版，例如日记、差旅、维修单、项目组、活动等等，满足不同人群的个性化常用需求。\n\n因此，我们有理由相信，商票行将成为您人生和事业管理的好帮手！\n"));

		appMessageBody
				.put("doulaikan",
						getStringByOldStr(" 都来看是一款专注事情沟通的即时通讯应用，它可以帮助您实现：\n\n  \t对事情进行精确管理。都来看中，所有事情的沟通和处理情况都能一目了然，并有多种搜索方式可供灵活选择。\n\n \t摒弃繁琐的多团队管理。都来看中，每件事情的参与者可以根据具体需要灵活选择，沟通团队可以随时灵活组建。\n\n自定义、个性化的事情沟通方式。通过都来看可以设置多种自定义事情模版，例如日记、差旅、维修单、项目组、活动等等，满足不同人群的个性化常用需求。\n\n因此，我们有理由相信，都来看将成为您人生和事业管理的好帮手！\n"));
	}

	/**
	 * 获取传给微信的信息
	 * 
	 * @return
	 */
	public static String getwxmessageBody() {
		// The static block always puts this key, so the stored text is returned; the else branch
		// instead builds the text at call time with the current phone number.
		if (wxmessageBody.containsKey("shangtan")) {
			return wxmessageBody.get("shangtan").toString();
		} else {
			return  "我安装了商谈，想邀您一起谈事，快安装一个登录进来看看吧 "
					+ "http://www.appdownload.example/download_mobile" + "，记得在名片中搜索我的手机号("
					+ QyesApp.getMyPhoneNumber() + ")加我为好友哦。";
		}
	}

	/**
	 * 获取传给短信的信息
	 * 
	 * @return
	 */
	public static String getdxmessageBody() {
		// As with the wx map, the entry captured at class load wins over the freshly built
		// fallback text.
		if (dxmessageBody.containsKey("shangtan")) {
			return dxmessageBody.get("shangtan").toString();
		} else {
			return QyesApp.employeeName + "邀请您下载商谈，这是一款专业的事情沟通应用，适合你更亲的小伙伴。快安装一个登录进来看看吧"
					+ "http://www.appdownload.example/download_mobile" + " ，记得在名片中搜索手机号("
					+ QyesApp.getMyPhoneNumber() + ")";
		}
	}

	/**
	 * 获取App内部的信息
	 * 
	 * @return
	 */
	public static String getappMessageBody() {
		// The fallback here is invitation-style text rather than the padded introduction text
		// stored under this key.
		if (appMessageBody.containsKey("shangtan")) {
			return appMessageBody.get("shangtan").toString();
		} else {
			return (QyesApp.employeeName + "邀请您下载商谈"
					+ "，这是一款专业的事情沟通应用，适合你更亲的小伙伴。快安装一个登录进来看看吧"
					+ "http://www.appdownload.example/download_mobile" + " ，记得在名片中搜索手机号("
					+ QyesApp.getMyPhoneNumber() + ")");

		}
	}

	/**
	 * Wraps str in 24 leading and 8 trailing no-break spaces, so a 2-character input such as "ab"
	 * yields a 34-character string.
	 */
	public static String getStringByOldStr(String str) {
		// Clearing the length first discards the previous call's contents, since the buffer is
		// shared static state.
		spaceBuffer.setLength(0);
		for (int i = 0; i < 24; i++) {
			spaceBuffer.append(String.valueOf(nbsp));
		}
		spaceBuffer.append(str);
		for (int i = 0; i < 8; i++) {
			spaceBuffer.append(String.valueOf(nbsp));
		}
		// The returned String is a separate object, so later reuse of the buffer does not alter
		// it.
		return spaceBuffer.toString();
	}

	/**
	 * Chooses a name by the exact text of the default locale and the first variant flag that is
	 * true, or returns an empty string.
	 */
	public static String getAppName() {

		/**
		 * zh_CN=简体中文，zh_TW=繁體中文，en_GB=English
		 */

		String language = Locale.getDefault().toString();

		// Exact equality means locales such as "en_US", or ones with a script suffix, match none
		// of the three cases and fall through to the empty string.
		if (language.equals("zh_CN")) {
			// Flags are tested in a fixed order (HowFix, XianBei, ShangPiaoHang, WeiSha,
			// ShangTan), so if two were true the earlier one decides the name.
			if (QyesApp.isHowFix()) {
				return "好修";
			} else if (QyesApp.isXianBei()) {
				return "仙贝";
			} else if (QyesApp.isShangPiaoHang()) {
				return "商票";
			} else if (QyesApp.isWeiSha()) {
				return "微纱";
			} else if (QyesApp.isShangTan()) {
				return "商谈";
			}
		}

		// Reached when the language is not "zh_CN", or when it is but no flag was true; in that
		// second case this test and the "zh_TW" test both fail.
		if (language.equals("en_GB")) {
			if (QyesApp.isHowFix()) {
				return "HowFix";
			} else if (QyesApp.isXianBei()) {
				return "XianBei";
			} else if (QyesApp.isShangPiaoHang()) {
				return "ShangPiao";
			} else if (QyesApp.isWeiSha()) {
				return "wiyarn";
			} else if (QyesApp.isShangTan()) {
				return "Thingtalk";
			}
		}

		// Traditional-script spellings are returned for the WeiSha and ShangTan flags; the other
		// three names match the simplified branch except XianBei.
		if (language.equals("zh_TW")) {
			if (QyesApp.isHowFix()) {
				return "好修";
			} else if (QyesApp.isXianBei()) {
				return "鲜贝";
			} else if (QyesApp.isShangPiaoHang()) {
				return "商票";
			} else if (QyesApp.isWeiSha()) {
				return "微紗";
			} else if (QyesApp.isShangTan()) {
				return "商談";
			}
		}

		// Also returned when the locale matches but none of the five flags is true.
		return "";
	}

	/**
	 * Resolves a color resource from the first true flag among XianBei, ShangPiaoHang and WeiSha,
	 * with myorange for every other variant.
	 */
	public static int getAppColor(Context context, int style) {
		// Within each flag, both sides of the style test read the same resource, so passing
		// TITLECOLOR or any other int gives the same color.
		if (QyesApp.isXianBei())
			if (style == TITLECOLOR)
				return context.getResources().getColor(R.color.xianbeiicon);
			else
				return context.getResources().getColor(R.color.xianbeiicon);
		else if (QyesApp.isShangPiaoHang())
			if (style == TITLECOLOR)
				return context.getResources().getColor(R.color.shangpiaotitle);
			else
				return context.getResources().getColor(R.color.shangpiaotitle);
		else if (QyesApp.isWeiSha())
			if (style == TITLECOLOR)
				return context.getResources().getColor(R.color.weisha_color);
			else
				return context.getResources().getColor(R.color.weisha_color);
		else if (style == TITLECOLOR)
			return context.getResources().getColor(R.color.myorange);
		else
			return context.getResources().getColor(R.color.myorange);
	}

}
