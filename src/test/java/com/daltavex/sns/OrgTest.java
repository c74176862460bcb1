/*
 * Robolectric tests that drive the app's organisation screens against a local HTTP server created
 * fresh for each test. Each test logs in through AppHost, opens a screen by intent, works it by
 * clicking views found by their visible text, and waits by idling the main looper until the
 * expected text, toast or finished state appears. Results are checked twice: on screen, and in the
 * server store's text summary of an organisation, read through summary and memberOf. startServer
 * must run before any login so that AppHost sends requests to this server, and stopServer settles
 * pending work before the server goes away.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.SelectEmployeeActivity;
import com.daltavex.sns.department.DepartmentInfoActivity;
import com.daltavex.sns.department.SelectMemberActivity;
import com.daltavex.sns.department.TeamInfoActivity;
import com.daltavex.sns.org.CreateOrgActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.org.SearchOrgActivity;
import com.daltavex.sns.organization.OrgManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Organisations: the organisation screen, profile, search/create, departments, teams, pickers. */
@RunWith(RobolectricTestRunner.class)
public class OrgTest {

	/**
	 * Replaced before every test, so each test starts from the same seeded store, and what one
	 * test changes is not seen by the next.
	 */
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		// The value start returns is handed to AppHost.pointAt before any login, so every request
		// the app makes in this test reaches this server.
		AppHost.pointAt(server.start());
	}

	/** A screen's background task still running would finish in the next test's looper, against this test's windows. */
	@After
	public void stopServer() throws Exception {
		AppHost.settle();
		// Stopped only after settle, so a request still in flight at the end of the test is
		// answered by this server and not refused.
		server.stop();
	}

	/* ------------------------------ helpers ------------------------------ */

	/** Logs the demo account in (the app's own login screen), then opens screen by intent. */
	private static Activity open(Class<? extends Activity> screen, Intent extras) throws Exception {
		// Every screen opened through this helper starts from a logged-in demo account, even when
		// a test opens several screens.
		AppHost.login("13800000000", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// extras may be null, as in the search and create tests, and then the intent carries only
		// the target screen.
		if (extras != null) {
			intent.putExtras(extras);
		}
		return AppHost.start(intent);
	}

	/** Idles the main looper until the condition holds (fails after 15 s). */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Gives up 15000 ms after the first call; the time spent in idle counts toward that limit,
		// so the number of rounds varies.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Idling first runs callbacks that background work has posted to the main thread, such
			// as a finished request updating a list, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The short sleep lets background threads move forward between rounds without holding
			// the test thread busy.
			Thread.sleep(20);
		}
		// Thrown as an AssertionError, so JUnit reports a timeout as a failed test that names what
		// was awaited.
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The visible TextView showing exactly text under root, or null. */
	private static TextView find(View root, String text) {
		// A view that is not VISIBLE stops the search for its whole subtree, so text under a
		// hidden or gone parent is never found, even if the child itself is visible.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The match is on the exact full text, not a substring, and the search is depth-first, so
		// the first match in child order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** All visible TextViews showing exactly text under root. */
	private static List<TextView> findAll(View root, String text, List<TextView> found) {
		// Uses the same visibility rule as find, but it keeps descending after a match and
		// collects every hit in the list the caller passes in.
		if (root.getVisibility() == View.VISIBLE) {
			if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
				found.add((TextView) root);
			}
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					findAll(((ViewGroup) root).getChildAt(i), text, found);
				}
			}
		}
		return found;
	}

	/**
	 * The decor view is looked up again on every call, so rows that appear after a reload are
	 * still found while waitFor polls.
	 */
	private static Callable<Boolean> shows(final Activity a, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return find(a.getWindow().getDecorView(), text) != null;
			}
		};
	}

	/** The row (parent view) that shows text. */
	private static View row(Activity a, String text) {
		// The parent is what tests click, long-press or search for row buttons, so the text view
		// must sit directly in the row's layout.
		TextView t = find(a.getWindow().getDecorView(), text);
		// The failure message adds AppHost.screen(a), which shows what the screen held when the
		// text was missing.
		assertNotNull(text + " not shown: " + AppHost.screen(a), t);
		return (View) t.getParent();
	}

	/** Clicks the view showing text in the latest dialog. */
	private static void clickInDialog(String text) {
		// Only the most recent dialog is searched; a test opens one dialog at a time, and each
		// later dialog replaces the last.
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = find(d.getWindow().getDecorView(), text);
		assertNotNull(text + " not in dialog", t);
		t.performClick();
		// Idling runs whatever the click's listener posted, such as opening a confirm dialog,
		// before the test looks for that dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses OK in the latest alert dialog. */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The latest dialog must be an AlertDialog with a positive button, and idling afterwards
		// lets the work the button started begin on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * ShadowToast.showedToast looks at every toast shown so far in the test, not just the latest,
	 * so an earlier toast with the same text also satisfies the wait.
	 */
	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		};
	}

	/**
	 * Expected texts come from the app's own string resources, so the assertions follow the app's
	 * wording rather than copies of it.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** As Android does when child finishes: its result goes back to parent, which started it for a result. */
	private static void returnResult(Activity parent, Activity child) {
		// A child that did not finish has no result to deliver, so this check fails early with the
		// child's class name.
		assertTrue(child.getClass().getSimpleName() + " did not finish", child.isFinishing());
		// The parent's onActivityResult gets the child's result code and result intent, with the
		// child's start intent passed as the request it answers.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks view in from, which opens the next screen (returned). */
	private static Activity clickOpens(Activity from, View view) throws Exception {
		// The click must start the next screen; AppHost.next waits up to 15000 ms for a screen
		// started from from, and a null answer fails the test.
		view.performClick();
		Activity next = AppHost.next(from, 15000);
		assertNotNull("nothing opened from " + from.getClass().getSimpleName(), next);
		return next;
	}

	/**
	 * Tests check substrings of this text, such as a department name followed by its bracketed
	 * member list; after a disband the test expects null here.
	 */
	private String summary(String qyescode) {
		return server.getStore().orgSummary(qyescode);
	}

	/* ------------------------------ J1 ------------------------------ */

	@Test
	public void organisationScreenShowsTreeAgreesSearchesDeletesAndKicks() throws Exception {
		// qy1001 is the seeded organisation that has departments, a team, members and one pending
		// applicant.
		Intent extras = new Intent().putExtra("qyescode", "qy1001");
		final Activity org = open(OrganizationActivity.class, extras);
		// departments, teams and members from the server; the join applicant with an agree button
		waitFor("tree", shows(org, "王芳"));
		waitFor("applicant", shows(org, "赵强"));
		assertNotNull(find(org.getWindow().getDecorView(), "研发部"));
		assertNotNull(find(org.getWindow().getDecorView(), "项目一组"));
		assertNotNull(find(org.getWindow().getDecorView(), "演示用户"));

		// agree: 赵强 becomes a member on the server
		row(org, "赵强").findViewById(R.id.btnAgree).performClick();
		// The server is polled first, because the screen can still show the old list after the
		// server has already accepted the applicant.
		waitFor("accepted", new Callable<Boolean>() {
			public Boolean call() {
				return memberOf("qy1001", "赵强");
			}
		});
		// both reloads done: 赵强 shows once, as a member (no agree button)
		waitFor("reloaded", new Callable<Boolean>() {
			public Boolean call() {
				List<TextView> rows = findAll(org.getWindow().getDecorView(), "赵强", new ArrayList<TextView>());
				return rows.size() == 1 && ((View) rows.get(0).getParent()).findViewById(R.id.btnAgree).getVisibility() != View.VISIBLE;
			}
		});

		// search members
		((EditText) org.findViewById(R.id.search_edittext)).setText("王");
		// The search runs only on the search button, and finishing is detected by a member who
		// does not match the query dropping out of the list.
		find(org.getWindow().getDecorView(), str(R.string.search)).performClick();
		waitFor("search result", new Callable<Boolean>() {
			public Boolean call() {
				return find(org.getWindow().getDecorView(), "演示用户") == null;
			}
		});
		assertNotNull(find(org.getWindow().getDecorView(), "王芳"));
		((EditText) org.findViewById(R.id.search_edittext)).setText("");
		waitFor("full list again", shows(org, "演示用户"));

		// long-press the team: delete it
		row(org, "项目一组").performLongClick();
		clickInDialog("删除小组");
		confirm();
		waitFor("team deleted", new Callable<Boolean>() {
			public Boolean call() {
				return find(org.getWindow().getDecorView(), "项目一组") == null;
			}
		});

		// long-press a department: delete it (its member 李明 is then without department)
		row(org, "研发部").performLongClick();
		clickInDialog(str(R.string.delete_dep));
		confirm();
		// The department's former member still shows after the delete, now outside any department,
		// and that row appearing marks the reload as finished.
		waitFor("department deleted", shows(org, "李明"));
		assertNull(find(org.getWindow().getDecorView(), "研发部"));
		// Passing the summary as the message shows the whole server state if the assertion fails.
		assertFalse(summary("qy1001"), summary("qy1001").contains("研发部"));

		// long-press a member: remove from the organisation
		row(org, "王芳").performLongClick();
		clickInDialog(str(R.string.delete_from_org));
		confirm();
		waitFor("kicked", new Callable<Boolean>() {
			public Boolean call() {
				return find(org.getWindow().getDecorView(), "王芳") == null;
			}
		});
		// The member is checked on the server too, not only gone from the screen.
		assertFalse(memberOf("qy1001", "王芳"));
	}

	@Test
	public void groupChatOfTheOrganisationOpensOneThread() throws Exception {
		// Starting the group chat twice must lead to the same thread, which is checked through the
		// newsid extra of each started intent.
		final Activity org = open(OrganizationActivity.class, new Intent().putExtra("qyescode", "qy1001"));
		waitFor("tree", shows(org, "王芳"));
		String first = null;
		for (int i = 0; i < 2; i++) {
			find(org.getWindow().getDecorView(), str(R.string.group_chat)).performClick();
			final Intent[] opened = new Intent[1];
			waitFor("thread opened", new Callable<Boolean>() {
				public Boolean call() {
					// getNextStartedActivity removes the intent it returns from the shadow's
					// queue, so the second round sees the second start and not the first one
					// again.
					opened[0] = shadowOf(org).getNextStartedActivity();
					return opened[0] != null;
				}
			});
			assertEquals(NewsDetailActivity.class.getName(), opened[0].getComponent().getClassName());
			String newsId = opened[0].getStringExtra("newsid");
			assertNotNull(newsId);
			if (first == null) {
				first = newsId;
			} else {
				assertEquals("a second group chat reuses the thread", first, newsId);
			}
		}
	}

	/* ------------------------------ J2 ------------------------------ */

	private static Intent profile(String qyescode) {
		// ACTIVITY_NORMAL opens the plain profile; other tests add INVITE or ORG_CALCEL_APPLY to
		// the same intent to switch the bottom button's role.
		return new Intent().putExtra(OrgInfoActivity.ACTIVITY_STATUS, OrgInfoActivity.ACTIVITY_NORMAL).putExtra("qyescode", qyescode);
	}

	@Test
	public void profileIsEditedThroughItsPickersAndSaved() throws Exception {
		final Activity info = open(OrgInfoActivity.class, profile("qy1001"));
		waitFor("profile", shows(info, "中关村大街1号"));
		assertEquals("演示科技有限公司", ((TextView) info.findViewById(R.id.txtOrgName)).getText().toString());
		// txtEdit switches the profile into edit mode; without it the picker rows below open
		// nothing.
		info.findViewById(R.id.txtEdit).performClick();

		// Each picker is a separate screen started for a result, and its OK must be passed back
		// through returnResult before the next picker opens, or the profile never sees the value.
		Activity edit = clickOpens(info, info.findViewById(R.id.llOrgShortName));
		((EditText) edit.findViewById(R.id.editTextOrgName)).setText("演示");
		edit.findViewById(R.id.txtOk).performClick();
		returnResult(info, edit);

		edit = clickOpens(info, info.findViewById(R.id.llOrgDetailAddr));
		((EditText) edit.findViewById(R.id.editTextOrgName)).setText("知春路8号");
		edit.findViewById(R.id.txtOk).performClick();
		returnResult(info, edit);

		Activity industry = clickOpens(info, info.findViewById(R.id.llOrgIndustry));
		android.widget.ListView list = (android.widget.ListView) industry.findViewById(R.id.lvMainIndustry);
		// populateItems builds the list's child views so performItemClick has a row at position 2;
		// the summary check below shows which industry that position holds.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(2);
		industry.findViewById(R.id.txtOk).performClick();
		returnResult(info, industry);

		Activity authority = clickOpens(info, info.findViewById(R.id.llOrgAuthority));
		authority.findViewById(R.id.llOrgAuOpen).performClick();
		authority.findViewById(R.id.txtOk).performClick();
		returnResult(info, authority);

		// This toggle is what turns the phone setting into seePhone=0 in the summary; nothing is
		// sent to the server until txtOk.
		info.findViewById(R.id.phone_availabe_img).performClick();
		info.findViewById(R.id.txtOk).performClick();
		// Saving is over when txtEdit shows again, meaning the profile has left edit mode.
		waitFor("saved", new Callable<Boolean>() {
			public Boolean call() {
				return info.findViewById(R.id.txtEdit).getVisibility() == View.VISIBLE;
			}
		});
		// One substring covers all five edited fields and their order, so any field the save drops
		// or reorders fails the test.
		assertTrue(summary("qy1001"), summary("qy1001").contains("shortName=演示 address=知春路8号 industry=金融 invite=y seePhone=0"));
	}

	@Test
	public void iconPickedFromTheGalleryIsUploaded() throws Exception {
		Activity info = open(OrgInfoActivity.class, profile("qy1001"));
		waitFor("profile", shows(info, "中关村大街1号"));
		info.findViewById(R.id.txtEdit).performClick();
		// The icon click opens a popup window, not a dialog, so it is reached through the
		// application shadow's latest popup.
		info.findViewById(R.id.imgOrgIcon).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.chooseBtnOfHead).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// the gallery crops the picked picture into crop.jpg
		File crop = new File(Environment.getExternalStorageDirectory() + "/shangtan_cn/backimage/crop.jpg");
		FileOutputStream out = new FileOutputStream(crop);
		Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// RESULT_OK with an empty intent is enough; the picture is taken from the crop file, not
		// from the result data.
		shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
		// The stored icon is fetched straight from the server's file path for qy1001, which only
		// answers 200 once the upload has been stored.
		final URL icon = new URL("http://127.0.0.1:" + server.getPort() + "/fileManager/uploadImage/qy1001/header/qy1001");
		waitFor("icon stored", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A new connection is opened on each poll, so every round asks the server again.
				return ((HttpURLConnection) icon.openConnection()).getResponseCode() == 200;
			}
		});
	}

	@Test
	public void disbandChecksThePassword() throws Exception {
		Activity info = open(OrgInfoActivity.class, profile("qy1001"));
		waitFor("profile", shows(info, "中关村大街1号"));
		// A wrong password first: the error toast is checked right after confirm, with no wait, so
		// the check happens without a server round trip, and the organisation must still exist.
		info.findViewById(R.id.btnOrgDisband).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edPwd)).setText("654321");
		confirm();
		assertTrue(ShadowToast.showedToast(str(R.string.input_pwd_error)));
		assertNotNull(summary("qy1001"));

		info.findViewById(R.id.btnOrgDisband).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edPwd)).setText("123456");
		// With the login password the organisation is removed on the server, its summary becomes
		// null, and the profile closes itself.
		confirm();
		waitFor("disbanded", toast(str(R.string.unbind_org_success)));
		assertEquals(null, summary("qy1001"));
		assertTrue(info.isFinishing());
	}

	@Test
	public void invitationIsAccepted() throws Exception {
		Activity info = open(OrgInfoActivity.class, profile("qy1002").putExtra(OrgInfoActivity.INVITE, true));
		waitFor("profile", shows(info, "星辰贸易有限公司"));
		// With INVITE set, the same bottom button becomes the agree button, and btnDisAgree
		// rejects.
		assertEquals(str(R.string.agree), ((TextView) info.findViewById(R.id.btnOrgDisband)).getText().toString());
		info.findViewById(R.id.btnOrgDisband).performClick();
		waitFor("joined", toast(str(R.string.join_org_success)));
		assertTrue(memberOf("qy1002", "演示用户"));
	}

	@Test
	public void invitationIsRejected() throws Exception {
		Activity info = open(OrgInfoActivity.class, profile("qy1002").putExtra(OrgInfoActivity.INVITE, true));
		waitFor("profile", shows(info, "星辰贸易有限公司"));
		info.findViewById(R.id.btnDisAgree).performClick();
		waitFor("rejected", toast(str(R.string.reject_org_success)));
		assertFalse(memberOf("qy1002", "演示用户"));
		// After a rejection the app's own OrgManager holds no entry for qy1002, besides the server
		// not listing the user.
		assertNull(OrgManager.getInstance().getOrgInfo("qy1002"));
	}

	/** From the contacts tab: add, search the organisation (a member's search offers unfollow); unfollowed, the tab no longer lists it. */
	@Test
	public void memberUnfollowsAnOrganisation() throws Exception {
		// Logs in with the second seeded account, whose MainActivity hosts the tabs; the radio
		// button selects the contacts tab, and getCurrentActivity returns that tab's screen.
		com.daltavex.sns.activity.MainActivity main = (com.daltavex.sns.activity.MainActivity) AppHost.login("13900000000", "123456");
		main.findViewById(R.id.activity_group_radioButton1).performClick();
		final Activity cards = main.getCurrentActivity();
		waitFor("organisation listed", shows(cards, "演示科技"));
		Activity add = clickOpens(cards, cards.findViewById(R.id.add));
		Activity search = clickOpens(add, add.findViewById(R.id.toSearchOrg));
		((EditText) search.findViewById(R.id.editTextOrg)).setText("演示科技");
		Activity info = clickOpens(search, search.findViewById(R.id.btnSearchOrg));
		// For a member, the search result profile offers unfollow on the bottom button instead of
		// apply.
		assertEquals(str(R.string.cancel_follow_sub), ((TextView) info.findViewById(R.id.btnOrgDisband)).getText().toString());
		info.findViewById(R.id.btnOrgDisband).performClick();
		waitFor("left", toast(str(R.string.sucessful)));
		assertFalse(memberOf("qy1001", "李明"));
		// The tab drops the organisation without being reopened by the test, which this wait
		// requires.
		waitFor("organisation gone from the contacts tab", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !shows(cards, "演示科技").call();
			}
		});
	}

	/* ------------------------------ J3 ------------------------------ */

	@Test
	public void searchFindsAnOrganisationToApplyAndCancel() throws Exception {
		final Activity search = open(SearchOrgActivity.class, null);
		((EditText) search.findViewById(R.id.editTextOrg)).setText("没有这个组织");
		search.findViewById(R.id.btnSearchOrg).performClick();
		waitFor("sorry panel", new Callable<Boolean>() {
			public Boolean call() {
				return search.findViewById(R.id.llSorry).getVisibility() == View.VISIBLE;
			}
		});

		((EditText) search.findViewById(R.id.editTextOrg)).setText("星辰");
		// A match opens OrgInfoActivity directly, with no result list in between.
		Activity info = clickOpens(search, search.findViewById(R.id.btnSearchOrg));
		assertEquals(OrgInfoActivity.class, info.getClass());
		assertEquals("星辰贸易有限公司", ((TextView) info.findViewById(R.id.txtOrgName)).getText().toString());
		assertEquals(str(R.string.apply_org), ((TextView) info.findViewById(R.id.btnOrgDisband)).getText().toString());
		info.findViewById(R.id.btnOrgDisband).performClick();
		waitFor("applied", toast(str(R.string.apply_org_success)));
		assertTrue(summary("qy1002"), summary("qy1002").contains("applies=[演示用户]"));
		// After applying, the profile finishes, and the result it hands back makes the search
		// screen finish too.
		returnResult(search, info);
		assertTrue(search.isFinishing());

		// the application is cancelled from the profile
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrgInfoActivity.class)
				.putExtras(profile("qy1002").putExtra(OrgInfoActivity.ORG_CALCEL_APPLY, true));
		info = AppHost.start(intent);
		assertEquals(str(R.string.btn_cancel_apply_org), ((TextView) info.findViewById(R.id.btnOrgDisband)).getText().toString());
		info.findViewById(R.id.btnOrgDisband).performClick();
		waitFor("cancelled", toast(str(R.string.cancel_apply_org_success)));
		assertTrue(summary("qy1002"), summary("qy1002").contains("applies=[]"));
	}

	@Test
	public void createdOrganisationOpensItsProfileAndShowsInContacts() throws Exception {
		Activity create = open(CreateOrgActivity.class, null);
		((EditText) create.findViewById(R.id.editTextOrgName)).setText("新星科技");
		// txtOk creates the organisation on the server and then opens its profile; qy1003 is the
		// code the server assigns next, after the two seeded ones.
		Activity info = clickOpens(create, create.findViewById(R.id.txtOk));
		assertEquals(OrgInfoActivity.class, info.getClass());
		assertTrue(summary("qy1003"), summary("qy1003").contains("name=新星科技"));
		assertTrue(summary("qy1003"), summary("qy1003").contains("members=[演示用户]"));
		// The profile shows the new organisation's code, which marks it as loaded.
		waitFor("profile", shows(info, "qy1003"));

		// A newly started contacts screen must list the new organisation, so the list is read from
		// the server after the create.
		Activity contacts = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), BusinessCardActivity.class));
		waitFor("org in contacts", shows(contacts, "新星科技"));
	}

	/* ------------------------------ J4 ------------------------------ */

	/** The department screen of 研发部 (seeded as d1, with the child 测试组 and the member 李明). */
	private static Activity department() throws Exception {
		// The department screen needs the organisation code, department id, company id and a
		// tloginid built from the code and a user id; d1 is the seeded 研发部.
		Intent extras = new Intent().putExtra("title", "研发部").putExtra("tqyescode", "qy1001").putExtra("departmentid", "d1")
				.putExtra("companyid", "1001").putExtra("tloginid", "qy1001_u10001");
		Activity dep = open(DepartmentInfoActivity.class, extras);
		waitFor("department", shows(dep, "李明"));
		assertNotNull(find(dep.getWindow().getDecorView(), "测试组"));
		return dep;
	}

	/** Clicks the item with id in the manager's popup menu of a, which opens the next screen. */
	private static Activity menu(Activity a, int manage, int item) throws Exception {
		a.findViewById(manage).performClick();
		// The manage view opens a popup menu, and the chosen item inside that popup opens the next
		// screen.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return clickOpens(a, popup.getContentView().findViewById(item));
	}

	/** As Android does when a screen on top closes: a comes back to the front. */
	private static void resume(Activity a) {
		// Calls onResume directly, as the system does when the screen above closes; the screens
		// reload their lists on resume, and the waits after each resume depend on that.
		new android.app.Instrumentation().callActivityOnResume(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void childDepartmentIsCreatedRenamedAndDeleted() throws Exception {
		final Activity dep = department();
		final Activity create = menu(dep, R.id.txtManage, R.id.txtCreateChildDep);
		((EditText) create.findViewById(R.id.editTextDepartmentName)).setText("前端组");
		create.findViewById(R.id.txtOk).performClick();
		// The create screen finishes only after the server answers, so its finishing marks the
		// child as stored.
		waitFor("created", new Callable<Boolean>() {
			public Boolean call() {
				return create.isFinishing();
			}
		});
		assertTrue(summary("qy1001"), summary("qy1001").contains("前端组=[]"));
		resume(dep);
		waitFor("child shown", shows(dep, "前端组"));

		row(dep, "前端组").performLongClick();
		// The rename item in the long-press dialog opens its own screen, rather than a confirm
		// dialog.
		Activity rename = clickOpens(dep, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str(R.string.change_dep_name)));
		((EditText) rename.findViewById(R.id.editTextDepName)).setText("质量组");
		rename.findViewById(R.id.txtOk).performClick();
		waitFor("renamed", toast(str(R.string.update_dep_name_success)));
		assertTrue(summary("qy1001"), summary("qy1001").contains("质量组=[]"));
		resume(dep);
		waitFor("new name shown", shows(dep, "质量组"));

		row(dep, "质量组").performLongClick();
		clickInDialog(str(R.string.delete_dep));
		confirm();
		waitFor("deleted", new Callable<Boolean>() {
			public Boolean call() {
				return find(dep.getWindow().getDecorView(), "质量组") == null;
			}
		});
		assertFalse(summary("qy1001"), summary("qy1001").contains("质量组"));
	}

	@Test
	public void membersAreAddedMovedAndRemoved() throws Exception {
		final Activity dep = department();
		// The add-member screen lists members without a department and also the pending applicant,
		// both awaited before picking.
		Activity select = menu(dep, R.id.txtManage, R.id.txtAddDepMember);
		waitFor("unassigned members", shows(select, "王芳"));
		waitFor("applicant", shows(select, "赵强"));
		// Clicking a row selects it; txtDone sends the selection, and after the success toast the
		// screen finishes.
		row(select, "王芳").performClick();
		select.findViewById(R.id.txtDone).performClick();
		waitFor("added", toast(str(R.string.add_dep_member_success)));
		assertTrue(select.isFinishing());
		// The new member is added after the existing one, in the order the summary prints.
		assertTrue(summary("qy1001"), summary("qy1001").contains("研发部=[李明, 王芳]"));
		resume(dep);
		waitFor("member shown", shows(dep, "王芳"));

		// change 李明's department to the child 测试组
		row(dep, "李明").performLongClick();
		clickInDialog(str(R.string.change_dep));
		// Kept as one callable so the second move dialog can be awaited with the same check on the
		// department paths.
		Callable<Boolean> departments = new Callable<Boolean>() {
			public Boolean call() {
				return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "研发部/测试组") != null;
			}
		};
		waitFor("department list", departments);
		android.widget.ListView list = (android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_Depart);
		// Position 1 in lv_Depart must be the child path 研发部/测试组, which the summary check after
		// the move confirms.
		shadowOf(list).performItemClick(1);
		confirm();
		waitFor("moved", new Callable<Boolean>() {
			public Boolean call() {
				return summary("qy1001").contains("测试组=[李明]");
			}
		});
		// 王芳's move dialog: OK without a pick asks for one and moves nobody
		row(dep, "王芳").performLongClick();
		clickInDialog(str(R.string.change_dep));
		waitFor("department list", departments);
		// OK with no pick moves nobody, so there is nothing to wait for; settle lets any pending
		// work finish before the server state and the literal toast are checked.
		confirm();
		AppHost.settle();
		assertTrue(summary("qy1001"), summary("qy1001").contains("研发部=[王芳]"));
		assertTrue(ShadowToast.showedToast("请选择目标部门"));

		// remove 王芳 from the department: she is again a member without department
		row(dep, "王芳").performLongClick();
		clickInDialog(str(R.string.delete_from_dep));
		confirm();
		// Removing from the department keeps the person in the organisation, which memberOf below
		// confirms.
		waitFor("removed", new Callable<Boolean>() {
			public Boolean call() {
				return find(dep.getWindow().getDecorView(), "王芳") == null;
			}
		});
		assertTrue(summary("qy1001"), summary("qy1001").contains("研发部=[]"));
		assertTrue(memberOf("qy1001", "王芳"));
	}

	/* ------------------------------ J5 ------------------------------ */

	@Test
	public void teamIsCreatedAndRenamedWithUniqueNames() throws Exception {
		final Activity org = open(OrganizationActivity.class, new Intent().putExtra("qyescode", "qy1001"));
		waitFor("tree", shows(org, "项目一组"));
		// Uses the organisation screen's add menu, which holds the create-team item.
		final Activity create = menu(org, R.id.btnAdd, R.id.txtCreateTeam);
		((EditText) create.findViewById(R.id.editTextTeamName)).setText("项目一组");
		create.findViewById(R.id.txtOk).performClick();
		// A duplicate team name is refused with a toast and the create screen stays open, so the
		// same screen is reused with a new name.
		waitFor("duplicate refused", toast(str(R.string.change_team_name_repeat)));
		((EditText) create.findViewById(R.id.editTextTeamName)).setText("项目二组");
		create.findViewById(R.id.txtOk).performClick();
		waitFor("created", new Callable<Boolean>() {
			public Boolean call() {
				return create.isFinishing();
			}
		});
		// The teams map shows the seeded team with its two members and the new team with none.
		assertTrue(summary("qy1001"), summary("qy1001").contains("teams={项目一组=[演示用户, 李明], 项目二组=[]}"));
		resume(org);
		waitFor("team shown", shows(org, "项目二组"));

		row(org, "项目二组").performLongClick();
		// The long-press dialog item for renaming a team is found by its literal text, not a
		// string resource.
		Activity rename = clickOpens(org, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "修改小组名称"));
		((EditText) rename.findViewById(R.id.editTextDepName)).setText("项目一组");
		rename.findViewById(R.id.txtOk).performClick();
		// Renaming to an existing team's name is refused with its own toast, separate from the
		// create screen's.
		waitFor("duplicate refused", toast(str(R.string.team_name_not_same)));
		((EditText) rename.findViewById(R.id.editTextDepName)).setText("项目三组");
		rename.findViewById(R.id.txtOk).performClick();
		waitFor("renamed", toast(str(R.string.update_team_name_success)));
		assertTrue(summary("qy1001"), summary("qy1001").contains("项目三组=[]"));
		resume(org);
		waitFor("new name shown", shows(org, "项目三组"));
	}

	/**
	 * g1 is the seeded 项目一组; the keys match the ones the department screen takes, with teamid in
	 * place of departmentid.
	 */
	private static Intent team() {
		return new Intent().putExtra("title", "项目一组").putExtra("teamid", "g1").putExtra("tqyescode", "qy1001")
				.putExtra("tloginid", "qy1001_u10001").putExtra("companyid", "1001");
	}

	@Test
	public void teamMembersAreAddedAndRemoved() throws Exception {
		final Activity team = open(TeamInfoActivity.class, team());
		waitFor("members", shows(team, "李明"));
		// Unlike the department picker, this one lists the organisation's members, awaited before
		// one is picked.
		Activity select = menu(team, R.id.txtTeamManage, R.id.txtAddTeamMember);
		waitFor("organisation members", shows(select, "王芳"));
		row(select, "王芳").performClick();
		select.findViewById(R.id.txtDone).performClick();
		waitFor("added", toast(str(R.string.add_team_member_success)));
		assertTrue(summary("qy1001"), summary("qy1001").contains("项目一组=[演示用户, 李明, 王芳]"));
		resume(team);
		waitFor("member shown", shows(team, "王芳"));

		row(team, "李明").performLongClick();
		clickInDialog(str(R.string.delete_team_member));
		confirm();
		waitFor("removed", new Callable<Boolean>() {
			public Boolean call() {
				return find(team.getWindow().getDecorView(), "李明") == null;
			}
		});
		assertTrue(summary("qy1001"), summary("qy1001").contains("项目一组=[演示用户, 王芳]"));
	}

	@Test
	public void memberWithoutRightsIsRefused() throws Exception {
		// The second account opens the team picker directly with its own tloginid; the pick is
		// refused with not_authority, and the team stays unchanged on the server.
		AppHost.login("13900000000", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectMemberActivity.class).putExtra("TYPE", "team")
				.putExtra("qyescode", "qy1001").putExtra("tloginid", "qy1001_u10002").putExtra("tcompanyid", "1001")
				.putExtra("teamid", "g1");
		Activity select = AppHost.start(intent);
		waitFor("organisation members", shows(select, "王芳"));
		row(select, "王芳").performClick();
		select.findViewById(R.id.txtDone).performClick();
		waitFor("refused", toast(str(R.string.not_authority)));
		assertTrue(summary("qy1001"), summary("qy1001").contains("项目一组=[演示用户, 李明]"));
	}

	/* ------------------------------ J6 ------------------------------ */

	@Test
	@SuppressWarnings("unchecked")
	public void assigneesArePickedAsTheNoteScreensAskForThem() throws Exception {
		// as NewsDetailActivity / CreateNoteActivity open it: TYPE 3, "id-name" entries and the current assignMap
		java.util.HashMap<String, String> assigned = new java.util.HashMap<String, String>();
		// The map holds the assignments the note screen already has; the spannerList entries give
		// id and name joined by a hyphen.
		assigned.put("u10002", "李明");
		java.util.ArrayList<String> list = new java.util.ArrayList<String>(java.util.Arrays.asList("u10002-李明", "u10003-王芳"));
		Intent extras = new Intent().putExtra("TYPE", 3).putExtra("spannerList", list).putExtra("assignMap", assigned);
		Activity pick = open(SelectEmployeeActivity.class, extras);
		// Clicking an unassigned entry adds it and clicking an assigned one removes it, so
		// starting with u10002 assigned, the result holds only u10003.
		row(pick, "王芳").performClick();
		row(pick, "李明").performClick();
		pick.findViewById(R.id.txtDone).performClick();
		// Picking is local with no request, so txtDone finishes the screen at once and no wait is
		// needed.
		assertTrue(pick.isFinishing());
		java.util.Map<String, String> result = (java.util.Map<String, String>) shadowOf(pick).getResultIntent().getSerializableExtra("assignMap");
		// A single entry makes toString predictable whatever the map type.
		assertEquals("{u10003=王芳}", result.toString());
	}

	@Test
	public void employeeIsPickedFromTheOrganisationMembers() throws Exception {
		// TYPE_EMP loads the organisation's members from the server for tQyescode, and componentId
		// is passed back unchanged in the result, so the caller knows which field the pick belongs
		// to.
		Intent extras = new Intent().putExtra("TYPE", SelectEmployeeActivity.TYPE_EMP).putExtra("tQyescode", "qy1001")
				.putExtra("componentId", 7);
		Activity pick = open(SelectEmployeeActivity.class, extras);
		waitFor("members", shows(pick, "王芳"));
		assertNotNull(find(pick.getWindow().getDecorView(), "演示用户"));
		row(pick, "王芳").performClick();
		pick.findViewById(R.id.txtDone).performClick();
		Intent result = shadowOf(pick).getResultIntent();
		// One joined string checks the picked id, the picked name and the echoed componentId
		// together.
		assertEquals("u10003 王芳 7", result.getStringExtra("current") + " " + result.getStringExtra("selectedName") + " "
				+ result.getIntExtra("componentId", -1));
	}

	/* ------------------------------ J7 ------------------------------ */

	/** A push (Getui payload, as SnsReceiver reads it) of type 41 for the organisation code. */
	private static void push41(String qyescode) throws Exception {
		// Type 41 and the organisation code sit inside the nested n_content object; the action
		// extra 10001 and the payload bytes are what the receiver reads.
		String payload = "{\"n_content\":{\"type\":41,\"tQyescode\":\"" + qyescode + "\",\"n_content\":\"org changed\"}}";
		Intent push = new Intent("com.igexin.sdk.action.com.daltavex.sns").putExtra("action", 10001)
				.putExtra("payload", payload.getBytes("UTF-8"));
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		// Idling lets the receiver and the screen closings it triggers run before the test checks
		// which screens are finishing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushClosesTheTopPageOfTheNamedOrganisation() throws Exception {
		Activity org = open(OrganizationActivity.class, new Intent().putExtra("qyescode", "qy1001"));
		Activity team = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), TeamInfoActivity.class).putExtras(team()));
		// A push for another organisation leaves the open screens alone.
		push41("qy1002");
		assertFalse(team.isFinishing());
		// A push for qy1001 finishes only the top screen, the team page started last, and leaves
		// the organisation screen open.
		push41("qy1001");
		assertTrue(team.isFinishing());
		assertFalse(org.isFinishing());
		// Resuming makes the organisation screen the top page again, so the next push for qy1001
		// closes it.
		resume(org);
		push41("qy1001");
		assertTrue(org.isFinishing());
	}

	/** name is among the members the server keeps for the organisation */
	private boolean memberOf(String qyescode, String name) {
		// The summary must exist and contain " members=" before " deps="; the name is looked for
		// only in the text between those markers, so a name found under departments or teams does
		// not count.
		String summary = server.getStore().orgSummary(qyescode);
		return summary.substring(summary.indexOf(" members="), summary.indexOf(" deps=")).contains(name);
	}
}
