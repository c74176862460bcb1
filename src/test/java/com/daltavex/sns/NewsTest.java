package com.daltavex.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.daltavex.sns.activity.LogoutDialogActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangtanShowByGroupActivity;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.gallery.PictureShowerActivity;
import com.daltavex.sns.service.SyncNoteService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The messages tab (NewsActivity), the thread (NewsDetailActivity) and push handling. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		AppHost.pointAt(server.start());
		// These statics outlive a test in the same JVM, so each test begins logged out and in
		// release mode.
		QyesApp.devMode = "release";
		QyesApp.curAccount = null;
		QyesApp.token = null;
		// as on a phone, the external storage (where the app keeps its downloads) is there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Plays Android's part for the services the app started (SyncNoteService after login): creates them. */
	static void startServices() {
		Intent intent;
		// Takes every started service off the queue, but only SyncNoteService is created. The
		// others are dropped unstarted.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (SyncNoteService.class.getName().equals(intent.getComponent().getClassName())) {
				// The flags are 0 and the start id is 1, as for a first start.
				Robolectric.buildService(SyncNoteService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/**
	 * A screen's background task still running would finish in the next test's looper, against this test's windows;
	 * then the process ends with the test: its endless sync thread is parked, as if gone with it.
	 */
	@After
	public void endSyncThreads() throws Exception {
		AppHost.settle();
		AppHost.endSyncThreads();
	}

	/** Runs the main looper (its clock going on as time passes) until the view shows the text or the time is up. */
	static boolean waitFor(View root, String text, long millis) throws Exception {
		// The deadline is wall-clock time, while each idle also moves the looper clock 20 ms, so
		// both real threads and delayed posts get to run.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (texts(root).contains(text)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Runs what is due on the main looper, its clock moved on by 20 ms (delayed posts come due as on a device). */
	static void idle() throws Exception {
		// The main looper is paused under Robolectric, and nothing posted to it runs until it is
		// idled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The texts of the visible TextViews under root. */
	static List<String> texts(View root) {
		List<String> list = new ArrayList<String>();
		collect(root, list);
		return list;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is GONE or INVISIBLE is skipped together with all its children, so hidden
		// rows never count as shown.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, so a cleared field never matches.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Logs in as the demo user; the main screen opens with the messages tab showing its nine-grid. */
	private NewsActivity loginToNews() throws Exception {
		Activity main = AppHost.login("13800000000", "123456");
		assertTrue(String.valueOf(main), main instanceof MainActivity);
		Activity tab = ((MainActivity) main).getCurrentActivity();
		assertTrue(String.valueOf(tab), tab instanceof NewsActivity);
		return (NewsActivity) tab;
	}

	/** J1: after login the first tab shows the categories of the user (personal form types, the chats). */
	@Test
	public void messagesTabShowsCategoriesAfterLogin() throws Exception {
		NewsActivity news = loginToNews();
		View grid = news.findViewById(R.id.shangtanTypesScrollView);
		assertTrue(AppHost.screen(news), waitFor(grid, "工作日志", 10000));
		assertNotNull(news.findViewById(R.id.title));
		assertEquals(news.getString(R.string.types_shangtan), ((TextView) news.findViewById(R.id.title)).getText().toString());
	}

	/** Runs the main looper until the view shows all of present and none of absent (or the time is up). */
	static boolean waitList(View root, String[] present, String[] absent, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			List<String> shown = texts(root);
			boolean ok = true;
			for (String text : present) {
				// Both loops run to the end, and &= keeps every condition. With both arrays empty,
				// the first pass returns true.
				ok &= shown.contains(text);
			}
			for (String text : absent) {
				ok &= !shown.contains(text);
			}
			if (ok) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** The view (under root) that shows the text; null if none. */
	static TextView findText(View root, String text) {
		// Unlike texts(), this ignores visibility. It searches depth first and returns the first
		// match.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The list row (child of the list layout) that shows the text. */
	static View row(NewsActivity news, String text) {
		View v = findText(news.linearLayout, text);
		// Walks up to the direct child of the list layout. Returns null when no view under the
		// list shows the text.
		while (v != null && v.getParent() != news.linearLayout) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Checks the radio button of the bar below the title whose tag is tag. */
	static void pickBar(NewsActivity news, String tag) {
		news.findViewById(R.id.lanmuLayout).findViewWithTag(tag).performClick();
	}

	/** Calls a shangtan method of the server as the account would from another device; returns the reply. */
	String serverCall(String loginId, String method, String params) throws Exception {
		// params is appended as it is, so it must begin with "&" and be already encoded.
		URL url = new URL("http://127.0.0.1:" + server.getPort() + "/brm/shangtanservice.do?_s=shangtan&_m=" + method + "&loginId=" + loginId + params);
		InputStream in = url.openStream();
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return text;
	}

	/** A comment written by the account on another device (the app sends the text URL-encoded once more). */
	void commentFromOtherDevice(String loginId, String rootid, String text) throws Exception {
		// The outer encoding is undone when the query string is decoded; the inner one stays,
		// matching the extra encoding the app applies to its own comments.
		String reply = serverCall(loginId, "saveComment", "&msgIdentity=" + rootid + "&lastCmtId=-1&messageContent="
				+ URLEncoder.encode(URLEncoder.encode(text, "UTF-8"), "UTF-8"));
		assertTrue(reply, reply.contains("\"result\":true"));
	}

	/** Drags the pull-to-refresh view down (or up) far enough and lets go, as a finger would. */
	static void pull(View view, boolean down) throws Exception {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		// Goes from y 100 to 1000 (down) or 1000 to 100 (up) in ten moves 10 ms apart, then
		// releases at 200 ms. For example, move 5 of a pull down is at y 550 and time t + 50.
		float from = down ? 100 : 1000;
		float to = down ? 1000 : 100;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, to, 0));
	}

	/** J1: the list of all messages with unread counts (李明 under the remark name 小李 stored on the server), search by key, the list types and the unread badge. */
	@Test
	public void listsSearchAndUnreadCount() throws Exception {
		NewsActivity news = loginToNews();
		View list = news.findViewById(R.id.pull_refresh_scrollview);
		assertTrue(waitFor(news.findViewById(R.id.shangtanTypesScrollView), "工作日志", 10000));
		assertEquals("4", ((TextView) news.findViewById(R.id.unreadCountTextView)).getText().toString());

		news.findViewById(R.id.all_things).performClick();
		assertTrue(AppHost.screen(news), waitList(list, new String[] {"项目进度安排", "本周工作总结", "小李:你好"}, new String[0], 10000));
		assertEquals("2", ((TextView) row(news, "小李:你好").findViewById(R.id.countTextView)).getText().toString());

		// 李明 replies on his phone: pulling the list down shows it
		commentFromOtherDevice("u10002", "MSG-1", "明天开会");
		pull(list, true);
		assertTrue(AppHost.screen(news), waitList(list, new String[] {"小李:明天开会"}, new String[0], 10000));
		commentFromOtherDevice("u10002", "MSG-1", "带上报告");
		pickBar(news, "unread");
		assertTrue(AppHost.screen(news), waitList(list, new String[] {"小李:带上报告"}, new String[] {"小李:明天开会"}, 10000));

		((TextView) news.findViewById(R.id.search_edittext)).setText("总结");
		news.searchLayout.findViewById(R.id.searchImageView).performClick();
		assertTrue(AppHost.screen(news), waitList(list, new String[] {"本周工作总结"}, new String[] {"项目进度安排", "小李:你好"}, 10000));

		pickBar(news, "chat");
		assertTrue(AppHost.screen(news), waitList(list, new String[] {"小李:你好"}, new String[] {"项目进度安排", "本周工作总结"}, 10000));
		pickBar(news, "qy1001");
		assertTrue(AppHost.screen(news), waitList(list, new String[] {"项目进度安排"}, new String[] {"本周工作总结", "小李:你好"}, 10000));
		pickBar(news, "pubmsg");
		assertTrue(AppHost.screen(news), waitList(list, new String[] {"本周工作总结"}, new String[] {"项目进度安排", "小李:你好"}, 10000));
	}

	/** J1 rule: an unread count over nine shows as "9+" (on the tab badge and on a chat tile). */
	@Test
	public void unreadCountsOverNineShowNinePlus() throws Exception {
		// Added to the unread ones the server starts with, these eight comments lift the count of
		// that chat over nine.
		for (int i = 1; i <= 8; i++) {
			commentFromOtherDevice("u10002", "MSG-CT-3", "在吗" + i);
		}
		NewsActivity news = loginToNews();
		View grid = news.findViewById(R.id.shangtanTypesScrollView);
		assertTrue(waitFor(grid, "工作日志", 10000));
		assertEquals("9+", ((TextView) news.findViewById(R.id.unreadCountTextView)).getText().toString());
		assertEquals("9+", ((TextView) tile(findText(grid, "小李")).findViewById(R.id.countTextView)).getText().toString());
	}

	/** J1: the list shows ten messages; pulling up at its end loads the next ones. */
	@Test
	public void listLoadsMoreWhenPulledUp() throws Exception {
		NewsActivity news = loginToNews();
		View list = news.findViewById(R.id.pull_refresh_scrollview);
		waitFor(news.findViewById(R.id.shangtanTypesScrollView), "工作日志", 10000);
		news.findViewById(R.id.all_things).performClick();
		assertTrue(AppHost.screen(news), waitList(list, new String[] {"项目进度安排", "合同审批"}, new String[] {"差旅报销", "设备维修"}, 10000));
		// The first page holds ten rows; the pull up below adds the remaining two, for twelve.
		assertEquals(10, news.linearLayout.getChildCount());
		((ScrollView) news.linearLayout.getParent().getParent()).scrollTo(0, 100000);
		pull(list, false);
		assertTrue(AppHost.screen(news), waitList(list, new String[] {"差旅报销", "设备维修", "项目进度安排"}, new String[0], 10000));
		assertEquals(12, news.linearLayout.getChildCount());
	}

	/** J1: context menu of a row - delete it from my list; exit a message someone else started. */
	@Test
	public void deleteAndExitFromContextMenu() throws Exception {
		NewsActivity news = loginToNews();
		View list = news.findViewById(R.id.pull_refresh_scrollview);
		waitFor(news.findViewById(R.id.shangtanTypesScrollView), "工作日志", 10000);
		news.findViewById(R.id.all_things).performClick();
		assertTrue(waitList(list, new String[] {"项目进度安排", "本周工作总结"}, new String[0], 10000));
		AppHost.settle();

		View mine = row(news, "本周工作总结");
		ContextMenuBuilder menu = new ContextMenuBuilder(news);
		news.onCreateContextMenu(menu, mine, null);
		// Item 3 (exit) is not offered for a message the user started; item 0 deletes the row.
		assertEquals(null, menu.findItem(3));
		news.onContextItemSelected(menu.findItem(0));
		assertTrue(waitList(list, new String[] {"项目进度安排"}, new String[] {"本周工作总结"}, 10000));
		assertTrue(!serverCall("u10001", "listMessage", "&type=all&start=0&count=50").contains("本周工作总结"));
		// Deleting removes the message only from this user's list; the other member still has it.
		assertTrue(serverCall("u10002", "listMessage", "&type=all&start=0&count=50").contains("本周工作总结"));

		View theirs = row(news, "项目进度安排");
		menu = new ContextMenuBuilder(news);
		news.onCreateContextMenu(menu, theirs, null);
		news.onContextItemSelected(menu.findItem(3));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitList(list, new String[0], new String[] {"项目进度安排"}, 10000));
		assertTrue(!serverCall("u10001", "listMessage", "&type=all&start=0&count=50").contains("项目进度安排"));
	}

	/** J1: a category tile opens the things of that type; a recent chat tile opens its thread. */
	@Test
	public void tilesOpenTheirScreens() throws Exception {
		NewsActivity news = loginToNews();
		View grid = news.findViewById(R.id.shangtanTypesScrollView);
		assertTrue(waitFor(grid, "工作日志", 10000));
		tile(findText(grid, "工作日志")).performClick();
		Intent intent = shadowOf(news).getNextStartedActivity();
		assertEquals(ShangtanShowByGroupActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("工作日志", intent.getStringExtra("typeName"));

		tile(findText(grid, "小李")).performClick();
		intent = shadowOf(news).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("MSG-CT-3", new NewsService(news).getNewsById(intent.getStringExtra("newsid")).get("rootid"));
	}

	/** The grid tile (child of its GridView) that holds the view. */
	static View tile(View v) {
		// The view has to lie inside a GridView; the loop stops at the GridView's direct child.
		while (!(v.getParent() instanceof GridView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Opens the thread of the list row that shows the text (the list of all messages). */
	private NewsDetailActivity openThread(NewsActivity news, String text) throws Exception {
		// When the all-messages list is already showing, it is not clicked again.
		if (!"all".equals(news.type)) {
			waitFor(news.findViewById(R.id.shangtanTypesScrollView), "工作日志", 10000);
			news.findViewById(R.id.all_things).performClick();
		}
		assertTrue(waitList(news.findViewById(R.id.pull_refresh_scrollview), new String[] {text}, new String[0], 10000));
		// the list's refresh (it stores the rows again, under new ids) and the sync have ended: the row shown now stays
		AppHost.settle();
		row(news, text).performClick();
		Intent intent = shadowOf(news).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
		return (NewsDetailActivity) AppHost.start(intent);
	}

	/** J2: the thread shows the first message and its comments; a text comment is queued, sent and shown as sent. */
	@Test
	public void threadShowsCommentsAndSendsText() throws Exception {
		NewsActivity news = loginToNews();
		startServices();
		NewsDetailActivity detail = openThread(news, "本周工作总结");
		View root = detail.getWindow().getDecorView();
		assertTrue(AppHost.screen(detail), waitList(root, new String[] {"本周工作总结", "收到，周五讨论"}, new String[0], 10000));

		((EditText) detail.findViewById(R.id.remark)).setText("好的，周五见");
		detail.findViewById(R.id.news_detail_send_btn).performClick();
		assertTrue(AppHost.screen(detail), waitFor(root, "好的，周五见", 5000));
		// sent in the background: 李明 finds it among his unread messages, and the comment shows as sent
		long end = System.currentTimeMillis() + 10000;
		while (!serverCall("u10002", "listMessage", "&type=unread&start=0&count=10").contains("好的，周五见") && System.currentTimeMillis() < end) {
			idle();
		}
		assertTrue(serverCall("u10002", "listMessage", "&type=unread&start=0&count=10").contains("好的，周五见"));
		View sent = findText(root, "好的，周五见");
		while (sent.getParent() != detail.linearLayout) {
			sent = (View) sent.getParent();
		}
		// Up to 500 idles of 20 ms of looper time, about 10 s on the looper clock, with no real
		// sleep between them.
		for (int i = 0; i < 500 && sent.findViewById(R.id.send_status).getVisibility() == View.VISIBLE; i++) {
			idle();
		}
		assertEquals(View.GONE, sent.findViewById(R.id.send_status).getVisibility());
		assertEquals(View.VISIBLE, sent.findViewById(R.id.time).getVisibility());
		assertTrue(AppHost.screen(detail), texts(detail.first_mst_layout).contains("本周工作总结"));
	}

	/** Idles the main looper until a toast shows; returns its text (null if none within 10 s). */
	static String toast() throws Exception {
		// Up to 500 rounds of 20 ms idle plus 20 ms sleep. Resetting afterwards means the next
		// call sees only a newer toast.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			idle();
			Thread.sleep(20);
		}
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	/** Opens the thread's "operate" menu and taps the row. */
	static void operate(NewsDetailActivity detail, int row) throws Exception {
		detail.findViewById(R.id.operate).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup != null && popup.isShowing());
		assertEquals(View.VISIBLE, popup.getContentView().findViewById(row).getVisibility());
		popup.getContentView().findViewById(row).performClick();
	}

	/** J2: favourite a thread (it shows in the favourites list), then take it back; a reply that is no answer is reported. */
	@Test
	public void favouriteAndUnfavourite() throws Exception {
		NewsActivity news = loginToNews();
		NewsDetailActivity detail = openThread(news, "项目进度安排");
		assertTrue(waitFor(detail.first_mst_layout, "项目进度安排", 10000));
		ShadowToast.reset();
		operate(detail, R.id.favoriteLayout);
		assertEquals(detail.getString(R.string.collect_success_in_msg_deatail), toast());
		assertTrue(serverCall("u10001", "listMessage", "&type=favorites&start=0&count=10").contains("项目进度安排"));
		assertTrue(detail.favorite);

		operate(detail, R.id.favoriteLayout);
		assertEquals(detail.getString(R.string.collect_cancel_in_msg_deatail), toast());
		assertTrue(!serverCall("u10001", "listMessage", "&type=favorites&start=0&count=10").contains("项目进度安排"));

		// the server answers with an error page (HTTP 503): the favourite is reported failed and not kept
		int port = server.getPort();
		server.stop();
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		down.createContext("/", exchange -> {
			// A length of -1 sends the 503 with no body.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		down.start();
		try {
			operate(detail, R.id.favoriteLayout);
			assertEquals("收藏失败", toast());
			assertTrue(!detail.favorite);
		} finally {
			down.stop(0);
		}
	}

	/** J2 rule: going back from a read thread clears its unread count in the list. */
	@Test
	public void backClearsUnread() throws Exception {
		NewsActivity news = loginToNews();
		NewsDetailActivity detail = openThread(news, "项目进度安排");
		// The count still shows while the thread is open and is cleared only after going back.
		assertEquals("1", ((TextView) row(news, "项目进度安排").findViewById(R.id.countTextView)).getText().toString());
		assertTrue(waitFor(detail.first_mst_layout, "项目进度安排", 10000));
		detail.back(null);
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		for (int i = 0; i < 100 && row(news, "项目进度安排").findViewById(R.id.countTextView).getVisibility() == View.VISIBLE; i++) {
			idle();
		}
		assertEquals(View.INVISIBLE, row(news, "项目进度安排").findViewById(R.id.countTextView).getVisibility());
		assertTrue(serverCall("u10001", "listMessage", "&type=unread&start=0&count=10").indexOf("项目进度安排") < 0);
	}

	/** J2 errors: a thread the user may no longer see (10.105) closes with that message; an empty comment is not sent. */
	@Test
	public void noPermissionAndEmptyComment() throws Exception {
		NewsActivity news = loginToNews();
		startServices();
		NewsDetailActivity detail = openThread(news, "本周工作总结");
		assertTrue(waitFor(detail.first_mst_layout, "本周工作总结", 10000));
		ShadowToast.reset();
		((EditText) detail.findViewById(R.id.remark)).setText("   ");
		detail.findViewById(R.id.news_detail_send_btn).performClick();
		assertEquals("不能发送空消息", toast());
		// A blank comment must not reach the server, so the thread's detail still holds a single
		// "rootMid".
		assertEquals(1, countOf(serverCall("u10002", "getMessageDetail", "&msgIdentity=MSG-2&lastCmtId=-1"), "\"rootMid\""));

		// the user leaves 项目进度安排 on another device, then taps its row here
		assertTrue(serverCall("u10001", "exitMessage", "&msgIdentity=MSG-1").contains("true"));
		detail = openThread(news, "项目进度安排");
		assertEquals(detail.getString(R.string.no_permission_for_msg_content), toast());
		assertTrue(detail.isFinishing());
		assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("no_permission_for_msg_content", false));
	}

	static int countOf(String text, String part) {
		int n = 0;
		// Searching again from i + 1 counts overlapping matches, so "aaa" holds "aa" twice. An
		// empty part matches at every index, giving text.length() + 1.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	/** A small JPEG picture in the app's cache folder, as the gallery would hand it over. */
	static String picture(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// A 40 by 30 picture, written as JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getAbsolutePath();
	}

	/** Tools - picture - gallery in the thread; the gallery hands back the picture. Returns the comment's view. */
	static View sendPicture(NewsDetailActivity detail, String path) throws Exception {
		findText(detail.findViewById(R.id.sendLayout), detail.getString(R.string.add)).performClick();
		PopupWindow tools = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		tools.getContentView().findViewById(R.id.camera).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent gallery = shadowOf(detail).getNextStartedActivity();
		assertEquals(PictureShowerActivity.class.getName(), gallery.getComponent().getClassName());
		int before = comments(detail);
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(path);
		shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("path_list", paths));
		idle();
		// The comment row is added before its upload ends; the row whose send status is still
		// showing is the one just sent.
		assertEquals(before + 1, comments(detail));
		for (int i = 0; i < detail.linearLayout.getChildCount(); i++) {
			View v = detail.linearLayout.getChildAt(i);
			if (v.findViewById(R.id.send_status) != null && v.findViewById(R.id.send_status).getVisibility() == View.VISIBLE) {
				return v;
			}
		}
		throw new AssertionError("no comment being sent");
	}

	/** The thread's comment rows (tagged cmt@...; a day's first comment comes under a date row too). */
	static int comments(NewsDetailActivity detail) {
		int n = 0;
		for (int i = 0; i < detail.linearLayout.getChildCount(); i++) {
			n += String.valueOf(detail.linearLayout.getChildAt(i).getTag()).startsWith("cmt@") ? 1 : 0;
		}
		return n;
	}

	/** J2: a picture comment goes through the upload path (file server, saveAttachment) and shows as sent, picture and all. */
	@Test
	public void pictureComment() throws Exception {
		NewsActivity news = loginToNews();
		startServices();
		NewsDetailActivity detail = openThread(news, "本周工作总结");
		assertTrue(waitFor(detail.first_mst_layout, "本周工作总结", 10000));
		View cmt = sendPicture(detail, picture("photo.jpg"));
		// Here the loop also sleeps, because the upload runs on other threads in real time.
		for (int i = 0; i < 500 && cmt.findViewById(R.id.send_status).getVisibility() == View.VISIBLE; i++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(View.GONE, cmt.findViewById(R.id.send_status).getVisibility());
		assertEquals(View.VISIBLE, cmt.findViewById(R.id.attachimg).getVisibility());
		String seen = serverCall("u10002", "getMessageDetail", "&msgIdentity=MSG-2&lastCmtId=-1");
		assertTrue(seen, seen.contains("\"name\":\"") && seen.contains("\"type\":\"1\""));
		assertTrue(serverCall("u10002", "listMessage", "&type=pic&start=0&count=10").contains("本周工作总结"));
	}

	/** J2 error: when the file server cannot take the picture, the comment shows as failed (to send again). */
	@Test
	public void failedUploadIsReported() throws Exception {
		NewsActivity news = loginToNews();
		startServices();
		NewsDetailActivity detail = openThread(news, "本周工作总结");
		assertTrue(waitFor(detail.first_mst_layout, "本周工作总结", 10000));
		int port = server.getPort();
		server.stop();
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		down.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		down.start();
		try {
			View cmt = sendPicture(detail, picture("photo2.jpg"));
			// The row tag has the form "cmt@<id>:...": substring(4) drops the four characters of
			// "cmt@" and the part before the first colon is the comment id, so "cmt@57:x" gives
			// "57".
			String cmtId = String.valueOf(cmt.getTag()).substring(4).split(":")[0];
			// Polls the stored status rather than the view; the extra idle after the loop lets the
			// row catch up with the status before it is checked.
			for (int i = 0; i < 500 && !"failed".equals(new CmtService(detail).getCmtById(cmtId).get("status")); i++) {
				idle();
				Thread.sleep(20);
			}
			idle();
			assertEquals(View.VISIBLE, cmt.findViewById(R.id.send_status).getVisibility());
			assertEquals(View.GONE, cmt.findViewById(R.id.time).getVisibility());
			assertEquals("failed", new CmtService(detail).getCmtById(cmtId).get("status"));
		} finally {
			down.stop(0);
		}
	}

	/** Plays Getui's part: hands the server's pushes for the account to the app as Getui's broadcast (action 10001, payload bytes). */
	void deliverPushes(String loginId) throws Exception {
		// Asserting here that pushes exist makes a missing push fail at once, not as a timeout
		// further on.
		List<String> pushes = server.getStore().takePushes(loginId);
		assertTrue(!pushes.isEmpty());
		for (String payload : pushes) {
			// The action name carries the app's package. Action 10001 marks a payload broadcast,
			// and the payload is sent as UTF-8 bytes.
			Intent intent = new Intent("com.igexin.sdk.action.com.daltavex.sns");
			intent.putExtra("action", 10001);
			intent.putExtra("payload", payload.getBytes("UTF-8"));
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
		}
		idle();
	}

	/** J3: a new reply pushed to the phone updates its row in the list and the thread that is open. */
	@Test
	public void pushedReplyUpdatesListAndThread() throws Exception {
		NewsActivity news = loginToNews();
		View list = news.findViewById(R.id.pull_refresh_scrollview);
		NewsDetailActivity detail = openThread(news, "本周工作总结");
		detail.finish();
		commentFromOtherDevice("u10002", "MSG-1", "明天开会");
		deliverPushes("u10001");
		assertTrue(AppHost.screen(news), waitList(list, new String[] {"小李:明天开会"}, new String[0], 10000));
		assertEquals("2", ((TextView) row(news, "小李:明天开会").findViewById(R.id.countTextView)).getText().toString());

		detail = openThread(news, "小李:明天开会");
		View root = detail.getWindow().getDecorView();
		assertTrue(waitFor(root, "明天开会", 10000));
		commentFromOtherDevice("u10002", "MSG-1", "带上报告");
		deliverPushes("u10001");
		assertTrue(AppHost.screen(detail), waitFor(root, "带上报告", 10000));
	}

	/** J3: in the background a pushed reply posts a notification (unless the notice setting is off); a login elsewhere (type 10) opens the logout dialog. */
	@Test
	public void pushNotificationAndLogout() throws Exception {
		loginToNews();
		// the user switches to another app: the launcher is on top
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setTasks(Collections.singletonList(task));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

		commentFromOtherDevice("u10002", "MSG-1", "明天开会");
		deliverPushes("u10001");
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("李明 发来消息", shadowOf(n).getContentTitle().toString());
		assertEquals("李明:明天开会", shadowOf(n).getContentText().toString());
		// The notification must ask for the default sound.
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		// tapping it opens the thread with the new reply
		NewsDetailActivity detail = (NewsDetailActivity) AppHost.start(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(AppHost.screen(detail), waitFor(detail.getWindow().getDecorView(), "明天开会", 10000));
		assertEquals("MSG-1", detail.rootMsgIdetity);

		notifications.cancelAll();
		// With the notice flag set to "no", a pushed reply posts no notification. Removing the key
		// afterwards restores the default for the rest of the test.
		RuntimeEnvironment.getApplication().getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).edit().putString("shangtanNoticeFlag", "no").commit();
		commentFromOtherDevice("u10002", "MSG-1", "带上报告");
		deliverPushes("u10001");
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		RuntimeEnvironment.getApplication().getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).edit().remove("shangtanNoticeFlag").commit();

		// the same account logs in on another phone: this one is told to log out
		URL url = new URL("http://127.0.0.1:" + server.getPort() + "/daltavex/shangtanservice.do?_s=account&_m=login&user=13800000000&device=Pad&pwd=" + md5("123456"));
		InputStream in = url.openStream();
		in.readAllBytes();
		in.close();
		deliverPushes("u10001");
		// (a call answered INVALID in the meantime may have opened the dialog through the global handler first)
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Intents opened by the global handler carry "msg" but no "deviceInfo"; they are skipped,
		// and the loop stops at the first intent that has "deviceInfo" or has no "msg".
		while (intent.getStringExtra("deviceInfo") == null && intent.getStringExtra("msg") != null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(LogoutDialogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Pad", intent.getStringExtra("deviceInfo"));
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			// %02x gives each byte as two lowercase hex digits, negative bytes included, so the
			// digest is 32 characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** J2: a long thread shows its latest ten comments; pulling up at the bottom brings the older ones. */
	@Test
	public void commentsArePaged() throws Exception {
		for (int i = 1; i <= 12; i++) {
			commentFromOtherDevice("u10002", "MSG-1", "第" + i + "条");
		}
		NewsActivity news = loginToNews();
		NewsDetailActivity detail = openThread(news, "小李:第12条");
		View root = detail.getWindow().getDecorView();
		// Only the latest ten comments load first: 第12条 down to 第3条 show, and 第2条 and 第1条 do not.
		assertTrue(AppHost.screen(detail), waitList(root, new String[] {"第12条", "第3条"}, new String[0], 10000));
		assertTrue(AppHost.screen(detail), !texts(root).contains("第2条") && !texts(root).contains("第1条"));
		// The scroll view has to be at its bottom for the pull up to load older comments.
		detail.mScrollView.scrollTo(0, 100000);
		pull(detail.findViewById(R.id.pull_refresh_scrollview), false);
		assertTrue(AppHost.screen(detail), waitList(root, new String[] {"第2条", "第1条", "第12条"}, new String[0], 10000));
	}
}
