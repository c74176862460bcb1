/*
 * Lets the user pick a Bluetooth token device, enter its password and an auth code that may be
 * empty, and log in to the device before moving on to LoginActivity. On creation it checks for a
 * Bluetooth adapter, asks the system to turn Bluetooth on when it is off, and binds the spinner,
 * the input fields and the scan label. Scanning and login each run on a new thread and report back
 * through mHandler messages, so the views are updated on the main thread. Login connects, fetches
 * the K5RSA application and checks the password, and it disconnects when a step after the connect
 * fails.
 */
package com.daltavex.sns.activity.xinyuan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.LoginActivity;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;

import java.util.ArrayList;
import java.util.List;

public class CALoginActivity extends Activity implements View.OnClickListener {

	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Application name passed to SOF_GetInstance once the device is connected.
	 */
	public static final String NAME = "K5RSA";
	private Spinner sp_devices;
	/**
	 * devName, pwd and auth are set on the main thread in onClick before the login thread starts,
	 * and that thread reads them.
	 */
	private String devName;
	private Button btn_login;
	private EditText et_pwd;
	private EditText et_auth;
	private String pwd;
	private String auth;
	private ProgressDialog progress;
	private ArrayAdapter<String> adapter;
	private TextView saomiao;
	private ProgressBar setProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calogin);
		init();
	}

	private void init() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Initializes Bluetooth adapter.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		// Without an adapter the device has no Bluetooth, so the screen closes without binding any
		// views.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			if ((mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())) {
				// The reply to this request arrives in onActivityResult, and the views are bound
				// while it is pending.
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
			}

			sp_devices = (Spinner) findViewById(R.id.sp_devices);
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_devices.setAdapter(adapter);
			// Stays disabled until a scan returns at least one device.
			sp_devices.setEnabled(false);
			et_pwd = (EditText) findViewById(R.id.et_pwd);
			et_auth = (EditText) findViewById(R.id.et_auth);
			btn_login = (Button) findViewById(R.id.btn_login);
			btn_login.setOnClickListener(this);
			setProgressBar = (ProgressBar) findViewById(R.id.progressbar);
			saomiao = (TextView) findViewById(R.id.saomiao);
			saomiao.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The label is hidden while a scan runs and HANDLE_SCAN shows it again;
					// clearing the adapter first keeps a repeated scan from appending duplicate
					// names.
					saomiao.setVisibility(View.GONE);
					setProgressBar.setVisibility(View.VISIBLE);
					adapter.clear();
					scan();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void scan() {
		// Device enumeration runs off the main thread, and the filled list reaches mHandler as the
		// message object.
		new Thread() {
			public void run() {
				List<String> devices = new ArrayList<String>();
				SOF_K5DeviceLib.SOF_EnumDevices(CALoginActivity.this, devices);
				mHandler.obtainMessage(HANDLE_SCAN, devices).sendToTarget();
			}
		}.start();
	}

	private static final int HANDLE_SCAN = 1;
	private static final int HANDLE_LOGIN = 2;
	private static final int HANDLE_LOGIN_ALERT = 3;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_SCAN:
				@SuppressWarnings("unchecked")
				List<String> devices = (List<String>) msg.obj;
				if (devices.size() > 0) {
					adapter.addAll(devices);
					sp_devices.setSelection(0);
					sp_devices.setEnabled(true);
				} else {
					// Placeholder entry that keeps the spinner non-empty; onClick rejects it by
					// comparing its text.
					adapter.add("未发现任何设备");
					sp_devices.setEnabled(false);
				}
				saomiao.setVisibility(View.VISIBLE);
				setProgressBar.setVisibility(View.GONE);
				break;
			// HANDLE_LOGIN ends a failed login with a message, while HANDLE_LOGIN_ALERT only
			// changes the progress text.
			case HANDLE_LOGIN:
				progress.dismiss();
				echo((String) msg.obj);
				break;
			case HANDLE_LOGIN_ALERT:
				progress.setMessage((String) msg.obj);
				break;
			default:
				echo("查找设备失败,错误码:" + SOF_K5DeviceLib.SOF_GetLastError());
				break;
			}
		}
	};

	private void echo(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	private void echo(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		// Null when the adapter is empty, that is, before any scan has finished.
		Object obj = sp_devices.getSelectedItem();
		if (obj == null) {
			echo("请先扫描设备");
			return;
		}
		devName = sp_devices.getSelectedItem().toString();
		if ("未发现任何设备".equals(devName)) {
			echo("请先扫描设备");
			return;
		}
		pwd = et_pwd.getText().toString();
		if (TextUtils.isEmpty(pwd)) {
			echo("请输入密码");
			return;
		}
		// The auth code is not checked, so an empty value goes to SOF_Connect as it is.
		auth = et_auth.getText().toString();
		progress = ProgressDialog.show(this, getString(R.string.login),
				"登录中，请稍等...", true);
		new Thread() {
			public void run() {
				mHandler.obtainMessage(HANDLE_LOGIN_ALERT, "连接设备...")
						.sendToTarget();
				int rtn = SOF_K5DeviceLib.SOF_Connect(devName, auth);
				// Any nonzero return counts as failure, and since no connection exists there is
				// nothing to disconnect.
				if (rtn != 0) {
					mHandler.obtainMessage(
							HANDLE_LOGIN,
							"连接失败错误码: "
									+ SOF_K5DeviceLib.SOF_GetLastError())
							.sendToTarget();
					return;
				}
				mHandler.obtainMessage(HANDLE_LOGIN_ALERT, "获取应用...")
						.sendToTarget();

				SOF_K5AppLib app = SOF_K5DeviceLib.SOF_GetInstance(NAME);
				if (null == app) {
					// The connection succeeded, so it is closed before the failure is reported.
					SOF_K5DeviceLib.SOF_Disconnect();
					mHandler.obtainMessage(
							HANDLE_LOGIN,
							"获取应用失败,请初始化设备错误码: "
									+ SOF_K5DeviceLib.SOF_GetLastError())
							.sendToTarget();
					return;
				}
				mHandler.obtainMessage(HANDLE_LOGIN_ALERT, "验证密码...")
						.sendToTarget();
				// One-element array handed to SOF_Login as an output slot; it is not read
				// afterwards.
				int[] left = new int[1];
				rtn = app.SOF_Login(pwd, left);
				if (rtn != 0) {
					SOF_K5DeviceLib.SOF_Disconnect();
					mHandler.obtainMessage(HANDLE_LOGIN, "密码验证失败,请输入正确的密码")
							.sendToTarget();
					return;
				}
				// The success path sends no HANDLE_LOGIN message: it closes the dialog here and
				// replaces this screen with LoginActivity, passing the device name as the CAName
				// extra.
				progress.dismiss();
				Intent homeIntent = new Intent(CALoginActivity.this,
						LoginActivity.class);
				homeIntent.putExtra("CAName", devName);
				startActivity(homeIntent);
				finish();
			}
		}.start();
	}
}
