/*
 * Wraps an Android Bluetooth LE token behind static calls. A static block wires one GATT driver
 * and one message stack into a message service, and most public methods check their input and then
 * forward to that service. Scans fill a shared device map keyed by advertised name or MAC, and the
 * connect-by-name overloads read that map, so a scan has to run before connecting by name or
 * address. On failure a method returns a small code of its own and stores a finer code through
 * BLE_SetLastError, which SOF_GetLastError reads back. Opened applications are cached by name
 * until disconnect, and at most one background listener thread is kept.
 */
package com.talbevel.mtoken.k5.sof;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.talbevel.mtoken.k5.ble.BleLib;
import com.talbevel.mtoken.k5.ble.BleMessageService;
import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.ble.gatt.BleGattDriveService;
import com.talbevel.mtoken.k5.ble.stack.BleMessageStack;
import com.talbevel.mtoken.k5.ble.stack.MessageStack;
import com.talbevel.mtoken.k5.calllback.ConnectedCallBack;
import com.talbevel.mtoken.k5.calllback.ScanCallBack;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用层蓝牙调用接口库
 *
 */
public class SOF_K5DeviceLib {

    private static final String TAG          = SOF_K5DeviceLib.class.getSimpleName();
    private static final String VERSION      = "2.0.1";
    private static final int    RSII         = -85; //RSII
    private static final String APPNAME      = "K5RSA";                    //默认应用名
    /**
     * Read once at class load. Most methods reject levels below 18, the API level that added
     * BluetoothAdapter.startLeScan.
     */
    private static final int  currentapiVersion = Build.VERSION.SDK_INT;//当前版本号

    /**
     * Replaced by every scan or listen call; the listener thread keeps its own reference to the
     * adapter it was given.
     */
    private static BluetoothAdapter mBluetoothAdapter; //蓝适配器
    /**
     * Monitor that the quick-scan callback notifies so that SOF_EnumDeviceByName can stop waiting
     * as soon as its target is seen.
     */
    private static final Object quickScan_lock = new Object(); //快速扫描锁
    /**
     * Holds the only background listener. The scan, connect and listen methods cancel it and drop
     * it before doing their own work.
     */
    private static LeListenerThread listenerThread;  //扫描线程
    /**
     * Key is the advertised name, or the MAC when the name is empty. Both scan callbacks write it
     * from Bluetooth callback threads while callers read it, so it is a concurrent map.
     */
    static Map<String, BluetoothDevice> devices = new ConcurrentHashMap<>(); //设备
    /**
     * Application objects by name, filled by SOF_GetInstance and cleared by SOF_Disconnect, so a
     * new connection opens its applications again.
     */
    private static Map<String, SOF_K5AppLib> Apps = new ConcurrentHashMap<>(); //应用

    private static final BleLib          ble = new BleMessageService();  //逻辑接口
    private static final BleGattDrive bleGattDrive = new BleGattDriveService(); //最底层gatt驱动
    private static final MessageStack    messageStack = new BleMessageStack();   //中间层消息栈

    /**
     * Access-right bits: 1<<0 is 1 and 1<<4 is 16, so both together give 0x11, 0 sets no bit and
     * 0xff sets all eight.
     */
    public static final int SECURE_ADM_ACCOUNT  = (1 << 0);
    public static final int SECURE_USER_ACCOUNT = (1 << 4);
    public static final int SECURE_NEVER_ACCOUNT = 0;
    public static final int SECURE_EVERYONE_ACCOUNT = 0xff;

    public static final int ADMIN_TYPE = 0x00;
    public static final int USER_TYPE  = 0x01;

    public static final int Exchange_Key  = 0;
    public static final int Signature_Key = 1;

