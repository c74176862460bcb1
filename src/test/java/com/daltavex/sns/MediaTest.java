package com.daltavex.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.daltavex.sns.activity.FileActivity;
import com.daltavex.sns.gallery.PictureShowerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Pickers, viewers, location, voice, QR codes, articles and subscriptions used from the messages screens. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		AppHost.pointAt(server.start());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * A screen's background task still running would finish in the next test's looper, against this test's windows;
	 * then the process ends with the test: its endless sync thread is parked, as if gone with it.
	 */
	@After
	public void endSyncThreads() throws Exception {
		// Pending looper work is run first, so nothing still queued is left to fire in the next
		// test.
		AppHost.settle();
		AppHost.endSyncThreads();
	}

	/** The device's picture store: the pictures under the storage root, as MediaStore lists them. */
	public static class DevicePictures extends ContentProvider {
		/**
		 * This list is static and shared by every test. setUpDevicePictures clears it before
		 * refilling, so rows never pile up across tests.
		 */
		static final List<String> pictures = new ArrayList<String>();

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
			for (int i = 0; i < pictures.size(); i++) {
				// _ID counts from 1 in list order, so a.jpg is row 1 and b.png is row 2.
				cursor.addRow(new Object[] { i + 1, pictures.get(i) });
			}
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * setLength gives the file its size without writing any content: 2048 makes a 2 KiB document,
	 * and 7 * 1024 * 1024 makes 7,340,032 bytes.
	 */
	private static File storageFile(String name, long size) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(size);
		raf.close();
		return file;
	}

	/** The device's pictures: two small images under the storage root, listed by MediaStore. */
	private static void setUpDevicePictures() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DevicePictures.pictures.clear();
		DevicePictures.pictures.add(pictureFile("DCIM/a.jpg").getPath());
		DevicePictures.pictures.add(pictureFile("DCIM/b.png").getPath());
		// Registered under MediaStore.AUTHORITY, so the picker's MediaStore image queries are
		// answered by DevicePictures.
		Robolectric.setupContentProvider(DevicePictures.class, MediaStore.AUTHORITY);
	}

	/** Waits until the picker's background scan has filled the grid (two pictures). */
	private static void waitForGrid(PictureShowerActivity gallery) throws Exception {
		final GridView grid = (GridView) gallery.findViewById(R.id.child_grid);
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// A null adapter means the background scan has not posted its result to the main
				// looper yet.
				return grid.getAdapter() != null;
			}
		}, 5000);
		assertEquals(2, grid.getAdapter().getCount());
	}

	/** Opens the gallery picker as WidgetUtil.choosePicDialog does (count already chosen, max allowed). */
	private static PictureShowerActivity openGallery(int count, int max) throws Exception {
		setUpDevicePictures();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureShowerActivity.class);
		intent.putExtra("path_count", count);
		intent.putExtra("max", max);
		PictureShowerActivity gallery = (PictureShowerActivity) AppHost.start(intent);
		waitForGrid(gallery);
		return gallery;
	}

	/** Ticks the picture at the position as the user does (the box's click). */
	private static boolean tick(Activity gallery, int position) {
		GridView grid = (GridView) gallery.findViewById(R.id.child_grid);
		// getView with a null convertView builds a fresh row, whose box carries the same click
		// handling as the one on screen.
		CheckBox box = (CheckBox) grid.getAdapter().getView(position, null, grid).findViewById(R.id.child_checkbox);
		box.performClick();
		// The box is left unchecked when the picker refuses the tick, so false here means the pick
		// was refused.
		return box.isChecked();
	}

	private static String text(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** The latest activity of that class the screen started for a result (earlier starts are passed over). */
	private static org.robolectric.shadows.ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> type) {
		// All recorded starts are drained, and the last match wins. An earlier leftover start of
		// the same class therefore cannot be mistaken for this one.
		org.robolectric.shadows.ShadowActivity.IntentForResult found = null, each;
		while ((each = shadowOf(from).getNextStartedActivityForResult()) != null) {
			if (type.getName().equals(each.intent.getComponent().getClassName())) {
				found = each;
			}
		}
		assertNotNull(type.getName(), found);
		return found;
	}

	/** The entry of the thread's tools popup (the "+" of the input bar). */
	private static View tool(com.daltavex.sns.activity.NewsDetailActivity thread, int id) {
		// Each call reopens the popup, so the lookup below always sees the popup of this call.
		thread.opentools(null);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void pickPicturesAndFileForComment() throws Exception {
		final com.daltavex.sns.activity.NewsDetailActivity thread = openThread("本周工作总结");
		runSyncService();
		// tools, picture, "gallery": the picker opens for one picture
		tool(thread, R.id.camera).performClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dialog button's posted work, so the picker's start-for-result is recorded
		// before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = startedForResult(thread, PictureShowerActivity.class);
		// The pictures must be in place before the picker starts, because its scan reads the
		// provider when it opens.
		setUpDevicePictures();
		PictureShowerActivity gallery = (PictureShowerActivity) AppHost.start(pick.intent);
		waitForGrid(gallery);
		// a tap on a picture previews it
		GridView grid = (GridView) gallery.findViewById(R.id.child_grid);
		shadowOf(grid).performItemClick(0);
		Intent preview = shadowOf(gallery).getNextStartedActivity();
		assertEquals(com.daltavex.sns.gallery.PhotoActivity.class.getName(), preview.getComponent().getClassName());
		// The grid lists newest first, so position 0 is b.png, the second picture added.
		assertEquals(DevicePictures.pictures.get(1), preview.getStringExtra("path"));
		assertNotNull(((android.widget.ImageView) AppHost.start(preview).findViewById(R.id.image_show)));
		// newest first: b.png
		assertTrue(tick(gallery, 0));
		gallery.findViewById(R.id.translate_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		@SuppressWarnings("unchecked")
		List<String> chosen = (List<String>) shadowOf(gallery).getResultIntent().getSerializableExtra("path_list");
		assertEquals(java.util.Arrays.asList(DevicePictures.pictures.get(1)), chosen);
		// Hands the picker's result to the thread as the system would deliver it to
		// onActivityResult.
		shadowOf(thread).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());

		// tools, file: the file browser, a document of the storage
		storageFile("report.txt", 2048);
		Thread.sleep(1100); // the thread ignores taps less than a second apart
		tool(thread, R.id.addAttachment).performClick();
		pick = startedForResult(thread, FileActivity.class);
		FileActivity files = (FileActivity) AppHost.start(pick.intent);
		ListView list = files.getListView();
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The last row named report.txt is used. If none matches, row stays -1 and the click
			// below fails.
			if ("report.txt".equals(list.getAdapter().getItem(i))) {
				row = i;
			}
		}
		shadowOf(list).performItemClick(row);
		assertTrue(files.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
		assertEquals("report.txt", shadowOf(files).getResultIntent().getStringExtra("fileName"));
		shadowOf(thread).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(files).getResultIntent());

		// tools, emoticons: the first one of the panel (sent as its code; taps less than a second apart are ignored)
		Thread.sleep(1100);
		tool(thread, R.id.emotion).performClick();
		assertEquals(View.VISIBLE, thread.findViewById(R.id.emotionLayout).getVisibility());
		thread.findViewById(R.id.yellowEmotionTab).performClick();
		View page = thread.emotionViewPager.getChildAt(0);
		shadowOf((GridView) page.findViewById(R.id.emotionGridView)).performItemClick(0);

		// all are sent in the background as comments of the thread
		long end = System.currentTimeMillis() + 20000;
		String detail = "";
		while (System.currentTimeMillis() < end) {
			runSyncService();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			detail = serverCall("u10002", "getMessageDetail", "&msgIdentity=" + thread.rootMsgIdetity + "&lastCmtId=-1&returnMsg=false&sessionId=");
			// All three must arrive: the picture (.png), the document (report.txt) and the
			// emoticon's code (#@yellow,).
			if (detail.contains(".png") && detail.contains("report.txt") && detail.contains("#@yellow,")) {
				break;
			}
			Thread.sleep(50);
		}
		assertTrue(detail, detail.contains(".png") && detail.contains("report.txt") && detail.contains("#@yellow,"));
	}

	@Test
	public void pickersRefuseTooManyPicturesAndTooLargeFiles() throws Exception {
		// one picture is in the comment already, two are allowed
		PictureShowerActivity gallery = openGallery(1, 2);
		gallery.findViewById(R.id.translate_btn).performClick();
		// Confirming with nothing ticked is refused with a toast, and the picker stays open.
		assertEquals(text(R.string.pick_pictures), ShadowToast.getTextOfLatestToast());
		assertFalse(gallery.isFinishing());
		assertTrue(tick(gallery, 0));
		assertFalse(tick(gallery, 1));
		assertEquals(text(R.string.picture_limit_desc, 2), ShadowToast.getTextOfLatestToast());

		// The test expects 7 MiB to be refused by the file browser as too large.
		File big = storageFile("big.zip", 7 * 1024 * 1024);
		FileActivity files = (FileActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), FileActivity.class));
		((android.widget.EditText) files.findViewById(R.id.path_edit)).setText(big.getPath());
		files.findViewById(R.id.qry_button).performClick();
		assertEquals(text(R.string.file_size_exceed), ShadowToast.getTextOfLatestToast());
		assertFalse(files.isFinishing());
	}

	/** A small picture file on the device (a 16x16 PNG). */
	private static File pictureFile(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	private static void idleUntil(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The clock is wall time, so a timeout is counted in real milliseconds. done is called
		// once more at the end, so a timeout fails the test with an assertion.
		while (!done.call() && System.currentTimeMillis() < end) {
			// the clock moves on too, so that delayed posts come due as on a device
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	@Test
	public void viewPictureFullScreenThenOriginal() throws Exception {
		// 李明 sends a picture to the thread from his other device; the thread shows it from the file server
		String token = new org.json.JSONObject(serverCall("u10002", "getFileServerToken", "")).getString("content");
		// A hand-built multipart upload. The boundary is "picture", and the part name
		// uploaded_file with filename two.png is what the upload call reads.
		java.net.HttpURLConnection upload = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.getPort()
				+ "/fileManager/file/fileUpload.do?token=" + token + "&companyName=p10002&type=png").openConnection();
		upload.setDoOutput(true);
		upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=picture");
		upload.getOutputStream().write(("--picture\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\"two.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		upload.getOutputStream().write(java.nio.file.Files.readAllBytes(pictureFile("Pictures/two.png").toPath()));
		upload.getOutputStream().write("\r\n--picture--\r\n".getBytes("UTF-8"));
		String fileInfo = new String(upload.getInputStream().readAllBytes(), "UTF-8");
		// The upload's JSON answer goes back URL-encoded as fileInfo, and saveAttachment answers
		// with the attachment id in content.
		String id = new org.json.JSONObject(serverCall("u10002", "saveAttachment", "&type=message&displayName=two.png&fileInfo="
				+ java.net.URLEncoder.encode(fileInfo, "UTF-8"))).getString("content");
		// The comment has empty text and only the attachment, on MSG-2, the thread opened below.
		serverCall("u10002", "saveComment", "&msgIdentity=MSG-2&messageContent=&attachmentInfo=" + id);
		final com.daltavex.sns.activity.NewsDetailActivity thread = openThread("本周工作总结");
		final android.widget.ImageView[] picture = new android.widget.ImageView[1];
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				picture[0] = (android.widget.ImageView) visible(thread.getWindow().getDecorView(), R.id.attachimg);
				return picture[0] != null && picture[0].getDrawable() != null;
			}
		}, 10000);
		// The tag holds the picture's server URL, under uploadImage/p10002 with a numeric file
		// name.
		assertTrue(String.valueOf(picture[0].getTag()), String.valueOf(picture[0].getTag()).matches("http://.*/uploadImage/p10002/\\d+\\.png"));
		// tapped: the viewer, its page the picture's middle size from the server, with "view original" under it
		picture[0].performClick();
		Intent intent = shadowOf(thread).getNextStartedActivity();
		assertEquals(com.daltavex.sns.activity.StandardImageXML.class.getName(), intent.getComponent().getClassName());
		final Activity viewer = AppHost.start(intent);
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.ori_vp);
		assertEquals(0, pager.getCurrentItem());
		final View[] original = new View[1];
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// the page shown is the second picture's small one, with "view original" under it
				for (int i = 0; i < pager.getChildCount(); i++) {
					View page = pager.getChildAt(i);
					android.widget.ImageView image = (android.widget.ImageView) page.findViewById(R.id.orig_pv);
					// ViewPager lays its pages side by side, one width apart. The page whose left
					// edge equals currentItem * width is the one on screen; for item 0 that is
					// left 0.
					if (page.getLeft() == pager.getCurrentItem() * pager.getWidth() && image.getDrawable() != null) {
						original[0] = page.findViewById(R.id.orig_tv);
					}
				}
				return original[0] != null;
			}
		}, 5000);
		original[0].performClick();
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(viewer).peekNextStartedActivity() != null;
			}
		}, 10000);
		Intent next = shadowOf(viewer).getNextStartedActivity();
		assertEquals(com.daltavex.sns.activity.ActivityOriginalPhoto.class.getName(), next.getComponent().getClassName());
		assertEquals(picture[0].getTag(), next.getStringExtra("large"));
		// Opening the original closes the viewer, and the original's URL is the same one the
		// thread tagged the picture with.
		assertTrue(viewer.isFinishing());
		Activity photo = AppHost.start(next);
		assertFalse(photo.isFinishing());
		assertNotNull(((android.widget.ImageView) photo.findViewById(R.id.photo_iv)).getDrawable());
	}

	/** The first view of that id in the tree that shows (visible itself and its parents), or null. */
	private static View visible(View view, int id) {
		// A hidden view hides its whole subtree, so no child of it is searched.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		// The search is depth-first and returns the first showing match.
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			View found = visible(((android.view.ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static org.robolectric.shadows.ShadowLocationManager device() {
		return shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE));
	}

	@Test
	public void attachLocationThenShowIt() throws Exception {
		// The network provider must be enabled, or the picker reports a failed location, as
		// locationOffShowsLocateFailed shows.
		device().setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		// the thread's tools, "location": the place picker
		final com.daltavex.sns.activity.NewsDetailActivity thread = openThread("本周工作总结");
		runSyncService();
		tool(thread, R.id.locate).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = startedForResult(thread, com.daltavex.sns.map.PoiAroundSearchActivity.class);
		final Activity picker = AppHost.start(pick.intent);
		android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.5);
		here.setLongitude(121.25);
		here.setTime(System.currentTimeMillis());
		// The location is only fed after the picker is up, so it arrives through the picker's own
		// listener.
		device().simulateLocation(here);
		final ListView list = (ListView) picker.findViewById(R.id.listView);
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		}, 5000);
		// no street address known on this device: the place is named by its coordinates
		assertEquals("31.5,121.25", ((android.widget.TextView) picker.findViewById(R.id.map)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		String address = shadowOf(picker).getResultIntent().getStringExtra("address");
		// The result has the form name:longitude,latitude. With no street address known, the name
		// is the coordinates, latitude first: 31.5,121.25:121.25,31.5.
		assertEquals("31.5,121.25:121.25,31.5", address);
		// the place is sent as a comment of the thread, with its location (the user took more than the
		// thread's one-second tap lock to pick it)
		Thread.sleep(1100);
		shadowOf(thread).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		long end = System.currentTimeMillis() + 15000;
		String detail = "";
		// The loop stops once the server's detail holds the comment's location field exactly equal
		// to the picked address, or after 15 s.
		while (System.currentTimeMillis() < end && !detail.contains("\"location\":\"" + address + "\"")) {
			runSyncService();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			detail = serverCall("u10002", "getMessageDetail", "&msgIdentity=" + thread.rootMsgIdetity + "&lastCmtId=-1&returnMsg=false&sessionId=");
			Thread.sleep(50);
		}
		assertTrue(detail, detail.contains("\"location\":\"" + address + "\""));

		// the comment shows the place; a tap opens the map screen with its location
		View place = null;
		// getTouchables lists only views that can be tapped, and the last matching one is kept.
		for (View v : thread.getWindow().getDecorView().getTouchables()) {
			if (v.getId() == R.id.cmtLocationText && "31.5,121.25".equals(((android.widget.TextView) v).getText().toString())) {
				place = v;
			}
		}
		assertNotNull(AppHost.screen(thread), place);
		place.performClick();
		Intent intent = startedForResult(thread, com.daltavex.sns.activity.AMapActivity.class).intent;
		assertEquals(address, intent.getStringExtra("address"));
		assertEquals("31.5,121.25\n121.25,31.5", ((android.widget.TextView) AppHost.start(intent).findViewById(R.id.amap)).getText().toString());

		// a location field of a note opens it and also locates me
		intent = new Intent(RuntimeEnvironment.getApplication(), com.daltavex.sns.activity.AMapActivity.class);
		intent.putExtra("address", "Bund:121.49,31.24");
		intent.putExtra("isShowMe", "Y");
		final Activity map = AppHost.start(intent);
		assertEquals("Bund\n121.49,31.24", ((android.widget.TextView) map.findViewById(R.id.amap)).getText().toString());
		// This is a second fix for the same map screen, which fills myLocation because isShowMe is
		// Y.
		device().simulateLocation(here);
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.TextView) map.findViewById(R.id.myLocation)).getText().toString().endsWith("121.25,31.5");
			}
		}, 5000);
	}

	@Test
	public void locationOffShowsLocateFailed() throws Exception {
		device().setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
		Activity picker = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), com.daltavex.sns.map.PoiAroundSearchActivity.class));
		// Runs the picker's posted work, so the failure text and toast are both in place before
		// they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text(R.string.locate_failed), ((android.widget.TextView) picker.findViewById(R.id.map)).getText().toString());
		assertEquals(text(R.string.locate_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
	}

	/** The device's camera shows the surface (the holder's callbacks run) and hands back the opened camera. */
	private static android.hardware.Camera openCamera(Activity activity, int surfaceId) {
		android.view.SurfaceView surface = (android.view.SurfaceView) activity.findViewById(surfaceId);
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The callbacks are copied first, because a callback may add or remove holders while the
		// list is being walked.
		for (android.view.SurfaceHolder.Callback callback : new ArrayList<android.view.SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// Reads the activity's private field named camera, so the field's name must stay camera.
		return org.robolectric.util.ReflectionHelpers.getField(activity, "camera");
	}

	/** A 640x480 preview frame (NV21) of the camera pointed at the picture, on a white ground. */
	private static byte[] frameOf(android.graphics.Bitmap picture) {
		int w = 640, h = 480;
		// NV21 has a full-size luma plane followed by a half-size interleaved chroma plane: 640 *
		// 480 = 307,200 bytes plus 153,600 bytes, 460,800 in all.
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 0xff);
		// A chroma value of 128 means no colour, so the frame is grey-scale. Luma 0xff makes the
		// white ground.
		java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
		// The picture is centred. A 200x200 code starts at left 220 and top 140; the 8x8 blank
		// starts at left 316 and top 236.
		int left = (w - picture.getWidth()) / 2, top = (h - picture.getHeight()) / 2;
		for (int y = 0; y < picture.getHeight(); y++) {
			for (int x = 0; x < picture.getWidth(); x++) {
				int c = picture.getPixel(x, y);
				// Integer luma uses the 299/587/114 weights. White gives (255 * 1000) / 1000 =
				// 255, and black gives 0.
				int luma = (android.graphics.Color.red(c) * 299 + android.graphics.Color.green(c) * 587 + android.graphics.Color.blue(c) * 114) / 1000;
				frame[(top + y) * w + left + x] = (byte) luma;
			}
		}
		return frame;
	}

	/** Scans (as the messages screen's scanQrCode does) with the camera pointed at the picture. */
	private static Activity scan(android.graphics.Bitmap picture) throws Exception {
		final Activity capture = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), com.daltavex.sns.activity.qrcode.MipcaActivityCapture.class));
		android.hardware.Camera camera = openCamera(capture, R.id.preview_view);
		assertTrue(shadowOf(camera).isPreviewing());
		// a frame without a code first: the scanner keeps looking
		shadowOf(camera).invokePreviewCallback(frameOf(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)));
		// Twenty-five rounds give the decode of the blank frame 500 ms of looper time, so a wrong
		// finish would show before the check.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frameOf(picture));
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return capture.isFinishing();
			}
		}, 10000);
		return capture;
	}

	private static android.graphics.Bitmap qrOf(Activity shown) {
		android.widget.ImageView image = (android.widget.ImageView) shown.findViewById(R.id.qrcodeImg);
		// This assumes the QR image is set as a BitmapDrawable.
		return ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void showMyQrCardAndScanIt() throws Exception {
		// a card's "my QR code" (BizcardShowActivity.myQrcode) for the friend u10002
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.daltavex.sns.activity.qrcode.ShowQrCodeActivity.class);
		intent.putExtra("titleId", R.string.my_qrcode);
		intent.putExtra("tipId", R.string.scan_qrcode_for_being_friend);
		intent.putExtra("value", "u10002");
		intent.putExtra("key", "loginid");
		intent.putExtra("icon_url", (String) null);
		intent.putExtra("type", "card");
		Activity shown = AppHost.start(intent);
		String screen = AppHost.screen(shown);
		assertTrue(screen, screen.contains(text(R.string.my_qrcode)) && screen.contains(text(R.string.scan_qrcode_for_being_friend)));

		Activity capture = scan(qrOf(shown));
		Intent entrance = shadowOf(capture).getNextStartedActivity();
		assertEquals(com.daltavex.sns.activity.qrcode.EntranceFromWebSiteActivity.class.getName(), entrance.getComponent().getClassName());
		// The extras below come from the scanned text, which held the card's type and login id.
		assertTrue(entrance.getBooleanExtra("fromMipcaActivityCapture", false));
		assertEquals("card", entrance.getStringExtra("type"));
		assertEquals("u10002", entrance.getStringExtra("loginId"));
		// the entrance opens the card screen of that person
		Activity gate = Robolectric.buildActivity(com.daltavex.sns.activity.qrcode.EntranceFromWebSiteActivity.class, entrance).create().get();
		Intent card = shadowOf(gate).getNextStartedActivity();
		assertEquals(com.daltavex.sns.activity.BizcardShowActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("u10002", card.getStringExtra("fLoginId"));
		assertEquals("person_bizcard", card.getStringExtra("bizcard_type"));
	}

	@Test
	public void scanOfNoAppCodeOnlyShowsItsText() throws Exception {
		com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode("hello world",
				com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				// A true bit is a dark module of the code, so the matrix is copied pixel for
				// pixel.
				picture.setPixel(x, y, matrix.get(x, y) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
			}
		}
		Activity capture = scan(picture);
		assertEquals("hello world", ShadowToast.getTextOfLatestToast());
		// Text that is not one of the app's codes is only toasted, and no screen is started.
		org.junit.Assert.assertNull(shadowOf(capture).getNextStartedActivity());
	}

	@Test
	public void takePhotosForComment() throws Exception {
		// the thread's camera button: one shot, returned as "path"
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.daltavex.sns.activity.CameraActivity.class);
		// With only set, the OK button is hidden and the single shot returns straight away with
		// path.
		intent.putExtra("only", true);
		Activity camera = AppHost.start(intent);
		openCamera(camera, R.id.surfaceView1);
		assertEquals(View.GONE, camera.findViewById(R.id.ok).getVisibility());
		takeButton(camera).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertTrue(new File(shadowOf(camera).getResultIntent().getStringExtra("path")).exists());

		// the custom camera of a note (count pictures already there): several shots up to the limit, returned as "pathes"
		intent = new Intent(RuntimeEnvironment.getApplication(), com.daltavex.sns.activity.CameraActivity.class);
		// One picture below the limit, so the first shot is taken and the second is refused with
		// the limit toast.
		intent.putExtra("count", com.daltavex.sns.util.WidgetUtil.PICTURES_LIMI - 1);
		camera = AppHost.start(intent);
		openCamera(camera, R.id.surfaceView1);
		takeButton(camera).performClick();
		takeButton(camera).performClick();
		assertEquals(text(R.string.picture_limit_desc, com.daltavex.sns.util.WidgetUtil.PICTURES_LIMI), ShadowToast.getTextOfLatestToast());
		camera.findViewById(R.id.ok).performClick();
		@SuppressWarnings("unchecked")
		List<String> pathes = (List<String>) shadowOf(camera).getResultIntent().getSerializableExtra("pathes");
		// Only the one shot that was allowed comes back.
		assertEquals(1, pathes.size());
	}

	private static View takeButton(Activity camera) {
		for (View v : camera.getWindow().getDecorView().getTouchables()) {
			// The take button is found by its label, the first tappable Button that shows it.
			if (v instanceof android.widget.Button && text(R.string.take_a_picture).equals(((android.widget.Button) v).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no take button");
	}

	/** An article of the organisation qy1001 (as the square's article rows carry it). */
	private static final String ARTICLE = "{\"title\":\"季度报告\",\"code\":\"MSG-SQ-qy1001-a1\",\"summary\":\"第三季度经营情况\",\"qyescode\":\"qy1001\",\"cover\":null}";

	/** Opens an article as the square's article rows do (title, code, cover, article, qyescode, summary). */
	private static Activity openArticle() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.daltavex.sns.activity.tuwen.TuwenWebViewActivity.class);
		intent.putExtra("title", "季度报告");
		intent.putExtra("code", "MSG-SQ-qy1001-a1");
		intent.putExtra("coverUrl", "");
		intent.putExtra("article", ARTICLE);
		intent.putExtra("qyescode", "qy1001");
		intent.putExtra("summary", "第三季度经营情况");
		// The article screen reads width and height as ints, here 80 each.
		intent.putExtra("width", 80);
		intent.putExtra("height", 80);
		Activity article = AppHost.start(intent);
		assertTrue(AppHost.screen(article).contains("季度报告"));
		return article;
	}

	/** The share menu's entry with that text (the article screen's "operate" button opens it). */
	private static View shareEntry(Activity article, int textId) {
		article.findViewById(R.id.operateBtn).performClick();
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		for (View v : popup.getContentView().getTouchables()) {
			// The first tappable TextView with exactly that label is used. If none has it, the
			// test fails naming the text.
			if (v instanceof android.widget.TextView && text(textId).equals(((android.widget.TextView) v).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no " + text(textId));
	}

	@Test
	public void shareArticleToThread() throws Exception {
		AppHost.login("13800000000", "123456");
		Activity article = openArticle();
		// WeChat and Weibo are not on this device
		shareEntry(article, R.string.share_with_weixin).performClick();
		assertEquals(text(R.string.weixin_uninstall), ShadowToast.getTextOfLatestToast());
		shareEntry(article, R.string.share_weibo).performClick();
		assertEquals(text(R.string.no_weibo_client), ShadowToast.getTextOfLatestToast());
		shareEntry(article, R.string.share_with_huati).performClick();
		// Choosing to share to a thread opens the thread list, which must appear within 5 s.
		final com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity threads = (com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity) AppHost.next(article, 5000);
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return threads.linearLayout.getChildCount() > 0;
			}
		}, 10000);
		String screen = AppHost.screen(threads);
		assertTrue(screen, screen.contains("项目进度安排") && screen.contains("本周工作总结"));
		View row = null;
		for (int i = 0; i < threads.linearLayout.getChildCount(); i++) {
			// The last row that shows the title wins.
			if (shows(threads.linearLayout.getChildAt(i), "项目进度安排")) {
				row = threads.linearLayout.getChildAt(i);
			}
		}
		assertNotNull(row);
		row.performClick();
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return threads.isFinishing();
			}
		}, 10000);
		// Picking a thread sends the article and closes the list with RESULT_OK, and the server
		// then holds it on MSG-1.
		assertEquals(Activity.RESULT_OK, shadowOf(threads).getResultCode());
		// the thread holds a comment with the article
		String detail = serverCall("u10002", "getMessageDetail", "&msgIdentity=MSG-1&lastCmtId=-1&returnMsg=false&sessionId=");
		assertTrue(detail, detail.contains("MSG-SQ-qy1001-a1") && detail.contains("季度报告"));
		// opened, the thread shows the comment as the article's card, which opens the article
		final com.daltavex.sns.activity.NewsDetailActivity thread = openThread("项目进度安排");
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shows(thread.linearLayout, "季度报告");
			}
		}, 10000);
		((View) find(thread.linearLayout, "季度报告").getParent()).performClick();
		Intent opened = shadowOf(thread).getNextStartedActivity();
		assertEquals(com.daltavex.sns.activity.NewsDetailActivity.class.getName(), opened.getComponent().getClassName());
		// The card opens the article by its code, MSG-SQ-qy1001-a1, in the thread screen.
		assertEquals("MSG-SQ-qy1001-a1", opened.getStringExtra("msgId"));
	}

	/** Whether a TextView in the view shows exactly this text. */
	private static boolean shows(View view, String text) {
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The chip (tag of a FlowLayout) with that text in the grid screen. */
	private static View chip(Activity grid, String name) {
		for (View v : grid.getWindow().getDecorView().getTouchables()) {
			if (v instanceof android.widget.TextView && name.equals(((android.widget.TextView) v).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no chip " + name + " in " + AppHost.screen(grid));
	}

	@Test
	public void browseCompanyFormChipsAndSubscriptionColumns() throws Exception {
		com.daltavex.sns.activity.MainActivity main = (com.daltavex.sns.activity.MainActivity) AppHost.login("13800000000", "123456");
		// the messages tab keeps the organisations and their form types (listMessageByType), as its refresh does
		((com.daltavex.sns.activity.NewsActivity) main.getCurrentActivity()).queryShangtanType(null);
		final com.daltavex.sns.db.ShangtanTypesService types = new com.daltavex.sns.db.ShangtanTypesService(RuntimeEnvironment.getApplication());
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return !types.getAllCompanies().isEmpty();
			}
		}, 15000);
		// "more forms" of the messages tab (NewsActivity.popMoreCompanyForms)
		main.getCurrentActivity().findViewById(R.id.popMoreSubscriptionBtn).performClick();
		Activity forms = AppHost.next(main.getCurrentActivity(), 5000);
		String screen = AppHost.screen(forms);
		assertTrue(screen, screen.contains(text(R.string.thing_list)) && screen.contains("演示科技"));
		// a chip per form type of each organisation; tapping one lists that type's messages
		for (java.util.Map<String, String> type : types.getShangtanTypesByType("org", "qy1001")) {
			chip(forms, type.get("name")).performClick();
			Intent byGroup = shadowOf(forms).getNextStartedActivity();
			assertEquals(com.daltavex.sns.activity.ShangtanShowByGroupActivity.class.getName(), byGroup.getComponent().getClassName());
			assertEquals(type.get("typecode"), byGroup.getStringExtra("typecode"));
			assertEquals("qy1001", byGroup.getStringExtra("ownerQyescode"));
		}

		// the subscribed columns of my organisations, from the square tab's "more" button
		screen = AppHost.screen(column(square(main), "公司动态"));
		assertTrue(screen, screen.contains("演示科技有限公司-公司动态") && screen.contains("新品发布会下周举行"));
		assertFalse(screen, screen.contains("招聘销售经理"));
	}

	/** My subscriptions (MySubscriptionActivity, the square's subscription icon), once its list of followed public accounts has loaded. */
	private static com.daltavex.sns.org.MySubscriptionActivity mySubscriptions(Activity square) throws Exception {
		square.findViewById(R.id.search_public_msg_id).performClick();
		final com.daltavex.sns.org.MySubscriptionActivity subs = (com.daltavex.sns.org.MySubscriptionActivity) AppHost.next(square, 5000);
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// The list is loaded once no loading dialog shows, whether none was ever made or
				// the last one was dismissed.
				return org.robolectric.shadows.ShadowDialog.getLatestDialog() == null || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing();
			}
		}, 10000);
		return subs;
	}

	/** Searches a public account from my subscriptions; returns its info screen. */
	private static Activity searchSubscription(Activity subs, String key) throws Exception {
		((android.widget.EditText) subs.findViewById(R.id.search_edittext)).setText(key);
		for (View v : subs.getWindow().getDecorView().getTouchables()) {
			// Every button labelled search is tapped, and the info screen must open within 10 s.
			if (v instanceof android.widget.Button && text(R.string.search).equals(((android.widget.Button) v).getText().toString())) {
				v.performClick();
			}
		}
		Activity info = AppHost.next(subs, 10000);
		assertEquals(com.daltavex.sns.org.SubInfoActivity.class, info.getClass());
		return info;
	}

	@Test
	public void followAndUnfollowPublicAccount() throws Exception {
		Activity square = square(AppHost.login("13800000000", "123456"));
		final com.daltavex.sns.org.MySubscriptionActivity subs = mySubscriptions(square);
		final android.widget.LinearLayout followed = (android.widget.LinearLayout) subs.findViewById(R.id.my_subscription_id);
		assertTrue(AppHost.screen(subs), shows(followed, "星辰贸易资讯"));
		// unfollow: the row's minus button
		followed.findViewWithTag("pt1").findViewById(R.id.add_or_decrease).performClick();
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return followed.findViewWithTag("pt1") == null;
			}
		}, 10000);
		assertEquals("您已成功取消订阅", ShadowToast.getTextOfLatestToast());
		// The list is reopened from the server to show the unfollow was saved, not only removed
		// from the screen.
		assertEquals(0, ((android.widget.LinearLayout) mySubscriptions(square).findViewById(R.id.my_subscription_id)).getChildCount());

		// follow: search it, then its info screen's follow button
		final Activity info = searchSubscription(subs, "星辰贸易");
		idleUntil(() -> AppHost.screen(info).contains("每周贸易动态"), 10000);
		android.widget.Button follow = (android.widget.Button) info.findViewById(R.id.btnOrgDisband);
		// Not followed, the button offers follow; once followed, it offers cancel_follow_sub.
		assertEquals(text(R.string.follow), follow.getText().toString());
		follow.performClick();
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return info.isFinishing();
			}
		}, 10000);
		assertEquals(text(R.string.follow_successfully), ShadowToast.getTextOfLatestToast());
		// searched again it is followed (unfollow is offered); my organisation's own account, not followed, offers follow
		Activity again = searchSubscription(subs, "星辰贸易");
		assertEquals(text(R.string.cancel_follow_sub), ((android.widget.Button) again.findViewById(R.id.btnOrgDisband)).getText().toString());
		// My own organisation's account is not followed by default, so it still offers follow.
		again = searchSubscription(subs, "演示科技");
		assertEquals(text(R.string.follow), ((android.widget.Button) again.findViewById(R.id.btnOrgDisband)).getText().toString());
		assertTrue(shows(mySubscriptions(square).findViewById(R.id.my_subscription_id), "星辰贸易资讯"));

		// unfollow from its info screen (a row of my subscriptions): it closes with finish=true
		com.daltavex.sns.org.MySubscriptionActivity mine = mySubscriptions(square);
		((android.widget.LinearLayout) mine.findViewById(R.id.my_subscription_id)).findViewWithTag("pt1").performClick();
		final Activity followedInfo = AppHost.next(mine, 5000);
		android.widget.Button cancel = (android.widget.Button) followedInfo.findViewById(R.id.btnOrgDisband);
		assertEquals(text(R.string.cancel_follow_sub), cancel.getText().toString());
		cancel.performClick();
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return followedInfo.isFinishing();
			}
		}, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(followedInfo).getResultCode());
		// Unfollowing from a row's info screen returns finish=true, so the opener can drop the
		// row.
		assertTrue(shadowOf(followedInfo).getResultIntent().getBooleanExtra("finish", false));
		assertEquals(0, ((android.widget.LinearLayout) mySubscriptions(square).findViewById(R.id.my_subscription_id)).getChildCount());
	}

	/** The view in the tree that shows exactly this text. */
	private static View find(View view, String text) {
		// Like shows, but returns the first match depth-first, or null when none matches.
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The square tab of the main screen (its tab button tapped). */
	private static Activity square(Activity main) {
		// Tapping the second tab switches the ActivityGroup's current activity to the square.
		main.findViewById(R.id.activity_group_radioButton2).performClick();
		return ((android.app.ActivityGroup) main).getCurrentActivity();
	}

	/**
	 * The posts of a column, from the square's "more" button: its first tap loads my organisations'
	 * subscriptions into the column bar, the next opens them (SubscriptionGridActivity), where the column is tapped.
	 */
	private static Activity column(final Activity square, String name) throws Exception {
		square.findViewById(R.id.popMoreSubscriptionBtn).performClick();
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// The first tap has loaded once my organisation's name shows in the column bar.
				// Only then does the second tap open the column grid.
				return shows(square.findViewById(R.id.lanmuLayout), "演示科技有限公司");
			}
		}, 10000);
		square.findViewById(R.id.popMoreSubscriptionBtn).performClick();
		Activity columns = AppHost.next(square, 5000);
		chip(columns, name).performClick();
		final com.daltavex.sns.activity.subscription.SubscriptionColumnsListActivity list =
				(com.daltavex.sns.activity.subscription.SubscriptionColumnsListActivity) AppHost.next(columns, 5000);
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return list.linearLayout.getChildCount() > 0;
			}
		}, 10000);
		return list;
	}

	@Test
	public void shareArticleToSquare() throws Exception {
		// the thread's menu, "publish": the share window, "share to the square" asks for the thread as an article, then the scope dialog
		final com.daltavex.sns.activity.NewsDetailActivity thread = openThread("本周工作总结");
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shows(thread.first_mst_layout, "本周工作总结");
			}
		}, 10000);
		thread.findViewById(R.id.operate).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.publishLayout).performClick();
		// The entry is found by its label inside the share window that publishLayout opened.
		find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text(R.string.share_with_shangquan)).performClick();
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				// The wait is for the scope dialog, the one holding orgLayout, not any earlier
				// dialog.
				return d != null && d.isShowing() && d.findViewById(R.id.orgLayout) != null;
			}
		}, 10000);
		View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((View) find(dialog, "演示科技有限公司").getParent().getParent()).performClick();
		((View) find(dialog, "公司动态").getParent()).performClick();
		// The toast is cleared first, so the wait sees only the toast that publishing shows.
		ShadowToast.reset();
		dialog.findViewById(R.id.ok).performClick();
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		}, 10000);
		assertEquals(text(R.string.publish_successfully), ShadowToast.getTextOfLatestToast());
		// openedFrom is the main screen set by openThread above, whose square tab holds the
		// published article.
		String screen = AppHost.screen(column(square(openedFrom), "公司动态"));
		assertTrue(screen, screen.contains("演示科技有限公司-公司动态") && screen.contains("本周工作总结"));
	}

	/** Runs the note/comment sync service the app has asked for (its background sending). */
	private static void runSyncService() {
		Intent intent;
		// All started services are drained, but only SyncNoteService is run, with flags 0 and
		// start id 1. Any other started service is dropped.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (com.daltavex.sns.service.SyncNoteService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(com.daltavex.sns.service.SyncNoteService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** What the stand-in server answers to the account's call (as the app would ask it). */
	private String serverCall(String loginId, String method, String params) throws Exception {
		// params is appended as given, so it must start with & and already be URL-encoded.
		java.net.URL url = new java.net.URL("http://127.0.0.1:" + server.getPort() + "/brm/shangtanservice.do?_s=shangtan&_m=" + method + "&loginId=" + loginId + params);
		java.io.InputStream in = url.openStream();
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return text;
	}

	/** The main screen of openThread's login. */
	private static com.daltavex.sns.activity.MainActivity openedFrom;

	/** From the messages tab: the list of all messages, then the thread whose row shows the text. */
	private static com.daltavex.sns.activity.NewsDetailActivity openThread(String text) throws Exception {
		openedFrom = (com.daltavex.sns.activity.MainActivity) AppHost.login("13800000000", "123456");
		final com.daltavex.sns.activity.NewsActivity news = (com.daltavex.sns.activity.NewsActivity) openedFrom.getCurrentActivity();
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// The types bar showing 工作日志 means the organisations' form types have loaded,
				// after which all_things lists every message.
				return news.findViewById(R.id.all_things) != null && shows(news.findViewById(R.id.shangtanTypesScrollView), "工作日志");
			}
		}, 10000);
		news.findViewById(R.id.all_things).performClick();
		final String wanted = text;
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shows(news.linearLayout, wanted);
			}
		}, 10000);
		// the list's refresh (it stores the rows again, under new ids) and the sync have ended: the row shown now stays
		AppHost.settle();
		View row = find(news.linearLayout, text);
		// The climb goes from the text up to the direct child of the list, the row, which carries
		// the click.
		while (row.getParent() != news.linearLayout) {
			row = (View) row.getParent();
		}
		row.performClick();
		return (com.daltavex.sns.activity.NewsDetailActivity) AppHost.start(shadowOf(news).getNextStartedActivity());
	}

	@Test
	public void recordAndPlayVoiceComment() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final com.daltavex.sns.activity.NewsDetailActivity thread = openThread("本周工作总结");
		runSyncService();
		// the voice switch, then press and hold "hold to talk"
		View voice = null;
		for (View v : thread.getWindow().getDecorView().getTouchables()) {
			// The voice switch is the Button tagged "1", and the last one found is used.
			if ("1".equals(v.getTag()) && v instanceof android.widget.Button) {
				voice = v;
			}
		}
		voice.performClick();
		android.widget.Button talk = (android.widget.Button) thread.findViewById(R.id.talk_btn);
		assertEquals(View.VISIBLE, talk.getVisibility());
		talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The press and then the long click start the recording into the meter's file.
		talk.performLongClick();
		// the device's microphone fills the recording while two seconds pass
		com.daltavex.sns.listener.SoundMeter meter = org.robolectric.util.ReflectionHelpers.getField(thread, "mSensor");
		String path = meter.getPath();
		FileOutputStream out = new FileOutputStream(path);
		out.write("#!AMR\n0123456789".getBytes("UTF-8"));
		out.close();
		// Advancing the looper by 2100 ms makes the recorded length come out as 2 seconds, which
		// the server reports as timeLong 2.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
		// Releasing the button ends the recording and queues it for sending.
		talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		// sent in the background: the thread on the server holds a 2-second voice comment
		long end = System.currentTimeMillis() + 15000;
		String detail = "";
		while (System.currentTimeMillis() < end) {
			runSyncService();
			shadowOf(Looper.getMainLooper()).idle();
			detail = serverCall("u10002", "getMessageDetail", "&msgIdentity=" + thread.rootMsgIdetity + "&lastCmtId=-1&returnMsg=false&sessionId=");
			if (detail.contains(".amr")) {
				break;
			}
			Thread.sleep(50);
		}
		assertTrue(detail, detail.contains(".amr") && detail.contains("\"timeLong\":\"2\""));

		// play it: the audio button of the new comment (the device's player plays any recording)
		View audio = null;
		for (View v : thread.getWindow().getDecorView().getTouchables()) {
			if (v.getId() == R.id.audioBtn) {
				audio = v;
			}
		}
		assertNotNull(audio);
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider() {
			public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
				// Every recording plays for 2000 ms with no preparation delay, so the first tap
				// plays at once.
				return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0);
			}
		});
		audio.performClick();
		assertTrue(com.daltavex.sns.util.MyMediaPlayer.getInstance().isPlaying());
		assertTrue(com.daltavex.sns.util.MyMediaPlayer.getInstance().getPath().endsWith(new File(path).getName()));
		// A second tap on the same comment stops playing.
		audio.performClick();
		assertFalse(com.daltavex.sns.util.MyMediaPlayer.getInstance().isPlaying());
	}

	@Test
	public void scanOrganisationQrOpensItsInfo() throws Exception {
		AppHost.login("13800000000", "123456");
		// an organisation's QR code (OrgInfoActivity.orgQrcode) of 星辰贸易, which I have not joined
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.daltavex.sns.activity.qrcode.ShowQrCodeActivity.class);
		intent.putExtra("titleId", R.string.org_qrcode);
		intent.putExtra("tipId", R.string.scan_qrcode_for_joining_orgnization);
		intent.putExtra("value", "qy1002");
		intent.putExtra("key", "qyescode");
		intent.putExtra("icon_url", (String) null);
		intent.putExtra("type", "company");
		Activity shown = AppHost.start(intent);
		assertTrue(AppHost.screen(shown).contains(text(R.string.scan_qrcode_for_joining_orgnization)));
		Activity capture = scan(qrOf(shown));
		Activity gate = AppHost.start(shadowOf(capture).getNextStartedActivity());
		// not a member: its info screen offers to apply
		Intent info = null;
		// The gate asks the server about membership before starting the info screen. Up to 500
		// rounds give it 10 s of looper time.
		for (int i = 0; i < 500 && info == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			info = shadowOf(gate).getNextStartedActivity();
			Thread.sleep(10);
		}
		assertEquals(com.daltavex.sns.org.OrgInfoActivity.class.getName(), info.getComponent().getClassName());
		assertTrue(info.getBooleanExtra("apply", false));
		assertEquals("qy1002", ((com.daltavex.sns.organization.OrgInfoBean) info.getSerializableExtra("orginfo")).getQyescode());
	}
}
