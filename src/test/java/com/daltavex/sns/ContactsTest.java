package com.daltavex.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavex.sns.activity.BizcardEditActivity;
import com.daltavex.sns.activity.BizcardNewsActivity;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.BusinessCardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Contacts tab: friends and organisations, new relations, cards, adding and inviting people. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private StandInServer server;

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
	}

	/**
	 * Logs in as the demo account on the app's own login screen (the main screen it then asks for is
	 * not started) and opens the screen by intent.
	 */
	private static Activity openAfterLogin(Intent intent) throws Exception {
		Activity login = AppHost.next(AppHost.launch(), 15000);
		((EditText) login.findViewById(R.id.account)).setText("13800000000");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		waitForStart(login);
		return AppHost.start(intent);
	}

	private static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	/** Idles the main looper until the screen shows text (or fails after 15 s). */
	private static void waitForText(Activity activity, String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!AppHost.screen(activity).contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no \"" + text + "\" on " + AppHost.screen(activity));
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Idles the main looper until the activity starts another one; returns its intent. */
	private static Intent waitForStart(Activity from) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("nothing started from " + AppHost.screen(from));
	}

	/** The visible TextView showing exactly text. */
	private static TextView findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The row (the nearest clickable parent) that shows text. */
	private static View row(Activity activity, String text) {
		View view = findText(activity.getWindow().getDecorView(), text);
		assertNotNull("no \"" + text + "\" on " + AppHost.screen(activity), view);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** The view with the given id in the row that shows text (the nearest parent holding such a view). */
	private static View inRow(Activity activity, String text, int id) {
		View view = findText(activity.getWindow().getDecorView(), text);
		assertNotNull("no \"" + text + "\" on " + AppHost.screen(activity), view);
		while (view.findViewById(id) == null) {
			view = (View) view.getParent();
		}
		return view.findViewById(id);
	}

	private static void clickRow(Activity activity, String text) {
		row(activity, text).performClick();
	}

	/** Idles the main looper until the screen no longer shows text. */
	private static void waitForGone(Activity activity, String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (AppHost.screen(activity).contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still \"" + text + "\" on " + AppHost.screen(activity));
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void search(Activity activity, String key) {
		EditText search = (EditText) activity.findViewById(R.id.search_edittext);
		search.setText(key);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The contacts tab of the main screen: synced friends and organisations, local search, a friend's card; picking a chat partner. */
	@Test
	public void contactsTabSyncsFriendsAndOrganisationsSearchesAndOpensCard() throws Exception {
		QyesApp.radioBtnId = 0;
		com.daltavex.sns.activity.MainActivity main = (com.daltavex.sns.activity.MainActivity) AppHost.login("13800000000", "123456");
		main.findViewById(R.id.activity_group_radioButton1).performClick();
		Activity cards = main.getCurrentActivity();
		assertEquals(BusinessCardActivity.class, cards.getClass());
		waitForText(cards, "李明");
		String screen = AppHost.screen(cards);
		assertTrue(screen, screen.contains("演示科技"));
		assertTrue(screen, screen.contains(cards.getString(R.string.my_friends) + "(1)"));

		// a push of a new friend request: the count of new relations shows
		cards.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).edit().putInt("bizcardNewsCount", 3).commit();
		Intent refresh = new Intent("com.daltavex.sns.receiver.RefreshBizcardReceiver");
		refresh.putExtra("setCount", true);
		cards.sendBroadcast(refresh);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", ((TextView) cards.findViewById(R.id.count)).getText().toString());

		search(cards, "王");
		waitForText(cards, cards.getString(R.string.no_this_man));
		search(cards, "李");
		waitForText(cards, "李明");

		clickRow(cards, "李明");
		Intent card = waitForStart(cards);
		assertEquals(BizcardShowActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("u10002", card.getStringExtra("fLoginId"));
		assertEquals("person_bizcard", card.getStringExtra("bizcard_type"));

		// picking a chat partner (fromToChat): a tap starts the chat and opens its thread
		Intent pick = intent(BusinessCardActivity.class);
		pick.putExtra(BusinessCardActivity.fromToChat, true);
		Activity chooser = AppHost.start(pick);
		waitForText(chooser, "李明");
		clickRow(chooser, "李明");
		Intent thread = waitForStart(chooser);
		assertEquals(com.daltavex.sns.activity.NewsDetailActivity.class.getName(), thread.getComponent().getClassName());
		assertNotNull(thread.getStringExtra("newsid"));
	}

	@Test
	public void newRelationsAcceptsFriendAndOrganisationAndDeletesARow() throws Exception {
		Activity news = openAfterLogin(intent(BizcardNewsActivity.class));
		waitForText(news, "陈静");
		String screen = AppHost.screen(news);
		assertTrue(screen, screen.contains("刘洋") && screen.contains(news.getString(R.string.wait_for_approval)));
		assertTrue(screen, screen.contains("星辰贸易有限公司"));

		// 陈静 asks to be my friend: agree
		row(news, "陈静").findViewById(R.id.operateBtn).performClick();
		waitForText(news, news.getString(R.string.added));
		// 星辰贸易 invites me: accept, then the list reloads without it
		row(news, "星辰贸易有限公司").findViewById(R.id.operateBtn).performClick();
		waitForGone(news, "星辰贸易有限公司");
		assertTrue(server.getStore().orgSummary("qy1002").contains("演示用户"));

		// long press on my request to 刘洋: delete
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(news);
		news.onCreateContextMenu(menu, row(news, "刘洋"), null);
		news.onContextItemSelected(menu.getItem(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitForGone(news, "刘洋");

		Activity cards = AppHost.start(intent(BusinessCardActivity.class));
		waitForText(cards, "陈静");
	}

	/** Clicks the view with the given id in the popup window that shows last. */
	private static void clickInPopup(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(id).performClick();
	}

	/** A friend's card (李明, opened from the contacts tab): remark name from the server, call, SMS, send a message (opens the thread), mail, memo name. */
	@Test
	public void friendCardCallsTextsMailsAndSetsMemo() throws Exception {
		Activity cards = openAfterLogin(intent(BusinessCardActivity.class));
		waitForText(cards, "李明");
		clickRow(cards, "李明");
		Activity card = AppHost.start(waitForStart(cards));
		waitForText(card, "13900000000");
		// the remark name stored on the server shows on the card after login
		waitForText(card, "(小李)李明");

		card.findViewById(R.id.callMobilePhone).performClick();
		Intent call = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:13900000000", call.getDataString());
		card.findViewById(R.id.sendMsg).performClick();
		assertEquals("smsto:13900000000", shadowOf(card).getNextStartedActivity().getDataString());
		card.findViewById(R.id.sendBtn).performClick();
		Intent thread = waitForStart(card);
		assertEquals(com.daltavex.sns.activity.NewsDetailActivity.class.getName(), thread.getComponent().getClassName());
		assertTrue(thread.getBooleanExtra("fromBizcardShowActivity", false));
		card.findViewById(R.id.sendMailImageView).performClick();
		Intent mail = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("liming@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		card.findViewById(R.id.bizcardShowMoreBtn).performClick();
		clickInPopup(R.id.setMemoTextView);
		View memo = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) memo.findViewById(R.id.mailMobileChangeText)).setText("小李子");
		memo.findViewById(R.id.mailMobileChangeBtn).performClick();
		waitForText(card, "(小李子)李明");

		// a push that 李明 changed his card reloads it, the card stays open
		Intent push = new Intent("com.daltavex.sns.receiver.BizcardInfoReceiver");
		push.putExtra("operate_type", "update");
		push.putExtra("accountid", "u10002");
		card.sendBroadcast(push);
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(!card.isFinishing());
		waitForText(card, "13900000000");
	}

	/** My pending request to 刘洋 (from new relations): cancel it, then add TA again. */
	@Test
	public void cardCancelsMyRequestAndAddsAgain() throws Exception {
		Activity news = openAfterLogin(intent(BizcardNewsActivity.class));
		waitForText(news, "刘洋");
		clickRow(news, "刘洋");
		Activity card = AppHost.start(waitForStart(news));
		waitForText(card, news.getString(R.string.btn_cancel_apply_org));

		card.findViewById(R.id.cancelFriendRequestBtn).performClick();
		waitForGone(card, news.getString(R.string.btn_cancel_apply_org));

		card.findViewById(R.id.bizcardShowMoreBtn).performClick();
		clickInPopup(R.id.favorite_textview);
		waitForToast(news.getString(R.string.already_sent_request));
	}

	/** 陈静's request, opened from new relations: refuse it on her card. */
	@Test
	public void cardRefusesFriendRequest() throws Exception {
		Activity news = openAfterLogin(intent(BizcardNewsActivity.class));
		waitForText(news, "陈静");
		clickRow(news, "陈静");
		Activity card = AppHost.start(waitForStart(news));
		waitForText(card, "陈静");
		card.findViewById(R.id.disagreeBtn).performClick();
		long end = System.currentTimeMillis() + 15000;
		while (!card.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(card.isFinishing());
		// the refused request is no longer listed once the server's list comes
		Activity again = AppHost.start(intent(BizcardNewsActivity.class));
		waitForText(again, "刘洋");
		waitForGone(again, "陈静");
	}

	/** Idles the main looper until a toast with this text has shown (other toasts, e.g. of earlier screens, are passed over). */
	private static void waitForToast(String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.showedToast(text)) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no toast \"" + text + "\", last: " + ShadowToast.getTextOfLatestToast());
	}

	/** Types phone numbers into the phone search screen (one field each) and searches. */
	private static void searchPhones(Activity search, String... phones) {
		for (int i = 0; i < phones.length; i++) {
			if (i > 0) {
				search.findViewById(R.id.btnAddPhone).performClick();
			}
			ViewGroup fields = (ViewGroup) search.findViewById(R.id.llEdit);
			((EditText) fields.getChildAt(i).findViewById(R.id.editPhoneNum)).setText(phones[i]);
		}
		search.findViewById(R.id.btnSearch).performClick();
	}

	/** Add friends by phone: from the contacts tab's add button; request a user, SMS-invite a non-user. */
	@Test
	public void addFriendsByPhoneRequestsUserAndInvitesNonUserBySms() throws Exception {
		Activity cards = openAfterLogin(intent(BusinessCardActivity.class));
		cards.findViewById(R.id.add).performClick();
		Activity add = AppHost.start(waitForStart(cards));
		add.findViewById(R.id.toBizcardSearch).performClick();
		Activity search = AppHost.start(waitForStart(add));
		searchPhones(search, "13700000000", "13900000000", "13312345678");
		Activity result = AppHost.start(waitForStart(search));
		String screen = AppHost.screen(result);
		assertTrue(screen, screen.contains("王芳") && screen.contains("李明") && screen.contains("13312345678"));

		clickRow(result, "王芳");
		result.findViewById(R.id.btnInviteJoin).performClick();
		waitForToast(result.getString(R.string.invited, "王芳"));

		clickRow(result, "13312345678");
		result.findViewById(R.id.btnInviteSms).performClick();
		Intent sms = waitForStart(result);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("13312345678", sms.getStringExtra("address"));

		// my request to 王芳 is listed among my new relations
		Activity news = AppHost.start(intent(BizcardNewsActivity.class));
		waitForText(news, "王芳");
	}

	/** Phone search rejects a number that is not a mobile number. */
	@Test
	public void phoneSearchRejectsInvalidNumber() throws Exception {
		Intent intent = intent(com.daltavex.sns.invite.InputPhoneSearchActivity.class);
		intent.putExtra(com.daltavex.sns.invite.InputPhoneSearchActivity.SEARCH_TYPE,
				com.daltavex.sns.invite.InputPhoneSearchActivity.SEARCH_FRIENDS);
		Activity search = openAfterLogin(intent);
		searchPhones(search, "12345");
		assertEquals("输入有效手机号", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(search).getNextStartedActivity());
	}

	/** Delivers the result that the started activity set (after it finished) to the activity that started it. */
	private static void deliverResult(Activity from, Intent started, Activity finished) {
		shadowOf(from).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Clicks item position of the screen's list (ListView id). */
	private static void clickItem(Activity activity, int id, int position) {
		ListView list = (ListView) activity.findViewById(id);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** Edit my card: opened from my card in the contacts tab; name, area (picker), address, mail, company and head picture saved. */
	@Test
	public void editMyCardSavesFieldsAreaAndHeadPicture() throws Exception {
		Activity cards = openAfterLogin(intent(BusinessCardActivity.class));
		clickRow(cards, "演示用户");
		Activity card = AppHost.start(waitForStart(cards));
		waitForText(card, "demo@example.com");
		card.findViewById(R.id.bizcardShowMoreBtn).performClick();
		clickInPopup(R.id.editTextView);
		Intent editIntent = waitForStart(card);
		Activity edit = AppHost.start(editIntent);
		assertEquals(BizcardEditActivity.class, edit.getClass());

		((EditText) edit.findViewById(R.id.cardNameTextEdit)).setText("演示用户二");
		edit.findViewById(R.id.bizcardAreaLayout).performClick();
		Intent areaIntent = waitForStart(edit);
		Activity area = AppHost.start(areaIntent);
		clickItem(area, R.id.areasList, 0);
		clickItem(area, R.id.areasList, 1);
		assertTrue(area.isFinishing());
		deliverResult(edit, areaIntent, area);
		String beijing = edit.getResources().getStringArray(R.array.areas)[0];
		String picked = beijing.substring(0, beijing.indexOf(':')) + " " + beijing.substring(beijing.indexOf(':') + 1).split(",")[1];
		assertEquals(picked, ((TextView) edit.findViewById(R.id.cardAreaTextEdit)).getText().toString());
		((EditText) edit.findViewById(R.id.cardAddressTextEdit)).setText("中关村1号");
		((EditText) edit.findViewById(R.id.bizcardMailText)).setText("demo@work.cn");
		((EditText) edit.findViewById(R.id.companyTextEdit)).setText("演示咨询");

		// head picture: choose one (the gallery hands back the cropped file), it is uploaded
		edit.findViewById(R.id.cardHeadImageViewEdit).performClick();
		clickInPopup(R.id.chooseBtnOfHead);
		Intent gallery = waitForStart(edit);
		java.io.File crop = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "shangtan_cn/temp/crop.jpg");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.FileOutputStream out = new java.io.FileOutputStream(crop);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent());

		edit.findViewById(R.id.bizcardEditOkBtn).performClick();
		long end = System.currentTimeMillis() + 15000;
		while (!edit.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(edit.isFinishing());
		assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("changeHead", false));
		deliverResult(card, editIntent, edit);
		waitForText(card, "演示用户二");
		waitForText(card, "中关村1号");
		assertEquals("演示用户二", QyesApp.employeeName);
		// the card as the server then sends it keeps the mail and company saved
		AppHost.settle();
		String screen = AppHost.screen(card);
		assertTrue(screen, screen.contains("demo@work.cn") && screen.contains("演示咨询"));
	}

	/** Another user's own device: one call to the stand-in server's service URL (query without the page). */
	private String otherDevice(String query) throws Exception {
		java.net.URL url = new java.net.URL("http://127.0.0.1:" + server.getPort() + "/daltavex/shangtanservice.do?" + query);
		java.io.InputStream in = url.openStream();
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return text;
	}

	/** Invite into an organisation by phone; a person who joined meanwhile gets "already a member" (11.104). */
	@Test
	public void inviteIntoOrganisationByPhoneAndAlreadyMember() throws Exception {
		Intent intent = intent(com.daltavex.sns.invite.InviteActivity.class);
		intent.putExtra("tqyescode", "qy1001");
		intent.putExtra("orgname", "演示科技");
		Activity invite = openAfterLogin(intent);
		invite.findViewById(R.id.rlInvFromFriends).performClick();
		Activity friends = AppHost.start(waitForStart(invite));
		waitForText(friends, "李明");
		assertTrue(AppHost.screen(friends).contains(friends.getString(R.string.is_org_member)));

		invite.findViewById(R.id.rlInvInputPhNum).performClick();
		Activity search = AppHost.start(waitForStart(invite));
		searchPhones(search, "13500000000", "13900000000");
		Activity result = AppHost.start(waitForStart(search));
		waitForText(result, "陈静");
		assertTrue(AppHost.screen(result).contains("演示科技"));
		clickRow(result, "陈静");
		result.findViewById(R.id.btnInviteJoin).performClick();
		waitForToast(result.getString(R.string.invited, "陈静"));

		// 陈静 accepts on her phone; inviting her again: she is already a member
		String chen = com.alibaba.fastjson.JSON.parseObject(otherDevice("_s=user&_m=searchUserByPhones4Request&loginId=u10001&phones=13500000000"))
				.getJSONObject("content").getJSONArray("notFriendUserList").getJSONObject(0).getString("loginId");
		otherDevice("_s=company&_m=acceptJoinInvite&fQyescode=qy1001&loginId=" + chen);
		assertTrue(server.getStore().orgSummary("qy1001").contains("陈静"));
		result.findViewById(R.id.btnInviteJoin).performClick();
		waitForToast(result.getString(R.string.is_org_member));
	}

	/** A card of a user that does not exist (10.106): "user does not exist", the card closes. */
	@Test
	public void cardOfUnknownUserCloses() throws Exception {
		Intent intent = intent(BizcardShowActivity.class);
		intent.putExtra("fLoginId", "u99999");
		intent.putExtra("bizcard_type", "person_bizcard");
		Activity card = openAfterLogin(intent);
		waitForToast(card.getString(R.string.user_not_exist));
		assertTrue(card.isFinishing());
	}

	/** Favourite cards (from the contacts tab): listed with their company, open as a card, delete one. */
	@Test
	public void favouriteCardsOpenAndDelete() throws Exception {
		Activity cards = openAfterLogin(intent(BusinessCardActivity.class));
		cards.findViewById(R.id.coolectLayout).performClick();
		Activity favs = AppHost.start(waitForStart(cards));
		waitForText(favs, "李明");
		assertTrue(AppHost.screen(favs).contains("演示科技有限公司"));

		clickRow(favs, "李明");
		Intent card = waitForStart(favs);
		assertEquals(BizcardShowActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("person_bizcard", card.getStringExtra("bizcard_type"));

		row(favs, "李明").findViewById(R.id.delBtn).performClick();
		waitForGone(favs, "李明");
		Activity again = AppHost.start(intent(BusinessCardActivity.class));
		waitForText(again, again.getString(R.string.my_friends) + "(0)");
	}

	/** The phone's address book as the platform's contacts provider gives it (name, number). */
	public static class FakeContacts extends android.content.ContentProvider {
		static final String[][] PEOPLE = { { "陈静", "13500000000" }, { "李明", "+86 139 0000 0000" }, { "张三", "133 1234 5678" } };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			for (String[] p : PEOPLE) {
				cursor.addRow(new Object[] { p[0], p[1] });
			}
			return cursor;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Address-book matching (from the contacts tab): registered non-friends can be added, others invited by SMS. */
	@Test
	public void addressBookMatchingAddsUserAndInvitesOthers() throws Exception {
		org.robolectric.Robolectric.setupContentProvider(FakeContacts.class, android.provider.ContactsContract.AUTHORITY);
		Activity cards = openAfterLogin(intent(BusinessCardActivity.class));
		cards.findViewById(R.id.fromContactLayout).performClick();
		Activity match = AppHost.start(waitForStart(cards));
		waitForText(match, "陈静");
		String screen = AppHost.screen(match);
		assertTrue(screen, screen.contains("张三") && !screen.contains("李明"));

		inRow(match, "陈静", R.id.bizcardContactAction).performClick();
		waitForText(match, match.getString(R.string.collect_success));
		inRow(match, "张三", R.id.bizcardContactAction).performClick();
		Intent sms = waitForStart(match);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13312345678", sms.getDataString());

		Activity news = AppHost.start(intent(BizcardNewsActivity.class));
		waitForText(news, "陈静");
	}

	/** Clicks the row of the list (ListView id) that shows text. */
	private static void clickListRow(Activity activity, int id, String text) {
		ListView list = (ListView) activity.findViewById(id);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findText(list.getChildAt(i), text) != null) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new AssertionError("no row \"" + text + "\" on " + AppHost.screen(activity));
	}

	/** Add friends from the address book (the platform's contacts): request a user, SMS-invite a non-user. */
	@Test
	public void addFriendsFromAddressBook() throws Exception {
		org.robolectric.Robolectric.setupContentProvider(FakeContacts.class, android.provider.ContactsContract.AUTHORITY);
		Activity cards = openAfterLogin(intent(BusinessCardActivity.class));
		cards.findViewById(R.id.add).performClick();
		Activity add = AppHost.start(waitForStart(cards));
		add.findViewById(R.id.toBizcardContact).performClick();
		Activity book = AppHost.start(waitForStart(add));
		waitForText(book, "13312345678");
		String screen = AppHost.screen(book);
		assertTrue(screen, screen.contains("13500000000") && screen.contains("13900000000"));

		clickListRow(book, R.id.list, "13500000000");
		book.findViewById(R.id.btnInviteJoin).performClick();
		waitForToast(book.getString(R.string.invited, "陈静"));

		clickListRow(book, R.id.list, "13312345678");
		book.findViewById(R.id.btnInviteSms).performClick();
		Intent sms = waitForStart(book);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("13312345678", sms.getStringExtra("address"));
	}

	/** Scan a QR code (from the add screen): the card QR that 刘洋's card shows opens his card. */
	@Test
	public void scanCardQrCodeOpensTheCard() throws Exception {
		Activity news = openAfterLogin(intent(BizcardNewsActivity.class));
		waitForText(news, "刘洋");
		clickRow(news, "刘洋");
		Activity card = AppHost.start(waitForStart(news));
		waitForText(card, "刘洋");
		findText(card.getWindow().getDecorView(), card.getString(R.string.qrcode)).performClick();
		Activity shown = AppHost.start(waitForStart(card));
		android.widget.ImageView qr = (android.widget.ImageView) shown.findViewById(R.id.qrcodeImg);
		android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) qr.getDrawable()).getBitmap();
		String payload = (String) qr.getTag();

		// the camera hands the scanner a preview frame (NV21: luminance first) of that QR code
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				frame[y * w + x] = (byte) ((bitmap.getPixel(x, y) & 0xff) > 127 ? 255 : 0);
			}
		}
		Activity cards = AppHost.start(intent(BusinessCardActivity.class));
		cards.findViewById(R.id.add).performClick();
		Activity add = AppHost.start(waitForStart(cards));
		findText(add.getWindow().getDecorView(), add.getString(R.string.scan_qrcode)).performClick();
		Activity scanner = AppHost.start(waitForStart(add));
		android.hardware.Camera camera = android.hardware.Camera.open();
		android.hardware.Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(w, h);
		camera.setParameters(parameters);
		((android.hardware.Camera.PreviewCallback) scanner).onPreviewFrame(frame, camera);
		Activity entrance = AppHost.start(waitForStart(scanner));
		Intent opened = waitForStart(entrance);
		assertEquals(BizcardShowActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(payload, payload.endsWith("loginId=" + opened.getStringExtra("fLoginId")));
		assertEquals("person_bizcard", opened.getStringExtra("bizcard_type"));
	}

	/** A member's card in my organisation (from the organisation screen), edited by me as manager: department picked, position. */
	@Test
	public void editMembersCardInOrganisationPicksDepartment() throws Exception {
		Intent orgIntent = intent(com.daltavex.sns.org.OrganizationActivity.class);
		orgIntent.putExtra("qyescode", "qy1001");
		Activity orgScreen = openAfterLogin(orgIntent);
		waitForText(orgScreen, "王芳");
		clickRow(orgScreen, "王芳");
		Activity card = AppHost.start(waitForStart(orgScreen));
		waitForText(card, "王芳");
		waitForText(card, "销售");
		card.findViewById(R.id.bizcardShowMoreBtn).performClick();
		clickInPopup(R.id.editTextView);
		Activity edit = AppHost.start(waitForStart(card));
		assertEquals(BizcardEditActivity.class, edit.getClass());

		((View) edit.findViewById(R.id.cardCompanyTextEdit).getParent()).performClick();
		Intent pickIntent = waitForStart(edit);
		Activity pick = AppHost.start(pickIntent);
		clickRow(pick, "研发部");
		findText(pick.getWindow().getDecorView(), pick.getString(R.string.ok)).performClick();
		deliverResult(edit, pickIntent, pick);
		assertEquals("研发部", ((TextView) edit.findViewById(R.id.cardCompanyTextEdit)).getText().toString());
		((EditText) edit.findViewById(R.id.cardPositionTextEdit)).setText("销售经理");
		edit.findViewById(R.id.bizcardEditOkBtn).performClick();
		long end = System.currentTimeMillis() + 15000;
		while (!edit.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(edit.isFinishing());
		String summary = server.getStore().orgSummary("qy1001");
		assertTrue(summary, summary.matches(".*研发部=\\[[^\\]]*王芳.*"));
	}

	/**
	 * Invite from another organisation of mine: after joining 星辰贸易 (its invitation, in new relations),
	 * its invite screen offers 演示科技's members; only managers may invite there (10.101).
	 */
	@Test
	public void inviteFromMyOtherOrganisationNeedsTheRight() throws Exception {
		Activity news = openAfterLogin(intent(BizcardNewsActivity.class));
		waitForText(news, "星辰贸易有限公司");
		row(news, "星辰贸易有限公司").findViewById(R.id.operateBtn).performClick();
		waitForGone(news, "星辰贸易有限公司");
		Activity cards = AppHost.start(intent(BusinessCardActivity.class));
		waitForText(cards, "星辰贸易");

		Intent intent = intent(com.daltavex.sns.invite.InviteActivity.class);
		intent.putExtra("tqyescode", "qy1002");
		intent.putExtra("orgname", "星辰贸易");
		Activity invite = AppHost.start(intent);
		clickRow(invite, "从演示科技邀请");
		Activity members = AppHost.start(waitForStart(invite));
		waitForText(members, "王芳");
		assertTrue(AppHost.screen(members).contains(members.getString(R.string.is_org_member)));
		clickRow(members, "王芳");
		members.findViewById(R.id.btnInviteJoin).performClick();
		waitForToast(members.getString(R.string.not_authority));

		// by phone too: the SMS invitation of a non-user is refused, and no SMS is written
		invite.findViewById(R.id.rlInvInputPhNum).performClick();
		Activity search = AppHost.start(waitForStart(invite));
		searchPhones(search, "13312345678");
		Activity result = AppHost.start(waitForStart(search));
		waitForText(result, "13312345678");
		clickRow(result, "13312345678");
		ShadowToast.reset();
		result.findViewById(R.id.btnInviteSms).performClick();
		waitForToast(result.getString(R.string.not_authority));
		assertNull(shadowOf(result).getNextStartedActivity());
	}

	/** Logs in on the app's own login screen and opens the contacts tab of the main screen; returns the main screen. */
	private static com.daltavex.sns.activity.MainActivity contactsTab(String account) throws Exception {
		QyesApp.radioBtnId = 0;
		com.daltavex.sns.activity.MainActivity main = (com.daltavex.sns.activity.MainActivity) AppHost.login(account, "123456");
		main.findViewById(R.id.activity_group_radioButton1).performClick();
		return main;
	}

	/** Taps the organisation shown as name on the contacts tab; returns its page. */
	private static Activity orgPage(Activity cards, String name) throws Exception {
		waitForText(cards, name);
		clickRow(cards, name);
		return AppHost.start(waitForStart(cards));
	}

	/** Plays Getui's part: hands the server's pushes for the account to the app as Getui's broadcast (action 10001, payload bytes). */
	private void deliverPushes(String loginId) throws Exception {
		java.util.List<String> pushes = server.getStore().takePushes(loginId);
		assertTrue(!pushes.isEmpty());
		for (String payload : pushes) {
			Intent push = new Intent("com.igexin.sdk.action.com.daltavex.sns").putExtra("action", 10001)
					.putExtra("payload", payload.getBytes("UTF-8"));
			RuntimeEnvironment.getApplication().sendBroadcast(push);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 演示科技 turns off "see phone" (its profile, opened from its page by me as manager): 王芳's card no longer shows her phone. */
	@Test
	public void membersPhoneHiddenWhenOrganisationTurnsItOff() throws Exception {
		Activity org = orgPage(contactsTab("13800000000").getCurrentActivity(), "演示科技");
		waitForText(org, "王芳");
		clickRow(org, "王芳");
		waitForText(AppHost.start(waitForStart(org)), "13700000000");

		org.findViewById(R.id.rl_org).performClick();
		Activity info = AppHost.start(waitForStart(org));
		waitForText(info, "中关村大街1号");
		info.findViewById(R.id.txtEdit).performClick();
		info.findViewById(R.id.phone_availabe_img).performClick();
		info.findViewById(R.id.txtOk).performClick();
		AppHost.settle();
		clickRow(org, "王芳");
		Activity card = AppHost.start(waitForStart(org));
		waitForText(card, "王芳");
		waitForGone(card, "13700000000");
	}

	/** 王芳 asks to be my friend on her phone: the server's push raises the count of new relations on my contacts tab. */
	@Test
	public void friendRequestPushRaisesNewRelationsCount() throws Exception {
		Activity cards = contactsTab("13800000000").getCurrentActivity();
		waitForText(cards, "李明");
		assertEquals(View.GONE, cards.findViewById(R.id.count).getVisibility());
		otherDevice("_s=user&_m=addFriendRequest&isAccept=n&fLoginId=u10001&loginId=u10003");
		deliverPushes("u10001");
		assertEquals("1", ((TextView) cards.findViewById(R.id.count)).getText().toString());
	}

	/** The manager removes 李明 from 演示科技: its page open on his phone closes (the server's push, type 41). */
	@Test
	public void removedMembersOrganisationPageCloses() throws Exception {
		Activity org = orgPage(contactsTab("13900000000").getCurrentActivity(), "演示科技");
		otherDevice("_s=company&_m=kickOutCompany&tQyescode=qy1001&fLoginId=u10002&loginId=u10001");
		deliverPushes("u10002");
		assertTrue(org.isFinishing());
	}

	/** The manager disbands 演示科技: its page open on 王芳's phone closes (the server's push, type 41). */
	@Test
	public void disbandedOrganisationPageCloses() throws Exception {
		Activity org = orgPage(contactsTab("13700000000").getCurrentActivity(), "演示科技");
		otherDevice("_s=company&_m=disbandCompany&tQyescode=qy1001&loginId=u10001");
		deliverPushes("u10003");
		assertTrue(org.isFinishing());
	}

	private static void clickText(Activity activity, int resId) {
		findText(activity.getWindow().getDecorView(), activity.getString(resId)).performClick();
	}

	/**
	 * A phone that is not registered, invited into 演示科技 from its page (menu, invite by phone, SMS): after logging out
	 * (settings tab), it registers on the login screen, and the new account is told of the invitation.
	 */
	@Test
	public void phoneInvitedBeforeRegisteringSeesTheInvitation() throws Exception {
		com.daltavex.sns.activity.MainActivity main = contactsTab("13800000000");
		Activity org = orgPage(main.getCurrentActivity(), "演示科技");
		org.findViewById(R.id.btnAdd).performClick();
		clickInPopup(R.id.txtInviteMember);
		Activity invite = AppHost.start(waitForStart(org));
		invite.findViewById(R.id.rlInvInputPhNum).performClick();
		Activity search = AppHost.start(waitForStart(invite));
		searchPhones(search, "13312345678");
		Activity result = AppHost.start(waitForStart(search));
		clickRow(result, "13312345678");
		result.findViewById(R.id.btnInviteSms).performClick();
		assertEquals("13312345678", waitForStart(result).getStringExtra("address"));

		main.findViewById(R.id.activity_group_radioButton3).performClick();
		Activity config = main.getCurrentActivity();
		config.findViewById(R.id.logoutBtn).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Activity login = AppHost.start(waitForStart(config));
		login.findViewById(R.id.register).performClick();
		Activity r1 = AppHost.start(waitForStart(login));
		((EditText) r1.findViewById(R.id.account)).setText("13312345678");
		clickText(r1, R.string.next_step);
		Activity r2 = AppHost.start(waitForStart(r1));
		((EditText) r2.findViewById(R.id.code)).setText(server.lastCode("13312345678"));
		clickText(r2, R.string.next_step);
		Activity r3 = AppHost.start(waitForStart(r2));
		((EditText) r3.findViewById(R.id.userName)).setText("张三");
		((EditText) r3.findViewById(R.id.pwd)).setText("abcdef");
		clickText(r3, R.string.register);
		waitForText(AppHost.start(waitForStart(r3)), "您有1个邀请,");
	}
}