    static {
        //默认配置的对接
        messageStack.setGattDrive(bleGattDrive);
        // Each message exchange on the stack waits at most 6000 ms.
        messageStack.setTimeOut(6 * 1000);  //6秒超时
        //消息服务对接底层驱动和中间消息栈
        ble.setBleGattDrive(bleGattDrive);
        // After this line the service and the stack share one bleGattDrive, so getConnState on
        // that driver reflects connections made through ble.
        ble.setMessageStack(messageStack);
    }

    /**
     * 获取SDK版本号
     */
    public static String SOF_GetVersion(){
        LogUtil.d(TAG, "SOF_GetVersion()");
        return VERSION; //直接返回SDK版本号
    }

    /**
     * 获取当前蓝牙链接状态
     */
    public static int SOF_GetDevState(){
        LogUtil.d(TAG, "SOF_GetDevState()");
        return bleGattDrive.getConnState(); //直接反馈GATT连接状态码
    }

    /**
     * 快速枚举设备, 扫描蓝牙设备, 找到指定蓝牙设备后立即停止扫描, 否则等到超时
     *
     * @param bluetoothMac
     *            指定枚举的设备mac地址或者设备名称
     * @param timeOut
     *            超时时间, 毫秒为单位
     * @return
     */
    public static int SOF_EnumDeviceByName(Context context, String bluetoothMac, int timeOut) {
        LogUtil.d(TAG, "SOF_EnumDeviceByName()");
        // The listener writes to the same devices map that is cleared below, so it is stopped
        // first.
        if (listenerThread != null) {
            listenerThread.cancel();
            listenerThread = null;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);//获取蓝牙服务
        mBluetoothAdapter = bluetoothManager.getAdapter(); //获取蓝牙适配器
        if (mBluetoothAdapter == null) {
            // The caller gets 1 and the finer code -15 is kept for SOF_GetLastError; the other
            // branches follow the same split.
            ble.BLE_SetLastError(-15); //蓝牙适配器不可用, 通过 SOF_GetLastError() 查看
            return 1;
        }
        if (!mBluetoothAdapter.isEnabled()){
            ble.BLE_SetLastError(-16); //蓝牙未开启, 通过 SOF_GetLastError() 查看
            return 2;
        }
        //蓝牙状态OK
        //开始快速扫描, 通过等待条件机制来实现
        devices.clear();
        // Quick mode: the callback wakes quickScan_lock when a device's name or address equals
        // bluetoothMac.
        QuickLeScanCallback callback = new QuickLeScanCallback(bluetoothMac);
        mBluetoothAdapter.startLeScan(callback); //执行扫描
        // The wait ends at a match or after timeOut ms. With timeOut 0 or negative there is no
        // wait and the scan stops at once, so only devices reported already can match. A notify
        // sent before this thread enters wait is lost and the wait runs its full time, but the
        // device is still in the map and is found below.
        synchronized (quickScan_lock){
            try {
                if (timeOut > 0) {
                    quickScan_lock.wait(timeOut); //等待响应
                }
            } catch (InterruptedException e) {
                // An interrupt only ends the wait early; the map lookup below still decides the
                // result.
                e.printStackTrace();
            }
        }
        // The same callback instance that started the scan has to be passed to stop it.
        mBluetoothAdapter.stopLeScan(callback); //马上停止扫描
        // Keys in the map are the advertised device name, or the MAC address when the name is
        // empty. A MAC that is not a key is matched against the device addresses.
        BluetoothDevice dev = devices.get(bluetoothMac);
        if (dev == null) {
            for (BluetoothDevice d : devices.values()) {
                if (bluetoothMac.equals(d.getAddress())) {
                    dev = d;
                    break;
                }
            }
        }
        // Returns 3 with -13 when neither a name key nor an address matched.
        if (dev == null) {
            ble.BLE_SetLastError(-13); //未找到指定蓝牙设备, 通过 SOF_GetLastError() 查看
            return 3;
        }
        // On 0 the device is in devices, so SOF_Connect with the same string can find it.
        return 0;
    }

