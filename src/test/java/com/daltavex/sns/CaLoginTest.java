package com.daltavex.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.activity.xinyuan.CALoginActivity;
import com.talbevel.mtoken.k5.ble.gatt.StandInK5Token;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * CA token login (CALoginActivity) over the BLE token library, with the stand-in token of stubs/.
 * The host plays the phone's side: Bluetooth is on and the token's advertisement reaches the LE scan.
 */
@RunWith(RobolectricTestRunner.class)
public class CaLoginTest {

	private StandInServer server;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer();
		AppHost.pointAt(server.start());
		// reset gives each test a fresh token, so the retry count asserted below starts from
		// MAX_RETRY again.
		StandInK5Token.reset();
		// The permissions are granted and the adapter is enabled so that the app's scan and
		// connect are not refused.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	/** A screen's background task still running would finish in the next test's looper, against this test's windows. */
	@After
	public void tearDown() throws Exception {
		AppHost.settle();
		// 连接留在库的静态状态里：断开，下一个测试从头连
		SOF_K5DeviceLib.SOF_Disconnect();
		server.stop();
	}

	/** Idles the main looper until the condition holds (fails after 20 s). */
	private static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Opens the CA login screen and taps scan; with the token near, it answers the LE scan. */
	private Activity scan(boolean tokenNear) throws Exception {
		final Activity ca = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), CALoginActivity.class));
		if (tokenNear) {
			final BluetoothDevice token = adapter.getRemoteDevice(StandInK5Token.MAC);
			shadowOf(token).setName(StandInK5Token.NAME);
			// The advertisement cannot be sent before the click below registers the app's LE scan
			// callbacks. This thread therefore polls for up to 5 s and answers whenever they
			// appear. If none appear in time, nothing is sent and the spinner wait fails.
			new Thread() {
				public void run() {
					long end = System.currentTimeMillis() + 5000;
					while (shadowOf(adapter).getLeScanCallbacks().isEmpty() && System.currentTimeMillis() < end) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							return;
						}
					}
					// It iterates over a copy, so a callback that stops the scan and removes
					// itself from the list does not disturb the loop.
					for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
						// -60 is the signal strength in dBm. The scan record is empty, so the
						// token is known only by the address and name set above.
						callback.onLeScan(token, -60, new byte[0]);
					}
				}
			}.start();
		}
		// The helper thread is started before this click because the click is what registers the
		// callbacks it waits for.
		ca.findViewById(R.id.saomiao).performClick();
		final Spinner devices = (Spinner) ca.findViewById(R.id.sp_devices);
		// The spinner gets an entry in both cases: the token's name, or the "no device found" text
		// when nothing answered the scan.
		until(() -> devices.getAdapter().getCount() > 0);
		return ca;
	}

	private static void login(Activity ca, String pin) {
		((EditText) ca.findViewById(R.id.et_pwd)).setText(pin);
		ca.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void rightPinOpensLoginScreen() throws Exception {
		Activity ca = scan(true);
		assertEquals(StandInK5Token.NAME, ((Spinner) ca.findViewById(R.id.sp_devices)).getSelectedItem());
		login(ca, StandInK5Token.USER_PIN);
		Activity next = AppHost.next(ca, 20000);
		assertEquals(LoginActivity.class, next.getClass());
		// The CA screen passes the token's name to the login screen in the CAName extra.
		assertEquals(StandInK5Token.NAME, next.getIntent().getStringExtra("CAName"));
		assertTrue(StandInK5Token.get().isLoggedIn());
	}

	@Test
	public void wrongPinIsRejectedByTheToken() throws Exception {
		Activity ca = scan(true);
		login(ca, "654321");
		until(() -> "密码验证失败,请输入正确的密码".equals(ShadowToast.getTextOfLatestToast()));
		// 设备的状态字：63 Cn，还剩 n 次
		assertEquals(0x63C0 | (StandInK5Token.MAX_RETRY - 1), SOF_K5DeviceLib.SOF_GetLastError());
		assertEquals(StandInK5Token.MAX_RETRY - 1, StandInK5Token.get().getRetryLeft());
		assertNull(shadowOf(ca).getNextStartedActivity());
	}

	@Test
	public void noDeviceFoundIsReported() throws Exception {
		Activity ca = scan(false);
		Spinner devices = (Spinner) ca.findViewById(R.id.sp_devices);
		assertEquals("未发现任何设备", devices.getSelectedItem());
		login(ca, StandInK5Token.USER_PIN);
		// The assert runs without idling the looper, so this toast must be shown during the click
		// itself.
		assertEquals("请先扫描设备", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ca).getNextStartedActivity());
	}
}
