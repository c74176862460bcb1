package com.daltavex.sns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavex.sns.service.SyncNoteService;
import com.daltavex.sns.service.environment.CustomEnvironment;
import com.daltavex.sns.service.environment.EnvironmentManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Plays the host's part for the launcher and the tests: points the app's "default" environment at
 * this machine, starts activities as Android would and waits for the app's background work.
 */
public class AppHost {

	/** Points the app's own "default" CustomEnvironment at http://127.0.0.1:port and switches to it. */
	public static void pointAt(int port) {
		String base = "http://127.0.0.1:" + port;
		// The cast holds only while "default" is a CustomEnvironment; any other type fails here
		// with a ClassCastException.
		CustomEnvironment env = (CustomEnvironment) EnvironmentManager.getInstance().getEnvironment("default");
		env.setWebsiteBaseURL(base);
		env.setWebsiteServerURL(base + "/daltavex");
		env.setWebsiteFileServerURL(base + "/daltavex/fileManager");
		env.setOperatingPlatformServerURL(base + "/daltavex");
		// Switching comes after the URLs are set, so the active environment is the one that now
		// points at this machine.
		EnvironmentManager.getInstance().switchEnvironment("default");
		// Each test is a new start of the app; in one JVM the remark name cache would outlive it.
		QyesApp.memoCache.clear();
		// Each call registers one more lifecycle callback on the current application.
		trackTopActivity();
	}

	/**
	 * The process ends with the test, but its endless sync thread (SyncNoteService) would serve the next start's queue
	 * (its lock is static): the ending app's context loses its network, and the thread is woken to park in its wait for it.
	 */
	public static void endSyncThreads() throws InterruptedException {
		// The shadow of the base context is what lets a system service be taken away.
		ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
		// Without a connectivity service the app sees no network, so the sync thread parks in
		// waitTailNetworkAvailable instead of taking the next start's work.
		context.removeSystemService(Context.CONNECTIVITY_SERVICE);
		// Wakes the thread from its queue wait so it goes on to the network check and parks there.
		SyncNoteService.setHasMessage();
		// 15 s bound: a sync thread still short of the network wait by then is left as it is.
		long end = System.currentTimeMillis() + 15000;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Threads are matched by name only; under any other name this loop passes at once.
			while ("shangtan_sync__svc".equals(t.getName()) && System.currentTimeMillis() < end
					&& !Arrays.toString(t.getStackTrace()).contains("waitTailNetworkAvailable")) {
				Thread.sleep(10);
			}
		}
	}

	/**
	 * Runs the main looper until the app's background work has ended, as a user who waits before a tap: no task started
	 * with AsyncTask.execute waits or runs (their serial executor holds each until it has posted its result), none runs
	 * on the pool, and each sync thread (SyncNoteService) is parked on its empty queue, or on the network its ended app lost.
	 */
	public static void settle() throws Exception {
		// After 15 s without two quiet checks in a row, the test fails with the AssertionError
		// below.
		long end = System.currentTimeMillis() + 15000;
		boolean quiet = false;
		while (!quiet) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app's background work went on");
			}
			// Quiet must hold both before and after an idle and a short sleep. Work that the idle
			// posts, such as a result that starts a new task, makes the second check fail and the
			// loop runs again.
			quiet = quiet();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			quiet &= quiet();
		}
	}

	private static boolean quiet() throws Exception {
		// mActive is the private field of the serial executor that holds the task now running. If
		// the field is named otherwise, reflection throws NoSuchFieldException.
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		Field active = serial.getClass().getDeclaredField("mActive");
		active.setAccessible(true);
		// The serial executor's execute and scheduleNext are synchronized on the executor itself,
		// so mActive and the pool count are read between hand-overs.
		synchronized (serial) {
			// The pool count is approximate (ThreadPoolExecutor.getActiveCount), which is one
			// reason quiet is checked twice.
			if (active.get(serial) != null || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
				return false;
			}
		}
		// A sync thread counts as idle only when it is WAITING in getSync (empty queue) or
		// TIMED_WAITING in waitTailNetworkAvailable (no network).
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The stack becomes one string so that method names can be searched in it.
			String stack = Arrays.toString(t.getStackTrace());
			if ("shangtan_sync__svc".equals(t.getName())
					&& !(t.getState() == Thread.State.WAITING && stack.contains("getSync"))
					&& !(t.getState() == Thread.State.TIMED_WAITING && stack.contains("waitTailNetworkAvailable"))) {
				return false;
			}
		}
		return true;
	}

	/** As Android does, ActivityManager.getRunningTasks reports the activity on top (the app's global handler reads it). */
	private static void trackTopActivity() {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
				task.topActivity = activity.getComponentName();
				ActivityManager manager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
				// The list is replaced on each resume, so the last resumed activity is reported as
				// top. Pausing does not clear it.
				shadowOf(manager).setTasks(Collections.singletonList(task));
			}
			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/** Starts the manifest's MAIN/LAUNCHER activity. */
	public static Activity launch() throws Exception {
		// If the manifest has no MAIN/LAUNCHER activity this intent is null, and start fails on
		// it.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		// The intent needs an explicit component; an implicit intent fails here with a
		// NullPointerException.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() drives create, start, resume and visible, so the resume callback of
		// trackTopActivity runs before this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** From the launcher to the login screen, then logs in with account and password; returns the screen that the app opens. */
	public static Activity login(String account, String password) throws Exception {
		// If no login screen starts within 15 s, next returns null and the field lookups below
		// fail.
		Activity login = next(launch(), 15000);
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// Null if the app opens nothing within 15 s.
		return next(login, 15000);
	}

	/** Runs the main looper until the activity starts another one (which is then started), or the time is up. */
	public static Activity next(Activity from, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Taking the intent removes it from the shadow's queue, so each started activity is
			// seen once.
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) {
				// Only the first queued intent is started; any later ones stay queued.
				return start(intent);
			}
			Thread.sleep(20);
		}
		return null;
	}

	/** The activity's class and the texts of its visible TextViews (buttons and fields too). */
	public static String screen(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		// For example "com.daltavex.sns.activity.LoginActivity [Login, (password)]", where
		// parentheses mark a hint.
		return activity.getClass().getName() + " " + texts;
	}

	private static void collect(View view, List<String> texts) {
		// An invisible or gone view hides its whole subtree, visible children included.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Entered text wins over the hint. The hint is shown in parentheses so that a check
			// can tell the two apart. With neither, nothing is added.
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (shown.length() > 0) {
				texts.add(shown);
			}
		}
		// Depth-first in child order, so texts come in layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
