/*
 * Robolectric tests for the square tab and the screens it leads to: the feed, praise and hide, the
 * notices, new posts, reply sessions, comment threads, the add menus and column administration.
 * open() logs in once per test through the login screen and then starts each screen directly by
 * intent; the login activity is cached in a field for this purpose. Results are checked in two
 * ways: on screen, through find() over visible TextViews, and on the server, through get()
 * requests sent the way another client would. waitFor() advances the paused main looper's clock in
 * 50 ms steps so delayed posts fire, while sleeps give network threads time. push() plays incoming
 * pushes as broadcasts, and Microphone gives recordings real file content.
 */
package com.daltavex.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangquanNewsActivity;
import com.daltavex.sns.activity.ShangquanRepliesActivity;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.activity.ShangquangroupActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The square tab (ShangquanActivity) and the screens it opens, run against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SquareTest {

	/**
	 * A fresh server for each test; tests read its store and port to check results and to send
	 * requests of their own.
	 */
	private StandInServer server;
	/**
	 * JUnit creates a new instance for each test, so this starts null and the first open() in each
	 * test logs in.
	 */
	private Activity login;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		AppHost.pointAt(server.start());
	}

	/** A screen's background task still running would finish in the next test's looper, against this test's windows. */
	@After
	public void stopServer() throws Exception {
		AppHost.settle();
		server.stop();
		// Stops the app's sync threads as well, since commentThreadWithTheAuthor and the session
		// test start sync work.
		AppHost.endSyncThreads();
	}

	/* ------------------------------- helpers ------------------------------- */

	/**
	 * Host side: plays the device's microphone for MediaRecorder under Robolectric, whose recorder
	 * writes nothing. When a recording stops, its output file holds a short AMR clip (header and a
	 * few silent frames), as a real recording would; like a real recorder, prepare() already creates it (empty).
	 */
	@org.robolectric.annotation.Implements(android.media.MediaRecorder.class)
	public static class Microphone extends org.robolectric.shadows.ShadowMediaRecorder {
		@org.robolectric.annotation.Implementation
		@Override
		protected void prepare() {
			// Opening a FileOutputStream on the output path creates an empty file, which is what a
			// real prepare() leaves behind.
			super.prepare();
			try {
				new java.io.FileOutputStream(getOutputPath()).close();
			} catch (java.io.IOException e) {
				// The IOException is wrapped in an unchecked exception so a failure to create the
				// file fails the test at once.
				throw new IllegalStateException(e);
			}
		}

		@org.robolectric.annotation.Implementation
		@Override
		protected void stop() {
			super.stop();
			// A recorder stopped without an output path has nowhere to write.
			if (getOutputPath() == null) {
				return;
			}
			try {
				// The file ends up as the 6-byte "#!AMR\n" header plus 50 frames of 14 bytes each,
				// 706 bytes in all. The voice test only relies on it being a non-empty ".amr"
				// upload.
				java.io.FileOutputStream out = new java.io.FileOutputStream(getOutputPath());
				out.write("#!AMR\n".getBytes("US-ASCII"));
				for (int i = 0; i < 50; i++) {
					out.write(new byte[] { 0x7c, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
				}
				out.close();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * A test may change this before its first open(); once the login is cached, later changes have
	 * no effect.
	 */
	private String account = "13800000000";

	/** Logs in through the login screen (once per test, as account) and starts a screen of the square by intent. */
	private Activity open(Class<? extends Activity> screen, Intent extras) throws Exception {
		if (login == null) {
			// AppHost.launch() starts the app and next() takes the screen it opens within 15 s,
			// which is the login screen.
			login = AppHost.next(AppHost.launch(), 15000);
			((EditText) login.findViewById(R.id.account)).setText(account);
			((EditText) login.findViewById(R.id.password)).setText("123456");
			login.findViewById(R.id.login_btn).performClick();
			// Login is done once the login screen has started its next screen; that intent is
			// consumed here and not started.
			waitFor("login", new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(login).getNextStartedActivity() != null;
				}
			});
		}
		// A caller's extras intent is used as it is and given the target class, so it is changed
		// by this call.
		Intent intent = extras == null ? new Intent() : extras;
		// The login activity only provides the package context for setClass; screens are then
		// started directly, bypassing the tab host.
		intent.setClass(login, screen);
		return AppHost.start(intent);
	}

	/** Idles the main looper (its clock moving on, for delayed posts) until the condition holds (fails after 15 s). */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// idleFor moves the looper's clock forward by 50 ms, so postDelayed work fires; plain
			// idle() would run only work that is already due.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// The message names what was awaited, for example "timed out waiting for feed".
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The visible TextView under root that shows exactly text, or null. */
	private static TextView find(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, so the exact equals and the
		// isShown filter below drop partial matches and hidden views.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			// The cast assumes every view found by text is a TextView; Button and EditText are
			// subclasses.
			if (v.isShown() && text.equals(((TextView) v).getText().toString())) {
				return (TextView) v;
			}
		}
		return null;
	}

	private static Callable<Boolean> shows(final Activity a, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return find(a.getWindow().getDecorView(), text) != null;
			}
		};
	}

	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Compares with the latest toast only. Callers reset ShadowToast before acting, so
				// a toast left over from earlier cannot satisfy the check.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** The feed item (child of the feed list) whose title is text. */
	private static View item(ShangquangroupActivity feed, String title) {
		// feed.linearLayout holds the feed items as children. Hidden items stay as GONE children,
		// so only VISIBLE children count.
		for (int i = 0; i < feed.linearLayout.getChildCount(); i++) {
			View child = feed.linearLayout.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && find(child, title) != null) {
				return child;
			}
		}
		return null;
	}

	private static int shownItems(ShangquangroupActivity feed) {
		int n = 0;
		for (int i = 0; i < feed.linearLayout.getChildCount(); i++) {
			// Counts VISIBLE children only; a hidden or filtered-out item does not count.
			n += feed.linearLayout.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return n;
	}

	/** Clicks the item showing text in the latest dialog's list (context menus, choice dialogs). */
	private static void clickInDialog(String text) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		// Context menus and choice dialogs are AlertDialogs with a list; each item's toString is
		// compared with the text.
		android.widget.ListView list = ((android.app.AlertDialog) dialog).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				// The shadow's performItemClick triggers the list's item listener, which a click
				// on the row view would not.
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + text + " in the dialog");
	}

	private static String str(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	private ShangquangroupActivity feed() throws Exception {
		// Every call starts a new feed screen. Several instances of the same user's feed let tests
		// act from a screen whose view is stale.
		final ShangquangroupActivity feed = (ShangquangroupActivity) open(ShangquanActivity.class, null);
		waitFor("feed", new Callable<Boolean>() {
			public Boolean call() {
				// The first page is loaded once the known company post shows and exactly 10 items
				// are visible.
				return item(feed, "新品发布会下周举行") != null && shownItems(feed) == 10;
			}
		});
		return feed;
	}

	/** The latest dialog is showing and shows text. */
	private static Callable<Boolean> inDialog(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				// Requires the latest dialog to be showing, since a dismissed dialog stays the
				// latest until another one appears.
				return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
			}
		};
	}

	/** Clicks viewId in from, starts the screen it opens and returns it (the intent stays in started). */
	private Activity clickOpens(Activity from, int viewId) throws Exception {
		from.findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The intent is kept in the started field so that returnResult can hand the finished
		// screen's result back to it; only the latest is kept.
		started = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", started);
		// The new screen is started for real, so its own onCreate runs with the intent's extras.
		return AppHost.start(started);
	}

	private Intent started;

	/** Hands the finished screen's result back to the screen that started it, as Android does. */
	private void returnResult(Activity from, Activity finished) {
		assertTrue(finished.isFinishing());
		// Delivers the result code and data recorded by finish() to from's onActivityResult, as
		// the framework would.
		shadowOf(from).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Picks organisation org and its column in the scope dialog of the new-post screen, then OK. */
	private static void chooseColumn(Activity create, String orgName, String column) throws Exception {
		create.findViewById(R.id.scopeBtn).performClick();
		pickColumn(orgName, column);
	}

	/** Picks organisation org and its column in the scope dialog once it shows, then OK. */
	private static void pickColumn(String orgName, String column) throws Exception {
		waitFor("scope dialog", new Callable<Boolean>() {
			public Boolean call() {
				android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				// The scope dialog is ready once its organisation list (orgLayout) exists.
				return d != null && d.isShowing() && d.findViewById(R.id.orgLayout) != null;
			}
		});
		View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((View) find(dialog, orgName).getParent().getParent()).performClick();
		((View) find(dialog, column).getParent()).performClick();
		dialog.findViewById(R.id.ok).performClick();
	}

	/** Types title and content into the new-post screen and taps publish. */
	private static void publish(Activity create, String title, String content) {
		// Resetting first means the latest toast afterwards can only come from this publish.
		ShadowToast.reset();
		((EditText) create.findViewById(R.id.title)).setText(title);
		((EditText) create.findViewById(R.id.content)).setText(content);
		// The publish control is found by its label.
		find(create.getWindow().getDecorView(), str(R.string.publish_shangquan)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the praise button of the item and waits for the reply (dialog gone). */
	private static void praise(ShangquangroupActivity feed, String title) throws Exception {
		ShadowToast.reset();
		item(feed, title).findViewById(R.id.praiseLayout).performClick();
		// Only idles once; callers wait for the image tag or the toast themselves.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* -------------------------------- jobs -------------------------------- */

	/** Job 1: the square tab shows public and company posts page by page; search, company filter, open a post. */
	@Test
	public void feedListsSearchesFiltersAndOpensPosts() throws Exception {
		Activity main = AppHost.login(account, "123456");
		assertEquals(com.daltavex.sns.activity.MainActivity.class, main.getClass());
		((android.widget.RadioButton) main.findViewById(R.id.activity_group_radioButton2)).setChecked(true);
		final ShangquangroupActivity feed = (ShangquangroupActivity) ((android.app.ActivityGroup) main).getCurrentActivity();
		assertEquals(ShangquanActivity.class, feed.getClass());
		waitFor("feed", new Callable<Boolean>() {
			public Boolean call() {
				return item(feed, "新品发布会下周举行") != null && shownItems(feed) == 10;
			}
		});
		assertNotNull(item(feed, "招聘销售经理"));
		// The praise label shows the word followed by the count: "<good> 1" for a post with one
		// praise.
		assertEquals(str(R.string.good) + " 1", ((TextView) item(feed, "招聘销售经理").findViewById(R.id.praise)).getText().toString());

		// Loads the next page; one more visible item (10 to 11) shows that the second page holds
		// one post.
		feed.pullUpToLoadMore(null);
		waitFor("page 2", new Callable<Boolean>() {
			public Boolean call() {
				return shownItems(feed) == 11;
			}
		});

		// the search button; a word with a space goes to the server too (nothing holds it)
		((EditText) feed.findViewById(R.id.search_edittext)).setText("销售 经理");
		View searchButton = find(feed.getWindow().getDecorView(), str(R.string.search));
		ShadowToast.reset();
		searchButton.performClick();
		// An empty result clears the list and shows the no-data toast.
		waitFor("no result", toast(str(R.string.no_data)));
		assertEquals(0, shownItems(feed));
		((EditText) feed.findViewById(R.id.search_edittext)).setText("招聘");
		searchButton.performClick();
		waitFor("search", new Callable<Boolean>() {
			public Boolean call() {
				return shownItems(feed) == 1 && item(feed, "招聘销售经理") != null;
			}
		});
		// Clearing the search reloads the first page of 10.
		feed.clear(null);
		waitFor("search cleared", new Callable<Boolean>() {
			public Boolean call() {
				return shownItems(feed) == 10;
			}
		});

		feed.findViewById(R.id.app_doulaikan_name).performClick();
		// The organisation filter is a PopupWindow; its row is the parent of the organisation's
		// name label.
		PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView org = find(popup.getContentView(), "演示科技");
		assertNotNull("org in the scope popup", org);
		((View) org.getParent()).performClick();
		// Filtered to that company, the feed shows exactly its one post.
		waitFor("company feed", new Callable<Boolean>() {
			public Boolean call() {
				return shownItems(feed) == 1 && item(feed, "新品发布会下周举行") != null;
			}
		});

		item(feed, "新品发布会下周举行").performClick();
		Intent detail = shadowOf(feed).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The post is opened by its message id and its organisation's server code.
		assertEquals("MSG-SQ-1", detail.getStringExtra("msgId"));
		assertEquals("qy1001", detail.getStringExtra("serverCode"));
		Activity post = AppHost.start(detail);
		waitFor("the post", shows(post, "下周三在总部举行新品发布会，欢迎参加"));
		assertFalse(post.isFinishing());
	}

	/** Job 1: praise, unpraise and hide, with the server's refusals 81.105, 81.106, 81.101 shown as toasts. */
	@Test
	public void praiseUnpraiseAndHideWithServerErrors() throws Exception {
		final ShangquangroupActivity a = feed();
		// Two feed screens of the same user: after a praises, b's view still shows the post as
		// unpraised.
		ShangquangroupActivity b = feed();
		praise(a, "新品发布会下周举行");
		final View praiseA = item(a, "新品发布会下周举行").findViewById(R.id.praiseImage);
		// The praise image's tag flips between "praised" and "unpraised" once the server answers.
		waitFor("praised", new Callable<Boolean>() {
			public Boolean call() {
				return "praised".equals(praiseA.getTag());
			}
		});
		assertEquals(str(R.string.good) + " 1", ((TextView) item(a, "新品发布会下周举行").findViewById(R.id.praise)).getText().toString());
		praise(b, "新品发布会下周举行");
		// b praising a post already praised gets the server's refusal 81.105, shown as the
		// tip_has_praised toast.
		waitFor("81.105", toast(str(R.string.tip_has_praised)));

		ShangquangroupActivity c = feed();
		// A new feed instance reads the praised state from the server.
		assertEquals("praised", item(c, "新品发布会下周举行").findViewById(R.id.praiseImage).getTag());
		praise(a, "新品发布会下周举行");
		waitFor("unpraised", new Callable<Boolean>() {
			public Boolean call() {
				return "unpraised".equals(praiseA.getTag());
			}
		});
		praise(c, "新品发布会下周举行");
		// c still shows the post as praised, so its click asks to unpraise; the server refuses
		// with 81.106 because a already unpraised it.
		waitFor("81.106", toast(str(R.string.not_praised)));

		// delete shows for the author and for a manager of the post's organisation, not on others' public posts
		View mine = item(a, "招聘销售经理");
		assertEquals(View.VISIBLE, mine.findViewById(R.id.del).getVisibility());
		assertEquals(View.VISIBLE, item(a, "新品发布会下周举行").findViewById(R.id.del).getVisibility());
		assertEquals(View.GONE, item(a, "行业资讯第3期").findViewById(R.id.del).getVisibility());
		// Delete asks for confirmation; the positive button hides the post from the feed.
		mine.findViewById(R.id.del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("hidden", new Callable<Boolean>() {
			public Boolean call() {
				return item(a, "招聘销售经理") == null;
			}
		});
		praise(b, "招聘销售经理");
		// Praising the hidden post from b's stale view gets 81.101, shown as shangquan_not_exist.
		waitFor("81.101", toast(str(R.string.shangquan_not_exist)));
		// A new feed no longer lists the hidden post.
		assertFalse(shows(feed(), "招聘销售经理").call());
	}

	/** From the feed's notice banner (count) to the notices screen, once the notice text shows. */
	private Activity notices(int count, String notice) throws Exception {
		final ShangquangroupActivity feed = feed();
		// The banner text is the count followed by news_count_tip, for example "2" plus the tip.
		final String banner = count + str(R.string.news_count_tip);
		waitFor("banner", shows(feed, banner));
		((View) find(feed.getWindow().getDecorView(), banner).getParent()).performClick();
		Activity notices = AppHost.next(feed, 5000);
		assertEquals(ShangquanNewsActivity.class, notices.getClass());
		waitFor("notices", shows(notices, notice));
		return notices;
	}

	/** Job 2: the notice banner (its count follows the pushes) opens the notices; a notice opens the replies; delete one; clear all. */
	@Test
	public void noticesOpenDeleteOneAndClearAll() throws Exception {
		ShangquangroupActivity feed = feed();
		// The demo data starts with 2 unread notices.
		waitFor("banner", shows(feed, "2" + str(R.string.news_count_tip)));
		// Another user (u10002) comments through the server. The comment text is URL-encoded twice
		// before it is put into the query.
		String reply = get("_s=square&_m=saveComment&loginId=u10002&msgIdentity=MSG-SQ-2&replyTo=u10001&messageContent="
				+ java.net.URLEncoder.encode(java.net.URLEncoder.encode("还有名额吗", "UTF-8"), "UTF-8"));
		// The saved comment's "msg" object, with the post's msgId added, is pushed to the device;
		// the banner count rises from 2 to 3.
		push(feed, new org.json.JSONObject(reply).getJSONObject("content").getJSONObject("msg").put("msgId", "MSG-SQ-2"));
		waitFor("banner after the push", shows(feed, "3" + str(R.string.news_count_tip)));

		final Activity notices = notices(3, "赞了你的发布");
		assertTrue(shows(notices, "评论了你的发布").call());

		((View) find(notices.getWindow().getDecorView(), "评论了你的发布").getParent().getParent()).performClick();
		waitFor("replies opened", new Callable<Boolean>() {
			public Boolean call() {
				// Polls with peek so the intent stays available for getNextStartedActivity below.
				return shadowOf(notices).peekNextStartedActivity() != null;
			}
		});
		Intent replies = shadowOf(notices).getNextStartedActivity();
		assertEquals(ShangquanRepliesActivity.class.getName(), replies.getComponent().getClassName());
		assertEquals("MSG-SQ-2", replies.getStringExtra("rootMsgIdentity"));
		// The replies screen is opened with the root post's id and its title as summary.
		assertEquals("招聘销售经理", replies.getStringExtra("summary"));

		View liked = (View) find(notices.getWindow().getDecorView(), "赞了你的发布").getParent().getParent();
		// A long click opens the context menu whose delete_from_list item removes only that
		// notice.
		liked.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		clickInDialog(str(R.string.delete_from_list));
		waitFor("deleted", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !shows(notices, "赞了你的发布").call();
			}
		});
		assertTrue(shows(notices, "评论了你的发布").call());

		// Clear removes all notices and finishes with RESULT_OK.
		find(notices.getWindow().getDecorView(), str(R.string.clear)).performClick();
		waitFor("cleared", new Callable<Boolean>() {
			public Boolean call() {
				return notices.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(notices).getResultCode());
		final ShangquangroupActivity again = feed();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// After a second of looper time, the new feed does not show a banner with the count 1.
		assertFalse(shows(again, "1" + str(R.string.news_count_tip)).call());
	}

	/** Job 3: a new post with title, content and a chosen column appears in the feed; the draft is kept on Back. */
	@Test
	public void newPostIsPublishedToAColumnAndDraftIsKept() throws Exception {
		final ShangquangroupActivity feed = feed();
		// The new-post screen is started for real and its intent kept in started, for returnResult
		// below.
		Activity create = clickOpens(feed, R.id.add);
		((EditText) create.findViewById(R.id.title)).setText("春季订货会");
		((EditText) create.findViewById(R.id.content)).setText("欢迎新老客户");
		// Back keeps the typed title and content as a draft; the next new-post screen shows them
		// again.
		create.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		create = clickOpens(feed, R.id.add);
		assertEquals("春季订货会", ((EditText) create.findViewById(R.id.title)).getText().toString());
		assertEquals("欢迎新老客户", ((EditText) create.findViewById(R.id.content)).getText().toString());

		chooseColumn(create, "演示科技有限公司", "公司动态");
		// The scope button shows the choice as "organisation.column".
		assertEquals("演示科技有限公司.公司动态", ((TextView) create.findViewById(R.id.scopeBtn)).getText().toString());
		// the location picker hands back "place:coordinates"; the place shows, the whole is sent
		find(create.getWindow().getDecorView(), str(R.string.location)).performClick();
		Intent picker = shadowOf(create).getNextStartedActivity();
		assertEquals(com.daltavex.sns.map.PoiAroundSearchActivity.class.getName(), picker.getComponent().getClassName());
		// The picker returns "place:coordinates"; the field shows the part before the colon, while
		// the whole string is stored on the server (checked below).
		shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("address", "中关村大街:116.31,39.98"));
		assertEquals("中关村大街", ((TextView) create.findViewById(R.id.location)).getText().toString());
		// a product picked from the organisation's product list is linked
		find(create.getWindow().getDecorView(), str(R.string.linked_products)).performClick();
		Intent products = shadowOf(create).getNextStartedActivity();
		assertTrue(products.getBooleanExtra("isProductList", false));
		// The product's name and link are stored together, joined by "<=@=>", as the search below
		// shows.
		shadowOf(create).receiveResult(products, Activity.RESULT_OK, new Intent().putExtra("pname", "智能门锁").putExtra("plink", "http://shop/1"));
		assertEquals("智能门锁", ((TextView) create.findViewById(R.id.linked_productsTextView)).getText().toString());
		// a thing picked from the message list is linked as the post's article
		org.json.JSONArray things = new org.json.JSONObject(get("_s=shangtan&_m=listMessage&loginId=u10001&type=all&start=0&count=20")).getJSONArray("content");
		String rootid = null;
		for (int i = 0; i < things.length(); i++) {
			if (things.getJSONObject(i).toString().contains("本周工作总结")) {
				rootid = things.getJSONObject(i).getString("rootid");
			}
		}
		find(create.getWindow().getDecorView(), str(R.string.linked_text)).performClick();
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("title", "本周工作总结").putExtra("attachArticleInfo", rootid + "@p10001"));
		assertEquals("本周工作总结", ((TextView) create.findViewById(R.id.tuwenTextView)).getText().toString());
		// an attachment picked from the files is uploaded and listed
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		java.io.File doc = new java.io.File(create.getFilesDir(), "报价单.txt");
		java.nio.file.Files.write(doc.toPath(), "价格表".getBytes("UTF-8"));
		find(create.getWindow().getDecorView(), str(R.string.file_explorer)).performClick();
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("filePath", doc.getPath()));
		waitFor("attachment listed", shows(create, "报价单.txt"));
		publish(create, "春季订货会", "欢迎新老客户");
		final Activity done = create;
		waitFor("published", new Callable<Boolean>() {
			public Boolean call() {
				return done.isFinishing();
			}
		});
		// The feed refreshes on the create screen's result; without it the new post would not
		// appear.
		returnResult(feed, create);
		waitFor("post in the feed, as the linked article's card", new Callable<Boolean>() {
			public Boolean call() {
				return item(feed, "本周工作总结") != null;
			}
		});
		// The post is shown as the linked article's card, under the chosen organisation's name.
		assertEquals("演示科技有限公司", ((TextView) item(feed, "本周工作总结").findViewById(R.id.name)).getText().toString());
		item(feed, "本周工作总结").performClick();
		Intent article = shadowOf(feed).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
		// Opening the card opens the linked article, not the post itself.
		assertEquals(rootid, article.getStringExtra("msgId"));
		// A server search by "春季" returns the new post with its full location, attachment name and
		// linked product.
		assertTrue(get("_s=square&_m=listMessageNew&loginId=u10001&type=pub&key=" + java.net.URLEncoder.encode("春季", "UTF-8"))
				.contains("\"location\":\"中关村大街:116.31,39.98\""));
		assertTrue(get("_s=square&_m=listMessageNew&loginId=u10001&type=pub&key=" + java.net.URLEncoder.encode("春季", "UTF-8"))
				.contains("\"displayName\":\"报价单.txt\""));
		assertTrue(get("_s=square&_m=listMessageNew&loginId=u10001&type=pub&key=" + java.net.URLEncoder.encode("春季", "UTF-8"))
				.contains("\"linked_produt\":\"智能门锁<=@=>http://shop/1\""));
		create = clickOpens(feed, R.id.add);
		// After publishing, the draft is gone and a new post starts empty.
		assertEquals("", ((EditText) create.findViewById(R.id.title)).getText().toString());
	}

	/** Job 3 rules: title over 30 characters, no column chosen, and the server's 10.105 (no authority). */
	@Test
	public void newPostRulesAndNoAuthority() throws Exception {
		// Set before the first open(), so this test logs in as the second account.
		account = "13900000000";
		final Activity create = open(com.daltavex.sns.activity.CreateShangquanActivity.class, null);
		// 31 characters, one over the limit, are refused with less_than_30.
		publish(create, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一", "内容");
		assertEquals(str(R.string.less_than_30), ShadowToast.getTextOfLatestToast());
		// Exactly 30 characters pass the title check and fail on the missing column instead.
		publish(create, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", "内容");
		assertEquals(str(R.string.select_lanmu), ShadowToast.getTextOfLatestToast());

		chooseColumn(create, "演示科技有限公司", "公司动态");
		// meanwhile the organisation's admin makes the column admin-only
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.getPort()
				+ "/daltavex/shangtanservice.do?_s=square&_m=updateSquareProgram&loginId=u10001&spId=sp1&permission=0&tQyescode=qy1001&name="
				+ java.net.URLEncoder.encode("公司动态", "UTF-8")).openConnection();
		assertEquals(200, c.getResponseCode());
		publish(create, "周末团建", "内容");
		// The server then refuses the post (10.105), shown as publish_failed, and the screen stays
		// open.
		waitFor("10.105", toast(str(R.string.publish_failed)));
		assertFalse(create.isFinishing());
	}

	/** The replies screen the notice of a comment opens (for the author of the post). */
	private Activity replies() throws Exception {
		// The author has 2 notices; the comment notice leads to the replies screen.
		final Activity notices = notices(2, "评论了你的发布");
		((View) find(notices.getWindow().getDecorView(), "评论了你的发布").getParent().getParent()).performClick();
		waitFor("replies opened", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notices).peekNextStartedActivity() != null;
			}
		});
		Activity replies = AppHost.start(shadowOf(notices).getNextStartedActivity());
		// The reply session's text shows once both the post and its sessions have loaded.
		waitFor("post and sessions", shows(replies, "我有兴趣，请联系我"));
		return replies;
	}

	/** Job 5: the author sees the post and its reply sessions, praises, reports and shares it, and opens a session. */
	@Test
	public void repliesShowPostSessionsPraiseReportAndOpen() throws Exception {
		final Activity replies = replies();
		assertTrue(shows(replies, "招聘销售经理").call());
		assertTrue(shows(replies, "公司招聘销售经理两名，有意者请联系").call());
		assertTrue(shows(replies, "李明").call());

		replies.findViewById(R.id.good).performClick();
		waitFor("praised", new Callable<Boolean>() {
			public Boolean call() {
				View good = replies.findViewById(R.id.good);
				return good != null && "praised".equals(good.getTag());
			}
		});
		// The praiser list gains the author's name after the existing "李明".
		assertTrue(shows(replies, "李明,演示用户").call());

		find(replies.getWindow().getDecorView(), str(R.string.report)).performClick();
		// The report form is a PopupWindow: a reason radio button, a free text and submit.
		View report = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((android.widget.RadioButton) report.findViewById(R.id.eroticism_doulaikan_report)).setChecked(true);
		((EditText) report.findViewById(R.id.text)).setText("图片不当");
		report.findViewById(R.id.submit_btn).performClick();
		waitFor("report stored", new Callable<Boolean>() {
			public Boolean call() {
				return server.getStore().feedbacks().size() == 1;
			}
		});
		// The report is stored as a feedback record holding the reason label, a comma and the
		// typed text.
		assertTrue(server.getStore().feedbacks().get(0).toString().contains(str(R.string.eroticism_report) + ",图片不当"));

		// shared to the square: the post reappears under the chosen organisation's column
		find(replies.getWindow().getDecorView(), str(R.string.share)).performClick();
		View share = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		find(share, str(R.string.share_with_shangquan)).performClick();
		// Sharing to the square reuses the scope dialog; the server's company listing then
		// contains the post.
		pickColumn("演示科技有限公司", "公司动态");
		waitFor("shared", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return get("_s=square&_m=listMessageNew&loginId=u10001&type=company&fQyescode=qy1001").contains("\"summary\":\"招聘销售经理\"");
			}
		});

		((View) find(replies.getWindow().getDecorView(), "李明").getParent().getParent()).performClick();
		Intent session = shadowOf(replies).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), session.getComponent().getClassName());
		// A session id is the post id, "_" and the other user: "MSG-SQ-2_u10002".
		assertEquals("MSG-SQ-2_u10002", session.getStringExtra("sessionId"));
		assertEquals("MSG-SQ-2", session.getStringExtra("msgId"));
		Activity talk = AppHost.start(session);
		waitFor("the session's post and talk", shows(talk, "我有兴趣，请联系我"));
		assertTrue(shows(talk, "公司招聘销售经理两名，有意者请联系").call());
		assertFalse(talk.isFinishing());
		// the author answers in the session; sent in the background (the sync service the app started), it reaches 李明
		((EditText) talk.findViewById(R.id.remark)).setText("明天面谈");
		talk.findViewById(R.id.news_detail_send_btn).performClick();
		// Sending goes through SyncNoteService. Started services are taken one by one until that
		// one turns up, and the others are dropped.
		Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!com.daltavex.sns.service.SyncNoteService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		// Robolectric does not run started services, so the test builds the service from its
		// intent and runs one start command.
		org.robolectric.Robolectric.buildService(com.daltavex.sns.service.SyncNoteService.class, service).create().startCommand(0, 1);
		waitFor("the answer sent", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The answer is checked as the other user, u10002, sees the session.
				return get("_s=square&_m=listComment&loginId=u10002&msgIdentity=MSG-SQ-2&anotherUser=u10001").contains("明天面谈");
			}
		});
	}

	/** Job 5 rule: the reply sessions are kept on the device, so they still show when the server can't be reached. */
	@Test
	public void repliesShowKeptSessionsOffline() throws Exception {
		Activity first = replies();
		// A copy of the first screen's intent, since the screen is started again after the server
		// stops.
		Intent intent = new Intent(first.getIntent());
		server.stop();
		Activity again = AppHost.start(intent);
		// The server is gone, so whatever shows after a second of looper time comes from data kept
		// on the device.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(shows(again, "招聘销售经理").call());
		assertTrue(shows(again, "我有兴趣，请联系我").call());
	}

	/** Job 6: the things of one type list, the search key reaches the server, add opens a new note of that type; the talk history with one person. */
	@Test
	public void thingsByGroupListSearchAndAdd() throws Exception {
		Intent extras = new Intent();
		extras.putExtra("ownerQyescode", "p10001");
		extras.putExtra("typeName", "工作日志");
		extras.putExtra("thingType", "工作日志");
		extras.putExtra("typecode", "worklog");
		extras.putExtra("group", "p10001");
		// The extras name the owner, the thing type and its code, as an opener would pass them.
		final Activity things = open(com.daltavex.sns.activity.ShangtanShowByGroupActivity.class, extras);
		waitFor("things", shows(things, "本周工作总结"));
		assertTrue(shows(things, "工作日志").call());

		((EditText) things.findViewById(R.id.search_edittext)).setText("没有这个");
		find(things.getWindow().getDecorView(), str(R.string.search)).performClick();
		// The search key goes to the server; a key with no match shows no_data on the screen.
		waitFor("nothing found", shows(things, str(R.string.no_data)));
		((EditText) things.findViewById(R.id.search_edittext)).setText("本周");
		find(things.getWindow().getDecorView(), str(R.string.search)).performClick();
		waitFor("found", shows(things, "本周工作总结"));

		things.findViewById(R.id.add).performClick();
		waitFor("new note", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(things).peekNextStartedActivity() != null;
			}
		});
		Intent note = shadowOf(things).getNextStartedActivity();
		assertEquals(com.daltavex.sns.activity.CreateNoteActivity.class.getName(), note.getComponent().getClassName());
		// Add opens a new note carrying the list's type code, with the type name as form name.
		assertEquals("worklog", note.getStringExtra("typecode"));
		assertEquals("工作日志", note.getStringExtra("formName"));

		// the talk history with one person (as a business card opens it): the things sent to him, no add
		Intent history = new Intent();
		history.putExtra("LOAD_DATA_OF_HISTORY", true);
		// The history mode lists the things sent to u10002; its screen shows the history_talk
		// label and hides add.
		history.putExtra("parameters", "&tag=u10002&type=receive");
		history.putExtra("ownerQyescode", "p10001");
		Activity talks = open(com.daltavex.sns.activity.ShangtanShowByGroupActivity.class, history);
		waitFor("history", shows(talks, "本周工作总结"));
		assertTrue(shows(talks, str(R.string.history_talk)).call());
		assertEquals(View.GONE, talks.findViewById(R.id.add).getVisibility());
	}

	/** Opens the feed's add menu (addLabel: the add menu, or "more": the float menu), taps the item showing text, returns what it starts. */
	private static Intent menuItem(ShangquangroupActivity feed, int button, String text) throws Exception {
		// button is the string id of the button's label; the menu then shows as a dialog.
		find(feed.getWindow().getDecorView(), str(button)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View menu = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
		TextView item = find(menu, text);
		assertNotNull("menu item " + text, item);
		((View) item.getParent()).performClick();
		if (((View) item.getParent()).getParent() instanceof android.widget.ListView) {
			android.widget.ListView list = (android.widget.ListView) ((View) item.getParent()).getParent();
			// Inside a ListView, the row's position among the visible children serves as the item
			// position.
			list.performItemClick((View) item.getParent(), list.indexOfChild((View) item.getParent()), 0);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Consumes the started intent, so each loop round in addMenusOpenTheirScreens sees only
		// its own item's start.
		Intent started = shadowOf(feed).getNextStartedActivity();
		assertNotNull(text + " opened nothing", started);
		return started;
	}

	/** Job 7: every item of the add menu and of the float menu opens its screen. */
	@Test
	public void addMenusOpenTheirScreens() throws Exception {
		ShangquangroupActivity feed = feed();
		// Pairs each add-menu label with the class name its intent must end in.
		String[][] add = { { str(R.string.post_need), "CreateNoteActivity" },
				{ str(R.string.publish_shangquan), "CreateShangquanActivity" },
				{ str(R.string.new_thing), "CreateNoteActivity" },
				{ str(R.string.bizcard_addfriend), "BizcardAddActivity" },
				{ str(R.string.bizcard_addorg), "SearchOrgActivity" },
				{ str(R.string.startchat), "BusinessCardActivity" } };
		for (String[] each : add) {
			Intent started = menuItem(feed, R.string.add, each[0]);
			assertTrue(each[0] + " -> " + started.getComponent(), started.getComponent().getClassName().endsWith("." + each[1]));
			if ("BizcardAddActivity".equals(each[1])) {
				// Add friend opens BizcardAddActivity with flag "addFriends"; start chat opens the
				// cards screen in chat mode.
				assertEquals("addFriends", started.getStringExtra("flag"));
			}
			if ("BusinessCardActivity".equals(each[1])) {
				assertTrue(started.getBooleanExtra(com.daltavex.sns.activity.BusinessCardActivity.fromToChat, false));
			}
		}
		// The float menu items have fixed labels rather than resource strings.
		String[][] more = { { "新消息", "CreateNoteActivity" }, { "新好友", "BizcardAddActivity" },
				{ "新组织", "SearchOrgActivity" }, { "发布", "CreateShangquanActivity" } };
		for (String[] each : more) {
			Intent started = menuItem(feed, R.string.more, each[0]);
			assertTrue(each[0] + " -> " + started.getComponent(), started.getComponent().getClassName().endsWith("." + each[1]));
		}
	}

	private static android.widget.GridView firstGrid(View v) {
		// A depth-first search that returns the first GridView found, or null if the tree has
		// none.
		if (v instanceof android.widget.GridView) {
			return (android.widget.GridView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.widget.GridView g = firstGrid(((android.view.ViewGroup) v).getChildAt(i));
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}

	/** The push of a square comment (msg) reaching the device, as the push service hands it to the app. */
	private static void push(Activity on, org.json.JSONObject msg) throws Exception {
		// The payload wraps the message as a string under n_content.data, with type 2 and msgType
		// "reply".
		org.json.JSONObject push = new org.json.JSONObject().put("n_content",
				new org.json.JSONObject().put("type", 2).put("msgType", "reply").put("data", msg.toString()));
		Intent intent = new Intent("com.igexin.sdk.action.com.daltavex.sns");
		// Limiting the broadcast to the app's package makes it reach the app's push receiver.
		intent.setPackage(on.getPackageName());
		intent.putExtra("action", 10001);
		intent.putExtra("payload", push.toString().getBytes("UTF-8"));
		on.sendBroadcast(intent);
	}

	/** Sends an HTTP GET to the stand-in server as another client would; returns the reply. */
	private String get(String query) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.getPort()
				+ "/daltavex/shangtanservice.do?" + query).openConnection();
		java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		// An empty reply body yields "" instead of a NoSuchElementException.
		return in.hasNext() ? in.next() : "";
	}

	/** Job 4: a reader comments to the author (text, emoticon, picture, voice); the author's reply arrives by push and refreshes the thread. */
	@Test
	@org.robolectric.annotation.Config(shadows = { ShadowSandboxAuthority.class, SquareTest.Microphone.class })
	public void commentThreadWithTheAuthor() throws Exception {
		// The reader is the second account; the post is the first one u10001 published, as u10002
		// lists it.
		account = "13900000000";
		org.json.JSONObject post = new org.json.JSONObject(get("_s=square&_m=listMessageNew&loginId=u10002&type=user&createUser=u10001"))
				.getJSONArray("content").getJSONObject(0);
		Intent extras = new Intent();
		extras.putExtra("jsonStr", post.toString());
		// The extras mirror what a screen opening the thread passes: the post JSON, no files, both
		// users and the post id.
		extras.putExtra("filesJsonStr", "[]");
		extras.putExtra("user1", "u10001");
		extras.putExtra("user2", "u10002");
		extras.putExtra("msgId", post.getString("msgId"));
		extras.putExtra("name", "演示用户");
		extras.putExtra("tag", "tag");
		final Activity thread = open(com.daltavex.sns.activity.ShangquanCmtActivity.class, extras);
		waitFor("thread", shows(thread, "我有兴趣，请联系我"));
		assertTrue(shows(thread, "招聘销售经理").call());

		((EditText) thread.findViewById(R.id.remark)).setText("周五下午可以面谈吗");
		thread.findViewById(R.id.news_detail_send_btn).performClick();
		waitFor("sent", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Sent once the input field is cleared and the server lists the comment for the
				// author.
				return ((EditText) thread.findViewById(R.id.remark)).getText().length() == 0
						&& get("_s=square&_m=listComment&loginId=u10001&msgIdentity=MSG-SQ-2&anotherUser=u10002").contains("周五下午可以面谈吗");
			}
		});
		assertTrue(shows(thread, "周五下午可以面谈吗").call());

		// an emoticon from the tools' emotion panel is sent as "#@<set>,<row>,<col>"
		find(thread.getWindow().getDecorView(), str(R.string.add)).performClick();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.emotion).performClick();
		assertEquals(View.VISIBLE, thread.findViewById(R.id.emotionLayout).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.GridView grid = firstGrid(thread.findViewById(R.id.emotionViewPager));
		assertNotNull("emotion grid", grid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor("emoticon sent", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// An emoticon is stored as text starting with "#@qp,".
				return get("_s=square&_m=listComment&loginId=u10001&msgIdentity=MSG-SQ-2&anotherUser=u10002").contains("#@qp,");
			}
		});

		// a picture picked from the files is uploaded and sent as "[picture]" with the file
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		java.io.File pic = new java.io.File(thread.getFilesDir(), "photo.png");
		// A four-byte file with a .png name is enough for the picker's result.
		java.nio.file.Files.write(pic.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		find(thread.getWindow().getDecorView(), str(R.string.add)).performClick();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.addAttachment).performClick();
		// Hands the picked path back to the thread; the file is uploaded and sent as "[picture]".
		shadowOf(thread).receiveResult(shadowOf(thread).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("filePath", pic.getPath()));
		waitFor("picture sent", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String list = get("_s=square&_m=listComment&loginId=u10001&msgIdentity=MSG-SQ-2&anotherUser=u10002");
				return list.contains("[picture]") && list.contains("\"displayName\":\"photo.png\"");
			}
		});

		// a voice message: hold to talk for two seconds, release; the clip is uploaded and sent as "[voice]"
		find(thread.getWindow().getDecorView(), str(R.string.press_to_record)).performClick();
		View talk = thread.findViewById(R.id.talk_btn);
		assertEquals(View.VISIBLE, talk.getVisibility());
		// Touch down, then a long click starts recording; 2500 ms of looper time pass before the
		// release stops it.
		talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		talk.performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
		talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 2500, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor("voice sent", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String list = get("_s=square&_m=listComment&loginId=u10001&msgIdentity=MSG-SQ-2&anotherUser=u10002");
				// The voice comment's upload is named with ".amr", from the file Microphone wrote.
				return list.contains("[voice]") && list.contains(".amr\"");
			}
		});
		// Toggles back to text input.
		find(thread.getWindow().getDecorView(), str(R.string.press_to_record)).performClick();

		// the author answers from his device; the push of it reaches this one
		String reply = get("_s=square&_m=saveComment&loginId=u10001&msgIdentity=MSG-SQ-2&replyTo=u10002&messageContent="
				+ java.net.URLEncoder.encode(java.net.URLEncoder.encode("可以，下午三点", "UTF-8"), "UTF-8"));
		org.json.JSONObject msg = new org.json.JSONObject(reply).getJSONObject("content").getJSONObject("msg");
		// The saved reply's msg object, with msgId added, is pushed to this device; the thread
		// shows it without reloading.
		msg.put("msgId", "MSG-SQ-2");
		push(thread, msg);
		waitFor("reply by push", shows(thread, "可以，下午三点"));
	}

	/** Job 3: an organisation's admin manages its columns from the scope dialog (add, too long a name, delete). */
	@Test
	public void adminManagesColumns() throws Exception {
		final Activity create = open(com.daltavex.sns.activity.CreateShangquanActivity.class, null);
		create.findViewById(R.id.scopeBtn).performClick();
		waitFor("scope dialog", inDialog("演示科技有限公司"));
		View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((View) find(dialog, "演示科技有限公司").getParent().getParent()).performClick();
		((View) find(dialog, str(R.string.custom_column)).getParent()).performClick();
		waitFor("columns", new Callable<Boolean>() {
			public Boolean call() {
				android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				return d.isShowing() && find(d.getWindow().getDecorView(), "公司动态") != null
						&& find(d.getWindow().getDecorView(), str(R.string.custom_column)) == null;
			}
		});
		android.app.Dialog columns = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.LinearLayout rows = (android.widget.LinearLayout) columns.findViewById(R.id.orgLayout);
		// The last row's image adds a new column.
		rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.img).performClick();
		((EditText) columns.findViewById(R.id.name)).setText("招聘信息和公告");
		columns.findViewById(R.id.done).performClick();
		assertEquals(str(R.string.column_name_fewer_than_six_letters), ShadowToast.getTextOfLatestToast());
		((EditText) columns.findViewById(R.id.name)).setText("招聘信息");
		((android.widget.RadioButton) columns.findViewById(R.id.admin)).setChecked(true);
		columns.findViewById(R.id.done).performClick();
		waitFor("column added", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return get("_s=square&_m=listSquareProgramOfCompany&loginId=u10001&fQyescode=qy1001").contains("\"name\":\"招聘信息\",\"permission\":\"0\"");
			}
		});
		waitFor("back in the scope dialog", inDialog("演示科技有限公司"));
		dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((View) find(dialog, "演示科技有限公司").getParent().getParent()).performClick();
		// Back in the scope dialog, the organisation's column list includes the new column.
		assertNotNull(find(dialog, "招聘信息"));
		((View) find(dialog, str(R.string.custom_column)).getParent()).performClick();
		waitFor("columns again", new Callable<Boolean>() {
			public Boolean call() {
				android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				return d.isShowing() && find(d.getWindow().getDecorView(), "招聘信息") != null
						&& find(d.getWindow().getDecorView(), str(R.string.custom_column)) == null;
			}
		});
		View row = (View) find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "招聘信息").getParent().getParent();
		// A column row's image deletes it, after confirming with ok.
		row.findViewById(R.id.img).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor("column deleted", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !get("_s=square&_m=listSquareProgramOfCompany&loginId=u10001&fQyescode=qy1001").contains("招聘信息");
			}
		});
	}
}
