/*
 * Robolectric tests that drive screens against a local HTTP server created fresh for each test and
 * logged into through the real login screen. Each test follows the same path: session fills in and
 * submits the login form, open starts a screen by explicit intent, and until or shows idles the
 * main looper while that screen loads. The test then checks the views, the result intents or the
 * started intents, or reads back what the server stored through card and fetch. The server field
 * and the static session fields on QyesApp are shared by the helpers and the tests. Teardown
 * settles pending work, stops the server and clears the company fields so nothing reaches the next
 * test.
 */
package com.daltavex.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.daltavex.sns.activity.AccountPasswordsettingActivity;
import com.daltavex.sns.activity.BingZhongActivity;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.EditSignatureActivity;
import com.daltavex.sns.activity.InternumberActivity;
import com.daltavex.sns.activity.ToBindActivity;
import com.daltavex.sns.activity.qrcode.EntranceFromWebSiteActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.timepicker.DelayAlarmActivity;
import com.daltavex.sns.weisha.HomeselectActivity;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.activity.PreferenceSettingsActivity;
import com.daltavex.sns.activity.RegisterActivity4;
import com.daltavex.sns.activity.SecurityActivity;
import com.daltavex.sns.activity.SendVerificationCodeActivity;
import com.daltavex.sns.activity.TongzhiSetActivity;
import com.daltavex.sns.setting.ConfigActivity;
import com.daltavex.sns.activity.ChangeDiseaseActivity;
import com.daltavex.sns.activity.HeartSelectActivity;
import com.daltavex.sns.activity.ChooseDocActivity;
import com.daltavex.sns.activity.CreditActivity;
import com.daltavex.sns.activity.JIaoYiXXActivity;
import com.daltavex.sns.activity.SheJiaoPJActivity;
import com.daltavex.sns.activity.XBFirstActivity;
import com.daltavex.sns.activity.shangpiao.activity.CashActivity;
import com.daltavex.sns.activity.shangpiao.activity.FinancingActivity;
import com.daltavex.sns.activity.shangpiao.activity.HomeActivity;
import com.daltavex.sns.activity.shangpiao.activity.MyCountActivity;
import com.daltavex.sns.activity.OcrActivity;
import com.daltavex.sns.activity.PatientInDiseaseActivity;
import com.daltavex.sns.activity.PatientInfoActivity;
import com.daltavex.sns.activity.SuiZhenActivity;
import com.daltavex.sns.activity.SuiZhenTimeLineActivity;
import com.daltavex.sns.activity.VisitRecordActivity;
import com.daltavex.sns.activity.WanSZLActivity;
import com.daltavex.sns.activity.xinyuan.MedicalRecordsActivity;
import com.daltavex.sns.org.HosInfoActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * Screens of the app's other modes (medical, XianBei, ShangPiaoHang) and screens nothing in this
 * build starts: each is started by intent with the extras its code reads, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherModesTest {

	/**
	 * Replaced in every startServer call; its port builds the URLs that the tests compare and
	 * fetch, so it must not be read before startServer has run.
	 */
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// A new server per test means any data saved in one test, such as the address or the
		// signature, is not seen by another.
		server = new StandInServer();
		AppHost.pointAt(server.start());
	}

	/** A screen's background task still running would finish in the next test's looper, against this test's windows. */
	@After
	public void stopServer() throws Exception {
		AppHost.settle();
		// Stopped only after AppHost.settle, so work still pending from this test's screens runs
		// while the server can still answer.
		server.stop();
		// 心院模式的会话状态不留给别的测试
		QyesApp.mainCompany = null;
		// medicalProfileIsCompletedWithHeadPicture asserts this role, so a value left by an
		// earlier test could make that check pass without the profile screen setting it.
		QyesApp.mainCompanyRole = null;
	}

	/** Logs in through the login screen (the app stores the session); the screen it opens is not started. */
	private static void session(String account, String password) throws Exception {
		// Waits up to 15 s for the launch flow to reach its next activity; the lookups below
		// assume that activity is the login screen and has these field ids.
		Activity login = AppHost.next(AppHost.launch(), 15000);
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// The click sends the login request; only the started intent below shows that the request
		// finished.
		login.findViewById(R.id.login_btn).performClick();
		// getNextStartedActivity removes the intent it returns, so the login screen's queue is
		// empty again when a test looks at it later.
		until(() -> shadowOf(login).getNextStartedActivity() != null);
	}

	/** Idles the main looper until the condition holds (fails after 15 s). */
	private static void until(Callable<Boolean> condition) throws Exception {
		// The deadline is fixed once, so the whole wait is bounded to 15 s however many rounds it
		// takes.
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked before any idling, so a condition that already holds costs no
		// looper run and no sleep.
		while (!condition.call()) {
			// Checked before idling, so a timeout fails with the message "timed out" rather than
			// hanging; the last round can run slightly past the deadline.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs the main-thread messages queued so far, which is where the screens apply server
			// replies to their views.
			shadowOf(Looper.getMainLooper()).idle();
			// The real-time sleep gives the app's own threads time to post their results; a
			// condition that holds after three rounds has slept about 60 ms.
			Thread.sleep(20);
		}
	}

	/**
	 * Extras come as key and value pairs, all as strings: open(X, "hosId", "d1", "hosName", "冠心病")
	 * puts two extras. An odd count throws at extras[i + 1].
	 */
	private static Activity open(Class<?> screen, String... extras) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return AppHost.start(intent);
	}

	/**
	 * Waits until every given text appears in the same reading of AppHost.screen. The screen is
	 * read again each round because server data arrives later; with no texts the call returns at
	 * once.
	 */
	private static void shows(Activity activity, String... texts) throws Exception {
		until(() -> {
			String screen = AppHost.screen(activity);
			for (String text : texts) {
				// A substring test, so a short text such as "3" passes if any text on the screen
				// contains that digit.
				if (!screen.contains(text)) {
					return false;
				}
			}
			return true;
		});
	}

	/** Clicks the visible view that shows the text (a button or a row with an onClick handler). */
	private static void clickText(Activity activity, String text) {
		// Only the activity's own window is searched; popup windows and dialogs are reached
		// through the shadows instead, as in the tests below.
		View view = find(activity.getWindow().getDecorView(), text);
		assertTrue("no view shows " + text, view != null);
		view.performClick();
	}

	/**
	 * Depth-first search in child order that returns the first TextView, including Button, whose
	 * whole text equals the given one; partial matches never count.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void medicalDoctorSeesPatientsRecordsAndFollowUps() throws Exception {
		session("13800000000", "123456");
		// 心院模式下会话的主公司（医院）
		QyesApp.mainCompany = "qy1001";

		// Opens the disease screen directly with a disease id and a title; mainCompany must be set
		// first, since the screen's requests are made for that company.
		Activity disease = open(PatientInDiseaseActivity.class, "hosId", "d1", "hosName", "冠心病");
		LinearLayout patients = (LinearLayout) disease.findViewById(R.id.patients);
		// Waits for exactly one patient row, so a reply that adds a second patient also fails this
		// test.
		until(() -> patients.getChildCount() == 1);
		shows(disease, "冠心病", "李明");

		patients.getChildAt(0).performClick();
		Activity patient = AppHost.next(disease, 5000);
		assertEquals(PatientInfoActivity.class, patient.getClass());
		shows(patient, "李明", "演示科技有限公司", "过敏史", "青霉素", "门诊病历：胸闷一周", "术后一周随访问卷");

		// The follow-up plans are opened from the disease screen, not from the patient screen.
		disease.findViewById(R.id.suizhen).performClick();
		Activity plans = AppHost.next(disease, 5000);
		assertEquals(SuiZhenActivity.class, plans.getClass());
		shows(plans, "冠心病术后随访", "演示科技有限公司", "术后一年内的随访");
		ListView list = (ListView) plans.findViewById(R.id.listView);
		// Clicks position 0 through the list, which needs the first row to have been laid out
		// already; shows above waits for that.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity timeline = AppHost.next(plans, 5000);
		assertEquals(SuiZhenTimeLineActivity.class, timeline.getClass());
		// 节点按天数排序：一周内的在前，然后是一个月
		String nodes = AppHost.screen(timeline);
		assertTrue(nodes, nodes.contains(String.format(timeline.getString(R.string.nodedays), "7") + ", st_form056, "
				+ String.format(timeline.getString(R.string.node_days), "1") + ", st_form057"));

		// Visit records are opened with the second patient's ids (u10002, p10002) and not through
		// a click.
		Activity visits = open(VisitRecordActivity.class, "diseaseId", "d1", "fLoginId", "u10002", "fQyescode", "p10002");
		shows(visits, "术后一周随访", "李明", "13900000000", "冠心病");
		((LinearLayout) visits.findViewById(R.id.records)).getChildAt(0).performClick();
		// Clicking the first record changes the same screen, so the questionnaire is read from
		// visits rather than from a new activity.
		shows(visits, "术后一周随访问卷", "是否胸痛");

		shows(open(OcrActivity.class, "messageId", "m1", "imageType", "1"), "诊断", "冠心病");
		shows(open(MedicalRecordsActivity.class, "fQyescode", "p10002", "fLoginId", "u10002", "title", "李明的病历"),
				"李明的病历", "门诊病历：胸闷一周", "主诉", "术后一周随访问卷");
	}

	@Test
	public void medicalProfileIsCompletedWithHeadPicture() throws Exception {
		session("13800000000", "123456");
		// No extras are passed; the profile is loaded for the logged-in user.
		Activity profile = open(WanSZLActivity.class);
		shows(profile, "演示用户", "北京市海淀区", "演示科技有限公司");
		// Read after the profile has loaded, so it depends on what this session and screen stored.
		assertEquals("1", QyesApp.mainCompanyRole);

		// 换头像：从图库选一张（系统图库、剪裁由宿主扮演），上传到文件服务器
		profile.findViewById(R.id.headImageEdit).performClick();
		// The head editor shows a popup window; the choice button is found in its content view,
		// not in the activity.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.chooseBtnOfHead).performClick();
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/head.png");
		picture.getParentFile().mkdirs();
		// Files.copy without REPLACE_EXISTING throws if head.png already exists, so the picture is
		// placed only once per test.
		Files.copy(new File("src/main/res/drawable/myhead.png").toPath(), picture.toPath());
		// Nothing answers the gallery request by itself; the test checks its action and then
		// answers with the file URI, as a gallery would.
		ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Answering the gallery request makes the screen ask for a crop. The crop output path
		// comes from EXTRA_OUTPUT, and the uncropped picture is copied there.
		ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// REPLACE_EXISTING keeps the copy from failing if the screen already created the output
		// file.
		Files.copy(picture.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		ImageView head = (ImageView) profile.findViewById(R.id.headImageEdit);
		// getCreatedFromPath is set only for a bitmap decoded from a file, so this waits for the
		// picked picture rather than any bitmap the view already held.
		until(() -> head.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) head.getDrawable()).getBitmap() != null
				&& shadowOf(((BitmapDrawable) head.getDrawable()).getBitmap()).getCreatedFromPath() != null);
		// The upload path names the first account's company code and login id, p10001 and u10001.
		assertTrue(fetch("/fileManager/uploadImage/p10001/header/u10001").length() > 0);

		((EditText) profile.findViewById(R.id.homeEdit)).setText("北京市朝阳区");
		profile.findViewById(R.id.baocun).performClick();
		until(profile::isFinishing);
		// Checked on the server and not on the screen, so the save must really have been sent
		// before the screen finished.
		assertTrue(card("u10001").contains("北京市朝阳区"));
		// 保存后马上再打开：本地库没有被留下的事务锁住
		shows(open(WanSZLActivity.class), "北京市朝阳区");
	}

	@Test
	public void medicalPatientChangesDiseaseRegistration() throws Exception {
		session("13800000000", "123456");
		Activity change = open(ChangeDiseaseActivity.class);
		// The row text is the disease name and the date joined by two spaces.
		shows(change, "高血压  2025-11-20");
		ListView list = (ListView) change.findViewById(R.id.hos_info_lv);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity select = AppHost.next(change, 5000);
		assertEquals(HeartSelectActivity.class, select.getClass());
		shows(select, "高血压", "2025-11-20", "演示用户");

		((View) select.findViewById(R.id.bingzhong_name).getParent()).performClick();
		Activity diseases = AppHost.next(select, 5000);
		assertEquals(BingZhongActivity.class, diseases.getClass());
		shows(diseases, "冠心病", "高血压");
		list = (ListView) diseases.findViewById(R.id.hos_info_lv);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Results are not passed between activities here, so select's pending request is answered
		// with the result that the disease list set.
		shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, shadowOf(diseases).getResultIntent());
		shows(select, "冠心病");

		clickText(select, select.getString(R.string.save));
		until(select::isFinishing);
		// Saving must both finish the screen and set RESULT_OK, which the list screen needs in
		// order to refresh.
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// An intent equal to the one used to start HeartSelectActivity lets receiveResult find the
		// matching pending request.
		shadowOf(change).receiveResult(new Intent(change, HeartSelectActivity.class), Activity.RESULT_OK, new Intent());
		shows(change, "冠心病  2025-11-20");

		// The extra key "2" is used with value "2"; the three levels shown come from the screen
		// itself.
		Activity levels = open(HosInfoActivity.class, "2", "2", "name", "二级甲等");
		shows(levels, "三级甲等", "二级甲等", "一级甲等");
		list = (ListView) levels.findViewById(R.id.hos_info_lv);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Clicking position 0 returns the first level, not the one passed in as the current name.
		assertEquals("三级甲等", shadowOf(levels).getResultIntent().getStringExtra("type"));

		// An empty docName is passed and the list still shows the hospital's doctor.
		Activity doctors = open(ChooseDocActivity.class, "hospitalCode", "qy1001", "docName", "");
		shows(doctors, "演示用户");
		list = (ListView) doctors.findViewById(R.id.hos_info_lv);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("u10001", shadowOf(doctors).getResultIntent().getStringExtra("loginId"));
	}

	@Test
	public void xianBeiHomeShowsAssetsAndCredit() throws Exception {
		session("13800000000", "123456");
		Activity home = open(XBFirstActivity.class);
		shows(home, "88.50");
		LinearLayout stars = (LinearLayout) home.findViewById(R.id.xingxing);
		// The star at index 2 and the one at index 3 hold different drawables, so the change
		// between the two star kinds falls between the third and fourth star.
		assertEquals(R.drawable.chihuoxxw, shadowOf(((ImageView) stars.getChildAt(2)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.select, shadowOf(((ImageView) stars.getChildAt(3)).getDrawable()).getCreatedFromResId());
		// 有赠送时弹出活动窗口（等首页布局出大小后才弹）
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		home.findViewById(R.id.credit).performClick();
		Activity credit = AppHost.next(home, 5000);
		assertEquals(CreditActivity.class, credit.getClass());
		shows(credit, "650");
		credit.findViewById(R.id.credit_tisheng).performClick();
		// Each credit button opens a page whose text is one of the app's string resources.
		shows(AppHost.next(credit, 5000), credit.getString(R.string.om_xb_promotion_text));
		credit.findViewById(R.id.credit_jiedu).performClick();
		shows(AppHost.next(credit, 5000), credit.getString(R.string.om_xb_line_text));

		Activity trades = open(JIaoYiXXActivity.class);
		trades.findViewById(R.id.id1).performClick();
		// Clicking the first tab makes the frame visible.
		assertEquals(View.VISIBLE, trades.findViewById(R.id.frameLayout).getVisibility());
		Activity social = open(SheJiaoPJActivity.class);
		social.findViewById(R.id.jinpaispg).performClick();
		// The container's background is expected to become sjpj_ll after the click.
		assertEquals(R.drawable.sjpj_ll, shadowOf(social.findViewById(R.id.container).getBackground()).getCreatedFromResId());
	}

	@Test
	public void shangPiaoHangAccountShowsFortuneAndOpensTradePages() throws Exception {
		session("13800000000", "123456");
		// The trade pages load URLs under this prefix on the local server, so they depend on the
		// port of this test's server.
		String route = "http://127.0.0.1:" + server.getPort() + "/sc";
		Activity account = open(MyCountActivity.class);
		// "3" and "5" are substring checks, so the exact fields are read after the delay below.
		shows(account, "13800000000", "3", "5");
		// The amounts are filled in only after a delay, so two seconds of looper time pass before
		// the exact texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("10500.00", ((TextView) account.findViewById(R.id.my_account_num_Lin_tv)).getText().toString());
		assertEquals("12.34", ((TextView) account.findViewById(R.id.ll_weather_tv01)).getText().toString());
		assertEquals("2", ((TextView) account.findViewById(R.id.my_account_lin06_lin04_tv02)).getText().toString());

		account.findViewById(R.id.my_account_lin04_tv01).performClick();
		Activity cash = AppHost.next(account, 5000);
		assertEquals(CashActivity.class, cash.getClass());
		// Only the prefix is compared, because the loaded URLs carry more parameters after the
		// path.
		assertTrue(loaded(cash).startsWith(route + "/trade/cash"));
		account.findViewById(R.id.my_account_lin04_tv02).performClick();
		assertTrue(loaded(AppHost.next(account, 5000)).startsWith(route + "/trade/recharge"));
		account.findViewById(R.id.my_account_lin05_tv02).performClick();
		assertTrue(loaded(AppHost.next(account, 5000)).startsWith(route + "/trade/investment"));
		account.findViewById(R.id.ll_weather_re).performClick();
		assertTrue(loaded(AppHost.next(account, 5000)).startsWith(route + "/trade/income"));
		account.findViewById(R.id.tv_img).performClick();
		assertEquals(ConfigActivity.class, AppHost.next(account, 5000).getClass());

		String home = loaded(open(HomeActivity.class));
		// The home URL carries the session token that login stored in QyesApp.token.
		assertTrue(home, home.startsWith(route + "/trade/home&mtn=" + QyesApp.token));
		// A url extra is loaded exactly as given, without the server prefix.
		assertEquals("http://127.0.0.1/page", loaded(open(FinancingActivity.class, "url", "http://127.0.0.1/page")));

		// 退出后换另一个账号登录：首页带的是第二个账号的会话
		Activity config = open(ConfigActivity.class);
		config.findViewById(R.id.logoutBtn).performClick();
		// Logout asks for confirmation in a dialog, so its ok button is clicked through
		// ShadowDialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertEquals(LoginActivity.class, AppHost.next(config, 5000).getClass());
		session("13900000000", "123456");
		home = loaded(open(HomeActivity.class));
		// After logging in again, the URL must carry the new token and the second account's login
		// id u10002.
		assertTrue(home, home.startsWith(route + "/trade/home&mtn=" + QyesApp.token + "&loginId=u10002"));
	}

	private static String loaded(Activity activity) {
		// Returns the last URL loaded into the screen's R.id.webview, or null if none was loaded.
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void settingScreenOpensAccountPagesAndLogsOut() throws Exception {
		session("13800000000", "123456");
		Activity config = open(ConfigActivity.class);
		String texts = AppHost.screen(config);
		assertTrue(texts, texts.contains(config.getString(R.string.om_set_account_password))
				&& texts.contains("default:http://127.0.0.1:" + server.getPort() + "/daltavex"));
		assertEquals(View.GONE, config.findViewById(R.id.toDetailConfig).getVisibility());

		config.findViewById(R.id.toPassword).performClick();
		Activity account = AppHost.next(config, 5000);
		assertEquals(AccountPasswordsettingActivity.class, account.getClass());
		shows(account, "13800000000", "demo@example.com", "10001");
		// 设置行（SettingLinearLayout）在手指按下时回调
		account.findViewById(R.id.paypassword_sl).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Activity security = AppHost.next(account, 5000);
		assertEquals(SecurityActivity.class, security.getClass());
		security.findViewById(R.id.disagreeBtn).performClick();
		assertEquals(SendVerificationCodeActivity.class, AppHost.next(security, 5000).getClass());

		config.findViewById(R.id.phoneTip).performClick();
		assertEquals(TongzhiSetActivity.class, AppHost.next(config, 5000).getClass());
		config.findViewById(R.id.preference_settings).performClick();
		assertEquals(PreferenceSettingsActivity.class, AppHost.next(config, 5000).getClass());
		config.findViewById(R.id.toAbout).performClick();
		Activity about = AppHost.next(config, 5000);
		// The about page must show the version name that the application reports.
		shows(about, QYESApplication.getInstance().getVersionName());

		config.findViewById(R.id.logoutBtn).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.ok).performClick();
		Activity login = AppHost.next(config, 5000);
		assertEquals(LoginActivity.class, login.getClass());
		// Logging out clears the current account and sets logout_flag in the shangtan_cn
		// preferences.
		assertEquals(null, QyesApp.curAccount);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("shangtan_cn", 0).getBoolean("logout_flag", false));
	}

	@Test
	public void registerDoneLeadsToLoginWithAccountAndPassword() throws Exception {
		// Runs without a session; the account and password come only from the extras.
		Activity done = open(RegisterActivity4.class, "account", "13700000000", "pwd", "654321");
		clickText(done, done.getString(R.string.now_login));
		Activity login = AppHost.next(done, 5000);
		assertEquals(LoginActivity.class, login.getClass());
		assertEquals("13700000000", ((EditText) login.findViewById(R.id.account)).getText().toString());
		assertEquals("654321", ((EditText) login.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void screensNothingStartsOpenAndDoTheirWork() throws Exception {
		session("13800000000", "123456");
		// 网页上的名片链接由清单里的 thingtalk 过滤器交给 EntranceFromWebSiteActivity，它打开名片
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("thingtalk://open?type=card&loginId=u10002"));
		// Resolving through the package manager checks the manifest's intent filter before the
		// activity is started by its class name.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertEquals(EntranceFromWebSiteActivity.class.getName(), target.activityInfo.name);
		link.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
		Activity entrance = AppHost.start(link);
		// The card intent is already there when start returns, so it is read at once. The company
		// link waits with until, since it needs a server reply first.
		Intent card = shadowOf(entrance).getNextStartedActivity();
		assertEquals(BizcardShowActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("u10002", card.getStringExtra("fLoginId"));
		Intent company = new Intent(Intent.ACTION_VIEW, Uri.parse("thingtalk://open?type=company&qyescode=qy1001"));
		company.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
		Activity entrance2 = AppHost.start(company);
		// A one-element array holds the intent, because a lambda cannot assign a local variable.
		Intent[] org = new Intent[1];
		until(() -> (org[0] = shadowOf(entrance2).getNextStartedActivity()) != null);
		assertEquals(OrgInfoActivity.class.getName(), org[0].getComponent().getClassName());
		assertEquals("qy1001", org[0].getStringExtra("qyescode"));

		Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditSignatureActivity.class);
		edit.putExtra("name", "演示用户").putExtra("gender", "1").putExtra("bindPhone", "13800000000").putExtra("company", "演示科技有限公司")
				.putExtra("address", "北京市海淀区").putExtra("email", "demo@example.com").putExtra("fQyescode", "p10001")
				.putExtra("signature", "你好").putStringArrayListExtra("list", new ArrayList<String>());
		Activity signature = AppHost.start(edit);
		((EditText) signature.findViewById(R.id.editSignature)).setText("专注企业服务");
		signature.findViewById(R.id.txtOk).performClick();
		until(signature::isFinishing);
		// The new signature must reach the server's card for u10001, not just the screen.
		assertTrue(card("u10001").contains("专注企业服务"));

		Activity countries = open(InternumberActivity.class);
		((EditText) countries.findViewById(R.id.txt_filter_edit)).setText("Brazil");
		ListView list = (ListView) countries.findViewById(R.id.list_view_user_list);
		// Filtering runs through the looper, so it is idled before the first row is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The result is the dialing code shown for the filtered country, written with a space
		// after the plus sign.
		assertEquals("+ 55", shadowOf(countries).getResultIntent().getStringExtra("result"));

		Activity bind = open(ToBindActivity.class);
		((EditText) bind.findViewById(R.id.account)).setText("13800000000");
		bind.findViewById(R.id.send).performClick();
		// The send button requests a code from the server; the wait ends once the server has
		// recorded a code for that number.
		until(() -> server.lastCode("13800000000") != null);

		Activity alarm = open(DelayAlarmActivity.class, DelayAlarmActivity.CONTENT, "给李明回电话", DelayAlarmActivity.TIME, "2099-12-14 09:30");
		shows(alarm, "给李明回电话", "2099-12-14 09:30");
		alarm.findViewById(R.id.done).performClick();
		// Done returns the time it was given in its result intent under the same TIME key.
		assertEquals("2099-12-14 09:30", shadowOf(alarm).getResultIntent().getStringExtra(DelayAlarmActivity.TIME));
		Activity select = open(HomeselectActivity.class);
		clickText(select, select.getString(R.string.shangtan));
		// Choosing the first mode starts another screen; only the fact that something was started
		// is checked.
		assertTrue(shadowOf(select).getNextStartedActivity() != null);
	}

	/** 名片（user.getUserCardInfo）在替身服务器上的应答文字 */
	private String card(String loginId) throws Exception {
		// The card for a login id, read straight from the server, is how the tests confirm a save
		// reached it.
		return fetch("/daltavex/shangtanservice.do?_s=user&_m=getUserCardInfo&fLoginId=" + loginId);
	}

	/** 替身服务器上 path 的应答文字 */
	private String fetch(String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getPort() + path);
		try (InputStream in = url.openStream()) {
			// The \A delimiter makes the whole body one token, so next() returns the full text and
			// throws NoSuchElementException if the body is empty.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
