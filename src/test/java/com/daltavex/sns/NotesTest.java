package com.daltavex.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.daltavex.sns.activity.AlarmActivity;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.FieldConfigureActivity;
import com.daltavex.sns.activity.FileActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.gallery.PictureShowerActivity;
import com.daltavex.sns.activity.ModifyFormConflictActivity;
import com.daltavex.sns.activity.form.BusinessFormActivity;
import com.daltavex.sns.activity.form.BusinessFormAddItemsActivity;
import com.daltavex.sns.activity.form.BusinessFormUpdateActivity;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.timepicker.CreateAlarmActivity;
import com.daltavex.sns.activity.ProcessHistoryActivity;
import com.daltavex.sns.activity.ReceiverIndexableActivity;
import com.daltavex.sns.activity.SelectEmployeeActivity;
import com.daltavex.sns.activity.SendNoteActivity;
import com.daltavex.sns.activity.ShowReceiversActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.SyncNoteService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Notes from form templates: writing and sending a note, templates, receivers, workflow, reminders. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		// Each test gets a new server, and the app is pointed at it before any screen starts.
		AppHost.pointAt(server.start());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs in as the demo account on the app's own login screen (the main screen it then asks for is not started). */
	private static void login() throws Exception {
		login("13800000000");
	}

	private static void login(String account) throws Exception {
		Activity login = AppHost.next(AppHost.launch(), 15000);
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		// Login counts as done once the login screen asks for its next activity; that activity is
		// never started here.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, "login");
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Idles the main looper until the check holds (or fails after 15 s). */
	private static void waitFor(Check check, String what) throws Exception {
		// The deadline is checked only after a failed check, so the check always runs at least
		// once and a check that already holds returns without idling.
		long end = System.currentTimeMillis() + 15000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Idling runs what background threads posted to the main thread, and the short sleep
			// gives those threads (and the server) time to move on before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	/** Plays Android's part for the services the app started (SyncNoteService after login): creates them. */
	private static void startServices() {
		Intent intent;
		// This drains every queued service start. Only SyncNoteService is created; the other
		// requests are dropped, and none are seen again by a later call.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (SyncNoteService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(SyncNoteService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/**
	 * A screen's background task still running would finish in the next test's looper, against this test's windows;
	 * then the process ends with the test: its endless sync thread is parked, as if gone with it.
	 */
	@After
	public void finishBackgroundTasks() throws Exception {
		// Settling comes first so that tasks still running can finish before the sync threads are
		// parked.
		AppHost.settle();
		AppHost.endSyncThreads();
	}

	/** Row `name` of the open template chooser (the popup CreateNoteActivity shows), as the list shows it. */
	private static View templateRow(String name) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup != null && popup.isShowing());
		List<ListView> lists = new ArrayList<ListView>();
		collect(popup.getContentView(), ListView.class, lists);
		for (ListView list : lists) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// A fresh row from the adapter, with no view to recycle. It is not attached to the
				// popup, but clicking it still reaches its listener.
				View row = list.getAdapter().getView(i, null, list);
				if (name.equals(((TextView) row.findViewById(R.id.option)).getText().toString())) {
					return row;
				}
			}
		}
		throw new AssertionError("no template " + name);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view)) {
			out.add((T) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
	}

	/** The input of form field `label` (the field's R.id.value). */
	private static View field(Activity note, String label) {
		ViewGroup input = (ViewGroup) note.findViewById(R.id.inputLayout);
		for (int i = 0; i < input.getChildCount(); i++) {
			TextView display = (TextView) input.getChildAt(i).findViewById(R.id.display);
			// Required fields show a "*" in their label, so it is stripped before comparing: "*标题"
			// matches "标题".
			if (display != null && display.getText().toString().replace("*", "").trim().equals(label)) {
				return input.getChildAt(i).findViewById(R.id.value);
			}
		}
		throw new AssertionError("no field " + label + " on " + AppHost.screen(note));
	}

	/** Taps the head of receiver `name` in the note's receiver grid (selects or unselects them). */
	private static void tapReceiver(Activity note, String name) {
		GridView grid = (GridView) note.findViewById(R.id.people_gridview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			// Names are gathered in adapter order, so names.get(i) is this cell's name; the list
			// is only used in the failure message.
			names.add(((TextView) cell.findViewById(R.id.itemText)).getText().toString());
			if (name.equals(names.get(i))) {
				cell.findViewById(R.id.itemImage).performClick();
				return;
			}
		}
		throw new AssertionError("no receiver " + name + " in " + names);
	}

	/** Logs in, opens the note screen (as NewsActivity's "create" does) and picks a template from its chooser; returns when its field shows. */
	private CreateNoteActivity openNote(String template, String field) throws Exception {
		return openNote(template, field, true);
	}

	/** As openNote; sync false holds the note sync service back (the app asked for it, Android has not started it yet). */
	private CreateNoteActivity openNote(String template, String field, boolean sync) throws Exception {
		login();
		if (sync) {
			startServices();
		}
		ActivityController<CreateNoteActivity> c = Robolectric.buildActivity(CreateNoteActivity.class,
				intent(CreateNoteActivity.class)).setup();
		// The focus change and the idle happen before the chooser is looked up, because
		// templateRow asserts that a popup is showing.
		c.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		templateRow(template).performClick();
		CreateNoteActivity note = c.get();
		// Both the template name and one of its fields must show, or the form may not be built
		// yet.
		waitFor(() -> AppHost.screen(note).contains(template) && AppHost.screen(note).contains(field), "template " + template);
		return note;
	}

	/** Job 1 as a step: writes note 周报 from 工作日志 to 李明 and sends it; returns once the server holds it. */
	private CreateNoteActivity sendNote() throws Exception {
		CreateNoteActivity note = openNote("工作日志", "*标题");
		((EditText) field(note, "标题")).setText("周报");
		((EditText) field(note, "内容")).setText("完成了登录模块");
		tapReceiver(note, "小李");
		note.findViewById(R.id.send_btn).performClick();
		// The server gets the note before the local row turns "normal", so both waits are needed
		// before the row is read.
		waitFor(() -> server.getStore().noteSummary(null) != null, "the note on the server");
		waitFor(() -> new NewsService(note).getNewsByRootMsgIdentity("MSG-N1001") != null
				&& "normal".equals(new NewsService(note).getNewsByRootMsgIdentity("MSG-N1001").get("status")), "sent");
		return note;
	}

	@Test
	public void writeNote() throws Exception {
		CreateNoteActivity note = sendNote();
		assertEquals("MSG-N1001 周报 | 工作日志 | 标题=周报 内容=完成了登录模块 完成度= | 接收人=u10002 | 附件=| 提醒=[]",
				server.getStore().noteSummary(null));
		// the messages list (table news) holds it, sent
		Map<String, String> row = new NewsService(note).getNewsByRootMsgIdentity("MSG-N1001");
		assertEquals("工作日志 周报", row.get("smry") + " " + row.get("summary"));
		// and in the receiver's list
		assertTrue(client("u10002", "listMessage", "type=all&start=0&count=10").contains("\"rootid\":\"MSG-N1001\""));
	}

	/** Cell `i` of a grid as its adapter builds it (0 = first; -1 = the last one). */
	private static View cell(Activity activity, int id, int i) {
		GridView grid = (GridView) activity.findViewById(id);
		// Negative indexes count from the end: with 3 cells, -1 gives index 2.
		return grid.getAdapter().getView(i < 0 ? grid.getAdapter().getCount() + i : i, null, grid);
	}

	@Test
	public void receivers() throws Exception {
		sendNote();
		ShowReceiversActivity show = (ShowReceiversActivity) menu(openThread("周报", "完成了登录模块"), R.id.partnersLayout);
		assertEquals("演示用户", ((TextView) cell(show, R.id.gridview, 0).findViewById(R.id.itemText)).getText().toString());
		assertEquals("小李", ((TextView) cell(show, R.id.gridview, 1).findViewById(R.id.itemText)).getText().toString());
		// the creator's lock switch, turned twice: the server follows what it shows
		for (int i = 0; i < 2; i++) {
			boolean locked = show.findViewById(R.id.shangtanMsgNoticeOfYes).getVisibility() == View.VISIBLE;
			show.findViewById(R.id.shangtanMsgNotice).performClick();
			waitFor(() -> (show.findViewById(R.id.shangtanMsgNoticeOfYes).getVisibility() == View.VISIBLE) != locked, "switched");
			assertEquals(!locked, server.getStore().noteSummary(null).endsWith("锁定"));
		}
		// remove 李明: the remove button marks the cells, a marked cell is kicked out
		cell(show, R.id.gridview, -1).findViewById(R.id.remover).performClick();
		cell(show, R.id.gridview, 1).performClick();
		waitFor(() -> server.getStore().noteSummary(null).contains("接收人= |"), "kicked out");
		waitFor(() -> ((GridView) show.findViewById(R.id.gridview)).getAdapter().getCount() == 2, "cell removed");
		// add him again through the receiver picker
		cell(show, R.id.gridview, -1).findViewById(R.id.itemImage).performClick();
		Activity picker = AppHost.next(show, 5000);
		assertTrue(picker instanceof ReceiverIndexableActivity);
		waitFor(() -> pickerRow(picker, "李明") != null, "李明 in the picker");
		pickerRow(picker, "李明").performClick();
		picker.findViewById(R.id.okBtn).performClick();
		// The result must be delivered against the same intent the request used; request() looks
		// it up.
		shadowOf(show).receiveResult(request(show, picker.getClass()).intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(() -> server.getStore().noteSummary(null).contains("接收人=u10002 |"), "added");
	}

	/** The row of `name` in the receiver picker (a fresh row view from its list adapter), or null. */
	private static View pickerRow(Activity picker, String name) {
		ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.elist);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The adapter is null until the picker has loaded, so this returns null and waitFor keeps
		// polling.
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, list);
				// Prefix match, since the row's name text may carry more after the name.
				if (((TextView) row.findViewById(R.id.name)).getText().toString().startsWith(name)) {
					return row;
				}
			}
		}
		return null;
	}

	/** A required field left empty: the note is not sent, the field is named. */
	@Test
	public void requiredFieldEmpty() throws Exception {
		CreateNoteActivity note = openNote("工作日志", "*标题");
		((EditText) field(note, "内容")).setText("没有标题");
		tapReceiver(note, "小李");
		note.findViewById(R.id.send_btn).performClick();
		// A single idle, with no wait: the check is that nothing reached the server, so there is
		// nothing to wait for.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("标题"));
		assertEquals(null, server.getStore().noteSummary(null));
	}

	/** The request with which `from` started an activity of `type` for a result (earlier requests skipped). */
	private static ShadowActivity.IntentForResult request(Activity from, Class<?> type) {
		ShadowActivity.IntentForResult next;
		// This consumes the for-result queue. Requests for other types before the match are
		// skipped and lost to later calls.
		while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
			if (type.getName().equals(next.intent.getComponent().getClassName())) {
				return next;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " started for a result");
	}

	/** Waits until the app (any of its contexts) starts an activity of `type`; returns its intent. */
	private static Intent started(Class<?> type) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			// Each poll drains the whole start queue and keeps the last match; starts of other
			// types are dropped.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (type.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		}, type.getSimpleName());
		return found[0];
	}

	/** Clicks the (first) view showing `text`, or the row around it that takes the click. */
	private static void clickText(Activity activity, String text) {
		List<TextView> views = new ArrayList<TextView>();
		collect(activity.getWindow().getDecorView(), TextView.class, views);
		for (TextView view : views) {
			// Only shown views count, so text on hidden screens or views is passed over.
			if (text.equals(view.getText().toString()) && view.isShown()) {
				View target = view;
				// Climbs to the nearest ancestor that has a click listener; if none has one, the
				// top view is clicked.
				while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
					target = (View) target.getParent();
				}
				target.performClick();
				return;
			}
		}
		throw new AssertionError("no " + text + " on " + AppHost.screen(activity));
	}

	/** The main screen the (last) login asked for, its messages tab: all things, then the thread whose row shows `text`, tapped; returns once its detail shows `shown`. */
	private static NewsDetailActivity openThread(String text, String shown) throws Exception {
		// This consumes the main screen's start, so a later call waits for a new login's request.
		Intent main = started(MainActivity.class);
		NewsActivity news = (NewsActivity) ((MainActivity) AppHost.start(main)).getCurrentActivity();
		waitFor(() -> news.findViewById(R.id.all_things) != null, "the messages tab");
		news.findViewById(R.id.all_things).performClick();
		List<TextView> views = new ArrayList<TextView>();
		View[] found = new View[1];
		Check shows = () -> {
			views.clear();
			collect(news.linearLayout, TextView.class, views);
			found[0] = views.stream().filter(v -> text.equals(v.getText().toString())).findFirst().orElse(null);
			// Climbs to the direct child of the list layout: the whole row, whose tag is the news
			// row id.
			while (found[0] != null && found[0].getParent() != news.linearLayout) {
				found[0] = (View) found[0].getParent();
			}
			return found[0] != null;
		};
		waitFor(shows, text + " in the messages");
		// the list's refresh (it stores the rows again, under new ids) and the sync have ended: the row shown now stays
		AppHost.settle();
		assertTrue(text + " in the messages", shows.ok());
		View row = found[0];
		// The tag must still name a row in table news, or the detail screen would open the wrong
		// thing.
		assertNotNull(new NewsService(news).getNewsById((String) row.getTag()));
		row.performClick();
		NewsDetailActivity thread = (NewsDetailActivity) AppHost.start(shadowOf(news).getNextStartedActivity());
		waitFor(() -> AppHost.screen(thread).contains(shown), shown + " in the thread");
		return thread;
	}

	/** Taps the thread's operate button, then the menu's row `id` (it must show); returns the screen it opens. */
	private static Activity menu(NewsDetailActivity thread, int id) throws Exception {
		thread.findViewById(R.id.operate).performClick();
		// The operate button's menu is the latest popup; each of its rows is looked up by id
		// inside it.
		View row = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
		assertEquals(View.VISIBLE, row.getVisibility());
		row.performClick();
		return AppHost.start(shadowOf(thread).getNextStartedActivity());
	}

	/** The reminders of job 5: an alarm set on a note rings at its time; after a reboot it is set again. */
	@Test
	public void reminder() throws Exception {
		CreateNoteActivity note = openNote("工作日志", "*标题");
		((EditText) field(note, "标题")).setText("开会");
		tapReceiver(note, "小李");
		clickText(note, note.getString(R.string.alarm_notice_title));
		Activity alarm = AppHost.next(note, 5000);
		assertTrue(alarm instanceof CreateAlarmActivity);
		alarm.findViewById(R.id.time).performClick();
		// the date wheel turned on to tomorrow
		NumberPicker date = (NumberPicker) alarm.findViewById(R.id.wheel_view_date);
		// NumberPicker.setValue does not call the value-change listener, so the listener is called
		// by hand with the same move from 0 to 1.
		date.setValue(1);
		shadowOf(date).getOnValueChangeListener().onValueChange(date, 0, 1);
		clickText(alarm, alarm.getString(R.string.ok));
		String time = ((TextView) alarm.findViewById(R.id.time)).getText().toString();
		alarm.findViewById(R.id.done).performClick();
		assertTrue(alarm.isFinishing());
		shadowOf(note).receiveResult(request(note, alarm.getClass()).intent,
				shadowOf(alarm).getResultCode(), shadowOf(alarm).getResultIntent());
		assertTrue(AppHost.screen(note).contains(time));
		note.findViewById(R.id.send_btn).performClick();
		waitFor(() -> server.getStore().noteSummary(null) != null, "the note on the server");
		assertTrue(server.getStore().noteSummary(null).contains("\"time\":\"" + time + "\""));

		// set for its time, after the note is sent
		AlarmManager manager = (AlarmManager) note.getSystemService(Context.ALARM_SERVICE);
		waitFor(() -> shadowOf(manager).peekNextScheduledAlarm() != null, "the alarm set");
		ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(manager).peekNextScheduledAlarm();
		// The time shown has minute precision, parsed in the default time zone, so the trigger
		// must fall exactly on that minute.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime(), scheduled.getTriggerAtMs());
		// a reboot drops it; the boot receiver sets it again
		manager.cancel(scheduled.operation);
		assertEquals(null, shadowOf(manager).peekNextScheduledAlarm());
		note.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		scheduled = shadowOf(manager).peekNextScheduledAlarm();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime(), scheduled.getTriggerAtMs());
		// at its time it rings: the alarm screen shows the note's reminder, also with the app's screens closed
		// (it has no task) and a ringtone that can't be played
		shadowOf((ActivityManager) note.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		RingtoneManager.setActualDefaultRingtoneUri(note, RingtoneManager.TYPE_RINGTONE, Uri.fromFile(new File("gone.mp3")));
		scheduled.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), ring.getComponent().getClassName());
		Activity panel = AppHost.start(ring);
		assertTrue(AppHost.screen(panel), AppHost.screen(panel).contains("演示用户 " + panel.getString(R.string.remind_you)));
		assertTrue(AppHost.screen(panel), AppHost.screen(panel).contains("开会"));
		assertEquals(panel.getString(R.string.alarming_unsuccessfully), ShadowToast.getTextOfLatestToast());
	}

	/** Job 6: a note still being sent opens the sending screen (as the messages list does); it closes once the note is sent. */
	@Test
	public void sendingScreen() throws Exception {
		// Sync is held back, so the sent note stays in the "working" state while the sending
		// screen is opened.
		CreateNoteActivity note = openNote("工作日志", "*标题", false);
		((EditText) field(note, "标题")).setText("周报");
		tapReceiver(note, "小李");
		note.findViewById(R.id.send_btn).performClick();
		Map<String, String> news = null;
		// If several rows are "working", the last one listed is taken.
		for (Map<String, String> row : new NewsService(note).getAllNews()) {
			if ("working".equals(row.get("status"))) {
				news = row;
			}
		}
		assertNotNull(news);
		Intent intent = intent(SendNoteActivity.class);
		intent.putExtra("newsid", news.get("id"));
		Activity sending = AppHost.start(intent);
		String screen = AppHost.screen(sending);
		assertTrue(screen, screen.contains("工作日志(" + sending.getString(R.string.sending) + ")"));
		assertTrue(screen, screen.contains("周报") && screen.contains("小李"));
		// Starting the sync service here is what lets the send finish and the sending screen
		// close.
		startServices();
		waitFor(() -> sending.isFinishing(), "sent");
		assertEquals(Activity.RESULT_OK, shadowOf(sending).getResultCode());
		assertTrue(server.getStore().noteSummary(null).startsWith("MSG-N1001 周报 | 工作日志 | 标题=周报"));
	}

	/** Job 4: a workflow note - fields, the assignee picked, the task button; then its process history. */
	@Test
	public void workflow() throws Exception {
		CreateNoteActivity note = openNote("请假", "*天数");
		((EditText) field(note, "天数")).setText("2");
		((EditText) field(note, "事由")).setText("回家");
		((View) field(note, note.getString(R.string.assign_to)).getParent()).performClick();
		Activity select = AppHost.next(note, 5000);
		assertTrue(select instanceof SelectEmployeeActivity);
		clickText(select, "李明");
		select.findViewById(R.id.txtDone).performClick();
		shadowOf(note).receiveResult(request(note, select.getClass()).intent,
				shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("李明", ((TextView) field(note, note.getString(R.string.assign_to))).getText().toString());
		clickText(note, "提交");
		waitFor(() -> note.isFinishing(), "submitted");
		assertTrue(server.getStore().noteSummary(null).startsWith("MSG-N1001 2 | 请假 | 天数=2 事由=回家"));

		// the assignee 李明 agrees from the thread, then opens its history from the thread's menu
		started(MainActivity.class); // the main screen the demo's login asked for stays closed
		login("13900000000");
		NewsDetailActivity thread = openThread("请假", "同意");
		clickText(thread, "同意");
		// client() asserts "result":true on every reply, so a failed call ends the wait at once
		// with an error instead of being retried.
		waitFor(() -> !client("u10002", "getMessageDetail", "msgIdentity=MSG-N1001").contains("buttonCode"), "agreed");
		Activity history = menu(thread, R.id.historyLayout);
		assertTrue(history instanceof ProcessHistoryActivity);
		waitFor(() -> AppHost.screen(history).contains("审批"), "the history");
		String screen = AppHost.screen(history);
		// The history rows in order: the application (提交) by 演示用户 with 天数 2 and 事由 回家, then the
		// approval (同意) by 李明.
		assertTrue(screen, screen.matches(".*\\[请假, 1, 申请\\(提交\\), 演示用户, .*天数.*, 2, .*事由.*, 回家, 2, 审批\\(同意\\), 李明, .*"));
	}

	/** Job 2: templates - subscribe a form package from the template chooser's "add" link, then a new template with a field. */
	@Test
	public void templates() throws Exception {
		login();
		ActivityController<CreateNoteActivity> c = Robolectric.buildActivity(CreateNoteActivity.class,
				intent(CreateNoteActivity.class)).setup();
		c.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The chooser's entry for company p10001 is found by its tag, and its add link opens the
		// form packages.
		popup.getContentView().findViewWithTag("p10001").findViewById(R.id.add_formtype).performClick();
		Activity forms = AppHost.next(c.get(), 5000);
		assertTrue(forms instanceof BusinessFormActivity);
		GridView packages = (GridView) forms.findViewById(R.id.form_downLoadGridView_list);
		waitFor(() -> packages.getAdapter() != null, "the form packages");
		View cell = packages.getAdapter().getView(0, null, packages);
		assertEquals("考勤", ((TextView) cell.findViewById(R.id.form_download_text)).getText().toString());
		packages.performItemClick(cell, 0, 0);
		waitFor(() -> forms.isFinishing(), "subscribed");
		assertTrue(server.getStore().formsSummary("p10001"), server.getStore().formsSummary("p10001").contains("出差[地点:EditText*,日期:Date]"));
		assertEquals(1, new FormService(forms).getCountByName("出差", "p10001"));
		// the package now shows as subscribed: a tap unsubscribes it
		Intent again = intent(BusinessFormActivity.class);
		again.putExtra("tQyescode", "p10001");
		Activity forms1 = AppHost.start(again);
		GridView packages1 = (GridView) forms1.findViewById(R.id.form_downLoadGridView_list);
		waitFor(() -> packages1.getAdapter() != null, "the form packages");
		View subscribed = packages1.getAdapter().getView(0, null, packages1);
		assertEquals(forms1.getString(R.string.unsubscribe), ((TextView) subscribed.findViewById(R.id.statusTextView)).getText().toString());
		packages1.performItemClick(subscribed, 0, 0);
		waitFor(() -> forms1.isFinishing(), "unsubscribed");
		assertTrue(!server.getStore().formsSummary("p10001").contains("出差"));
		assertEquals(0, new FormService(forms1).getCountByName("出差", "p10001"));
		assertEquals(1, new FormService(forms1).getCountByName("工作日志", "p10001"));
		// the list's new time stamp is kept where the template chooser reads it
		String stamp = new TimeStampUtil().getTimeStamp(forms1, QyesApp.curAccount, "listFormType", "p10001", "");
		// The stamp must parse as a positive number; a null or non-numeric value fails the test.
		assertTrue(stamp, stamp != null && Long.parseLong(stamp) > 0);

		// a new template: its name, one required text field
		Intent intent = intent(BusinessFormActivity.class);
		intent.putExtra("tQyescode", "p10001");
		Activity forms2 = AppHost.start(intent);
		clickText(forms2, forms2.getString(R.string.add_formtype_create));
		Activity update = AppHost.next(forms2, 5000);
		((EditText) update.findViewById(R.id.form_type_name)).setText("日报");
		clickText(update, update.getString(R.string.add_field));
		clickText(update, update.getString(R.string.field) + "1");
		Activity field = AppHost.next(update, 5000);
		assertTrue(field instanceof FieldConfigureActivity);
		((EditText) field.findViewById(R.id.editTextFieldName)).setText("进展");
		field.findViewById(R.id.rlFieldFeature).performClick();
		ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvFieldType);
		types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
		((CheckBox) field.findViewById(R.id.checkBoxFeature)).setChecked(true);
		field.findViewById(R.id.btnSave).performClick();
		shadowOf(update).receiveResult(request(update, field.getClass()).intent,
				shadowOf(field).getResultCode(), shadowOf(field).getResultIntent());
		assertTrue(AppHost.screen(update), AppHost.screen(update).contains("进展"));
		// and a choice field with its options
		clickText(update, update.getString(R.string.add_field));
		clickText(update, update.getString(R.string.field) + "2");
		Activity choice = AppHost.next(update, 5000);
		((EditText) choice.findViewById(R.id.editTextFieldName)).setText("状态");
		choice.findViewById(R.id.rlFieldFeature).performClick();
		types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvFieldType);
		// The first type in the list gives a plain text field (EditText, as in 614's summary); the
		// second gives a choice field, which opens the items screen.
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
		Activity items = AppHost.next(choice, 5000);
		assertTrue(items instanceof BusinessFormAddItemsActivity);
		List<EditText> inputs = new ArrayList<EditText>();
		collect(items.findViewById(R.id.form_add_items_addLinearLayout_list), EditText.class, inputs);
		String[] values = { "未开始", "进行中", "完成" };
		for (int i = 0; i < values.length; i++) {
			// Assumes the items screen shows at least three empty inputs.
			inputs.get(i).setText(values[i]);
		}
		clickText(items, items.getString(R.string.done));
		shadowOf(choice).receiveResult(request(choice, BusinessFormAddItemsActivity.class).intent,
				shadowOf(items).getResultCode(), shadowOf(items).getResultIntent());
		choice.findViewById(R.id.btnSave).performClick();
		// The choice field's configure screen was started by the update screen, so its result goes
		// back there.
		shadowOf(update).receiveResult(request(update, FieldConfigureActivity.class).intent,
				shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
		clickText(update, update.getString(R.string.submit));
		waitFor(() -> update.isFinishing(), "the template saved");
		assertTrue(server.getStore().formsSummary("p10001"), server.getStore().formsSummary("p10001").endsWith("日报[进展:EditText*,状态:Spinner(未开始/进行中/完成)]"));
		assertEquals(1, new FormService(update).getCountByName("日报", "p10001"));
	}

	/** Managing a company's templates needs its manager: 李明 is a plain member of 演示科技 (10.105). */
	@Test
	public void templatesNeedManager() throws Exception {
		login("13900000000");
		Intent intent = intent(BusinessFormActivity.class);
		intent.putExtra("tQyescode", "qy1001");
		Activity forms = AppHost.start(intent);
		GridView packages = (GridView) forms.findViewById(R.id.form_downLoadGridView_list);
		waitFor(() -> packages.getAdapter() != null, "the form packages");
		packages.performItemClick(packages.getAdapter().getView(0, null, packages), 0, 0);
		waitFor(() -> forms.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()), "refused");
		assertTrue(!forms.isFinishing());
		assertEquals("会议纪要[议题:EditText*]", server.getStore().formsSummary("qy1001"));
	}

	/** The template of a sent note changed since (edited through the chooser's long-press): editing the note meets the conflict (61.105) and its dialog. */
	@Test
	public void templateChangedConflict() throws Exception {
		sendNote();
		ActivityController<CreateNoteActivity> c = Robolectric.buildActivity(CreateNoteActivity.class,
				intent(CreateNoteActivity.class)).setup();
		c.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		templateRow("工作日志").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.modify_form_type).performClick();
		Activity update = AppHost.next(c.get(), 5000);
		assertTrue(update instanceof BusinessFormUpdateActivity);
		waitFor(() -> AppHost.screen(update).contains("完成度"), "the template's fields");
		clickText(update, update.getString(R.string.add_field));
		clickText(update, update.getString(R.string.field) + "1");
		Activity field = AppHost.next(update, 5000);
		((EditText) field.findViewById(R.id.editTextFieldName)).setText("备注");
		field.findViewById(R.id.rlFieldFeature).performClick();
		ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvFieldType);
		types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
		field.findViewById(R.id.btnSave).performClick();
		shadowOf(update).receiveResult(request(update, field.getClass()).intent,
				shadowOf(field).getResultCode(), shadowOf(field).getResultIntent());
		clickText(update, update.getString(R.string.submit));
		waitFor(() -> update.isFinishing(), "the template saved");
		assertTrue(server.getStore().formsSummary("p10001"), server.getStore().formsSummary("p10001").contains("工作日志[标题:EditText*,内容:LongText,完成度:Spinner(未开始/进行中/已完成),备注:EditText]"));

		// the note edited from its thread's menu (its detail as the server sends it), and saved
		CreateNoteActivity edit = (CreateNoteActivity) menu(openThread("周报", "完成了登录模块"), R.id.modifyLayout);
		assertEquals("周报", ((EditText) field(edit, "标题")).getText().toString());
		((EditText) field(edit, "标题")).setText("周报（改）");
		edit.findViewById(R.id.save_btn).performClick();
		Activity dialog = AppHost.start(started(ModifyFormConflictActivity.class));
		assertTrue(AppHost.screen(dialog), AppHost.screen(dialog).contains(dialog.getString(R.string.form_has_been_modified, "工作日志")));
		clickText(dialog, dialog.getString(R.string.ok));
		assertTrue(dialog.isFinishing());
		assertTrue(server.getStore().noteSummary(null).startsWith("MSG-N1001 周报 |"));
	}

	/** Job 1 with attachments: a file picked in the file browser, a picture from the gallery and the place picked nearby go with the note. */
	@Test
	public void noteWithAttachments() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File report = new File(Environment.getExternalStorageDirectory(), "report.txt");
		Files.write(report.toPath(), "周报附件".getBytes("UTF-8"));
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
		picture.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(picture);
		// A small real PNG (40×30), so the gallery path points to a decodable picture.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		CreateNoteActivity note = openNote("工作日志", "*标题");
		((EditText) field(note, "标题")).setText("周报");
		tapReceiver(note, "小李");
		clickText(note, note.getString(R.string.file_string));
		FileActivity files = (FileActivity) AppHost.next(note, 5000);
		ListView list = files.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("report.txt".equals(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		shadowOf(note).receiveResult(request(note, FileActivity.class).intent,
				shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		assertTrue(AppHost.screen(note), AppHost.screen(note).contains("report.txt"));
		// the picture: the gallery (the choice dialog's first button) returns the ticked pictures
		clickText(note, note.getString(R.string.take_a_picture));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult gallery = request(note, PictureShowerActivity.class);
		Intent chosen = new Intent();
		// The gallery returns the picked paths under "path_list"; here there is one, so exactly
		// one thumbnail is expected.
		chosen.putExtra("path_list", new ArrayList<String>(Arrays.asList(picture.getPath())));
		shadowOf(note).receiveResult(gallery.intent, Activity.RESULT_OK, chosen);
		assertEquals(1, ((ViewGroup) note.findViewById(R.id.imgLayout)).getChildCount());
		// the place: picked nearby (this device knows no street address, so it is named by its coordinates)
		ShadowLocationManager device = shadowOf((LocationManager) note.getSystemService(Context.LOCATION_SERVICE));
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		clickText(note, note.getString(R.string.location));
		Activity places = AppHost.next(note, 5000);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.5);
		here.setLongitude(121.25);
		// The fix is stamped with the current time, as an actual device fix would be.
		here.setTime(System.currentTimeMillis());
		device.simulateLocation(here);
		ListView nearby = (ListView) places.findViewById(R.id.listView);
		waitFor(() -> nearby.getAdapter() != null, "the places nearby");
		shadowOf(nearby).performItemClick(0);
		shadowOf(note).receiveResult(request(note, places.getClass()).intent,
				shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
		// With no street address, the place is named "latitude,longitude": "31.5,121.25".
		assertEquals("31.5,121.25", ((TextView) note.findViewById(R.id.location)).getText().toString());
		note.findViewById(R.id.send_btn).performClick();
		waitFor(() -> server.getStore().noteSummary(null) != null, "the note on the server");
		String summary = server.getStore().noteSummary(null);
		// The attachment order is not fixed, so both orders are accepted. The place is sent as its
		// name, then longitude and latitude: 31.5,121.25:121.25,31.5.
		assertTrue(summary, summary.matches("MSG-N1001 周报 \\| 工作日志 \\|.* \\| 附件=(report.txt .*\\.png|.*\\.png report.txt) \\| 提醒=\\[\\] \\| 位置=31.5,121.25:121.25,31.5"));
	}

	/** Job 1 with a voice note: held to talk two seconds on the note's recording panel, the clip goes with the note. */
	@Test
	@org.robolectric.annotation.Config(shadows = { ShadowSandboxAuthority.class, SquareTest.Microphone.class })
	public void voiceNote() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CreateNoteActivity note = openNote("工作日志", "*标题");
		((EditText) field(note, "标题")).setText("周报");
		tapReceiver(note, "小李");
		clickText(note, note.getString(R.string.record));
		shadowOf(Looper.getMainLooper()).idle();
		View talk = note.findViewById(R.id.talk_btn_of_recording);
		// The press starts at time 0, in the middle of the button and 1 px from its top.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, talk.getWidth() / 2, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800)); // held: the long press starts it, two seconds count
		assertEquals(note.getString(R.string.release_to_stop), ((TextView) talk).getText().toString());
		// The release has an event time of 2500 ms after the press; this, with the 2.8 s idle, is
		// what makes the clip two seconds long.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, talk.getWidth() / 2, 1, 0));
		assertEquals(View.VISIBLE, note.findViewById(R.id.audioLayout).getVisibility());
		note.findViewById(R.id.send_btn).performClick();
		// String.valueOf turns a null summary into "null", so the check can run before any note
		// exists.
		waitFor(() -> String.valueOf(server.getStore().noteSummary(null)).contains(" 周报 "), "the note on the server");
		String summary = server.getStore().noteSummary(null);
		assertTrue(summary, summary.matches("MSG-N[0-9]+ 周报 \\| 工作日志 \\|.* \\| 附件=[-0-9]+\\.amr \\| 提醒=\\[\\]"));
		// the receiver gets it as a voice clip (an .amr of two seconds)
		String detail = client("u10002", "getMessageDetail", "msgIdentity=" + summary.substring(0, summary.indexOf(' ')));
		// The receiver's detail gives the clip's length in whole seconds: "2".
		assertTrue(detail, detail.matches(".*\"name\":\"[-0-9]+\\.amr\",[^}]*\"timeLong\":\"2\".*"));
	}

	/** The creator's other device (a plain client of the server): calls _s=shangtan&_m=method as 演示用户. */
	private String creator(String method, String params) throws Exception {
		return client("u10001", method, params);
	}

	/** Another device of the account (a plain client of the server): calls _s=shangtan&_m=method. */
	private String client(String loginId, String method, String params) throws Exception {
		// The params are appended as they are, so callers must URL-encode values themselves, as
		// receiverRefusals does.
		URL url = new URL("http://127.0.0.1:" + server.getPort() + "/brm/shangtanservice.do?_s=shangtan&_m=" + method
				+ "&loginId=" + loginId + "&" + params);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		String reply = new String(connection.getInputStream().readAllBytes(), "UTF-8");
		assertTrue(reply, reply.contains("\"result\":true"));
		return reply;
	}

	/** 李明, a receiver of a company note, adds 王芳: refused once he was removed (10.105), then while the note is locked (51.201). */
	@Test
	public void receiverRefusals() throws Exception {
		String receivers = URLEncoder.encode("[{\"loginId\":\"u10002\",\"name\":\"李明\",\"type\":\"0\",\"qyescode\":\"p10002\"}]", "UTF-8");
		// The note is created on the server by the creator's other device, so the app only sees it
		// through its message list, as MSG-N1001.
		creator("saveMessage", "sendType=new&messageType=2&tQyescode=qy1001&formTypeId=102&title=" + URLEncoder.encode("周会", "UTF-8")
				+ "&formContent=" + URLEncoder.encode("[{\"id\":\"topic\",\"value\":\"周会\"}]", "UTF-8") + "&receiverInfo=" + receivers);
		login("13900000000");
		NewsDetailActivity thread = openThread("周会", "周会");
		MsgService msgs = new MsgService(RuntimeEnvironment.getApplication());

		// 李明 is removed before the receiver screen opens; his add attempt must then fail with the
		// no-permission toast.
		creator("kickoutMessage", "msgIdentity=MSG-N1001&fQyescode=qy1001&kickoutInfo=u10002");
		ShowReceiversActivity show = (ShowReceiversActivity) menu(thread, R.id.partnersLayout);
		addReceiver(show, "王芳");
		waitFor(() -> show.getString(R.string.no_permission_for_adding_receiver).equals(ShadowToast.getTextOfLatestToast()), "no permission");

		// He is added back before the lock, so the next refusal can only come from the lock.
		creator("addReceiver", "msgIdentity=MSG-N1001&fQyescode=qy1001&receiverInfo=" + receivers);
		creator("lockMessage", "msgIdentity=MSG-N1001&fQyescode=qy1001&isLock=1");
		addReceiver(show, "王芳");
		waitFor(() -> show.getString(R.string.msg_was_locked).equals(ShadowToast.getTextOfLatestToast()), "locked");
		assertEquals("1", msgs.getMsgByRootMsgIdentity("MSG-N1001").get("isLock"));
		// A refused add leaves the receivers as they were: 李明 alone.
		assertTrue(server.getStore().noteSummary(null).contains("接收人=u10002 |"));
	}

	/** Taps the grid's add cell, ticks `name` in the receiver picker and confirms. */
	private static void addReceiver(ShowReceiversActivity show, String name) throws Exception {
		// The last cell of the receiver grid is the add cell.
		cell(show, R.id.gridview, -1).findViewById(R.id.itemImage).performClick();
		Activity picker = AppHost.next(show, 5000);
		waitFor(() -> pickerRow(picker, name) != null, name + " in the picker");
		pickerRow(picker, name).performClick();
		picker.findViewById(R.id.okBtn).performClick();
		shadowOf(show).receiveResult(request(show, ReceiverIndexableActivity.class).intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}
}
