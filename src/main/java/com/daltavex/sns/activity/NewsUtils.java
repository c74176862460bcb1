/*
 * Builds and maintains the row views of the conversation list shown by NewsActivity and
 * ShangtanShowByGroupActivity. buildNews turns one record map into an inflated row and tags it
 * with the record id, which addOrUpdateItem and addNewsToTail use to find and replace existing
 * rows. When a row has no id, its tag holds the record as JSON; on click, maintainViewTag swaps
 * that for a database id before MyOnClickListener loads the record and opens the next screen.
 * Behaviour is chosen by comparing the activity's class name exactly, so subclasses or other
 * activities fall through to no-op branches. The broadcast helpers tell a receiver that a record
 * changed.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FormNewsService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.TimeUtils;
import com.alibaba.fastjson.JSON;

import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONObject;

public class NewsUtils {

	/**
	 * Summary value that marks a one-to-one chat; buildNews moves the summary view to the end of
	 * the row for it.
	 */
	public static final String DIALOG = "聊天";
	private static final String ICON_TYPE_HEAD = "HEAD";
	private static final String ICON_TYPE_DEFAULT = "DEFAULT";
	/**
	 * DEFAULT shows a fixed drawable. Any other icon type, including null, loads head_url at 50x50
	 * through FinalBitmap, with the head drawable shown while loading and on failure.
	 */
	public static void setImage(Activity activity,String iconType,String head_url,ImageView imgView){
		if (ICON_TYPE_DEFAULT.equals(iconType)) {
			imgView.setImageResource(R.drawable.form);
		} else {
			FinalBitmap fb = FinalBitmap.create(activity, QyesApp.getCacheDir(), 2 * 1024 * 1024, 20 * 1024 * 1024, 2);
			fb.configLoadfailImage(R.drawable.myhead);
			fb.configLoadingImage(R.drawable.myhead);
			fb.display(imgView, head_url, 50, 50);
		}
	}
	/**
	 * Only type 1 loads a remote image, using the company tree drawable as placeholder. Type 2 and
	 * every other value set fixed drawables. iconType does not affect the result.
	 */
	public static void setGroupChatIcon(Activity activity,String iconType,String head_url,ImageView imgView,int type){
		if (type == 1) {
			FinalBitmap fb = FinalBitmap.create(activity, QyesApp.getCacheDir(), 2 * 1024 * 1024, 20 * 1024 * 1024, 2);
			fb.configLoadfailImage(R.drawable.companytree);
			fb.configLoadingImage(R.drawable.companytree);
			fb.display(imgView, head_url, 50, 50);
		} else if (type == 2) {
			imgView.setImageResource(R.drawable.mycompany);
		} else {
			imgView.setImageResource(R.drawable.workgroup);
		}
	}
	/**
	 * 添加邮件到列表项
	 * 
	 * NewsActivity和ShangtanShowByGroupActivity共用
	 */
	public static View buildNews(Map<String, String> map, Activity activity,boolean inbackground) {
		// The row is inflated without a parent, so the caller decides where it is inserted.
		View temp = activity.getLayoutInflater().inflate(R.layout.item_news, null);
		// Each row built for NewsActivity bumps its newsIndex counter, including rows that
		// addOrUpdateItem later puts back at an old position.
		if (activity.getClass().toString().equals(NewsActivity.class.toString())) {
			((NewsActivity) activity).newsIndex++;
		}
		View v = temp;	
		String cpcode = map.get("cpcode");
		String createUser = map.get("createUser");
		String newsId = map.get("id");
		String sendStatus = map.get("sendStatus");
		String rootid = map.get("rootid");
		String sUnread = map.get("unread");
		int unread = 0;
		// A null or empty unread value counts as 0, while non-numeric text makes parseInt throw
		// NumberFormatException.
		if (sUnread != null && !sUnread.equals("")) {
			unread = Integer.parseInt(sUnread);
		}
		String smry = map.get("smry");
		String reply = map.get("reply");
		String createUserName = map.get("createUserName");
		String username = map.get("username"); // 用户名称,用于比较
		if (map.get("lastUser") != null) {
			String lastUser = map.get("lastUser");
			// 替换不规范显示
			if (QyesApp.memoCache.get(lastUser) != null) {
				// The text before the first colon in the reply is replaced by the cached name; a
				// reply with no colon is left as it is.
				int colon = reply.indexOf(":");
				// Example: a reply "abc:hi" with a cached name "N" for lastUser becomes "N:hi".
				// The cached name also replaces username, so replaceSpecialChars can match
				// "N:[picture]" and similar.
				if (colon >= 0) {
					reply = QyesApp.memoCache.get(lastUser) + reply.substring(colon);
				}
				username = QyesApp.memoCache.get(lastUser);
			}
		}
		// Both version fields must be present before the display name is taken from CacheUtil's
		// name cache.
		if (map.get("name_ver") != null && map.get("avatar_ver") != null) {
			String name_ver = map.get("name_ver");
			String avatar_ver = map.get("avatar_ver");
			String ret = CacheUtil.getNameCache(createUser, name_ver, createUserName, avatar_ver, cpcode, activity);
			createUserName = ret;
		}
		// For group chats whose rootid starts with MSG-CT-G, the organisation's short name, when
		// known, overrides the creator name.
		if(rootid!=null && rootid.startsWith("MSG-CT-G")&&map.containsKey("serverCode")){
			OrgInfoBean bean  = OrgManager.getInstance().getOrgInfo(map.get("serverCode"));
			if(bean!=null){
				createUserName = bean.getOrgShortName();
			}
		}
		String summary = map.get("summary");
		String sCreateTime = map.get("createTime");
		long createTime = 0;
		// A missing or empty creation time is treated as 0 before being formatted as elapsed time.
		if (sCreateTime != null && !sCreateTime.equals("")) {
			createTime = Long.parseLong(sCreateTime);
		}
		String updateTime = map.get("updateTime");
		String status = map.get("status");
		String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(map.get("cpcode"), map.get("createUser"));
		final ImageView imgView = (ImageView) v.findViewById(R.id.user_icon);
		// The icon tag packs six comma-joined fields. A null field appears as the text "null", so
		// the order must match whatever code splits it.
		imgView.setTag(createUser+","+newsId+","+cpcode+","+rootid+","+sendStatus+","+map.get("serverCode"));
		// HEAD needs sendStatus "true" and a rootid starting with "MSG"; every other record gets
		// DEFAULT.
		final String iconType = getInconType(sendStatus,rootid);
		// When built off the UI thread, only the icon setup is posted to the UI thread. The rest
		// of the row is filled in on the calling thread before being returned.
		if(inbackground){
				activity.runOnUiThread(new Runnable() {
				public void run() {
					if (rootid != null && rootid.startsWith("MSG-CT-G")) {
						// Group-chat rows choose their icon from the createUser prefix: "dep_"
						// gives type 2, "grp_" type 3, and anything else loads the company icon as
						// type 1.
						if (map.get("createUser").startsWith("dep_")) {
							setGroupChatIcon(activity, iconType, null, imgView, 2);
						} else if (map.get("createUser").startsWith("grp_")) {
							setGroupChatIcon(activity, iconType, null, imgView, 3);
						} else {
							String orghead_url = ApplicationFileServiceInvoker
									.getOrgHeadIconSmall(map.get("cpcode"));
							setGroupChatIcon(activity, iconType, orghead_url, imgView, 1);
						}
					}else {
						setImage(activity, iconType, head_url, imgView);
					}
				}
			});
		}else{
			if (rootid != null && rootid.startsWith("MSG-CT-G")) {
				if (map.get("createUser").startsWith("dep_")) {
					setGroupChatIcon(activity, iconType, null, imgView, 2);
				} else if (map.get("createUser").startsWith("grp_")) {
					setGroupChatIcon(activity, iconType, null, imgView, 3);
				} else {
					String orghead_url = ApplicationFileServiceInvoker
							.getOrgHeadIconSmall(map.get("cpcode"));
					setGroupChatIcon(activity, iconType, orghead_url, imgView, 1);
				}
			} else {
				setImage(activity, iconType, head_url, imgView);
			}
		}
		TextView countTextView = (TextView) v.findViewById(R.id.countTextView);
		// Zero unread hides the badge with INVISIBLE, so it still takes up its space in the
		// layout.
		if (unread == 0) {
			countTextView.setVisibility(View.INVISIBLE);
		} else {
			countTextView.setText(String.valueOf(unread));
		}
		// Every "<br>" is stripped from the subject before it is parsed as HTML, so the subject
		// stays on one line.
		if (smry != null && smry.contains("<br>")) {
			((TextView) v.findViewById(R.id.subject)).setText(Html
					.fromHtml(smry.replace("<br>", "")));
		} else {
			((TextView) v.findViewById(R.id.subject)).setText(Html
					.fromHtml(smry));
		}
		// 处理最后回复内容
		String tempReply = replaceSpecialChars(activity, reply, username);
		// 处理转发内容
		if (summary != null && !"null".equals(summary)) {
			// A fixed string is passed as the user name, so only the unprefixed markers such as
			// "[picture]" or a summary starting with that exact string get replaced.
			String tempSecond_smry = replaceSpecialChars(activity, summary,
					"!@#$%^&(*)");
			((TextView) v.findViewById(R.id.summary)).setText(Html
					.fromHtml(tempSecond_smry));
		}
		((TextView) v.findViewById(R.id.reply)).setText(Html
				.fromHtml(tempReply));
		// 处理用户名称显示
		if (QyesApp.memoCache.get(createUser) != null) {
			((TextView) v.findViewById(R.id.createUserName))
					.setText(QyesApp.memoCache.get(createUser));
		} else if (createUserName != null && !createUser.equals("null")) {
			((TextView) v.findViewById(R.id.createUserName))
					.setText(createUserName);
		}
		TextView createTimeTextView = (TextView) v
				.findViewById(R.id.createTime);
		// "working" greys the subject using the packed ARGB int passed to setTextColor. "failed"
		// shows the error background with no time text. Any other status, or none, shows the
		// elapsed time.
		if (status != null) {
			if ("working".equals(status)) {
				TextView txtView = (TextView) v.findViewById(R.id.subject);
				int newcolor = -7303024;
				txtView.setTextColor(newcolor);
				createTimeTextView.setText(TimeUtils.elapse2Str(createTime,  activity));
			} else if ("failed".equals(status)) {
				createTimeTextView.setBackgroundResource(R.drawable.error);
				createTimeTextView.setText("");
			} else {
				createTimeTextView.setText(TimeUtils.elapse2Str(createTime,activity));
			}
		} else {
			createTimeTextView.setText(TimeUtils.elapse2Str(createTime, activity));
		}
	
		
		// The update time is stored on the time view. addOrUpdateItem compares it with the fresh
		// record to decide whether a rebuilt row keeps its position. A null value is stored as
		// "null".
		createTimeTextView.setTag(String.valueOf(updateTime));
		// 关联Tag
		// newsId 保存在View.tag中
		if (activity.getClass().toString().equals(NewsActivity.class.toString()) && StringUtil.isNull(newsId)) {
			// NewsActivity rows must carry an id, because its lookups and addOrUpdateItem match
			// rows by this tag.
			throw new RuntimeException("newsId must not null!");
		}
		v.setTag(newsId);
		// 关联Event
		if (activity.getClass().toString().equals(NewsActivity.class.toString())) {
			v.setOnClickListener(new MyOnClickListener(activity));
			activity.registerForContextMenu(v);
		} else if(activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){			
			v.setOnClickListener(new MyOnClickListener(activity));
			activity.registerForContextMenu(v);
		}
		// smry must be non-null here, since equals is called on it directly.
		if (smry.equals(DIALOG)) {
			// 单聊时将摘要视图移到父布局末尾
			TextView summaryTextView = (TextView) v.findViewById(R.id.summary);
			LinearLayout parent = (LinearLayout) summaryTextView.getParent();
			parent.removeView(summaryTextView);
			parent.addView(summaryTextView);
		}
		return v;
	}

	/**
	 * Returns the id when present. Otherwise it returns the record serialised as JSON, which
	 * maintainViewTag recognises by its leading "{".
	 */
	public static String getTagOfViewItem(Context context, String newsId,
			Map<String, String> map) {
		if (StringUtil.isNull(newsId)) {
			String json = JSON.toJSON(map).toString();
			newsId = json;
		}
		return newsId;
	}
	private static String getInconType(String sendStatus,String rootid){
		return ("true".equals(sendStatus) && rootid != null && (rootid.startsWith("MSG") || rootid.startsWith("MSG-CT"))) ?  ICON_TYPE_HEAD : ICON_TYPE_DEFAULT ;
	}

	
	/**
	 * Resolves a JSON tag to a database id, in place on the view. For NewsActivity the lookup and
	 * insert go through the news table; for ShangtanShowByGroupActivity they go through the
	 * form-news table. The view's tag must be a non-null String. Any other context, or a tag not
	 * starting with "{", leaves the tag unchanged.
	 */
	public static void maintainViewTag(Context context, View v) {
		// 检查showNewActivity中的数据是否已经渲染到newsTable中
		String tag = (String) v.getTag();
		// 如果newsId=null tag=json
		if (tag.startsWith("{")) {
			// 将tag恢复为map
			Map map = JSON.parseObject(tag);
			// 在数据库中查找是否存在
			// 如果不存在则插入，并将tag指定为新插入的id
			// 如果存在则将存储在数据库中的newsId重置为tag
			NewsService service = new NewsService(context);
			FormNewsService formNewService = new FormNewsService();
			Map<String, String> oldNews = null;
			if (context.getClass().toString()
					.equals(NewsActivity.class.toString())) {
				oldNews = service.getNewsByRootMsgIdentity((String) map
						.get("rootid"));
			} else if (context.getClass().toString()
					.equals(ShangtanShowByGroupActivity.class.toString())) {
				oldNews = formNewService.getFormNewsByRootid((String) map
						.get("rootid"));
			} else {
				return;
			}
			// An existing row with the same rootid is reused, so repeated clicks do not insert
			// duplicates.
			if (oldNews != null) {
				v.setTag(oldNews.get("id"));
			} else {
				if (context.getClass().toString()
						.equals(NewsActivity.class.toString())) {
					long id = service.saveNews(map);
					v.setTag(String.valueOf(id));
				} else if (context.getClass().toString()
						.equals(ShangtanShowByGroupActivity.class.toString())) {
					String group = ((ShangtanShowByGroupActivity) context).group;
					// The stored type follows the activity's group: "chats" gives chats, "other"
					// or null gives other, and any other group gives org.
					if (group != null) {
						if (group.equals("chats")) {
							map.put("type", "chats");
						} else if (group.equals("other")) {
							map.put("type", "other");
						} else {
							map.put("type", "org");
						}
					} else {
						map.put("type", "other");
					}
					map.put("typecode",((ShangtanShowByGroupActivity) context).typecode);
					// The row is saved with the activity's typecode and the new id becomes the
					// tag, so later lookups use the id path.
					long id = formNewService.saveFormNews(map);
					v.setTag(String.valueOf(id));
				}
			}
		}
	}

	/**
	 * Resolves a clicked row to a news record and opens the screen that matches its send state.
	 * For group screens, the news row may be created on the fly.
	 */
	public static class MyOnClickListener implements View.OnClickListener {

		Activity activity;

		public MyOnClickListener(Activity a) {
			super();
			activity = a;
		}

		@Override
		public void onClick(View v) {
			new MsgService(activity);
			if (v.getTag() != null) {
				// 检查当前v的tag是否关联了数据库中的记录
				maintainViewTag(activity, v);

				String id = (String) v.getTag();
				NewsService newsService = new NewsService(activity);
				Map<String, String> news = null;
				String rootid = null;
				if (activity.getClass().toString()
						.equals(NewsActivity.class.toString())) {
					news = newsService.getNewsById(id);
				} else if (activity.getClass().toString()
						.equals(ShangtanShowByGroupActivity.class.toString())) {
					// loadDataType 5 means the tag already holds a news-table id; otherwise it
					// holds a form-news id that has to be mapped.
					if (((ShangtanShowByGroupActivity) activity).loadDataType == 5) {
						news = newsService.getNewsById(id);
					} else {
						FormNewsService formNewsService = new FormNewsService();
						Map<String, String> map = formNewsService
								.getFormNewsById(id);
						if (map == null)
							return;
						// The news record is found by rootid first, then by msgId. A msgId of "-1"
						// stops the click without opening anything.
						rootid = map.get("rootid");
						String msgId = map.get("msgId");
						if (rootid != null) {
							news = newsService.getNewsByRootMsgIdentity(rootid);
						} else {
							if(msgId.equals("-1")){
								return;
							}
							news = newsService.getNewsByMsgId(msgId);
						}
						// With no matching news row, the form-news record is copied into the news
						// table. Form-only keys and the old id are removed first, and the new id
						// is put back so the next screen can load it.
						if (news == null) {
							map.remove("id");
							map.remove("type");
							map.remove("typecode");
							map.remove("formstyle");
							map.put("id",
									String.valueOf(newsService.saveNews(map)));
							news = map;
						}

					}
				} else {
					return;
				}

				if (news != null) {
					id = news.get("id");
					String sendStatus = news.get("sendStatus");
					rootid = news.get("rootid");
					String status = news.get("status");
					Class nextActivity = null;
					int requestCode = -1;
					// Routing: sent and "working" opens SendNoteActivity with request code 106.
					// Sent, with a non-blank rootid and "normal" status, opens NewsDetailActivity
					// with 101. Everything else opens CreateNoteActivity with 1500.
					if ("true".equals(sendStatus) && status != null && status.equals("working")) {
						nextActivity = SendNoteActivity.class;
						requestCode = 104 + 2;
					} else if ("true".equals(sendStatus)
							&& !NewsUtils.isnull(rootid)
							&& "normal".equals(status)) {
						nextActivity = NewsDetailActivity.class;
						requestCode = 101;
					} else {
						nextActivity = CreateNoteActivity.class;
						requestCode = 1500;
					}
					if(nextActivity.toString().equals(NewsDetailActivity.class.toString())){
						String createUser = news.get("createUser");
						// MSG-SQ threads created by the current account open the replies screen
						// with startActivity instead, so the activity gets no result for them.
						if(rootid!=null&&rootid.startsWith("MSG-SQ") && createUser.equals(QyesApp.curAccount)){
							String serverCode = news.get("serverCode");
							Intent intent = new Intent(activity, ShangquanRepliesActivity.class);							
							intent.putExtra("rootMsgIdentity", rootid);
							intent.putExtra("createUser", createUser);
							intent.putExtra("serverCode", serverCode);
							String summary = news.get("summary");
							intent.putExtra("summary", summary);
							activity.startActivity(intent);
							return;
						}
					}
					// Every other target receives only the news id, and its result comes back
					// under the request code chosen above.
					Intent intent = new Intent(activity, nextActivity);
						intent.putExtra("newsid", id);
						activity.startActivityForResult(intent, requestCode);
				}
			}
		}
	}
	
	/**
	 * Treats null, empty and whitespace-only strings alike.
	 */
	public static boolean isnull(String s) {
		return (s == null) || s.trim().equals("");
	}

	// 去除转发，以及邮件显示<'|'>
	public static String replaceSpecialChars(Context activity, String reply,
			String username) {
		String str = reply;
		if (str != null && str.endsWith("~~##")) {
			// replace removes every "~~##", not only the trailing one that triggered it.
			str = reply.replace("~~##", "");
		}
		// Only exact matches are rewritten. "name:[picture]" or a bare "[picture]" gets the
		// localised word, and the same applies to [voice] and [file]; a marker inside longer text
		// is left as is.
		if (str != null && str.equals(username + ":[picture]")) {
			str = str.replace("[picture]", activity.getResources().getString(
					R.string.picture));
		}
		if (str != null && str.equals("[picture]")) {
			str = str.replace("[picture]", activity.getResources().getString(
					R.string.picture));
		}
		if (str != null && str.equals(username + ":[voice]")) {
			str = str.replace("[voice]", activity.getResources().getString(
					R.string.voice));
		}
		if (str != null && str.equals("[voice]")) {
			str = str.replace("[voice]", activity.getResources().getString(
					R.string.voice));
		}
		if (str != null && str.equals(username + ":[file]")) {
			str = str.replace("[file]", activity.getResources().getString(
					R.string.file));
		}
		if (str != null && str.equals("[file]")) {
			str = str.replace("[file]", activity.getResources().getString(
					R.string.file));
		}
		// 邮件的特殊处理
		if (str != null && str.contains("#@")) {
			// Any text containing "#@" collapses to the part before its first colon plus the
			// picture word. Example: "a:x#@y" becomes "a:" followed by the localised picture
			// string.
			str = (str.split(":")[0]) + ":"
					+ activity.getResources().getString(R.string.picture);
		}
		return str;
	}

	/**
	 * Rebuilds the row for one record and puts it back into the activity's list. The record is
	 * read from the news table for NewsActivity and from the form-news table for
	 * ShangtanShowByGroupActivity. A missing record is logged only in debug mode and leaves the
	 * list untouched.
	 */
	public static void addOrUpdateItem(Activity activity, String newsid,boolean inbackground) {
		Map<String, String> news = null;

		if (activity.getClass().toString()
				.equals(NewsActivity.class.toString())) {
			NewsService newsService = new NewsService(activity);

			news = newsService.getNewsById(newsid);
		} else if (activity.getClass().toString()
				.equals(ShangtanShowByGroupActivity.class.toString())) {
			FormNewsService newsService = new FormNewsService();
			news = newsService.getFormNewsById(newsid);
		}

		if (news == null) {
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File("Can't find news",
						"Client", "Newsid = " + newsid, null);
			}
			return;
		}
		View view = buildNews(news, activity,inbackground);

		int oldIndex = -1;
		View oldView = null;
		LinearLayout layout;
		int childCount = 0;

		if (activity.getClass().toString()
				.equals(NewsActivity.class.toString())) {
			layout = ((NewsActivity) activity).linearLayout;
			childCount = ((NewsActivity) activity).linearLayout.getChildCount();
		} else if (activity.getClass().toString()
				.equals(ShangtanShowByGroupActivity.class.toString())) {
			layout = ((ShangtanShowByGroupActivity) activity).linearLayout;
			childCount = ((ShangtanShowByGroupActivity) activity).linearLayout
					.getChildCount();
		} else {
			return;
		}
		// The loop keeps the last child whose tag equals newsid. oldIndex is taken before removal,
		// so reinserting at it restores the same slot.
		for (int i = 0; i < childCount; i++) {
			View child = layout.getChildAt(i);
			String tag = (String) child.getTag();
			if (newsid.equals(tag)) {
				oldIndex = i;
				oldView = child;
			}
		}
		if (oldView != null) {
			if (activity.getClass().toString()
					.equals(NewsActivity.class.toString())) {
				NewsActivity newsActivity = (NewsActivity) activity;
				newsActivity.linearLayout.removeView(oldView);
			} else if (activity.getClass().toString()
					.equals(ShangtanShowByGroupActivity.class.toString())) {
				ShangtanShowByGroupActivity groupActivity = (ShangtanShowByGroupActivity) activity;
				groupActivity.linearLayout.removeView(oldView);
			}
			TextView timeTextView = ((TextView) oldView
					.findViewById(R.id.createTime));
			String oldTime = timeTextView.getTag().toString();
			// An unchanged update time keeps the row in place. Example: old tag "100" and new
			// "100" reinsert at oldIndex, while "100" versus "200" moves the row to the top.
			if (StringUtil.equal(news.get("updateTime"), String.valueOf(oldTime))) {
				layout.addView(view, oldIndex);
			} else {
				layout.addView(view, 0);
			}

		} else {
			layout.addView(view, 0);
		}
	}

 

	private static JSONObject getResources() {
		return null;
	}

	private static String getRootIdOfNews(NewsActivity activity, String newsid) {
		NewsService newsService = new NewsService(activity);
		Map map = newsService.getNewsById(newsid);
		return (String) map.get("rootid");
	}

	private static boolean checkRootIdEqual(String rootid, String jsonMap) {

		Map map = JSON.parseObject(jsonMap);

		return rootid.equals(map.get("rootid"));
	}

	/**
	 * Both broadcast helpers use the same NewsReceiver action and differ only in carrying a
	 * "newsid" or a "rootid" extra.
	 */
	public static void sendBroadCastToNewsListActivityWithNewsId(Context context, String newsid) {
		Intent intent = new Intent();
		intent.setAction("com.daltavex.sns.receiver.NewsReceiver");
		intent.putExtra("newsid", newsid);
		context.sendBroadcast(intent);
	}

	public static void sendBroadCastToNewsListActivityWithRootId(Context context, String rootid) {
		Intent intent = new Intent();
		intent.setAction("com.daltavex.sns.receiver.NewsReceiver");
		intent.putExtra("rootid", rootid);
		context.sendBroadcast(intent);
	}

	/**
	 * The record is found by message id, and nothing is sent when no news row matches.
	 */
	public static void sendBroadCastToNewsListActivity(Context context,
			String msgId) {
		NewsService service = new NewsService(context);
		Map<String, String> news = service.getNewsByMsgId(msgId);
		if (news != null) {
			String newsid = news.get("id");
			sendBroadCastToNewsListActivityWithNewsId(context, newsid);
		}
	}

	/**
	 * Appends a row at the bottom of NewsActivity's list and requires a non-empty id. Any view
	 * already tagged with that id is removed first, so the record appears once. The icon is set
	 * directly rather than posted to the UI thread.
	 */
	public static void addNewsToTail(NewsActivity mActivity,
			Map<String, String> newsMap) {
		String newsid = newsMap.get("id");
		if (StringUtil.isNull(newsid)) {
			throw new RuntimeException("shoudln't be null!");
		}

		LinearLayout layout = mActivity.linearLayout;

		// findViewWithTag returns the first match by equals, so only one earlier row is removed.
		View oldView = layout.findViewWithTag(newsid);
		if (oldView != null) {
			layout.removeView(oldView);
		}

		View view = NewsUtils.buildNews(newsMap, mActivity,false);
		layout.addView(view);
	}

}