    /**
     * 枚举设备
     *
     * @param bluetoothMacArr
     *            返回所有蓝牙设备
     */
    public static int SOF_EnumDevices(Context context, List<String> bluetoothMacArr) {
        // Uses a 3000 ms scan window.
        return SOF_EnumDevices(context, bluetoothMacArr, 3000); //默认超时时间3秒
    }

    /**
     * 枚举设备
     *
     * @param bluetoothMacArr
     *            返回所有蓝牙设备
     * @param timeout
     *            超时时间, 毫秒为单位
     */
    public static int SOF_EnumDevices(Context context, List<String> bluetoothMacArr, int timeout) {
        LogUtil.d(TAG, "SOF_EnumDevices() - timeOut:" + timeout);
        if (listenerThread != null) {
            listenerThread.cancel();
            listenerThread = null;
        }
        // Checks run in a fixed order, and each has its own return code, 1 to 4.
        if(currentapiVersion < 18){
            ble.BLE_SetLastError(-19); //不支持这个版本的SDK库
            return 1;
        }
        if (context == null){
            ble.BLE_SetLastError(-6); //错误参数, 通过 SOF_GetLastError() 查看
            return 2;
        }
        if(bluetoothMacArr == null) {
            ble.BLE_SetLastError(-13); //错误参数, 通过 SOF_GetLastError() 查看
            return 3;
        }
        // A window under 100 ms is rejected; for example 50 returns 4 and stores -6.
        if(timeout < 100){
            ble.BLE_SetLastError(-6); //错误参数, 通过 SOF_GetLastError() 查看
            return 4;
        }
        // Cleared before the adapter checks, so a failure after this point leaves the map empty.
        devices.clear(); //清空设备
        //蓝牙适配器
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);//获取蓝牙服务
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            ble.BLE_SetLastError(-15); //蓝牙适配器不可用, 通过 SOF_GetLastError() 查看
            return 5;
        }
        if (!mBluetoothAdapter.isEnabled()){
            ble.BLE_SetLastError(-16); //蓝牙未开启, 通过 SOF_GetLastError() 查看
            return 6;
        }
        // Without a target the callback only records devices and never notifies, so the full
        // timeout is always spent.
        QuickLeScanCallback callback = new QuickLeScanCallback();
        mBluetoothAdapter.startLeScan(callback); //开始扫描
        //等待超时, 直接操作
        try {
            // Blocks the calling thread for the whole window.
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            ble.BLE_SetLastError(-12); //线程中断, 通过 SOF_GetLastError() 查看
            return 7;
        }
        //停止扫描
        mBluetoothAdapter.stopLeScan(callback);
        if(devices.size() > 0){ //扫描到设备了
            // Keys are names or MACs, the same strings SOF_Connect(String, ...) accepts. They are
            // appended, and anything already in the list stays.
            bluetoothMacArr.addAll(devices.keySet()); //添加所有设备
        }
        return 0;
    }

    /**
     * 同步连接设备
     *
     * @param bluetoothMac
     *            蓝牙mac地址或者蓝牙名称
     * @param authKey
     *            认证码
     */
    public static int SOF_Connect(String bluetoothMac, String authKey) {
        LogUtil.d(TAG, "SOF_Connect() - devName:" + bluetoothMac);
        // Null or empty becomes an empty string, which turns into a zero-length array; getBytes()
        // uses the platform default charset.
        if (TextUtils.isEmpty(authKey)) {
            authKey = "";
        }
        return SOF_Connect(bluetoothMac, authKey.getBytes()); //调用下面函数
    }

    /**
     * 连接设备
     *
     * @param bluetoothMac
     *            指定连接的设备mac地址或者设备名称
     * @param authKey
     *            认证码
     */
    public static int SOF_Connect(String bluetoothMac, byte[] authKey) {
        LogUtil.d(TAG, "SOF_Connect() - devName:" + bluetoothMac);
        // An empty name gives 5 with -13 before any lookup.
        if(TextUtils.isEmpty(bluetoothMac)){
            ble.BLE_SetLastError(-13);
            return 5;
        }
        //处理设备
        BluetoothDevice dev = devices.get(bluetoothMac);
        if (dev == null) {
            for (BluetoothDevice d : devices.values()) {
                if (bluetoothMac.equals(d.getAddress())) {
                    dev = d;
                    break;
                }
            }
        }
        // The map is filled only by scans, so without an earlier enumeration this returns 6.
        if(dev == null){
            ble.BLE_SetLastError(-13);
            return 6;
        }
        return SOF_Connect(dev, authKey); //调用下面函数
    }

    /**
     * 连接设备
     *
     * @param device
     *            连接的目标设备
     * @param authKey
     *            认证码
     */
    public static int SOF_Connect(BluetoothDevice device, String authKey) {
        if (TextUtils.isEmpty(authKey)) {
            authKey = "";
        }
        return SOF_Connect(device, authKey.getBytes()); //调用下面函数
    }

    /**
     * 同步连接设备
     *
     * @param device
     *            连接的目标设备
     * @param authKey
     *            认证码
     */
    public static int SOF_Connect(BluetoothDevice device, byte[] authKey) {
        LogUtil.d(TAG, "SOF_Connect()");
        // Stops a running listener before connecting.
        if (listenerThread != null) {
            listenerThread.cancel();
            listenerThread = null;
        }
        if(currentapiVersion < 18){
            ble.BLE_SetLastError(-19); //不支持这个版本的SDK库
            return 1;
        }
        if (device == null){
            ble.BLE_SetLastError(-13); //错误参数, 通过 SOF_GetLastError() 查看
            return 2;
        }
        // Null is sent as an empty key, not rejected.
        if (authKey == null) {
            authKey = new byte[0];
        }
        // State 3 counts as connected: returns 3 with -10 rather than opening a second connection.
        if(bleGattDrive.getConnState() == 3){ //已经连上设备了
            ble.BLE_SetLastError(-10); //设备被占用, 通过 SOF_GetLastError() 查看
            return 3;
        }
        //调用底层执行
        int rtn = ble.BLE_Connect(device, authKey); //阻塞方式
        // Any nonzero result from BLE_Connect becomes 4; the raw value is not returned.
        return rtn == 0 ? 0 : 4;
    }

    /**
     * 异步连接设备
     *
     * @param device
     *            连接的目标设备
     * @param authKey
     *            认证码
     * @param call
     *            异步连接设备回调接口
     */
    public static int SOF_ConnectAsync(BluetoothDevice device, byte[] authKey, ConnectedCallBack call) {
        LogUtil.d(TAG, "SOF_ConnectAsync()");
        if (listenerThread != null) {
            listenerThread.cancel();
            listenerThread = null;
        }
        if(currentapiVersion < 18){
            ble.BLE_SetLastError(-19); //不支持这个版本的SDK库
            return 1;
        }
        if (device == null){
            ble.BLE_SetLastError(-13); //错误参数, 通过 SOF_GetLastError() 查看
            return 2;
        }
        if (authKey == null) {
            authKey = new byte[0];
        }
        if(bleGattDrive.getConnState() == 3){ //已经连上设备了
            ble.BLE_SetLastError(-10); //设备被占用, 通过 SOF_GetLastError() 查看
            return 3;
        }
        //BLE_ConnectAsync是异步操作
        int rtn = ble.BLE_ConnectAsync(device, authKey, call);
        return rtn == 0 ? 0 : 4;
    }

    /**
     * 获取应用实例
     */
    public static SOF_K5AppLib SOF_GetInstance() {
        // Opens the default application name.
        return SOF_GetInstance(APPNAME); //找默认名称K5RSA
    }

    /**
     * 获取应用实例
     *
     * @param applicationName
     *            打开应用名称字符串表示
     */
    public static SOF_K5AppLib SOF_GetInstance(String applicationName) {
        LogUtil.d(TAG, "SOF_GetInstance() - policyName:" + applicationName);
        SOF_K5AppLib app;
        if(currentapiVersion < 18){
            ble.BLE_SetLastError(-19); //不支持这个版本的SDK库
            return null;
        }
        //处理默认应用名称的策略
        if (TextUtils.isEmpty(applicationName)) {
            // Null or empty falls back to the default application name.
            applicationName = APPNAME;
            LogUtil.d(TAG, "SOF_GetInstance() - " + applicationName);
        }
        // A cached application is returned as is, with no device call.
        app = Apps.get(applicationName);
        if (app == null) {
            LogUtil.d(TAG, "Apps.get() - app: null");
            // One-element array used as an output parameter for the application handle.
            int[] appId = new int[1];
            int rtn = ble.BLE_OpenApp(applicationName.getBytes(), appId); //底层执行, 拿到底层实例句柄
            // On failure nothing is cached and null is returned.
            if(rtn != 0){
                LogUtil.d(TAG, "BLE_OpenApp() - return: " + rtn);
                return null;
            }
            app = new SOF_K5AppLib(ble, applicationName, appId[0]);
            // Cached only after a successful open; SOF_Disconnect clears it.
            Apps.put(applicationName, app); //缓存
        }
        return app;
    }

    /**
     * 获取最后的错误码
     */
    public static int SOF_GetLastError(){
        LogUtil.d(TAG, "SOF_GetLastError()");
        return ble.BLE_GetLastError();
    }

    /**
     * 产生随机数
     *
     * @param length
     *            指定随机数长度
     * @param random
     *            返回的随机数
     * @return
     */
    public static int SOF_GenRandom(int length, byte[] random) {
        LogUtil.d(TAG, "SOF_GenRandom() - length:" + length);
        if(currentapiVersion < 18){
            ble.BLE_SetLastError(-19); //不支持这个版本的SDK库
            return 1;
        }
        // Arguments are forwarded unchecked; any nonzero result becomes 2.
        int rtn = ble.BLE_GenRandom(length, random);
        return rtn == 0 ? 0 : 2;
    }

    /*
     * 获取蓝牙设备信息
     *
     * @param label
     *            [OUT]锁的标签
     * @param serialNumber
     *            [OUT]锁序列号
     * @param versionInfo
     *            [OUT]版本信息
     */
    public static int SOF_GetDeviceInfo(byte[] label, byte[] serialNumber, int[] versionInfo) {
        LogUtil.d(TAG, "SOF_GetDeviceInfo()");
        if(currentapiVersion < 18){
            ble.BLE_SetLastError(-19); //不支持这个版本的SDK库
            return 1;
        }
        // label, serialNumber and versionInfo are output buffers passed to the service to fill.
        int rtn = ble.BLE_GetDevInfo(label, serialNumber, versionInfo);
        return rtn == 0 ? 0 : 2;
    }

    /**
     * 设置label信息
     *
     * @param label
     *            锁新的标签
     */
    public static int SOF_SetLabel(byte[] label) {
        LogUtil.d(TAG, "SOF_SetLabel()");
        if(currentapiVersion < 18){
            ble.BLE_SetLastError(-19); //不支持这个版本的SDK库
            return 1;
        }
        // Forwards the new label; any nonzero result becomes 2.
        int rtn = ble.BLE_SetLabel(label);
        return rtn == 0 ? 0 : 2;
    }

    /**
     * 断开设备
     */
    public static int SOF_Disconnect() {
        LogUtil.d(TAG, "SOF_Disconnect()");
        if(currentapiVersion < 18){
            ble.BLE_SetLastError(-19); //不支持这个版本的SDK库
            return 1;
        }
        // Cleared before the disconnect call, even if that call then fails, so later
        // SOF_GetInstance calls open the application again.
        Apps.clear();
        int rtn = ble.BLE_Disconnect();
        return rtn == 0 ? 0 : 2;
    }

    /**
     * 灯光控制
     *
     * @param ledState
     *            控制锁上面的灯的状态
     * @param timeout
     *            灯光控制的时间间隔
     */
    public static int SOF_LedControl(int ledState, int timeout) {
        LogUtil.d(TAG, "SOF_LedControl() - state:" + ledState + " interval:" + timeout);
        if(currentapiVersion < 18){
            ble.BLE_SetLastError(-19); //不支持这个版本的SDK库
            return 1;
        }
        // Both values are forwarded unchecked; any nonzero result becomes 2.
        int rtn = ble.BLE_LedControl(ledState, timeout);
        return rtn == 0 ? 0 : 2;
    }

    /**
     * 设备认证
     *
     * @param authKey
     *            认证码
     */
    public static int SOF_DeviceAuth(byte[] authKey){
        LogUtil.d(TAG, "SOF_DeviceAuth()");
        // Authentication takes two steps: an 8-byte random from BLE_GenRandom, then BLE_DeviceAuth
        // with that random and authKey. There is no API-level check here; a failed random gives 2
        // and a failed auth gives 3.
        byte[] random = new byte[8];
        int rtn = ble.BLE_GenRandom(8, random);
        if(rtn != 0){
            return 2;
        }
        rtn = ble.BLE_DeviceAuth(random, authKey);  //认证逻辑
        return rtn == 0 ? 0 : 3;
    }

    /**
     * 创建应用
     *
     * @param applicationName
     *            应用名称
     * @param adminPin
     *            管理员Pin码
     * @param adminPinRetryCount
     *            管理员Pin码最大重试次数
     * @param userPin
     *            用户Pin码
     * @param userPinRetryCount
     *            用户Pin最大重试次数
     * @param createFileRights
     *            创建文件权限设置
     */
    public static int SOF_CreateApplication(String applicationName, String adminPin,
                                     int adminPinRetryCount, String userPin, int userPinRetryCount, int createFileRights) {
        LogUtil.d(TAG, "SOF_CreateApplication()");
        // The name and both PINs are required; the retry counts and createFileRights are passed
        // through unchecked.
        if(TextUtils.isEmpty(applicationName) || TextUtils.isEmpty(adminPin) || TextUtils.isEmpty(userPin)){
            ble.BLE_SetLastError(-6);
            return 1;
        }
        // Strings are sent as default-charset bytes; any nonzero result becomes 3.
        int rtn = ble.BLE_CreateApplication(applicationName.getBytes(), adminPin.getBytes(), adminPinRetryCount, userPin.getBytes(), userPinRetryCount, createFileRights);
        return rtn == 0 ? 0 : 3;
    }

    /**
     * 删除应用
     *
     * @param applicationName
     *            应用名称
     */
    public static int SOF_DeleteApplication(String applicationName) {
        LogUtil.d(TAG, "SOF_DeleteApplication()");
        if(TextUtils.isEmpty(applicationName)){
            ble.BLE_SetLastError(-6);
            return 1;
        }
        // Any nonzero result from the delete becomes 2.
        int rtn = ble.BLE_DeleteApplication(applicationName.getBytes());
        return rtn == 0 ? 0 : 2;
    }

    /**
     * 设备监听
     *
     * @param eventListener
     *            监听设备回调接口
     */
    public static int SOF_WaitForDevEvent(Context context, ScanCallBack eventListener) {
        if(currentapiVersion < 18){
            ble.BLE_SetLastError(-19); //不支持这个版本的SDK库
            return 1;
        }
        // A null context returns 2 without storing a last error.
        if(context == null){
            return 2;
        }
        //蓝牙适配器
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);//获取蓝牙服务
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            ble.BLE_SetLastError(-15); //蓝牙适配器不可用, 通过 SOF_GetLastError() 查看
            return 5;
        }
        if (!mBluetoothAdapter.isEnabled()){
            ble.BLE_SetLastError(-16); //蓝牙未开启, 通过 SOF_GetLastError() 查看
            return 6;
        }
        //蓝牙状态OK
        if (listenerThread != null) {
            listenerThread.cancel(); //取消之前的监听
            listenerThread = null;   //缓存线程为空
        }
        //新建监听线程
        listenerThread = new LeListenerThread(mBluetoothAdapter, eventListener);
        // run() only starts the LE scan and returns. Callbacks keep arriving after the thread
        // ends, until cancel() stops the scan.
        listenerThread.start();
        return 0;
    }

    /**
     * 取消设备监听
     */
    public static int SOF_CancelWaitForDevEvent() {
        // When no listener is active this does nothing and returns 0.
        if (listenerThread != null) {
            listenerThread.cancel(); //停止监听扫描
            listenerThread = null;
        }
        return 0;
    }

    /**
     * 快速扫描内部类
     */
    private static class QuickLeScanCallback implements BluetoothAdapter.LeScanCallback {

        /**
         * true only when built with a target; name is read only in that mode.
         */
        private boolean quick; //是否是快速模式
        private String name;   //快速模式下要查找的设备

        /**
         * With quick false the null name is never read, because onLeScan checks quick first.
         */
        public QuickLeScanCallback(){
            this.quick = false;
        }

        public QuickLeScanCallback(String s){
            this.quick = true;
            this.name = s;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
            // Logs the name and MAC of each advertisement the adapter reports.
            LogUtil.d(TAG, "name: " + device.getName() + " mac: " + device.getAddress());
            String devName = device.getName();
            // A device without a name is stored under its MAC, so it still gets a key.
            if(TextUtils.isEmpty(devName)){
                devName = device.getAddress();
            }
            // The first device seen under a key stays. If two devices advertise the same name, the
            // second is never stored, although its address can still trigger the notify below.
            if(!devices.containsKey(devName)){
                devices.put(devName, device);
            }
            // The target may be the stored key or the raw address, so a named device can still be
            // found by its MAC.
            if(quick && (name.equals(devName) || name.equals(device.getAddress()))){ //快速模式, 快速通知
                // notifyAll has to be called while holding the lock. Repeated advertisements can
                // notify again, and that has no effect once the waiter has left.
                synchronized (quickScan_lock){
                    quickScan_lock.notifyAll();
                }
            }
        }

    };

    /**
     * 蓝牙监听线程
     */
    static class LeListenerThread extends Thread {

        /**
         * Shadows the outer TAG, so log lines from this class carry the thread class name.
         */
        static final String TAG = LeListenerThread.class.getSimpleName();
        BluetoothAdapter adapter;
        ScanCallBack callBack;

        public LeListenerThread(BluetoothAdapter adapter, ScanCallBack eventListener){
            this.adapter  = adapter;
            this.callBack = eventListener;
        }

        @Override
        public void run() {
            // Registers leScan, the same instance that cancel() passes when it stops the scan.
            adapter.startLeScan(leScan);
        }

        public void cancel(){
            LogUtil.d(TAG, "cancel");
            // Can be called from any thread; it stops the scan that run() started on this adapter.
            this.adapter.stopLeScan(leScan);
        }

        private BluetoothAdapter.LeScanCallback leScan = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                LogUtil.w(TAG, "onLeScan BluetoothDevice: " + device.getName());
                String name = device.getName();
                if(TextUtils.isEmpty(name)){
                    name = device.getAddress();
                }
                // The callback fires only for keys not yet in devices, and onReceive gets 0 as its
                // second argument, not the rssi.
                if(!devices.containsKey(name)){
                    devices.put(name, device);
                    callBack.onReceive(name, 0); //新设备才通知
                }
            }
        };

    }

}
