/*
 * Robolectric tests of the account screens. Before each test a local HTTP server is started, the
 * app is pointed at its port and the static session fields are reset. Each test drives activities
 * by typing into fields and clicking, then checks started intents, toasts and stored preferences.
 * The helpers poll the main looper in up to 750 rounds with a 20 ms sleep, about 15 seconds,
 * because results arrive from background tasks.
 */
package com.daltavex.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltavex.sns.activity.BizcardEditActivity;
import com.daltavex.sns.activity.ConfigActivity;
import com.daltavex.sns.activity.DevelopConsoleActivity;
import com.daltavex.sns.activity.GetPwdActivity1;
import com.daltavex.sns.activity.GetPwdActivity2;
import com.daltavex.sns.activity.GetPwdActivity3;
import com.daltavex.sns.activity.GetPwdActivity4;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.activity.LogoutDialogActivity;
import com.daltavex.sns.activity.MailMobileChangeOneActivity;
import com.daltavex.sns.activity.MailMobileChangeTwoActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.activity.RegisterActivity1;
import com.daltavex.sns.activity.RegisterActivity2;
import com.daltavex.sns.activity.RegisterActivity3;
import com.daltavex.sns.register.RegisterSuccessActivity;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private StandInServer server;
	private int port;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		port = server.start();
		AppHost.pointAt(port);
		// The static mode, account and token are reset so no test starts with what an earlier test
		// left in them.
		QyesApp.devMode = "release";
		QyesApp.curAccount = null;
		QyesApp.token = null;
	}

	/** A screen's background task still running would finish in the next test's looper, against this test's windows. */
	@After
	public void stopServer() throws Exception {
		AppHost.settle();
		server.stop();
	}

	/**
	 * The app's preference file, read to check what login, logout and the console stored.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
	}

	/** Idles the main looper until the activity starts another one; returns that intent. */
	private static Intent started(ContextWrapper from) throws Exception {
		// Each round runs the due main-looper tasks, then checks for a start; the sleep gives
		// background work time to post. A null result means nothing started within 750 rounds.
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric removes the intent it returns here, so a later call sees only newer
			// starts.
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(20);
		}
		return null;
	}

	/** Idles the main looper until a toast shows; returns its text. */
	private static String toast() throws Exception {
		for (int i = 0; i < 750 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		String text = ShadowToast.getTextOfLatestToast();
		// Resetting after reading makes the next call wait for a new toast instead of returning
		// this one again, which loginErrorsAreShown relies on.
		ShadowToast.reset();
		return text;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * The first screen after launch; tests with a stored session expect it to start MainActivity
	 * by itself.
	 */
	private static Activity loginScreen() throws Exception {
		return AppHost.next(AppHost.launch(), 15000);
	}

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/**
	 * Both login and attempt overwrite both fields first, so input left from an earlier try
	 * doesn't carry over. login returns the started intent (null if none); attempt returns the
	 * toast text.
	 */
	private static Intent login(Activity login, String account, String password) throws Exception {
		type(login, R.id.account, account);
		type(login, R.id.password, password);
		login.findViewById(R.id.login_btn).performClick();
		return started(login);
	}

	private static String attempt(Activity login, String account, String password) throws Exception {
		type(login, R.id.account, account);
		type(login, R.id.password, password);
		login.findViewById(R.id.login_btn).performClick();
		return toast();
	}

	/** A finished screen hands its result to the screen that started it, as Android does. */
	private static void handBack(Activity child, Activity parent) {
		// Only a finishing screen has a result to hand back.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	@Test
	public void loginOpensMainScreenAndStoresSession() throws Exception {
		Intent main = login(loginScreen(), "13800000000", "123456");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("fromlogin", false));
		assertEquals("u10001", prefs().getString("account", null));
		assertEquals("p10001", prefs().getString("qyescode", null));
		assertEquals("演示用户", prefs().getString("employeeName", null));
		// A non-null entry under this composed key shows that login also cached data for the
		// account.
		assertNotNull(prefs().getString("u10001listFriendOfCompany4Chooseqy1001", null));
	}

	@Test
	public void nextStartLogsInWithoutServer() throws Exception {
		login(loginScreen(), "13800000000", "123456");
		// With the server stopped, reaching MainActivity on the next launch shows the session is
		// restored locally.
		server.stop();
		Intent main = started(loginScreen());
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void loginedPrefOpensMainScreen() throws Exception {
		prefs().edit().putBoolean("logined", true).commit();
		Intent main = started(loginScreen());
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The default here is true, so the launch must store false explicitly; simply removing the
		// key would fail.
		assertTrue(!prefs().getBoolean("logined", true));
	}

	@Test
	public void registrationCreatesAccountAndLogsIn() throws Exception {
		Activity login = loginScreen();
		login.findViewById(R.id.register).performClick();
		RegisterActivity1 r1 = (RegisterActivity1) AppHost.next(login, 5000);
		type(r1, R.id.account, "13512345678");
		r1.next(null);
		RegisterActivity2 r2 = (RegisterActivity2) AppHost.next(r1, 15000);
		// The code is taken from what the server recorded for that number, so the test doesn't
		// depend on how codes are made.
		type(r2, R.id.code, server.lastCode("13512345678"));
		r2.next(null);
		RegisterActivity3 r3 = (RegisterActivity3) AppHost.next(r2, 15000);
		type(r3, R.id.userName, "王芳");
		type(r3, R.id.pwd, "abcdef");
		r3.next(null);
		Intent success = started(r3);
		assertEquals(RegisterSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertNotNull(success.getStringExtra("loginId"));
		// The new account then logs in through the normal login screen.
		Intent main = login(loginScreen(), "13512345678", "abcdef");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void registrationErrorsAreShown() throws Exception {
		RegisterActivity1 r1 = (RegisterActivity1) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity1.class));
		type(r1, R.id.account, "13800000000");
		r1.next(null);
		// A number that already has an account is rejected with the account_was_registered toast.
		assertEquals(string(R.string.account_was_registered), toast());
		type(r1, R.id.account, "13512345678");
		r1.next(null);
		RegisterActivity2 r2 = (RegisterActivity2) AppHost.next(r1, 15000);
		String code = server.lastCode("13512345678");
		// Any code but the sent one is wrong: use 000000 unless that is the real code, then
		// 111111.
		type(r2, R.id.code, code.equals("000000") ? "111111" : "000000");
		r2.next(null);
		assertNotNull(toast());
		assertEquals(null, shadowOf(r2).getNextStartedActivity());
		type(r2, R.id.code, code);
		r2.next(null);
		RegisterActivity3 r3 = (RegisterActivity3) AppHost.next(r2, 15000);
		type(r3, R.id.userName, "王芳");
		// A three-character password is rejected with the more_than_6 message.
		type(r3, R.id.pwd, "abc");
		r3.next(null);
		assertEquals(string(R.string.more_than_6), toast());
	}

	@Test
	public void recoveredPasswordLogsIn() throws Exception {
		Activity login = loginScreen();
		// The number is typed only on the login screen, yet the code goes to it, so the recovery
		// steps take it from there.
		type(login, R.id.account, "13800000000");
		login.findViewById(R.id.help).performClick();
		GetPwdActivity1 g1 = (GetPwdActivity1) AppHost.next(login, 5000);
		g1.next(null);
		GetPwdActivity2 g2 = (GetPwdActivity2) AppHost.next(g1, 15000);
		type(g2, R.id.code, server.lastCode("13800000000"));
		g2.next(null);
		GetPwdActivity3 g3 = (GetPwdActivity3) AppHost.next(g2, 15000);
		type(g3, R.id.pwd, "654321");
		g3.next(null);
		GetPwdActivity4 g4 = (GetPwdActivity4) AppHost.next(g3, 15000);
		g4.toLogin(null);
		// Results travel back from the last step to the first until the login screen receives the
		// new password.
		handBack(g4, g3);
		handBack(g3, g2);
		handBack(g2, g1);
		handBack(g1, login);
		assertEquals("654321", ((EditText) login.findViewById(R.id.password)).getText().toString());
		// The old password now fails and the new one works.
		assertEquals(string(R.string.pwd_wrong), attempt(login, "13800000000", "123456"));
		Intent main = login(login, "13800000000", "654321");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void boundPhoneIsChanged() throws Exception {
		login(loginScreen(), "13800000000", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MailMobileChangeOneActivity.class);
		intent.putExtra("actionType", "mobile");
		Activity one = AppHost.start(intent);
		type(one, R.id.mailMobileChangeText, "13588887777");
		one.findViewById(R.id.mailMobileChangeBtn).performClick();
		MailMobileChangeTwoActivity two = (MailMobileChangeTwoActivity) AppHost.next(one, 15000);
		type(two, R.id.mailMobileChangeText, server.lastCode("13588887777"));
		two.findViewById(R.id.mailMobileChangeBtn).performClick();
		// The second step closes itself on success; its result code is read once it is finishing.
		for (int i = 0; i < 750 && !two.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(two).getResultCode());
		// The new number logs in with the unchanged password.
		assertEquals(MainActivity.class.getName(), login(loginScreen(), "13588887777", "123456").getComponent().getClassName());
	}

	@Test
	public void logoutReturnsToLoginAndForgetsPassword() throws Exception {
		login(loginScreen(), "13800000000", "123456");
		Activity config = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ConfigActivity.class));
		config.findViewById(R.id.logoutBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent login = started(config);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(null, QyesApp.curAccount);
		assertEquals(null, prefs().getString("password", null));
		// A fresh launch now stays on the login screen instead of logging in by itself.
		assertEquals(LoginActivity.class, AppHost.next(AppHost.launch(), 15000).getClass());
		// a new login ends the logout: the own card editor (Settings -> personal settings) stays open
		MainActivity main = (MainActivity) AppHost.login("13800000000", "123456");
		// Idling lets the tab's activity come up before getCurrentActivity is read.
		main.findViewById(R.id.activity_group_radioButton3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity detail = AppHost.next(click(main.getCurrentActivity(), R.id.toDetailConfig), 5000);
		Activity editor = AppHost.next(click(detail, R.id.toPersonInfo), 10000);
		assertEquals(BizcardEditActivity.class, editor.getClass());
		assertTrue(!editor.isFinishing());
	}

	/**
	 * Returns the same activity so the click can be passed straight into AppHost.next.
	 */
	private static Activity click(Activity activity, int viewId) {
		activity.findViewById(viewId).performClick();
		return activity;
	}

	@Test
	public void loginElsewhereForcesLogout() throws Exception {
		login(loginScreen(), "13800000000", "123456");
		// A second login for the same account under another device name is sent straight to the
		// server over HTTP.
		InputStream other = new URL("http://127.0.0.1:" + port
				+ "/daltavex/shangtanservice.do?_s=account&_m=login&user=13800000000&pwd=e10adc3949ba59abbe56e057f20f883e&device=OtherPhone").openStream();
		other.close();
		// After the takeover, the next service call returns null and the app starts
		// LogoutDialogActivity from the application context.
		assertEquals(null, WebsiteServiceInvoker.countJoinInvite("u10001"));
		Intent dialog = started(RuntimeEnvironment.getApplication());
		assertEquals(LogoutDialogActivity.class.getName(), dialog.getComponent().getClassName());
		LogoutDialogActivity shown = (LogoutDialogActivity) AppHost.start(dialog);
		assertTrue(((TextView) shown.findViewById(R.id.tip)).getText().toString().contains("OtherPhone"));
		shown.ok(null);
		assertEquals(LoginActivity.class.getName(), started(shown).getComponent().getClassName());
	}

	@Test
	public void finishBroadcastClosesLoginScreen() throws Exception {
		Activity login = loginScreen();
		// The action the login screen listens for must finish it once the looper runs.
		login.sendBroadcast(new Intent("com.daltavex.sns.receiver.FinishLoginActivityReceiver"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
	}

	@Test
	public void developerConsoleSwitchesAndStoresEnvironment() throws Exception {
		Activity login = loginScreen();
		// This account text with the login button opens the developer console instead of logging
		// in.
		type(login, R.id.account, "show console");
		login.findViewById(R.id.login_btn).performClick();
		Activity console = AppHost.next(login, 5000);
		assertEquals(DevelopConsoleActivity.class, console.getClass());
		((Spinner) console.findViewById(R.id.changeEnvironment)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("dev", EnvironmentManager.getInstance().getCurrentEnvironmentKey());
		assertEquals("dev", prefs().getString("currentEnv", null));
	}

	@Test
	public void loginErrorsAreShown() throws Exception {
		Activity login = loginScreen();
		// Checks four rejections in a row: empty account, empty password, unknown account and
		// wrong password.
		assertEquals(string(R.string.account_not_null), attempt(login, "", "123456"));
		assertEquals(string(R.string.pwd_not_null), attempt(login, "13800000000", ""));
		assertEquals(string(R.string.user_not_exist), attempt(login, "13011112222", "123456"));
		assertEquals(string(R.string.pwd_wrong), attempt(login, "13800000000", "999999"));
	}
}
