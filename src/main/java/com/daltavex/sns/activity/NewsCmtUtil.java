/*
 * Builds chat-style comment rows for NewsDetailActivity and ShangquanCmtActivity, and drives the
 * share popup those screens open on long press. buildCmt reads the host activity's fields: the
 * comment key list, the container layout, the picture list and the status constants. It splits a
 * comment with several parts into one row per part through recursive calls, drops duplicates, then
 * fills an inflated left or right bubble with text, emotion, alarm, location, picture, audio or
 * file content and inserts it under a date header. Long presses go through textViewOnLongClick to
 * popupShareWindow, which branches to system share intents, download-then-share, save-to-local,
 * article forwarding, email and SMS. setSelectedEmotion fills the host's emotion pager from the
 * static resource tables, whose [page][slot] layout buildCmt also uses to decode emotion comments.
 */
package com.daltavex.sns.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.adapter.EmotionGridViewAdapter;
import com.daltavex.sns.adapter.EmotionViewPagerAdapter;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.CompatibleUtil;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no instance state; screen state is reached only by
 * casting the Activity argument to one of the host classes.
 */
@SuppressLint("NewApi")
public class NewsCmtUtil {

	/**
	 * Share types passed to popupShareWindow. That method compares the literal strings "text",
	 * "file", "thing" and "tuwen", so changing a value here does not change its matching.
	 */
	public static final String SHARE_TYPE_TEXT = "text";
	public static final String SHARE_TYPE_FILE = "file";
	public static final String SHARE_TYPE_THING = "thing";
	public static final String SHARE_TYPE_TUWEN = "tuwen";
	public static int[][] imageIdsOfMT = new int[][] {
			// 第一版面
			new int[] { R.drawable.mt_amative, R.drawable.mt_angry, R.drawable.mt_asleep, R.drawable.mt_bother,
					R.drawable.mt_cry, R.drawable.mt_despise, R.drawable.mt_faint, R.drawable.mt_grin },
			// 第二版面
			new int[] { R.drawable.mt_happy, R.drawable.mt_impatient, R.drawable.mt_laugh, R.drawable.mt_painful,
					R.drawable.mt_pleasantsuprise, R.drawable.mt_puzzled, R.drawable.mt_rage, R.drawable.mt_sad },
			// 第三版面
			new int[] { R.drawable.mt_scared, R.drawable.mt_shy, R.drawable.mt_sorry, R.drawable.mt_strive

			} };
	public static int[][] imageIdsOfYellow = new int[][] {
			// 第一版面
			new int[] { R.drawable.yellow_01, R.drawable.yellow_02, R.drawable.yellow_03, R.drawable.yellow_04,
					R.drawable.yellow_05, R.drawable.yellow_06, R.drawable.yellow_07, R.drawable.yellow_08 },
			// 第二版面
			new int[] { R.drawable.yellow_09, R.drawable.yellow_10, R.drawable.yellow_11, R.drawable.yellow_12,
					R.drawable.yellow_13, R.drawable.yellow_14, R.drawable.yellow_15, R.drawable.yellow_16 },
			// 第三版面
			new int[] { R.drawable.yellow_17, R.drawable.yellow_18, R.drawable.yellow_19, R.drawable.yellow_20,
					R.drawable.yellow_21, R.drawable.yellow_22, R.drawable.yellow_23, R.drawable.yellow_24 },
			// 第四版面
			new int[] { R.drawable.yellow_25, R.drawable.yellow_26, R.drawable.yellow_27, R.drawable.yellow_28,
					R.drawable.yellow_29, R.drawable.yellow_30, R.drawable.yellow_31, R.drawable.yellow_32 }

	};
	public static int[][] imageIdsOfBlue = new int[][] {
			// 第一版面
			new int[] { R.drawable.blue_01, R.drawable.blue_02, R.drawable.blue_03, R.drawable.blue_04,
					R.drawable.blue_05, R.drawable.blue_06, R.drawable.blue_07, R.drawable.blue_08 },
			// 第二版面
			new int[] { R.drawable.blue_09, R.drawable.blue_10, R.drawable.blue_11, R.drawable.blue_12,
					R.drawable.blue_13, R.drawable.blue_14, R.drawable.blue_15, R.drawable.blue_16 },
			// 第三版面
			new int[] { R.drawable.blue_17, R.drawable.blue_18, R.drawable.blue_19, R.drawable.blue_20,
					R.drawable.blue_21, R.drawable.blue_22, R.drawable.blue_23, R.drawable.blue_24 },
			// 第四版面
			new int[] { R.drawable.blue_25, R.drawable.blue_26, R.drawable.blue_27, R.drawable.blue_28,
					R.drawable.blue_29, R.drawable.blue_30, R.drawable.blue_31, R.drawable.blue_32 }

	};
	public static int[][] imageIdsOfQP = new int[][] {
			// 第一版面
			new int[] { R.drawable.qp_anger, R.drawable.qp_burn, R.drawable.qp_confused, R.drawable.qp_cool,
					R.drawable.qp_fire, R.drawable.qp_grimace, R.drawable.qp_love, R.drawable.qp_miao },
			// 第二版面
			new int[] { R.drawable.qp_prettiness, R.drawable.qp_cry, R.drawable.qp_question, R.drawable.qp_shout,
					R.drawable.qp_slobber, R.drawable.qp_smile, R.drawable.qp_spook, R.drawable.qp_startle },
			// 第三版面
			new int[] { R.drawable.qp_surprise, R.drawable.qp_sweat, R.drawable.qp_thirst, R.drawable.qp_vomit

			} };

	/**
	 * Builds one comment row, adds it to the host's linearLayout and returns it. Returns null when
	 * the comment was split into several rows, was already shown, or names a local file that is
	 * missing or empty. path is null, the local file of an unsent comment, or the marker "attas:i"
	 * set by the split below. cmt_position -1 appends the row; any other value inserts it at that
	 * index. createTime must be decimal milliseconds, since it is parsed with Long.parseLong.
	 */
	public static LinearLayout buildCmt(final String createUser, final String companycode, final String username,
			String summary, String attach, String createTime, final long mid, final String path, int cmt_position,
			Object location, String seconds, String status, String cmtId, String cmtType, final Activity activity,
			String name_ver, String avatar_ver, String article) throws JSONException {

		List<String> cmtList;
		String dateStr;
		LinearLayout linearLayout;
		final String CMT_STATUS_FAILED;
		final String CMT_STATUS_SENDING;
		EditText remarkEditText;
		Map<String, String> newsMap;
		List<String> picList;
		List<ImageView> imgList;
		// Classes are compared by their name strings, so a subclass of NewsDetailActivity takes
		// the else branch. Any activity that is not NewsDetailActivity is cast to
		// ShangquanCmtActivity, and that cast throws for any other type.
		if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
			cmtList = ((NewsDetailActivity) activity).cmtList;
			dateStr = ((NewsDetailActivity) activity).dateStr;
			linearLayout = ((NewsDetailActivity) activity).linearLayout;
			CMT_STATUS_FAILED = ((NewsDetailActivity) activity).CMT_STATUS_FAILED;
			CMT_STATUS_SENDING = ((NewsDetailActivity) activity).CMT_STATUS_SENDING;
			remarkEditText = ((NewsDetailActivity) activity).remarkEditText;
			newsMap = ((NewsDetailActivity) activity).newsMap;
			picList = ((NewsDetailActivity) activity).picList;
			imgList = ((NewsDetailActivity) activity).distroyImgs;
		} else {
			cmtList = ((ShangquanCmtActivity) activity).cmtList;
			dateStr = ((ShangquanCmtActivity) activity).dateStr;
			linearLayout = ((ShangquanCmtActivity) activity).linearLayout;
			CMT_STATUS_FAILED = ((ShangquanCmtActivity) activity).CMT_STATUS_FAILED;
			CMT_STATUS_SENDING = ((ShangquanCmtActivity) activity).CMT_STATUS_SENDING;
			remarkEditText = ((ShangquanCmtActivity) activity).remarkEditText;
			// ShangquanCmtActivity has no newsMap, so a one-entry map supplies the serverCode that
			// is later passed to the download and share calls.
			newsMap = new HashMap<String, String>();
			newsMap.put("serverCode", "默认值");
			picList = ((ShangquanCmtActivity) activity).picList;
			imgList = ((ShangquanCmtActivity) activity).distroyImgs;
		}
		// Final copies so the anonymous listeners created below can capture the host's lists.
		final List<String> picList_ = picList;
		final List<ImageView> distroyImgs = imgList;
		// Turns false once a server picture attachment is shown, which keeps the local-image
		// branch from adding the same picture to picList a second time.
		boolean addPicUrl = true;
		JSONArray attachArr = null;
		int cnt1 = 1;
		// cnt1 counts a real text part. A blank summary, or one of the placeholders "[picture]",
		// "[voice]" or "[file]", means the message carries only attachments.
		if (attach != null && !attach.trim().equals("") && !"[]".equals(attach.trim())) {
			// 有附件
			if (!Utils.isEmpty(summary) && !summary.equals("[picture]") && !summary.equals("[voice]")
					&& !summary.equals("[file]")) {
				cnt1 = 1;
			} else {
				cnt1 = 0; // 只有文件
			}
			attachArr = new JSONArray(attach);
			int cnt2 = attachArr == null ? 0 : attachArr.length();
			// 文本与附件总数大于1 则展开多条消息 如果只有一条 到文件部分处理
			if (cnt1 + cnt2 > 1) {
				if (cnt1 > 0) {
					NewsCmtUtil.buildCmt(createUser, companycode, username, summary, null, createTime, mid, path,
							cmt_position, location, seconds, status, cmtId, cmtType, activity, name_ver, avatar_ver,
							article);
				}
				final String finalCmtprefix = "";
				for (int i = 0; i < cnt2; i++) {
					JSONObject fileJsonObj = attachArr.getJSONObject(i);
					// Each part is rewrapped as a one-element array, so the nested call sees cnt2
					// = 1 and does not split again. The distinct "attas:i" path keeps each part's
					// duplicate key unique and makes the local-file branch skip it.
					NewsCmtUtil.buildCmt(createUser, companycode, username, finalCmtprefix,
							new JSONArray().put(fileJsonObj).toString(), createTime, mid, "attas:" + i, cmt_position,
							location, seconds, status, cmtId, cmtType, activity, name_ver, avatar_ver, article);
				}
				return null;
			}
		}
		// A trailing "~~##" marker is removed, then one trailing comma; "abc,~~##" becomes "abc".
		if (summary != null && summary.endsWith("~~##")) {
			summary = summary.substring(0, summary.length() - 4);
			if (summary.endsWith(",")) {
				summary = summary.substring(0, summary.length() - 1);
			}
		}
		// Duplicate key made of user, summary, time, mid and path. The list is shared with the
		// host activity and locked, so two concurrent builders cannot both add the same comment.
		// The key is recorded before the later early returns, so a comment rejected there is not
		// built again.
		String cmtStr = createUser + summary + createTime + mid + path;
		synchronized (cmtList) {
			if (cmtList.contains(cmtStr)) {
				return null;
			} else {
				cmtList.add(cmtStr);
			}
		}
		final LinearLayout layout;
		// A date header is needed only when the day differs from dateStr. The tag lookup stops a
		// second header from being added for a day already in the container.
		String tempDate = TimeUtils.long2DateStr(Long.parseLong(createTime), activity);
		if (!tempDate.equals(dateStr)) {
			dateStr = tempDate;

			View timeView = linearLayout.findViewWithTag("time:" + dateStr);
			if (timeView == null) {
				TextView dateTextView = new TextView(activity);
				dateTextView.setBackgroundResource(R.drawable.gray_border);
				dateTextView.setText(dateStr);
				// When appending, the header goes at the end. When inserting, it goes at index 0
				// on ShangquanCmtActivity and at index 2 on other hosts.
				if (cmt_position == -1) {
					linearLayout.addView(dateTextView);
				} else {
					if (activity.getClass().toString().equals(ShangquanCmtActivity.class.toString())) {
						linearLayout.addView(dateTextView, 0);
					} else {
						linearLayout.addView(dateTextView, 2);
					}
				}
				dateTextView.setTag("time:" + dateStr);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.setMargins(0, 20, 0, 5);
				dateTextView.setLayoutParams(params);
				dateTextView.setTextColor(Color.parseColor("#808080"));
				dateTextView.setPadding(5, 5, 5, 5);
				dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}
		}

