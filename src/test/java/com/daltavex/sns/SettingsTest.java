/*
 * Robolectric tests that drive the settings tab and the screens it opens by real clicks, then
 * check the outcome in the "shangtan_cn" SharedPreferences, the local server's store, started
 * intents, toasts and dialogs. Most tests begin with settings(), which logs in and switches the
 * main ActivityGroup to its settings tab, and then chain open() calls from one screen to the next.
 * The main looper is paused and network work runs on other threads, so the helpers started() and
 * idleUntil() idle the looper in a loop against a wall-clock deadline. Every test gets a fresh
 * server from startServer(), and stopServer() settles pending screen work before stopping it.
 */
package com.daltavex.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.daltavex.sns.activity.AboutAppActivity;
import com.daltavex.sns.activity.BackImageActivity;
import com.daltavex.sns.activity.BizcardEditActivity;
import com.daltavex.sns.activity.ClearCacheActivity;
import com.daltavex.sns.activity.ConfigActivity;
import com.daltavex.sns.activity.ContactMatchActivity;
import com.daltavex.sns.activity.DetailConfigActivity;
import com.daltavex.sns.activity.FontActivity;
import com.daltavex.sns.activity.HelpActivity;
import com.daltavex.sns.activity.LanguageActivity;
import com.daltavex.sns.activity.LoadingActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.NoticeActivity;
import com.daltavex.sns.activity.PcEditionActivity;
import com.daltavex.sns.activity.UpdateActivity;
import com.daltavex.sns.activity.WelcomeActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.db.FormService;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The settings tab (ConfigActivity) and the screens it opens, run against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Created anew for each test in startServer(); tests read getStore() to check which requests
	 * reached it and what they stored.
	 */
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// The server is started and its start() result handed to AppHost.pointAt before any test
		// body runs, so every screen a test opens is created after that call.
		server = new StandInServer();
		AppHost.pointAt(server.start());
	}

	/** A screen's background task still running would finish in the next test's looper, against this test's windows. */
	@After
	public void stopServer() throws Exception {
		AppHost.settle();
		server.stop();
	}

	/**
	 * Reads the same private preferences file the screens write, through the application context,
	 * so assertions see a commit as soon as a click handler returns.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
	}

	/** Logs in as the demo user and opens the settings tab of the main screen; returns the tab's screen. */
	private static Activity settings() throws Exception {
		// The demo account used by every test in this class; the server side reports it as login
		// id "u10001".
		MainActivity main = (MainActivity) AppHost.login("13800000000", "123456");
		// radioButton3 is the settings tab. The ActivityGroup swaps its child only once the main
		// looper is idled, so getCurrentActivity is read after idle().
		main.findViewById(R.id.activity_group_radioButton3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConfigActivity.class, main.getCurrentActivity().getClass());
		return main.getCurrentActivity();
	}

	/** The intent of the next activity that from starts (not started), after idling up to millis. */
	private static Intent started(Activity from, long millis) throws Exception {
		// The deadline is wall-clock time, not looper time: for millis = 5000 the loop runs
		// roughly 250 rounds of idle plus a 20 ms sleep.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Idling runs posted callbacks, for example a background task's completion handler
			// that calls startActivity.
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity removes the intent it returns, so a second call for the same
			// start yields null.
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(20);
		}
		// Returns null on timeout instead of failing; callers dereference the result, so a missing
		// start shows up as a NullPointerException.
		return null;
	}

	/** Clicks a view and returns the screen it opens. */
	private static Activity open(Activity from, int viewId) throws Exception {
		from.findViewById(viewId).performClick();
		// Waits up to 5 s for the clicked view to start its screen.
		return AppHost.next(from, 5000);
	}

	private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// The 10 s limit is fixed. The check runs before each idle, so a condition that already
		// holds costs no idling.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Re-checking after the loop lets a condition that turned true during the last sleep still
		// pass; otherwise the assertion fails with "timed out".
		assertTrue("timed out", done.call());
	}

	/** The TextView showing the string resId. */
	private static TextView text(Activity activity, int resId) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, so a longer label that
		// contains the resource string can also match. The first match in tree order is taken and
		// cast to TextView.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(resId), View.FIND_VIEWS_WITH_TEXT);
		assertFalse("no text " + activity.getString(resId), found.isEmpty());
		return (TextView) found.get(0);
	}

	private static void clickDialogButton(int which) {
		// The latest AlertDialog shown anywhere in the app; which is a DialogInterface constant
		// such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		dialog.getButton(which).performClick();
		// Idling after the click runs whatever the button handler posted, such as a started
		// activity or a dismiss.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noticeSwitchesAreStored() throws Exception {
		Activity detail = open(settings(), R.id.toDetailConfig);
		Activity notice = open(detail, R.id.toNotice);
		assertEquals(NoticeActivity.class, notice.getClass());
		// 商谈消息默认开，商圈消息默认关
		assertEquals(View.VISIBLE, notice.findViewById(R.id.shangtanMsgNoticeOfYes).getVisibility());
		assertEquals(View.VISIBLE, notice.findViewById(R.id.shangquanMsgNoticeOfNo).getVisibility());
		// Each row click flips its flag and commits at once. From the defaults checked above,
		// "shangtanNoticeFlag" goes to "no" and "shangquanNoticeFlag" to "yes"; "shockNoticeFlag"
		// ends at "yes".
		notice.findViewById(R.id.shangtanMsgNotice).performClick();
		notice.findViewById(R.id.shangquanMsgNotice).performClick();
		notice.findViewById(R.id.shockNotice).performClick();
		assertEquals("no", prefs().getString("shangtanNoticeFlag", null));
		assertEquals("yes", prefs().getString("shangquanNoticeFlag", null));
		assertEquals("yes", prefs().getString("shockNoticeFlag", null));
		// A new NoticeActivity from the same detail screen must draw its switches from the stored
		// flags, not from the defaults.
		Activity again = open(detail, R.id.toNotice);
		assertEquals(View.VISIBLE, again.findViewById(R.id.shangtanMsgNoticeOfNo).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.shockNoticeOfYes).getVisibility());
	}

	@Test
	public void contactMatchSettingsReachTheServer() throws Exception {
		Activity match = open(open(settings(), R.id.toDetailConfig), R.id.toContact);
		assertEquals(ContactMatchActivity.class, match.getClass());
		assertEquals(View.VISIBLE, match.findViewById(R.id.autoContactMatchOfYes).getVisibility());
		// One click turns auto matching off: QyesApp.autoMatchContact becomes "2" and the "no"
		// image shows in place of the "yes" one.
		match.findViewById(R.id.autoContactMatch).performClick();
		assertEquals("2", QyesApp.autoMatchContact);
		assertEquals(View.VISIBLE, match.findViewById(R.id.autoContactMatchOfNo).getVisibility());
		match.findViewById(R.id.aollowContactSearch).performClick();
		// The server keeps the two switches as "auto match,allow search"; after one click on each,
		// both read "2". The value arrives asynchronously, hence the polling.
		idleUntil(() -> "2,2".equals(server.getStore().contactSettings("u10001")));
	}

	@Test
	public void fontStyleAppliesOnTheNextScreen() throws Exception {
		Activity detail = open(settings(), R.id.toDetailConfig);
		// Measured on a NoticeActivity created before the change. The style only takes effect on
		// screens created afterwards, so the comparison needs a second, new instance.
		float before = text(open(detail, R.id.toNotice), R.string.sound_notice).getTextSize();
		Activity font = open(detail, R.id.toFont);
		assertEquals(FontActivity.class, font.getClass());
		assertEquals(View.VISIBLE, font.findViewById(R.id.normalImage).getVisibility());
		font.findViewById(R.id.muchBig).performClick();
		assertEquals(View.VISIBLE, font.findViewById(R.id.muchBigImage).getVisibility());
		assertEquals("muchBig", prefs().getString("fontFlag", null));
		// "fontStyle" holds the style resource id itself, so it is compared with
		// R.style.much_big_font_style rather than with a name.
		assertEquals(R.style.much_big_font_style, prefs().getInt("fontStyle", 0));
		float after = text(open(detail, R.id.toNotice), R.string.sound_notice).getTextSize();
		assertTrue(before + " -> " + after, after > before);
	}

	@Test
	public void backgroundIsDownloadedAndChosen() throws Exception {
		Activity images = open(open(settings(), R.id.toDetailConfig), R.id.toBackground);
		assertEquals(BackImageActivity.class, images.getClass());
		GridView grid = (GridView) images.findViewById(R.id.backImageGridView);
		// getView(3, null, grid) builds the fourth tile fresh from the adapter, so its label
		// reflects the adapter's current data rather than a recycled child.
		View tile = grid.getAdapter().getView(3, null, grid);
		assertEquals(images.getString(R.string.back_image_download),
				((TextView) tile.findViewById(R.id.backImageIsDownloaded)).getText().toString());
		// Position 3 and id 3 select the fourth image, which has not been downloaded yet, so the
		// click starts a download.
		grid.performItemClick(tile, 3, 3);
		// 下载完后选用它，广播给标签页框架，并重新打开本页
		Activity reloaded = AppHost.next(images, 10000);
		assertEquals(BackImageActivity.class, reloaded.getClass());
		// Indices are 0-based in preferences and 1-based in file names: index 3 is stored as "3",
		// "0,3" lists index 0 plus the new one, and the file is bg4.png.
		assertEquals("3", prefs().getString("currentBackImage", null));
		assertEquals("0,3", prefs().getString("hasDownloadImages", null));
		File file = new File(android.os.Environment.getExternalStorageDirectory(), "shangtan_cn/backimage/bg4.png");
		assertTrue(file.exists());
		// Decoding the file checks that the saved bytes form an image, not only that a file
		// exists.
		assertNotNull(android.graphics.BitmapFactory.decodeFile(file.getPath()));
		boolean broadcast = false;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Any one matching broadcast is enough; the loop ORs over every broadcast sent during
			// the test.
			broadcast |= "com.daltavex.sns.receiver.BackgroundReceiver".equals(intent.getAction());
		}
		assertTrue(broadcast);
		GridView grid2 = (GridView) reloaded.findViewById(R.id.backImageGridView);
		// A tile built from the reloaded screen shows the selected mark and hides the download
		// label, so the reloaded screen reads the new stored state.
		View tile2 = grid2.getAdapter().getView(3, null, grid2);
		assertEquals(View.VISIBLE, tile2.findViewById(R.id.backImageIsSelected).getVisibility());
		assertEquals(View.GONE, tile2.findViewById(R.id.backImageIsDownloaded).getVisibility());
	}

	@Test
	public void languageChangeShowsOnTheNextScreen() throws Exception {
		Activity language = open(open(settings(), R.id.toDetailConfig), R.id.toLanguage);
		assertEquals(LanguageActivity.class, language.getClass());
		language.findViewById(R.id.english).performClick();
		assertEquals("en", prefs().getString("language", null));
		// "setLocale" is stored as true together with the code "en".
		assertTrue(prefs().getBoolean("setLocale", false));
		assertEquals(View.VISIBLE, language.findViewById(R.id.englishImage).getVisibility());
		// 重新从启动页开始，显示英文
		Activity loading = AppHost.next(language, 5000);
		assertEquals(LoadingActivity.class, loading.getClass());
		// LoadingActivity is created after the locale change, so its text appears in English; the
		// screen dump is the assertion message.
		assertTrue(AppHost.screen(loading), AppHost.screen(loading).contains("Loading…"));
	}

	@Test
	public void clearCacheOfImagesOrOfAllLocalData() throws Exception {
		Activity detail = open(settings(), R.id.toDetailConfig);
		Activity clear = open(detail, R.id.toClearCache);
		assertEquals(ClearCacheActivity.class, clear.getClass());
		// 只清图片缓存
		com.nostra13.universalimageloader.cache.disc.DiskCache images = com.nostra13.universalimageloader.core.ImageLoader
				.getInstance().getDiskCache();
		// A 3-byte entry under a made-up URL gives the image clear something to remove; get()
		// returns its file while the entry exists and null after clearing.
		images.save("http://127.0.0.1/a.png", new java.io.ByteArrayInputStream(new byte[] { 1, 2, 3 }), null);
		assertTrue(images.get("http://127.0.0.1/a.png").exists());
		clear.findViewById(R.id.clearImageChacheBtn).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertNull(images.get("http://127.0.0.1/a.png"));
		// Clearing restarts the app at LoadingActivity; started() takes the intent from the clear
		// screen.
		assertEquals(LoadingActivity.class.getName(), started(clear, 5000).getComponent().getClassName());
		FormService forms = new FormService(clear);
		// Stored forms survive an image-only clear. The same FormService instance is queried again
		// below to see them removed.
		assertFalse(forms.getAllForm().isEmpty());
		// 清全部本地数据
		clear = open(detail, R.id.toClearCache);
		clear.findViewById(R.id.clearAllCachaBtn).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(forms.getAllForm().isEmpty());
		assertEquals(LoadingActivity.class.getName(), started(clear, 5000).getComponent().getClassName());
	}

	@Test
	public void feedbackIsStoredOnTheServer() throws Exception {
		Activity help = open(settings(), R.id.toHelp);
		assertEquals(HelpActivity.class, help.getClass());
		((EditText) help.findViewById(R.id.feedBackText)).setText("希望增加夜间模式");
		// The counter shows characters typed over the limit: the feedback text has 8 characters,
		// giving "8/300".
		assertEquals("8/300", ((TextView) help.findViewById(R.id.feedBackTextTip)).getText().toString());
		help.findViewById(R.id.submitFeedbackBtn).performClick();
		// On success the help screen finishes itself, which marks the end of the request.
		idleUntil(() -> help.isFinishing());
		assertEquals(help.getString(R.string.help_text_submit_success), ShadowToast.getTextOfLatestToast());
		// The first stored feedback holds the sender's login id and the text exactly as typed.
		Map<String, String> feedback = server.getStore().feedbacks().get(0);
		assertEquals("u10001", feedback.get("loginId"));
		assertEquals("希望增加夜间模式", feedback.get("content"));
	}

	@Test
	public void feedbackMustBeNonEmptyAndAtMost300Characters() throws Exception {
		Activity help = open(settings(), R.id.toHelp);
		EditText text = (EditText) help.findViewById(R.id.feedBackText);
		// Whitespace-only text counts as empty and is refused with the "not null" toast.
		text.setText("   ");
		help.findViewById(R.id.submitFeedbackBtn).performClick();
		assertEquals(help.getString(R.string.help_text_not_null), ShadowToast.getTextOfLatestToast());
		StringBuilder longText = new StringBuilder();
		// Builds 301 characters cycling a to z, one more than the 300 limit.
		for (int i = 0; i < 301; i++) {
			longText.append((char) ('a' + i % 26));
		}
		// Setting the text alone triggers the limit toast and truncates the field to its first 300
		// characters; nothing is submitted.
		text.setText(longText);
		assertEquals(help.getString(R.string.help_text_limit), ShadowToast.getTextOfLatestToast());
		assertEquals(longText.substring(0, 300), text.getText().toString());
		assertTrue(server.getStore().feedbacks().isEmpty());
		assertFalse(help.isFinishing());
	}

	@Test
	public void helpPageOpensTheUserGuide() throws Exception {
		Activity help = open(settings(), R.id.toHelp);
		text(help, R.string.help_specification).performClick();
		Activity page = AppHost.next(help, 5000);
		assertEquals(TuwenWebViewActivity.class, page.getClass());
		assertTrue(page.getIntent().getStringExtra("url").endsWith("/intro/function_intro.html"));
		assertEquals(page.getString(R.string.help_specification),
				((TextView) page.findViewById(R.id.title)).getText().toString());
		// 网页（WebView 在这里不联网，由测试代它取来）
		String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(page.getIntent().getStringExtra("url"), url);
		// The test fetches the page itself; the "\A" delimiter makes the Scanner return the whole
		// stream as one token.
		java.util.Scanner html = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		assertTrue(html.next().contains("<h1>商谈使用说明</h1>"));
	}

	/** A newer release put on the server: the update screen offers it; the system's download (played here) brings the stored file, which the app opens to install. */
	@Test
	public void newerReleaseIsOfferedAndDownloaded() throws Exception {
		byte[] apk = "shangtan 2.0".getBytes("UTF-8");
		Activity update = open(settings(), R.id.toUpdate);
		// Published after the update screen opens and before the button is clicked, so the check
		// has to query the server at click time.
		server.getStore().publishRelease(2, "2.0", "shangtan_2.0.apk", "修复若干问题", apk);
		update.findViewById(R.id.checkUpdateBtn).performClick();
		// The offer dialog's message is the file name, a newline and the release notes.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "shangtan_2.0.apk\n修复若干问题".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		android.app.DownloadManager downloads = (android.app.DownloadManager) update.getSystemService(Context.DOWNLOAD_SERVICE);
		// The app records the id of the download it enqueued under "downFileFlagId" in the "demo"
		// preferences; -1 means none was stored.
		long id = update.getSharedPreferences("demo", Context.MODE_PRIVATE).getLong("downFileFlagId", -1);
		// Robolectric's DownloadManager only records requests, so the test performs the download:
		// it reads the request's URI from the server and writes the bytes to the request's
		// destination.
		org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
		File file = new File(request.getDestination().getPath());
		file.getParentFile().mkdirs();
		java.io.InputStream in = new java.net.URL(request.getUri().toString()).openStream();
		java.nio.file.Files.write(file.toPath(), in.readAllBytes());
		in.close();
		// Announcing completion with the same id is what makes the app start the install intent.
		update.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Intent install = started(update, 5000);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent must carry the APK MIME type and point at a file whose bytes match
		// those published.
		org.junit.Assert.assertArrayEquals(apk, java.nio.file.Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void aboutUpdatePcEditionAndGuideScreens() throws Exception {
		Activity config = settings();
		Activity about = open(config, R.id.toAboutApp);
		assertEquals(AboutAppActivity.class, about.getClass());
		// With no newer release published, the update check ends in the "last version" toast and
		// the screen stays open.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version_code)).getText().toString());
		// 手动检查更新：服务器上没有更新的版本
		Activity update = open(config, R.id.toUpdate);
		assertEquals(UpdateActivity.class, update.getClass());
		update.findViewById(R.id.checkUpdateBtn).performClick();
		idleUntil(() -> update.getString(R.string.update_lastversion_tip).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(update.isFinishing());
		// 电脑版
		((View) text(config, R.string.edition_for_pc).getParent()).performClick();
		Activity pc = AppHost.next(config, 5000);
		assertEquals(PcEditionActivity.class, pc.getClass());
		assertTrue(AppHost.screen(pc).contains(pc.getString(R.string.edition_for_pc_tip)));
		// 引导页：从设置进入时，点最后一页回到设置
		Activity welcome = open(config, R.id.toWelcome);
		assertEquals(WelcomeActivity.class, welcome.getClass());
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) welcome.findViewById(R.id.welcomeViewPager);
		// Jumps to the third page (index 2) without animation; idling lets the pager lay that page
		// out.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Only the last page's view has a click listener; clicking it ends the guide.
			if (pager.getChildAt(i).hasOnClickListeners()) {
				pager.getChildAt(i).performClick();
			}
		}
		assertTrue(welcome.isFinishing());
		// Entered from settings, the guide only finishes and starts nothing.
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void resetToDefaultsClearsPrefsAndServerSettings() throws Exception {
		Activity detail = open(settings(), R.id.toDetailConfig);
		Activity match = open(detail, R.id.toContact);
		match.findViewById(R.id.autoContactMatch).performClick();
		// One click on auto matching gives "2,1": the first value follows that switch and the
		// second keeps its default.
		idleUntil(() -> "2,1".equals(server.getStore().contactSettings("u10001")));
		// Writes non-default values so the reset has something to remove.
		prefs().edit().putString("fontFlag", "muchBig").putInt("fontStyle", R.style.much_big_font_style)
				.putString("currentBackImage", "3").putString("soundNoticeFlag", "no").commit();
		detail.findViewById(R.id.toDefaultConfigBtn).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		for (String key : new String[] { "fontFlag", "fontStyle", "currentBackImage", "soundNoticeFlag" }) {
			// Reset removes each key instead of writing default values, so contains() is false for
			// all four.
			assertFalse(key, prefs().contains(key));
		}
		// The auto-match setting returns to "1", and the server later reports "1,1" as well.
		assertEquals("1", QyesApp.autoMatchContact);
		assertEquals(LoadingActivity.class.getName(), started(detail, 5000).getComponent().getClassName());
		idleUntil(() -> "1,1".equals(server.getStore().contactSettings("u10001")));
	}

	@Test
	public void ownCardRowOpensTheCardEditor() throws Exception {
		Activity detail = open(settings(), R.id.toDetailConfig);
		detail.findViewById(R.id.toPersonInfo).performClick();
		Intent intent = started(detail, 10000);
		assertEquals(BizcardEditActivity.class.getName(), intent.getComponent().getClassName());
		// The editor is opened for the logged-in user's own card.
		assertEquals("u10001", intent.getStringExtra("fLoginId"));
		assertTrue(intent.getBooleanExtra("isMyself", false));
	}

	@Test
	public void tabsSwitchAndBackAsksBeforeLeaving() throws Exception {
		// Pre-set to the settings tab to show that a fresh login ignores the stored tab and starts
		// on tab 0.
		QyesApp.radioBtnId = R.id.activity_group_radioButton3;
		MainActivity main = (MainActivity) AppHost.login("13800000000", "123456");
		// 登录后从第一个标签页（商谈消息）开始
		assertEquals(NewsActivity.class, main.getCurrentActivity().getClass());
		RadioButton first = (RadioButton) main.findViewById(R.id.activity_group_radioButton0);
		assertTrue(first.isChecked());
		assertEquals(main.getString(R.string.shangtan), first.getText().toString());
		RadioButton settingsTab = (RadioButton) main.findViewById(R.id.activity_group_radioButton3);
		assertEquals(main.getString(R.string.settings), settingsTab.getText().toString());
		settingsTab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConfigActivity.class, main.getCurrentActivity().getClass());
		// Switching tabs records the chosen radio button in QyesApp.radioBtnId.
		assertEquals(R.id.activity_group_radioButton3, QyesApp.radioBtnId);
		assertTrue(AppHost.screen(main).contains(main.getString(R.string.detail_settings)));
		// 设置页的行在标签页里也能打开
		Activity detail = open(main.getCurrentActivity(), R.id.toDetailConfig);
		assertEquals(DetailConfigActivity.class, detail.getClass());
		// 再打开主界面（不是从登录来）时停在上次的标签页
		MainActivity again = (MainActivity) AppHost.start(new Intent(main, MainActivity.class));
		assertEquals(ConfigActivity.class, again.getCurrentActivity().getClass());
		first = (RadioButton) again.findViewById(R.id.activity_group_radioButton0);
		first.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NewsActivity.class, again.getCurrentActivity().getClass());
		// 返回键先问是否退出：取消留下，确定退到后台
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.notice_tip_out), shadowOf(dialog).getMessage().toString());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(again.isFinishing());
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Even after confirming, the activity is not finishing, matching the comment above: it
		// goes to the background.
		assertFalse(again.isFinishing());
	}

	@Test
	public void chosenBackgroundShowsBehindTheTabs() throws Exception {
		MainActivity main = (MainActivity) AppHost.login("13800000000", "123456");
		// The content root's first child is the view that carries the background; bg01 is its
		// default drawable.
		View root = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.bg01, shadowOf(root.getBackground()).getCreatedFromResId());
		Activity images = AppHost.start(new Intent(main, BackImageActivity.class));
		GridView grid = (GridView) images.findViewById(R.id.backImageGridView);
		// Position 5 picks the sixth image; as in the download test, the click downloads it and
		// the screen reopens.
		grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
		assertNotNull(AppHost.next(images, 10000));
		// 下载的第 6 张（bg6.png）
		assertEquals(120, ((BitmapDrawable) root.getBackground()).getBitmap().getWidth());
		// 以后打开的主界面也用它
		MainActivity again = (MainActivity) AppHost.start(new Intent(main, MainActivity.class));
		// A newly started main screen reads the stored choice and shows the same bitmap.
		View root2 = ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(120, ((BitmapDrawable) root2.getBackground()).getBitmap().getWidth());
	}

	@Test
	public void cardNoticeOpensTheCardsTab() throws Exception {
		MainActivity main = (MainActivity) AppHost.login("13800000000", "123456");
		Intent notice = new Intent(main, MainActivity.class).putExtra("toBusinessCardActivity", true)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MainActivity cards = (MainActivity) AppHost.start(notice);
		assertEquals(com.daltavex.sns.activity.BusinessCardActivity.class, cards.getCurrentActivity().getClass());
		assertTrue(((RadioButton) cards.findViewById(R.id.activity_group_radioButton1)).isChecked());
		assertEquals(R.id.activity_group_radioButton1, QyesApp.radioBtnId);
		((RadioButton) cards.findViewById(R.id.activity_group_radioButton2)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(com.daltavex.sns.activity.ShangquanActivity.class, cards.getCurrentActivity().getClass());
	}

	@Test
	public void withoutNetworkDownloadAndFeedbackAreRefused() throws Exception {
		Activity config = settings();
		Activity images = open(open(config, R.id.toDetailConfig), R.id.toBackground);
		Activity help = open(config, R.id.toHelp);
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app refuses both the download and the feedback before sending
		// any request.
		shadowOf(cm).setActiveNetworkInfo(null);
		GridView grid = (GridView) images.findViewById(R.id.backImageGridView);
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		assertEquals(images.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
		((EditText) help.findViewById(R.id.feedBackText)).setText("意见");
		help.findViewById(R.id.submitFeedbackBtn).performClick();
		assertEquals(help.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
		// After idling, no screen was started and nothing changed: getString's fallback "0" also
		// covers the key being absent.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(images).getNextStartedActivity());
		assertEquals("0", prefs().getString("currentBackImage", "0"));
		assertTrue(server.getStore().feedbacks().isEmpty());
	}
}