		// Comments by the signed-in account use the right-aligned bubble layout; other users get
		// the left one.
		if (createUser.equals(QyesApp.curAccount)) {
			layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.cmt_right, null);
		} else {
			layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.cmt_left, null);
		}
		final LinearLayout item_layout = layout;
		String fSummary = summary;
		final String username_cmt;

		// Failed comments get an error marker only on NewsDetailActivity. A comment that is still
		// sending shows a looping loading animation in place of its time text.
		if (status.equals(CMT_STATUS_FAILED)) { // 发送失败
			if (NewsDetailActivity.class.toString().equals(activity.getClass().toString())) {
				((NewsDetailActivity) activity).setCmtError(item_layout, path, seconds, cmtId, fSummary,
						location == null ? "" : location.toString(), cmtType);
			}
		} else if (status.equals(CMT_STATUS_SENDING)) { // 发送中
			ImageView statusImg = (ImageView) item_layout.findViewById(R.id.send_status);
			statusImg.setBackgroundResource(R.anim.animation_loading);
			statusImg.setVisibility(View.VISIBLE);

			// The cast works because the background was just set from an animation resource;
			// start() runs its frame loop.
			AnimationDrawable drawable = (AnimationDrawable) statusImg.getBackground();
			drawable.start();
			item_layout.findViewById(R.id.time).setVisibility(View.GONE);
		}

		final ImageView header_img_cmt = (ImageView) item_layout.findViewById(R.id.img);

		header_img_cmt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A row whose user and company code are both "system" opens no card on tap.
				if (createUser != null && "system".equals(createUser) && companycode != null
						&& "system".equals(companycode)) {
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("accountId", createUser);

				if (!createUser.equals(QyesApp.curAccount)) {
					intent.putExtra("showMore", "yes");
					intent.putExtra("showFavBtn", "yes");
				}
				intent.setClass(activity, BizcardShowActivity.class);
				intent.putExtra("fLoginId", createUser);
				intent.putExtra("fQyescode", companycode);

				intent.putExtra("bizcard_type", "person_bizcard");
				// tQyescode is added only when the root message id has its last "-" at index 3, as
				// in "abc-123".
				if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())
						&& ((NewsDetailActivity) activity).rootMsgIdetity.lastIndexOf("-") == 3) {
					intent.putExtra("tQyescode", ((NewsDetailActivity) activity).serverCode);
				}
				activity.startActivity(intent);
			}
		});
		EditText text;
		username_cmt = "" + username;
		text = remarkEditText;
		// Long pressing the avatar appends "@name" to the remark box. It uses the raw username,
		// not the shortened display name computed further down.
		header_img_cmt.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// 群讨论用户名
				if (text != null) {
					text.append("@" + username_cmt);
				}
				return true;
			}
		});

		// Utils.replaceEmotionalChars rewrites emotion codes, and newlines become <br/> so that
		// Html.fromHtml keeps the line breaks.
		String summary_cmt = Utils.replaceEmotionalChars(summary);
		summary_cmt = summary_cmt.replace("\n", "<br/>");

		final TextView smryTextView = (TextView) item_layout.findViewById(R.id.summary);
		textViewOnLongClick(smryTextView, activity);
		final TextView nameTextView = (TextView) item_layout.findViewById(R.id.name);

		final ImageView emotionImageView = (ImageView) item_layout.findViewById(R.id.cmtEmotionImageView);
		final LinearLayout bubbleLayout = (LinearLayout) item_layout.findViewById(R.id.cmtBubbleLayout);

		// 位置Layout
		final LinearLayout locationLayout = (LinearLayout) item_layout.findViewById(R.id.cmtLocationLayout);
		LinearLayout alarmLayout = (LinearLayout) item_layout.findViewById(R.id.alarmLayout);
		final TextView locationText = (TextView) item_layout.findViewById(R.id.cmtLocationText);

		// A location replaces the text part. The string "null" counts as no location, just like
		// null or an empty string.
		if (location == null || "".equals(location) || "null".equals(location)) {

			// A non-blank article hides the text and shows an article card through
			// ShangquanActivity.showTuWenLayout.
			if (article != null && !"".equals(article.trim())) {
				smryTextView.setVisibility(View.GONE);
				LinearLayout articleLayout = (LinearLayout) item_layout.findViewById(R.id.articleLayout);
				ShangquanActivity.showTuWenLayout(article, articleLayout, activity);
			} else if (summary != null && !"".equals(summary) && !summary.equals("null") && !summary.equals("[picture]")
					&& !summary.equals("[voice]") && !summary.equals("[file]")) {
				smryTextView.setVisibility(View.VISIBLE);
				// 此处正在处理表情
				if (summary_cmt.contains("#@")) {
					try {
						int imageId = 0;
						String emotionStr = summary.substring(2);
						String[] temps = emotionStr.split(",");
						int row = Integer.parseInt(temps[1]);
						int col = Integer.parseInt(temps[2]);
						if (temps[0].equals("qp")) {
							imageId = imageIdsOfQP[row][col];
						} else if (temps[0].equals("yellow")) {
							imageId = imageIdsOfYellow[row][col];
						} else if (temps[0].equals("blue")) {
							imageId = imageIdsOfBlue[row][col];
						} else if (temps[0].equals("mt")) {
							imageId = imageIdsOfMT[row][col];
						}
						emotionImageView.setVisibility(View.VISIBLE);
						bubbleLayout.setVisibility(View.GONE);
						emotionImageView.setImageResource(imageId);
					} catch (Exception e1) {
						smryTextView.setText(Html.fromHtml(summary_cmt, createImageGetter(activity), null));
					}
				} else if (isAlarmSummary(summary_cmt)) {
					// 解析闹钟格式 显示闹钟
					smryTextView.setVisibility(View.GONE);
					alarmLayout.setVisibility(View.VISIBLE);
					// An alarm summary is "date time,content". The part before the comma is split
					// on its space into a date and a time shown separately, and the part after the
					// comma is shown as the content.
					String dateString = summary_cmt.split(",")[0];
					((TextView) alarmLayout.findViewById(R.id.alarmTimeTextView)).setText(dateString.split(" ")[1]);
					((TextView) alarmLayout.findViewById(R.id.alarmDateTextView)).setText(dateString.split(" ")[0]);
					((TextView) alarmLayout.findViewById(R.id.alarmContentTextView)).setText(summary_cmt.split(",")[1]);
					textViewOnLongClick((TextView) alarmLayout.findViewById(R.id.alarmTimeTextView), activity);
					textViewOnLongClick((TextView) alarmLayout.findViewById(R.id.alarmDateTextView), activity);
					textViewOnLongClick((TextView) alarmLayout.findViewById(R.id.alarmContentTextView), activity);
				} else {
					smryTextView.setText(Html.fromHtml(summary_cmt, createImageGetter(activity), null));
				}
			} else {
				smryTextView.setVisibility(View.GONE);
			}
		} else {
			smryTextView.setVisibility(View.GONE);
			locationLayout.setVisibility(View.VISIBLE);
			// The first element of parseLocationValue is shown. The full raw value is kept in the
			// tag so both click handlers pass it on unchanged.
			String[] locationResult = WidgetUtil.parseLocationValue(String.valueOf(location));
			locationText.setText(locationResult[0]);
			locationText.setTag(String.valueOf(location));

			locationLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					String address = String.valueOf(locationText.getTag());
					// When QyesApp.american is set, LocateAddressActivity is started. Otherwise
					// AMapActivity is started for a result with request code 1000, which comes
					// back to the host activity.
					if (QyesApp.american) {
						Intent intent = new Intent(activity, LocateAddressActivity.class);
						intent.putExtra("address", address);
						activity.startActivity(intent);
					} else {
						Intent intent = new Intent(activity, AMapActivity.class);
						intent.putExtra("address", address);
						activity.startActivityForResult(intent, 1000);
					}
				}
			});

			locationText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					String address = locationText.getTag().toString();
					if (QyesApp.american) {
						Intent intent = new Intent(activity, LocateAddressActivity.class);
						intent.putExtra("address", address);
						activity.startActivity(intent);
					} else {
						Intent intent = new Intent(activity, AMapActivity.class);
						intent.putExtra("address", address);
						activity.startActivityForResult(intent, 1000);
					}
				}
			});

			textViewOnLongClick(locationText, activity);
		}

		String username_cmt1 = username;

		// The display name is cut at the first "<" and then to four characters, so "Alexander<x>"
		// becomes "Alex". When both name_ver and avatar_ver are non-null, CacheUtil.getNameCache
		// supplies the name instead, and a memoCache entry for the user overrides both.
		if (username_cmt1.contains("<")) {
			username_cmt1 = username_cmt1.substring(0, username_cmt1.indexOf("<"));
		}

		username_cmt1 = username_cmt1.length() > 4 ? username_cmt1.substring(0, 4) : username_cmt1;
		String ret = null;
		if (name_ver != null && avatar_ver != null) {
			ret = CacheUtil.getNameCache(createUser, name_ver, username_cmt1, avatar_ver, companycode, activity);
			username_cmt1 = ret;
		}
		// The avatar loads asynchronously at 50 by 50, with the default head image shown while
		// loading and on failure.
		FinalBitmap fb_cmt = FinalBitmap.create(activity, QyesApp.getCacheDir(), 2097152, 20971520, 2);
		fb_cmt.configLoadfailImage(R.drawable.myhead);
		fb_cmt.configLoadingImage(R.drawable.myhead);

		fb_cmt.display(header_img_cmt, ApplicationFileServiceInvoker.getUserHeadIconSmall(companycode, createUser), 50,
				50);
		nameTextView.setText(username_cmt1);

		if (QyesApp.memoCache.get(createUser) != null) {
			nameTextView.setText(QyesApp.memoCache.get(createUser));
		}
		textViewOnLongClick(nameTextView, activity);

		final LinearLayout attchLayout = (LinearLayout) item_layout.findViewById(R.id.cmt_attachLayout);

		// Only element 0 is read, because the split above sends a multi-part message through
		// separate calls, each with a one-element array. The path, name and type keys must exist,
		// or JSONException propagates out of buildCmt.
		if (attachArr != null) {
			final JSONObject fileJsonObj = attachArr.getJSONObject(0);
			final String fileName = fileJsonObj.getString("path");
			final String displayName = fileJsonObj.getString("name");
			final String localName = localFileName(displayName);
			String type = fileJsonObj.getString("type");
			// Type "1" is a picture. The "_middle" variant is displayed, and the full image URL
			// goes into the tag for the host's click handler. The URL base comes from
			// ApplicationFileServiceInvoker with companycode on NewsDetailActivity and from
			// WebsiteFileServiceInvoker on other hosts.
			if ("1".equals(type)) {
				final ImageView pictureImg = (ImageView) item_layout.findViewById(R.id.attachimg);
				pictureImg.setVisibility(View.VISIBLE);
				// The bubble background is cleared so the picture is drawn without the chat
				// bubble.
				CompatibleUtil.setBackGround(item_layout.findViewById(R.id.cmtBubbleLayout), null);
				FinalBitmap fb_pic = FinalBitmap.create(activity, QyesApp.getCacheDir(), 2097152, 20971520, 2);
				fb_pic.configLoadfailImage(R.drawable.faild);
				fb_pic.configLoadingImage(R.drawable.loading1);
				int i = fileName.lastIndexOf('.');
				String pictureUrl_middle = null;
				final String pictureUrl;
				// The variant name is built around the last dot, so "img/a.jpg" gives
				// "img/a_middle.jpg". The stored path must contain a dot for this substring to
				// work.
				String name = fileName.substring(0, i) + "_middle" + fileName.substring(i);

				if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
					pictureUrl_middle = ApplicationFileServiceInvoker.getImagePath(companycode, name);
					pictureUrl = ApplicationFileServiceInvoker.getImagePath(companycode, fileName);
				} else {
					pictureUrl_middle = WebsiteFileServiceInvoker.getImagePath(name);
					pictureUrl = WebsiteFileServiceInvoker.getImagePath(fileName);
				}

				fb_pic.display(pictureImg, pictureUrl_middle, 1000, 1000);

				pictureImg.setClickable(true);
				pictureImg.setTag(pictureUrl);

				if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
					pictureImg.setOnClickListener((NewsDetailActivity) activity);
				} else {
					pictureImg.setOnClickListener((ShangquanCmtActivity) activity);
				}
				final Map<String, String> map = newsMap;
				pictureImg.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						// Long press shares the picture only when it has a fileNum. The local
						// target is downloads/<account>/share/<fileNum segment>/<localName>, and
						// shareFileWithOtherApps downloads the file there if it is absent. If the
						// directory is missing and cannot be created, nothing happens.
						if (fileJsonObj.has("fileNum")) {
							try {
								String dir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
										+ QyesApp.curAccount + File.separator + "share" + File.separator
										+ localFileName(fileJsonObj.getString("fileNum"));
								if (!new File(dir).exists()) {
									if (new File(dir).mkdirs()) {
										popupShareWindow(dir + File.separator + localName, SHARE_TYPE_FILE,
												fileJsonObj.getString("fileNum"), map.get("serverCode"), activity, false);
									}
								} else {
									popupShareWindow(dir + File.separator + localName, SHARE_TYPE_FILE,
											fileJsonObj.getString("fileNum"), map.get("serverCode"), activity, false);

								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return true;
					}
				});
				// The full-size URL joins the host's picture list, and addPicUrl turns off so the
				// local-image branch does not add it again.
				picList_.add(pictureUrl);
				addPicUrl = false;
			} else if (displayName.endsWith(".amr")) {
				int timeLong = 1;
				try {
					timeLong = Double.valueOf(Double.parseDouble(fileJsonObj.getString("timeLong"))).intValue();
				} catch (Exception e1) {
					Log.e("buildCmt", e1.getMessage());
				}
				if (timeLong == -1) {
					timeLong = 1;
				}
				ImageButton audioBtn = (ImageButton) item_layout.findViewById(R.id.audioBtn);
				LinearLayout audioLayout = (LinearLayout) audioBtn.getParent();
				audioBtn.setVisibility(View.VISIBLE);
				audioLayout.setVisibility(View.VISIBLE);
				((TextView) audioLayout.findViewById(R.id.cmt_seconds)).setText("" + timeLong + "\"");
				// 按语音时长设置气泡宽度
				padding: {
					// The bubble widens with length by padding the side away from the speaker: 150
					// pixels at 50 seconds or more, then 120, 90, 60 and 30 at the 40, 30, 20 and
					// 10 second steps. Under 10 seconds the inflated padding is kept. Example: 45
					// seconds gives 120. Each break leaves the labelled block at the first
					// matching step.
					if (timeLong >= 50) {
						if (createUser.equals(QyesApp.curAccount)) {
							audioLayout.setPadding(150, 0, 0, 0);
							break padding;
						} else {
							audioLayout.setPadding(0, 0, 150, 0);
							break padding;
						}
					}

					if (timeLong >= 40) {
						if (createUser.equals(QyesApp.curAccount)) {
							audioLayout.setPadding(120, 0, 0, 0);
							break padding;
						} else {
							audioLayout.setPadding(0, 0, 120, 0);
							break padding;
						}
					}

					if (timeLong >= 30) {
						if (createUser.equals(QyesApp.curAccount)) {
							audioLayout.setPadding(90, 0, 0, 0);
							break padding;
						} else {
							audioLayout.setPadding(0, 0, 90, 0);
							break padding;
						}
					}

					if (timeLong >= 20) {
						if (createUser.equals(QyesApp.curAccount)) {
							audioLayout.setPadding(60, 0, 0, 0);
							break padding;
						} else {
							audioLayout.setPadding(0, 0, 60, 0);
							break padding;
						}
					}

					if (timeLong >= 10) {
						if (createUser.equals(QyesApp.curAccount)) {
							audioLayout.setPadding(30, 0, 0, 0);
							break padding;
						} else {
							audioLayout.setPadding(0, 0, 30, 0);
							break padding;
						}
					}
				}
				
				String filename = localName;
				// The cached voice file lives at audio/<account>/<localName>. If it is absent, the
				// fileNum, local name, button and serverCode are passed to Utils.downloadAmr.
				String audioPath = QyesApp.getAppDir()+File.separator+"audio"+File.separator+QyesApp.curAccount+File.separator+filename;
				File f =new File(audioPath); 
				if(f.exists()){
					Utils.bindAudioPlayer(audioBtn, f.getAbsolutePath(), activity);
				}else{
					File f1 = new File(audioPath);
					if(f1.exists()){
						Utils.bindAudioPlayer(audioBtn, f1.getAbsolutePath(), activity);
					}else{
						if (!fileJsonObj.has("fileNum")){
							if (QyesApp.debug) {
								Toast.makeText(activity, "回复  附件  fileName=" + filename + ",path" + fileName + ",没有fileNum", Toast.LENGTH_SHORT).show();
							}
						}else{
							String fileNum = fileJsonObj.getString("fileNum");
							Utils.downloadAmr(fileNum, filename, audioBtn, activity, newsMap.get("serverCode"));
						}
					}
				}
			} else {
				// Any other attachment shows a file card, with a type icon chosen from the display
				// name.
				attchLayout.setVisibility(View.VISIBLE);
				((ImageView) attchLayout.findViewById(R.id.file_type_img))
						.setImageResource(Utils.getFileTypeImg(displayName));
				((TextView) attchLayout.findViewById(R.id.filename)).setText(displayName);

				// An attachSize ending in KB or MB is shown as it is. A plain byte count is
				// divided by 1000, so "2048" shows "2.048KB"; text that will not parse is shown
				// unchanged.
				if (fileJsonObj.has("attachSize")) {
					String size = fileJsonObj.getString("attachSize");
					if (!size.endsWith("KB") && !size.endsWith("MB")) {
						try {
							size = "" + Long.parseLong(size) / 1000.0 + "KB";
						} catch (NumberFormatException e) {
						}
					}
					((TextView) attchLayout.findViewById(R.id.size)).setText(size);
				} else {
					((TextView) attchLayout.findViewById(R.id.size)).setText(R.string.unknown);
				}
				final ProgressBar progressBar = (ProgressBar) attchLayout.findViewById(R.id.progress);
				// A downloaded copy is named <fileNum>_<localName> under downloads/<account>. If
				// that file exists, the status reads downloaded and the progress bar is hidden.
				if (new File(QyesApp.getAppDir() + File.separator + "downloads" 
						+ File.separator + QyesApp.curAccount + File.separator
						+ localFileName(fileJsonObj.optString("fileNum")) + "_" + localName).exists()) {
					((TextView) attchLayout.findViewById(R.id.status)).setText(R.string.downloaded);
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					((TextView) attchLayout.findViewById(R.id.status)).setText(R.string.not_download);
				}
				final Map<String, String> map = newsMap;
				// Click opens the downloaded copy if it exists. Otherwise it starts
				// Utils.downloadAttachment under the same local name, driving this card's progress
				// bar.
				attchLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String path;
						try {
							path = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
									+ QyesApp.curAccount + File.separator
									+ localFileName(fileJsonObj.getString("fileNum")) + "_" 
									+ localName;
							if (new File(path).exists()) {
								Utils.openFile(path, activity);
							} else {
								if (!fileJsonObj.has("fileNum")) {
									if (QyesApp.debug) {
										Toast.makeText(activity,
												"回复  附件  fileName=" + displayName + ",path" + fileName + ",没有fileNum", Toast.LENGTH_SHORT)
												.show();
									}
								} else {
									try {
										String fileNum = fileJsonObj.getString("fileNum");
										Utils.downloadAttachment(fileNum, localName, activity, progressBar,
												map.get("serverCode"));
									} catch (JSONException e) {
										Log.e("buildCmt", e.getMessage());
										if (QyesApp.debug)
											Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
									}

								}
							}
						} catch (JSONException e1) {
						}
					}
				});
				// Long press builds the same share-directory path as the picture case and opens
				// the share popup for it.
				attchLayout.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						if (fileJsonObj.has("fileNum")) {
							try {
								String dir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
										+ QyesApp.curAccount + File.separator + "share" + File.separator
										+ localFileName(fileJsonObj.getString("fileNum"));
								if (!new File(dir).exists()) {
									if (new File(dir).mkdirs()) {

										popupShareWindow(dir + File.separator + localName,
												SHARE_TYPE_FILE, fileJsonObj.getString("fileNum"),
												map.get("serverCode"), activity, false);

									}
								} else {
									popupShareWindow(dir + File.separator + localName, SHARE_TYPE_FILE,
											fileJsonObj.getString("fileNum"), map.get("serverCode"), activity, false);

								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return true;
					}
				});
			}
		}
		// 本地图片或音频
		if (path != null && !path.startsWith("attas:")) {
			File file = new File(path);
			if (!file.exists())
				return null;
			// 本地图片

			if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".png")
					|| path.toLowerCase().endsWith(".gif") || path.toLowerCase().endsWith(".jpeg")) {
				ImageView pictureImg = (ImageView) item_layout.findViewById(R.id.attachimg);
				// A zero-length image file is deleted and no row is built.
				if (file.length() <= 0) {
					file.delete();
					return null;
				}
				// The bitmap is decoded synchronously by Utils.loadImage. The ImageView is added
				// to the host's distroyImgs list, and the path serves as its tag for the host's
				// click handler.
				if (addPicUrl) {
					picList_.add(path);
					Bitmap bm = Utils.loadImage(path);
					pictureImg.setImageBitmap(bm);
					pictureImg.setClickable(true);
					pictureImg.setTag(path);
					if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
						pictureImg.setOnClickListener((NewsDetailActivity) activity);
					} else {
						pictureImg.setOnClickListener((ShangquanCmtActivity) activity);
					}
					pictureImg.setVisibility(View.VISIBLE);
					CompatibleUtil.setBackGround(item_layout.findViewById(R.id.cmtBubbleLayout), null);
					((View) pictureImg.getParent()).setVisibility(View.VISIBLE);
					distroyImgs.add(pictureImg);
					pictureImg.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View arg0) {
							popupShareWindow(path, SHARE_TYPE_FILE, null, null, activity, false);
							return true;
						}
					});
				}
			}
			// 本地音频
			else if (path.endsWith(".amr")) {
				smryTextView.setVisibility(View.GONE);
				ImageButton audioBtn = (ImageButton) item_layout.findViewById(R.id.audioBtn);
				LinearLayout audioLayout = (LinearLayout) audioBtn.getParent();
				audioBtn.setVisibility(View.VISIBLE);
				audioLayout.setVisibility(View.VISIBLE);
				// Local audio takes its length from the seconds argument. A non-numeric value
				// leaves 0, which falls through to the 30-pixel padding, whereas the remote branch
				// adds none under 10 seconds.
				if (seconds != null && !"".equals(seconds.trim())) {
					((TextView) audioLayout.findViewById(R.id.cmt_seconds)).setText("" + seconds + "\"");
				}
				int timeLong = 0;
				try {
					timeLong = Integer.parseInt(seconds);
				} catch (NumberFormatException e1) {
				}
				if (timeLong >= 50) {
					if (createUser.equals(QyesApp.curAccount))
						audioLayout.setPadding(150, 0, 0, 0);
					else
						audioLayout.setPadding(0, 0, 150, 0);
				} else if (timeLong >= 40) {
					if (createUser.equals(QyesApp.curAccount))
						audioLayout.setPadding(120, 0, 0, 0);
					else
						audioLayout.setPadding(0, 0, 120, 0);
				} else if (timeLong >= 30) {
					if (createUser.equals(QyesApp.curAccount))
						audioLayout.setPadding(90, 0, 0, 0);
					else
						audioLayout.setPadding(0, 0, 90, 0);
				} else if (timeLong >= 20) {
					if (createUser.equals(QyesApp.curAccount))
						audioLayout.setPadding(60, 0, 0, 0);
					else
						audioLayout.setPadding(0, 0, 60, 0);
				} else {
					if (createUser.equals(QyesApp.curAccount))
						audioLayout.setPadding(30, 0, 0, 0);
					else
						audioLayout.setPadding(0, 0, 30, 0);
				}
				Utils.bindAudioPlayer(audioBtn, path, activity);
			} else {
				attchLayout.setVisibility(View.VISIBLE);
				// The file name is the text after the last separator. The size is the byte length
				// divided by 1000, so 1500 bytes shows "1.5KB", and click opens the file directly.
				String name = path.substring(path.lastIndexOf(File.separator) + 1);
				((ImageView) attchLayout.findViewById(R.id.file_type_img)).setImageResource(Utils.getFileTypeImg(name));
				((TextView) attchLayout.findViewById(R.id.filename)).setText(name);
				textViewOnLongClick((TextView) attchLayout.findViewById(R.id.filename), activity);
				File f = new File(path);
				attchLayout.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
				if (f.exists()) {
					double size = f.length() / 1000.0;
					((TextView) attchLayout.findViewById(R.id.size)).setText("" + size + "KB");
					((TextView) attchLayout.findViewById(R.id.status)).setText("");
					attchLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Utils.openFile(path, activity);
						}
					});
					attchLayout.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View arg0) {
							popupShareWindow(path, SHARE_TYPE_FILE, null, null, activity, false);

							return true;
						}
					});
				} else {
					((TextView) attchLayout.findViewById(R.id.size)).setText(R.string.unknown);
					((TextView) attchLayout.findViewById(R.id.status)).setText(R.string.deleted);
				}
			}
		}

		TextView timeTextView_cmt = (TextView) item_layout.findViewById(R.id.time);
		// The tag holds the build time in milliseconds. The visible text is createTime formatted
		// as HH:mm in the default time zone.
		timeTextView_cmt.setTag(String.valueOf(System.currentTimeMillis()));
		Date date = new Date(Long.parseLong(createTime));
		SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
		String todayStr = format2.format(new Date());
		try {
			Date todayDate = format2.parse(todayStr);

			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			timeTextView_cmt.setText(format.format(date));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// The row tag from getCmtTag lets the host find this row by id, user, summary and time.
		item_layout.setTag(getCmtTag(cmtId, createUser, createTime, summary));
		// When appending to a non-empty container, the row goes before the last child, so that
		// child stays at the bottom. When inserting, the index is used as given on
		// ShangquanCmtActivity and shifted by one on other hosts.
		if (cmt_position == -1) {
			if (tempDate.equals(dateStr) && linearLayout.getChildCount() > 0) {
				linearLayout.addView(item_layout, linearLayout.getChildCount() - 1);
			} else {
				linearLayout.addView(item_layout);
			}
		} else {
			if (activity.getClass().toString().equals(ShangquanCmtActivity.class.toString())) {
				linearLayout.addView(item_layout, cmt_position);
			} else {
				linearLayout.addView(item_layout, cmt_position + 1);
			}
		}
		final View contentLayout = item_layout.findViewById(R.id.contentLayout);
		final View headLayout = item_layout.findViewById(R.id.headLayout);
		final View timeTextView = item_layout.findViewById(R.id.time);
		final View parentLayout = (View) ((LinearLayout) contentLayout.getParent());

		// 内容过宽时压缩内容宽度，为时间留出位置
		timeTextView.post(new Runnable() {
			@Override
			public void run() {
				final int w = parentLayout.getWidth();
				final int w0 = headLayout.getWidth();
				final int w1 = new Float(activity.getResources().getDimension(R.dimen.emotion_size)).intValue();
				final int w2 = contentLayout.getWidth();
				final int w3 = new Float(activity.getResources().getDimension(R.dimen.time_width)).intValue();
				if (w1 + w2 + w3 > w) {
					contentLayout.setLayoutParams(new LayoutParams(w - w1 - w3, LayoutParams.WRAP_CONTENT));
				}
			}
		});
		return item_layout;
	}

	/**
	 * 通过系统分享,借助第三方应用,分享文本信息
	 * **/
	private static void shareTextWithOtherApps(String text, Activity activity) {

		// Needs a network connection and sends the text as text/plain through a chooser with an
		// empty title. The "shareFromMySelf" flag is set to true in the "shangtan_cn" preferences
		// before the chooser opens; commit() writes it synchronously.
		if (!Utils.networkAvailable(activity)) {
			Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");

		intent.putExtra(Intent.EXTRA_TEXT, text);

		SharedPreferences sharedPref = activity.getSharedPreferences("shangtan_cn",
				Context.MODE_PRIVATE);
		sharedPref.edit().putBoolean("shareFromMySelf", true).commit();

		activity.startActivity(Intent.createChooser(intent, ""));
	}

	/**
	 * 通过系统分享,借助第三方应用,分享文件
	 * **/
	private static void shareFileWithOtherApps(String path, final String fileNum, final String qyescode,
			final Activity activity, final boolean saveToLocal) {
		if (!Utils.networkAvailable(activity)) {
			Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
			return;
		}

		// For an existing file, an all-digit prefix before the first "_" is removed by copying the
		// file, so "123_report.pdf" is shared as "report.pdf" and the original stays in place. If
		// the prefix has a non-digit or the copy fails, the original path is shared.
		if (new File(path).exists()) {
			String newPath = path;
			final String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
			if (fileName.contains("_")) {
				int end = fileName.indexOf("_");
				String fileNameFlag = fileName.substring(0, end);
				if (fileNameFlag.length() > 0) {
					boolean flag = true;
					for (int i = 0; i < fileNameFlag.length(); i++) {
						String s = String.valueOf(fileNameFlag.charAt(i));
						if (!s.equals("0") && !s.equals("1") && !s.equals("2") && !s.equals("3") && !s.equals("4")
								&& !s.equals("5") && !s.equals("6") && !s.equals("7") && !s.equals("8")
								&& !s.equals("9")) {
							flag = false;
						}
					}
					if (flag && FileUtil.copyFile(new File(path).getAbsolutePath(),path.replace(fileNameFlag + "_", ""))) {
						newPath = path.replace(fileNameFlag + "_", "");
					}
				}

			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			String mimeType = Utils.getFileMime(newPath);
			intent.setType(mimeType);

			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(newPath)));

			// The chooser opens only when Utils.isValidableIntent accepts the intent.
			if (Utils.isValidableIntent(intent, activity)) {
				SharedPreferences sharedPref = activity.getSharedPreferences("shangtan_cn",
						Context.MODE_PRIVATE);
				sharedPref.edit().putBoolean("shareFromMySelf", true).commit();
				activity.startActivity(Intent.createChooser(intent, ""));
			}

		} else {
			// When there is no local file, both fileNum and qyescode are needed to fetch it;
			// otherwise the call returns and does nothing.
			if (fileNum == null || "".equals(fileNum.trim()) || qyescode == null || "".equals(qyescode.trim()))
				return;
			String geturl = null;
			// NewsDetailActivity resolves the download URL through the application service with
			// the company code; other hosts use the website service.
			if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
				geturl = ApplicationServiceInvoker.getFileDownloadURL(fileNum, qyescode);
			} else {
				geturl = WebsiteServiceInvoker.getFileDownloadUrl(fileNum);
			}
			FinalHttp fh = new FinalHttp();
			fh.get(geturl, new AjaxCallBack() {

				// The dialog is built when this callback object is created, on the calling thread,
				// and shown in onStart.
				ProgressDialog pDialog = new ProgressDialog(activity);

				public void onStart() {
					super.onStart();

					pDialog.setMessage(activity.getResources().getString(R.string.waiting));
					pDialog.setCancelable(false);
					pDialog.show();
				};

				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);

					try {
						String url = t.toString();
						// The first response is either JSON whose content field holds the real
						// download URL, detected by the text "result":true, or the URL itself.
						if (t.toString().contains("\"result\":true")) {
							url = new JSONObject(t.toString()).getString("content");
						}
						FinalHttp fh = new FinalHttp();
						fh.download(url, path, new AjaxCallBack() {

							public void onLoading(long count, long current) {
								// Shown as a percentage of bytes: 512 of 2048 gives 25.
								pDialog.setProgress((int) (current * 100.0d / count));
							};

							@Override
							public void onSuccess(Object t) {
								super.onSuccess(t);
								pDialog.dismiss();
								// A save-to-local call refreshes the gallery for the saved file
								// and shows a toast. Otherwise the "<fileNum>_" part of the name
								// is removed by copying, as in the local branch, and the file is
								// shared.
								if (saveToLocal) {
									Utils.refreshGallery(activity, path);
									Toast.makeText(activity, R.string.save_successfully, Toast.LENGTH_SHORT).show();
								} else {
									String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
									String newPath = path;
									if (fileName.contains(fileNum + "_")) {
										if(FileUtil.copyFile(path, path.replace(fileNum + "_", ""))){
											newPath = path.replace(fileNum + "_", "");
										}
									}

									Intent intent = new Intent(Intent.ACTION_SEND);
									String mimeType = Utils.getFileMime(newPath);
									intent.setType(mimeType);

									intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(newPath)));

									if (Utils.isValidableIntent(intent, activity)) {
										SharedPreferences sharedPref = activity.getSharedPreferences(
												"shangtan_cn", Context.MODE_PRIVATE);
										sharedPref.edit().putBoolean("shareFromMySelf", true).commit();
										activity.startActivity(Intent.createChooser(intent, ""));
									}
								}

							}

							@Override
							public void onFailure(Throwable t, int errorNo, String strMsg) {
								// A failed download deletes the partial target file so a later
								// call does not take it for a finished copy.
								new File(path).delete();
								pDialog.dismiss();
								Log.e("shareFileWithOtherApps download onFailure", strMsg);
								Toast.makeText(activity, strMsg, Toast.LENGTH_LONG).show();
								super.onFailure(t, errorNo, strMsg);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						pDialog.dismiss();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					pDialog.dismiss();
					Log.e("shareFileWithOtherApps download onFailure", strMsg);
					Toast.makeText(activity, strMsg, Toast.LENGTH_LONG).show();
					super.onFailure(t, errorNo, strMsg);
				}
			});
		}
	}

	/**
	 * A long press offers to share the text shown at the moment of the press, not the text present
	 * when the listener was attached.
	 */
	public static void textViewOnLongClick(final TextView tv, final Activity activity) {
		tv.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				popupShareWindow(tv.getText().toString(), SHARE_TYPE_TEXT, null, null, activity, false);
				return true;
			}
		});
	}

	/**
	 * 分享按钮长按弹出分享控件
	 */

	@SuppressWarnings("deprecation")
	/**
	 * 同上。转发到商圈的 scope、spId、summary、company、column 在此不用，由用户在选择范围的对话框中选定
	 */
	public static void popupShareWindow(String text, String type, String fileNum, String qyescode,
			Activity activity, boolean loadArticleLazily, String scope, String spId, String summary,
			String company, String column) {
		// The forwarding arguments are ignored; the call behaves exactly like the six-argument
		// form.
		popupShareWindow(text, type, fileNum, qyescode, activity, loadArticleLazily);
	}

	public static void popupShareWindow(final String text, final String type, final String fileNum,
			final String qyescode, final Activity activity, final boolean loadArticleLazily) {

		// A NewsDetailActivity whose isLock is "1" gets no popup.
		if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())
				&& ((NewsDetailActivity) activity).isLock != null && "1".equals(((NewsDetailActivity) activity).isLock)) {
			return;
		}

		LinearLayout popupwindowView = (LinearLayout) activity.getLayoutInflater()
				.inflate(R.layout.delete_cmt__popwindow_layout, null);
		((TextView) popupwindowView.findViewById(R.id.resent)).setText(R.string.share);
		// A focusable, full-width popup. Outside touch with a non-null background drawable lets a
		// tap outside dismiss it.
		final PopupWindow popupwindow = new PopupWindow(popupwindowView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		popupwindow.setOutsideTouchable(true);

		popupwindow.setAnimationStyle(R.style.resend_animation);
		popupwindow.setBackgroundDrawable(new BitmapDrawable());

		View titleLayout;

		// The popup is anchored under R.id.title on ShangquanCmtActivity and under
		// R.id.titleLayout on other hosts.
		if (activity.getClass().toString().equals(ShangquanCmtActivity.class.toString())) {
			titleLayout = activity.findViewById(R.id.title);
		} else {
			titleLayout = activity.findViewById(R.id.titleLayout);
		}

		popupwindow.showAsDropDown(titleLayout, 0, 0);
		final String classStr = activity.getClass().toString();

		// Article share buttons appear only for the "tuwen" and "thing" types on these three
		// screens. Any other combination takes the plain share branch at the end.
		boolean flag = classStr.equals(NewsDetailActivity.class.toString())
				|| classStr.equals(ShangquanRepliesActivity.class.toString())
				|| classStr.equals(ShangquanCmtActivity.class.toString());

		/**
		 * 点击分享直接弹出选择分享到办公圈或者话题
		 * 
		 * */

		if ((type.equals("tuwen") || type.equals("thing")) && flag) {

			// 可以新建话题
			Button toHuaTiBtn = (Button) popupwindowView.findViewById(R.id.cancel);
			// In this branch the cancel button is reused as the button that starts a new topic.
			toHuaTiBtn.setVisibility(View.VISIBLE);
			toHuaTiBtn.setText(R.string.share_with_huati);
			toHuaTiBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					popupwindow.dismiss();
					// A "thing" share opens NewsList4TuwenActivity for a result, with fileNum
					// passed as the article payload.
					if (type.equals("thing")) {
						if (!Utils.networkAvailable(activity)) {
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT)
									.show();
							return;
						}
						Intent intent = new Intent(activity, NewsList4TuwenActivity.class);
						intent.putExtra("qyescode", qyescode);
						intent.putExtra("article", fileNum);
						intent.putExtra("from", NewsDetailActivity.class.toString());
						activity.startActivityForResult(intent, NewsDetailActivity.TO_NEWS_LIST_FOR_TUWEN_REQUEST_CODE);
						return;
					}
					// Lazy mode on NewsDetailActivity first fetches the article by rootMsgIdetity.
					// doInBackground returns null on success and the failed message otherwise, and
					// onPostExecute then opens the list with the article JSON, using startActivity
					// rather than startActivityForResult.
					if (loadArticleLazily
							&& activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
						new AsyncTask<Void, Void, String>() {
							private ProgressDialog progressDialog;
							private String articleStr;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progressDialog = new ProgressDialog(activity);
								progressDialog.setMessage(activity.getResources().getString(R.string.waiting));
								progressDialog.show();
							}

							@Override
							protected String doInBackground(Void... params) {
								try {
									HttpResponse httpResponse = ApplicationServiceInvoker
											.getArticleInfo(((NewsDetailActivity) activity).rootMsgIdetity, qyescode);
									if (HttpUtil.isAvaliable(httpResponse)) {
										String result = EntityUtils.toString(httpResponse.getEntity());
										JSONObject jsonObj = new JSONObject(result);
										if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
											articleStr = jsonObj.getJSONObject("content").toString();
											return null;
										}
									}
								} catch (Exception e) {
									if (e != null && e.getMessage() != null) {
										Log.e(activity.getClass().toString(), e.getMessage());
									}
								}
								return activity.getResources().getString(R.string.failed);
							}

							@Override
							protected void onPostExecute(String result) {
								progressDialog.dismiss();
								super.onPostExecute(result);
								if (result == null) {
									if (!Utils.networkAvailable(activity)) {
										Toast.makeText(activity,
												activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
										return;
									}
									Intent intent = new Intent(activity, NewsList4TuwenActivity.class);
									intent.putExtra("qyescode", qyescode);
									intent.putExtra("article", articleStr);
									activity.startActivity(intent);
								} else {
									Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
								}
							}
						}.execute();
					} else {

						if (!Utils.networkAvailable(activity)) {
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT)
									.show();
							return;
						}
						Intent intent = new Intent(activity, NewsList4TuwenActivity.class);
						intent.putExtra("qyescode", qyescode);
						intent.putExtra("from", NewsDetailActivity.class.toString());
						intent.putExtra("article", fileNum);
						activity.startActivityForResult(intent, NewsDetailActivity.TO_NEWS_LIST_FOR_TUWEN_REQUEST_CODE);
					}

				}
			});

			// 可以分享到办公圈
			Button toShangquanBtn = (Button) popupwindowView.findViewById(R.id.resent);
			// The resend button becomes the share-to-circle button. It sets the host's article
			// field and then calls CreateShangquanActivity.popupChooseScopeDialog.
			toShangquanBtn.setText(R.string.share_with_shangquan);
			toShangquanBtn.setVisibility(View.VISIBLE);
			toShangquanBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					popupwindow.dismiss();

					// Lazy mode first fetches the article JSON and stores it in
					// NewsDetailActivity.article before opening the dialog. The return keeps the
					// non-lazy path below from also running.
					if (loadArticleLazily
							&& activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {

						new AsyncTask<Void, Void, String>() {
							private ProgressDialog progressDialog;
							private String articleStr;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progressDialog = new ProgressDialog(activity);
								progressDialog.setMessage(activity.getResources().getString(R.string.waiting));
								progressDialog.show();
							}

							@Override
							protected String doInBackground(Void... params) {
								try {
									HttpResponse httpResponse = ApplicationServiceInvoker
											.getArticleInfo(((NewsDetailActivity) activity).rootMsgIdetity, qyescode);
									if (HttpUtil.isAvaliable(httpResponse)) {
										String result = EntityUtils.toString(httpResponse.getEntity());
										JSONObject jsonObj = new JSONObject(result);
										if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
											articleStr = jsonObj.getJSONObject("content").toString();
											return null;
										}
									}
								} catch (Exception e) {
									if (e != null && e.getMessage() != null) {
										Log.e(activity.getClass().toString(), e.getMessage());
									}
								}
								return activity.getResources().getString(R.string.failed);
							}

							@Override
							protected void onPostExecute(String result) {
								progressDialog.dismiss();
								super.onPostExecute(result);
								if (result == null) {
									if (!Utils.networkAvailable(activity)) {
										Toast.makeText(activity,
												activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
										return;
									}
									((NewsDetailActivity) activity).article = articleStr;
									CreateShangquanActivity.popupChooseScopeDialog(activity);
								} else {
									Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
								}
							}
						}.execute();
						return;
					}

					// 如果是新闻列表
					if (!Utils.networkAvailable(activity)) {
						Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						return;
					}
					// Without lazy loading, fileNum is the payload. It is stored on
					// ShangquanRepliesActivity or NewsDetailActivity; on ShangquanCmtActivity
					// nothing is stored before the dialog opens.
					if (activity instanceof ShangquanRepliesActivity) {
						((ShangquanRepliesActivity) activity).article = fileNum;
					} else if (activity instanceof NewsDetailActivity) {
						((NewsDetailActivity) activity).article = fileNum;
					}
					CreateShangquanActivity.popupChooseScopeDialog(activity);
				}
			});

			Button toWeiXinBtn2 = (Button) popupwindowView.findViewById(R.id.copy);
			toWeiXinBtn2.setText(R.string.share_with_weixin);

			toWeiXinBtn2.setVisibility(View.VISIBLE);
			toWeiXinBtn2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					popupwindow.dismiss();

					if (type.equals("thing")) {
						if (!Utils.networkAvailable(activity)) {
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT)
									.show();
							return;
						}

						// text 由 url、标题、封面、摘要、宽、高 以分隔符依次拼接而成
						String[] ss = text.split("@@@@&&&&,,,,@@@@@@@@@@@@@@@@@");
						final String url = ss[0];
						final String title = ss[1];
						final String coverUrl = ss[2];
						final String summary = ss[3];
						final String width = ss[4];
						final String height = ss[5];

						TuwenWebViewActivity.shareWithWeixin(activity, url, title, coverUrl, summary,
								Integer.parseInt(width), Integer.parseInt(height),
								((NewsDetailActivity) activity).api, 0);
					} else {
						// A "tuwen" share goes through shareWithWeixin, with type 0 from this
						// button and 1 from the timeline button.
						shareWithWeixin(qyescode, activity, loadArticleLazily, popupwindow, 0);
					}
				}
			});

			Button toWeiXinTimeLineBtn2 = (Button) popupwindowView.findViewById(R.id.shareWithTimeLine);
			toWeiXinTimeLineBtn2.setVisibility(View.VISIBLE);
			toWeiXinTimeLineBtn2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					popupwindow.dismiss();
					if (type.equals("thing")) {
						if (!Utils.networkAvailable(activity)) {
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT)
									.show();
							return;
						}
						String[] ss = text.split("@@@@&&&&,,,,@@@@@@@@@@@@@@@@@");
						final String url = ss[0];
						final String title = ss[1];
						final String coverUrl = ss[2];
						final String summary = ss[3];
						final String width = ss[4];
						final String height = ss[5];
						TuwenWebViewActivity.shareWithWeixin(activity, url, title, coverUrl, summary,
								Integer.parseInt(width), Integer.parseInt(height),
								((NewsDetailActivity) activity).api, 1);
					} else {
						shareWithWeixin(qyescode, activity, loadArticleLazily, popupwindow, 1);
					}
				}
			});

			Button sendEmailBtn2 = (Button) popupwindowView.findViewById(R.id.sendEmail);
			sendEmailBtn2.setVisibility(View.VISIBLE);
			sendEmailBtn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
					if (type.equals("thing")) {
						if (!Utils.networkAvailable(activity)) {
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT)
									.show();
							return;
						}
						String[] ss = text.split("@@@@&&&&,,,,@@@@@@@@@@@@@@@@@");
						final String url = ss[0];
						final String title = ss[1];
						final String coverUrl = ss[2];
						final String summary = ss[3];
						final String width = ss[4];
						final String height = ss[5];
						// The link line is passed to sendEmail as the message body, and the title,
						// or the summary when the title is blank, as the subject.
						String subject = "图文链接：" + url;
						sendEmail(subject, activity, title == null || "".equals(title.trim()) ? summary : title);
					} else {
						// A "tuwen" share loads the article info first and builds the same mail
						// from the returned fields.
						getArticleInfo(activity, qyescode, new OnObtainedArticleInfoListener() {

							@Override
							public void onObtainedArticleInfo(String titleOfArticle, String codeOfArticle,
									String summaryOfArticle, String qyescode, String coverOfArticle, String url,
									int width, int height) {

								String subject = "图文链接：" + url;
								sendEmail(subject, activity,
										titleOfArticle == null || "".equals(titleOfArticle.trim()) ? summaryOfArticle
												: titleOfArticle);
							}
						});
					}
				}
			});

			Button sendMessageBtn2 = (Button) popupwindowView.findViewById(R.id.sendMessage);
			sendMessageBtn2.setVisibility(View.VISIBLE);
			sendMessageBtn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();

					if (type.equals("thing")) {
						if (!Utils.networkAvailable(activity)) {
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT)
									.show();
							return;
						}
						String[] ss = text.split("@@@@&&&&,,,,@@@@@@@@@@@@@@@@@");
						final String url = ss[0];
						final String title = ss[1];
						final String coverUrl = ss[2];
						final String summary = ss[3];
						final String width = ss[4];
						final String height = ss[5];
						// The SMS body is the title followed directly by the link line.
						String content = title + "图文链接：" + url;
						sendMessage(content, activity);
					} else {
						getArticleInfo(activity, qyescode, new OnObtainedArticleInfoListener() {

							@Override
							public void onObtainedArticleInfo(String titleOfArticle, String codeOfArticle,
									String summaryOfArticle, String qyescode, String coverOfArticle, String url,
									int width, int height) {
								String content = titleOfArticle + "图文链接：" + url;
								sendMessage(content, activity);
							}
						});
					}
				}
			});

			Button shareWithWeiboBtn2 = (Button) popupwindowView.findViewById(R.id.shareWithWeibo);
			shareWithWeiboBtn2.setVisibility(View.VISIBLE);
			shareWithWeiboBtn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
					if (type.equals("thing")) {
						if (!Utils.networkAvailable(activity)) {
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT)
									.show();
							return;
						}
						String[] ss = text.split("@@@@&&&&,,,,@@@@@@@@@@@@@@@@@");

						final String url = ss[0];
						final String title = ss[1];
						final String coverUrl = ss[2];
						final String summary = ss[3];
						final String width = ss[4];
						final String height = ss[5];
						((NewsDetailActivity) activity).shareWithWeibo(coverUrl, title, summary, url);
					} else {
						getArticleInfo(activity, qyescode, new OnObtainedArticleInfoListener() {

							@Override
							public void onObtainedArticleInfo(String titleOfArticle, String codeOfArticle,
									String summaryOfArticle, String qyescode, String coverOfArticle, String url,
									int width, int height) {
								((NewsDetailActivity) activity).shareWithWeibo(coverOfArticle, titleOfArticle,
										summaryOfArticle, url);
							}
						});
					}
				}
			});

			// Lazy mode stops here. Otherwise the code below sets new listeners on the same copy,
			// sendEmail, sendMessage, shareWithWeibo and shareWithTimeLine buttons, replacing
			// those set above, and these listeners read text directly in the six-part format.
			if (loadArticleLazily) {
				return;
			}

			// The copy button is rebound only when text is non-null; with a null text it keeps the
			// listener set above.
			if (text != null) {
				Button toWeiXinBtn = (Button) popupwindowView.findViewById(R.id.copy);
				toWeiXinBtn.setText(R.string.share_with_weixin);

				toWeiXinBtn.setVisibility(View.VISIBLE);
				toWeiXinBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						popupwindow.dismiss();

						String[] ss = text.split("@@@@&&&&,,,,@@@@@@@@@@@@@@@@@");
						final String url = ss[0];
						final String title = ss[1];
						final String coverUrl = ss[2];
						final String summary = ss[3];
						final String width = ss[4];
						final String height = ss[5];

						TuwenWebViewActivity.shareWithWeixin(activity, url, title, coverUrl, summary,
								Integer.parseInt(width), Integer.parseInt(height),
								((NewsDetailActivity) activity).api, 0);
					}
				});
			}

			Button sendEmailBtn = (Button) popupwindowView.findViewById(R.id.sendEmail);
			sendEmailBtn.setVisibility(View.VISIBLE);
			sendEmailBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();

					String[] ss = text.split("@@@@&&&&,,,,@@@@@@@@@@@@@@@@@");
					final String url = ss[0];
					final String title = ss[1];
					final String coverUrl = ss[2];
					final String summary = ss[3];
					final String width = ss[4];
					final String height = ss[5];
					String subject = "图文链接：" + url;
					sendEmail(subject, activity, title == null || "".equals(title.trim()) ? summary : title);
				}
			});

			Button sendMessageBtn = (Button) popupwindowView.findViewById(R.id.sendMessage);
			sendMessageBtn.setVisibility(View.VISIBLE);
			sendMessageBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();

					String[] ss = text.split("@@@@&&&&,,,,@@@@@@@@@@@@@@@@@");

					final String url = ss[0];
					final String title = ss[1];
					String content = title + "图文链接：" + url;
					sendMessage(content, activity);
				}
			});

			Button shareWithWeiboBtn = (Button) popupwindowView.findViewById(R.id.shareWithWeibo);
			shareWithWeiboBtn.setVisibility(View.VISIBLE);
			shareWithWeiboBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();

					String[] ss = text.split("@@@@&&&&,,,,@@@@@@@@@@@@@@@@@");

					final String url = ss[0];
					final String title = ss[1];
					final String coverUrl = ss[2];
					final String summary = ss[3];
					((NewsDetailActivity) activity).shareWithWeibo(coverUrl, title, summary, url);
				}
			});

			Button toWeiXinTimeLineBtn = (Button) popupwindowView.findViewById(R.id.shareWithTimeLine);
			toWeiXinTimeLineBtn.setVisibility(View.VISIBLE);
			toWeiXinTimeLineBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					popupwindow.dismiss();

					String[] ss = text.split("@@@@&&&&,,,,@@@@@@@@@@@@@@@@@");
					final String url = ss[0];
					final String title = ss[1];
					final String coverUrl = ss[2];
					final String summary = ss[3];
					final String width = ss[4];
					final String height = ss[5];
					TuwenWebViewActivity.shareWithWeixin(activity, url, title, coverUrl, summary,
							Integer.parseInt(width), Integer.parseInt(height), ((NewsDetailActivity) activity).api,
							1);
				}
			});

		} else {
			// 分享取消
			popupwindowView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
				}
			});

			popupwindowView.findViewById(R.id.resent).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
					// Type "text" goes to the system text share. Type "file" treats text as a
					// local path, which is shared directly or downloaded first.
					if (type.equals("text")) {
						shareTextWithOtherApps(text, activity);
					}
					if (type.equals("file")) {
						shareFileWithOtherApps(text, fileNum, qyescode, activity, false);
					}
				}
			});
			popupwindowView.findViewById(R.id.saveToLocal).setVisibility(View.VISIBLE);
			popupwindowView.findViewById(R.id.saveToLocal).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					popupwindow.dismiss();

					// Saved files go to the shangtan_pictures folder on external storage, which is
					// created if it is missing.
					String downloadPath = Environment.getExternalStorageDirectory() + File.separator
							+ "shangtan_pictures";
					File dir = new File(downloadPath);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					int i = 0;
					final int start = text.lastIndexOf(File.separator) + 1;
					final String fileName = text.substring(start);
					String path = downloadPath + File.separator + fileName;
					// A name clash adds a counter before the extension: "a.jpg" becomes
					// "a(1).jpg", then "a(2).jpg". The chosen path never exists yet, so
					// shareFileWithOtherApps downloads into it and needs fileNum and qyescode to
					// do so.
					while(new File(path).exists()){
						i++;
						final String s1 = fileName.substring(0, fileName.lastIndexOf(".") );
						final String s2 = fileName.substring(fileName.lastIndexOf(".") + 1);
						path = downloadPath + File.separator + s1+"("+i+")"+"."+s2;
					}

					shareFileWithOtherApps(path, fileNum, qyescode, activity, true);

				}
			});
			// The copy-to-clipboard button appears only for non-blank text shares; text must be
			// non-null here.
			if ("text".equals(type) && !"".equals(text.trim())) {
				popupwindowView.findViewById(R.id.copy).setVisibility(View.VISIBLE);
				popupwindowView.findViewById(R.id.copy).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						CompatibleUtil.setTextToClipboard(text, activity);
						Toast.makeText(activity, R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

	}

	/**
	 * The message becomes the body (EXTRA_TEXT) and subject the subject line. The recipient list
	 * is empty, so the user fills it in within the chosen mail app.
	 */
	public static void sendEmail(final String message, final Activity activity, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(
				R.string.Choose_Email_Client)));
	}

	public static void sendMessage(final String message, final Activity activity) {
		// "smsto:" with no number opens a new message with no recipient and the body prefilled.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", message);
		activity.startActivity(intent);
	}

	/**
	 * Called from getArticleInfo's onPostExecute on the main thread. The code arrives trimmed and
	 * lowercased, and the preview width and height are in pixels.
	 */
	interface OnObtainedArticleInfoListener {
		public void onObtainedArticleInfo(String title, String code, String summary, String qyescode, String cover,
				String url, int width, int height);
	}

	/**
	 * Needs NewsDetailActivity, since doInBackground casts activity to read rootMsgIdetity. With
	 * any other host, the exception is caught and the failed message is shown. The listener is not
	 * called when there is no network or when the fetch fails.
	 */
	private static void getArticleInfo(final Activity activity, final String qyescode,
			final OnObtainedArticleInfoListener listener) {
		if (!Utils.networkAvailable(activity)) {
			Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;
			private JSONObject jsonObj;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(activity.getResources().getString(R.string.waiting));
				progressDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse httpResponse = ApplicationServiceInvoker.getArticleInfo(
							((NewsDetailActivity) activity).rootMsgIdetity, qyescode);
					if (HttpUtil.isAvaliable(httpResponse)) {
						String result = EntityUtils.toString(httpResponse.getEntity());
						jsonObj = new JSONObject(result);
						// The result flag is compared as the string "true"; getString returns a
						// boolean value in that text form.
						if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
							jsonObj = jsonObj.getJSONObject("content");
							return null;
						}
					}
				} catch (Exception e) {
					if (e != null && e.getMessage() != null) {
						Log.e(activity.getClass().toString(), e.getMessage());
					}
				}
				return activity.getResources().getString(R.string.failed);
			}
			
			private boolean isNull(String str) {
				return str == null || "null".equals(str) || "".equals(str.trim());
			}

			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				super.onPostExecute(result);
				if (result == null && jsonObj != null) {
					try {
						final String titleOfArticle = jsonObj.getString("title");
						String codeOfArticle = jsonObj.getString("code");
						// Keeps the text after the first "-", lowercased, so "AB-CD12" gives
						// "cd12". With no "-", indexOf is -1 and the whole code is kept.
						codeOfArticle = codeOfArticle.substring(codeOfArticle.indexOf("-") + 1).toLowerCase();
						String summaryOfArticle = jsonObj.getString("summary");
						final String qyescode = jsonObj.getString("qyescode");

						// cover is null when the key is missing or holds "null"; otherwise it
						// becomes an image URL under the article's company code.
						final String coverOfArticle = (jsonObj.isNull("cover") || "null".equals(jsonObj
								.getString("cover"))) ? null : ApplicationFileServiceInvoker.getImagePath(qyescode,
								jsonObj.getString("cover"));

						// The public link is the website server plus
						// /article/<qyescode>/<code>?_u=<account>.
						final String url = WebsiteServiceInvoker.getWebsiteServerURL() + "/article/" + qyescode + "/"
								+ codeOfArticle + "?_u=" + QyesApp.curAccount;

						// The preview starts as an 80 dp square. With a title and cover but no
						// summary it becomes wide, and with no title a missing summary also makes
						// it wide. On the three Shangquan screens, wide means screen width minus
						// 40 dp by half that width: if 40 dp is 120 pixels on a 1080-pixel screen,
						// the result is 960 by 480. Other screens get 195 by 90 dp.
						int width = Utils.dip2px(activity, 80);
						int height = Utils.dip2px(activity, 80);

						if (!isNull(titleOfArticle)) {
							if (!isNull(summaryOfArticle) || !isNull(coverOfArticle)) {
								if (!isNull(coverOfArticle) && isNull(summaryOfArticle)) {
									if (activity.getClass().toString().equals(ShangquanActivity.class.toString())
											|| activity.getClass().toString()
													.equals(ShangquanRepliesActivity.class.toString())
											|| activity.getClass().toString()
													.equals(ShangquanCmtActivity.class.toString())) {
										width = activity.getResources().getDisplayMetrics().widthPixels
												- Utils.dip2px(activity, 40);
										height = new Float(width * 0.5f).intValue();
									} else {
										width = Utils.dip2px(activity, 195);
										height = Utils.dip2px(activity, 90);
									}
								}
							}
						} else {
							if (isNull(summaryOfArticle) || isNull(coverOfArticle)) {
								if (isNull(summaryOfArticle)) {
									if (activity.getClass().toString().equals(ShangquanActivity.class.toString())
											|| activity.getClass().toString()
													.equals(ShangquanRepliesActivity.class.toString())
											|| activity.getClass().toString()
													.equals(ShangquanCmtActivity.class.toString())) {
										width = activity.getResources().getDisplayMetrics().widthPixels
												- Utils.dip2px(activity, 40);
										height = new Float(width * 0.5f).intValue();
									} else {
										width = Utils.dip2px(activity, 195);
										height = Utils.dip2px(activity, 90);
									}
								}
							}
						}
						listener.onObtainedArticleInfo(titleOfArticle, codeOfArticle, summaryOfArticle, qyescode,
								coverOfArticle, url, width, height);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Acts only in lazy mode on NewsDetailActivity, where it loads the article info and passes it
	 * with weixinType to TuwenWebViewActivity.shareWithWeixin. In any other case with a network
	 * connection it does nothing; the popupwindow argument is unused.
	 */
	public static void shareWithWeixin(String qyescode, final Activity activity, boolean loadArticleLazily,
			PopupWindow popupwindow, final int weixinType) {

		if (Utils.networkAvailable(activity)) {
			if (loadArticleLazily && activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
				getArticleInfo(activity, qyescode, new OnObtainedArticleInfoListener() {

					@Override
					public void onObtainedArticleInfo(String titleOfArticle, String codeOfArticle,
							String summaryOfArticle, String qyescode, String coverOfArticle, String url, int width,
							int height) {
						TuwenWebViewActivity.shareWithWeixin(activity, url, titleOfArticle, coverOfArticle,
								summaryOfArticle, width, height, ((NewsDetailActivity) activity).api, weixinType);
					}
				});
			}
		} else {
			Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		}

	}

	// 解析表情图片
	private static ImageGetter createImageGetter(final Activity activity) {

		ImageGetter imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// source must be an integer string, because parseInt runs outside the try. Numbers
				// under 10 get a leading zero: "5" looks up R.drawable.f05 and "25" looks up f25.
				// A missing field is logged and null is returned.
				int i = Integer.parseInt(source);
				String str = null;
				if (i < 10)
					str = "f0" + i;
				else
					str = "f" + i; // f+两位数字，如f25表示一个表情。

				try {
					// Reads the static int field by reflection; its string form is parsed back
					// into the resource id.
					String filename = R.drawable.class.getDeclaredField(str).get(null).toString();
					int id = Integer.parseInt(filename);
					Drawable drawable = activity.getResources().getDrawable(id);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

					return drawable;
				} catch (NoSuchFieldException e) {
					Log.e("NewsCmtUtil createImageGetter", e.getMessage());
				} catch (NumberFormatException e) {
					Log.e("NewsCmtUtil createImageGetter", e.getMessage());
				} catch (IllegalArgumentException e) {
					Log.e("NewsCmtUtil createImageGetter", e.getMessage());
				} catch (IllegalAccessException e) {
					Log.e("NewsCmtUtil createImageGetter", e.getMessage());
				}
				return null;
			}
		};
		return imageGetter;
	}

	// 取名称的最后一段作为本地文件名
	private static String localFileName(String name) {
		// Keeps only the last path segment, so "a/b/c.amr" gives "c.amr". "." and ".." become "_"
		// and "__", so the result cannot name the current or parent directory.
		String n = new File(name).getName();
		if (".".equals(n) || "..".equals(n)) {
			return n.replace('.', '_');
		}
		return n;
	}

	private static boolean isAlarmSummary(String str) {

		// The string must split on commas into two parts, and the part before the comma must parse
		// with the pattern. SimpleDateFormat.parse accepts a match at the start of the text and
		// ignores anything after it.
		if (str != null && str.contains(",") && str.split(",").length == 2) {
			String timeStr = str.split(",")[0];
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:ss");
			try {
				sdf.parse(timeStr);
				return true;
			} catch (Exception e) {
			}

		}
		return false;
	}

	public static String getCmtTag(String cmtId, String createUser, String createTime, String summary) {
		// Example: cmtId "7", user "u1", summary "hi" and time "1000" give "cmt@7:u1:hi:1000". The
		// summary is not escaped, so any ":" in it is kept.
		return "cmt@" + cmtId + ":" + createUser + ":" + summary + ":" + createTime;
	}

	/**
	 * Rebuilds the host's emotion pager for one family, with one dot and one grid page per row of
	 * imageIds. Tapping a cell passes imageIds, emotionFlag, the page index and the tapped
	 * position to the host's sendEmotion.
	 */
	public static void setSelectedEmotion(int[][] imageIds, String emotionFlag, Activity activity) {
		EmotionViewPagerAdapter viewPagerAdapter = null;
		ViewPager emotionViewPager = null;
		if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
			viewPagerAdapter = ((NewsDetailActivity) activity).viewPagerAdapter;
			emotionViewPager = ((NewsDetailActivity) activity).emotionViewPager;
		} else {
			viewPagerAdapter = ((ShangquanCmtActivity) activity).viewPagerAdapter;
			emotionViewPager = ((ShangquanCmtActivity) activity).emotionViewPager;
		}
		List<View> views = new ArrayList<View>();

		LinearLayout dotsLayout = (LinearLayout) activity.findViewById(R.id.emotionDotsLayout);
		dotsLayout.removeAllViews();

		for (int i = 0; i < imageIds.length; i++) {
			ImageView imageView = new ImageView(activity);
			imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.emotion_dot_selector));
			imageView.setPadding(5, 0, 5, 5);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			dotsLayout.addView(imageView);
		}
		// temp fixes the page index for this page's click listener, since the loop variable
		// changes.
		for (int i = 0; i < imageIds.length; i++) {
			final int temp = i;
			View view = LayoutInflater.from(activity).inflate(R.layout.emotion_item, null);
			GridView gridView = (GridView) view.findViewById(R.id.emotionGridView);
			gridView.setAdapter(new EmotionGridViewAdapter(activity, imageIds[i]));
			gridView.setSelector(new ColorDrawable(0));
			gridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
						((NewsDetailActivity) activity).sendEmotion(imageIds, emotionFlag, temp, position);
					} else {
						((ShangquanCmtActivity) activity).sendEmotion(imageIds, emotionFlag, temp, position);
					}

				}
			});
			views.add(view);
		}

		// The pager gets a new adapter over the freshly built pages, replacing any previous one.
		viewPagerAdapter = new EmotionViewPagerAdapter(views, activity);
		emotionViewPager.setAdapter(viewPagerAdapter);

		emotionViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int status) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			// A page change disables the dot at currentIndex, enables the dot for the new page and
			// stores the new index.
			@Override
			public void onPageSelected(int position) {
				if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
					((NewsDetailActivity) activity).dots[((NewsDetailActivity) activity).currentIndex]
							.setEnabled(false);
					((NewsDetailActivity) activity).dots[position].setEnabled(true);

					((NewsDetailActivity) activity).currentIndex = position;
				} else {
					((ShangquanCmtActivity) activity).dots[((ShangquanCmtActivity) activity).currentIndex]
							.setEnabled(false);
					((ShangquanCmtActivity) activity).dots[position].setEnabled(true);
					((ShangquanCmtActivity) activity).currentIndex = position;
				}

			}
		});
		// The dots array is rebuilt from the dotsLayout children. currentIndex is carried over, so
		// it must be below the new page count or the final index throws.
		if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
			((NewsDetailActivity) activity).dots = new ImageView[views.size()];
			for (int i = 0; i < ((NewsDetailActivity) activity).dots.length; i++) {
				((NewsDetailActivity) activity).dots[i] = (ImageView) dotsLayout.getChildAt(i);
				((NewsDetailActivity) activity).dots[i].setEnabled(false);
			}
			((NewsDetailActivity) activity).dots[((NewsDetailActivity) activity).currentIndex].setEnabled(true);
		} else {
			((ShangquanCmtActivity) activity).dots = new ImageView[views.size()];
			for (int i = 0; i < ((ShangquanCmtActivity) activity).dots.length; i++) {
				((ShangquanCmtActivity) activity).dots[i] = (ImageView) dotsLayout.getChildAt(i);
				((ShangquanCmtActivity) activity).dots[i].setEnabled(false);
			}
			((ShangquanCmtActivity) activity).dots[((ShangquanCmtActivity) activity).currentIndex].setEnabled(true);
		}
	}

}
