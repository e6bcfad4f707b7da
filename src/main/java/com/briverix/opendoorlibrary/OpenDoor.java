/*
 * Offers a static entry point for unlocking a door over Bluetooth LE. init builds one shared
 * instance holding the context, the system Bluetooth adapter, a device manager and a door
 * controller, and the static calls forward to those two helpers. The helpers are given the
 * instance itself, so they can report results through notifyAction, record progress through
 * setBluetoothState and reach the main thread through the shared Handler. Results reach the app
 * only as integer codes passed to the registered listener. init must run before the other static
 * calls, since each of them reads sInstance.
 */
package com.briverix.opendoorlibrary;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.briverix.opendoorlibrary.bluetooth.impl.BluetoothDeviceManager;
import com.briverix.opendoorlibrary.bluetooth.impl.BluetoothDoorController;
import com.briverix.opendoorlibrary.bluetooth.DeviceManager;
import com.briverix.opendoorlibrary.bluetooth.DoorController;
import com.briverix.opendoorlibrary.listener.OnBluetoothListener;
import com.briverix.opendoorlibrary.util.Logger;

public class OpenDoor {

    /**
     * Failure codes are small positive integers that stay below 1 << 16, so they never overlap the
     * success codes below.
     */
    public static final int FAILED_NONSUPPORT_FEATURE_BLUETOOTH_LE = 1, FAILED_BLUETOOTH_IS_NOT_ENABLE = 2, FAILED_SCAN_IS_SCANNING = 3, FAILED_NO_DEVICE = 4, FAILED_IS_CONNECTING = 5,
                                        FAILED_IS_CONNECTED = 6, FAILED_DATA_IS_NULL = 8, FAILED_DATA_INSUFFICIENT_LENGTH = 9, FAILED_TIMEOUT = 17, FAILED_SCAN = 18, FAILED_SCAN_START = 19;
    /**
     * Success codes set bit 16 and keep a small index in the low bits: SUCCESS_SCAN is 65536 | 1 =
     * 65537 and SUCCESS_SEND is 65539, so a listener can tell success from failure by testing that
     * bit.
     */
    public static final int SUCCESS_SCAN = 1 << 16 | 1, SUCCESS_DISCONNECT = 1 << 16 | 2, SUCCESS_SEND = 1 << 16 | 3;

    /**
     * Holds the one instance created by init and stays null until init runs.
     */
    private static OpenDoor sInstance; // 单例模式

    /**
     * 全局Context，在OpenDoor初始化过程中进行初始化，如果未初始化，则会抛出NullPointerException
     */
    public Context context;
    /**
     * 蓝牙适配器，在OpenDoor初始化过程中进行初始化，如果未初始化，则会抛出NullPointerException
     */
    public BluetoothAdapter adapter;
    /**
     * 蓝牙管理器，在OpenDoor初始化过程中进行初始化，如果未初始化，则会抛出NullPointerException
     */
    private BluetoothManager bluetoothManager;
    /**
     * 蓝牙监听器
     */
    private OnBluetoothListener listener;
    /**
     * 蓝牙状态
     */
    private BLUETOOTH_STATE bluetoothState = BLUETOOTH_STATE.STATE_DISCONNECTED;

    /**
     * 日志控制器对象，需初始化
     */
    private Logger logger;
    /**
     * 蓝牙设备管理类，在OpenDoor初始化过程中进行初始化，如果未初始化，则会抛出NullPointerException
     */
    private DeviceManager deviceManager;
    /**
     * 蓝牙控制
     */
    private DoorController controller;

    /**
     * 主线程Handler
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private OpenDoor() {

    }

    public static void enableDebug(boolean debug) {
        Logger.enabled = debug;
    }

    /**
     * Double-checked locking builds the instance only on the first call; later calls return at
     * once and ignore their context. The context, manager and adapter fields are filled before the
     * device manager and controller are constructed from the instance.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            synchronized (OpenDoor.class) {
                if (sInstance == null) {
                    sInstance = new OpenDoor();
                    sInstance.context = context;
                    sInstance.bluetoothManager = (BluetoothManager) (context.getSystemService(Context.BLUETOOTH_SERVICE));
                    // BluetoothManager.getAdapter returns null on hardware without Bluetooth, and
                    // isBluetoothLeSupported checks for that case.
                    sInstance.adapter = sInstance.bluetoothManager.getAdapter();
                    sInstance.deviceManager = new BluetoothDeviceManager(sInstance);
                    sInstance.controller = new BluetoothDoorController(sInstance);
                    sInstance.logger = Logger.getLogger("");
                }
            }
        }
    }

    /**
     * 设置监听动作
     *
     * @param l 监听器
     */
    public static void setListener(OnBluetoothListener l) {
        // Like the other static calls that lack a null check, this throws NullPointerException if
        // init has not run.
        sInstance.listener = l;
    }

    /**
     * 停止扫描
     */
    public static void stopScan() {

        sInstance.deviceManager.stopScan();

    }

    /**
     * 无需连接的获取操作，未初始化时抛出NullPointerException
     */
    public static void getWithoutConnect() {
        if (sInstance == null) throw new NullPointerException("OpenDoor没有初始化");
        sInstance.deviceManager.getWithoutConnect();
    }

    /**
     * 断开连接
     */
    public static void disconnect(){
        sInstance.controller.disconnect();
    }

    /**
     * 返回扫描设备的mac地址
     *
     * @return mac地址
     */
    public static String getAddress() {

        return sInstance.deviceManager.getAddress();

    }

    /**
     * 返回日志对象
     *
     * @return 日志对象
     */
    public static Logger getLogger() {

        return sInstance.logger;

    }

    /**
     * 返回当前设备地址对应的蓝牙设备
     *
     * @return 蓝牙设备
     */
    public BluetoothDevice getDevice() {
        // Resolves the device manager's stored address to a device;
        // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException when the address is not
        // a valid MAC string.
        return adapter.getRemoteDevice(deviceManager.getDeviceAddress());
    }

    /**
     * Result codes reach the app through this method, and they are dropped when no listener is
     * set.
     */
    public void notifyAction(int action) {
        if (listener != null) listener.bluetoothAction(action);
    }

    public void setBluetoothState(BLUETOOTH_STATE bluetoothState) {
        this.bluetoothState = bluetoothState;
    }

    /**
     * On the main looper r runs synchronously, before this method returns; from any other thread
     * it is queued and runs later.
     */
    public void runOnMainThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Always queues, even on the main thread; removeFromMainThread with the same Runnable instance
     * cancels it while it is still pending.
     */
    public void runOnMainThreadDelayed(Runnable r, long delayTime) {
        mainHandler.postDelayed(r, delayTime);
    }

    public void removeFromMainThread(Runnable r) {
        mainHandler.removeCallbacks(r);
    }

    /**
     * 判断是否是Android4.3及以上,并且是否拥有蓝牙4.0功能的手机
     */
    @TargetApi(value = 18)
    public boolean isBluetoothLeSupported() {
        // The checks short-circuit in order, so a null adapter gives false instead of an
        // exception, and the package manager is queried only on API 18 or later.
        return Build.VERSION.SDK_INT >= 18 && adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 检测设备蓝牙否打开
     */
    public boolean isBluetoothEnabled() {
        // Throws NullPointerException when the adapter is null, so isBluetoothLeSupported has to
        // be checked first on devices without Bluetooth.
        return adapter.isEnabled();
    }

    /**
     * 返回蓝牙状态
     *
     * @return 蓝牙状态
     */
    public BLUETOOTH_STATE getBluetoothState() {
        return bluetoothState;
    }

    /**
     * 是否正在扫描
     */
    public boolean isScanning() {
        return bluetoothState == BLUETOOTH_STATE.STATE_SCANNING;
    }

    public boolean isConnecting() {
        return bluetoothState == BLUETOOTH_STATE.STATE_CONNECTING;
    }

    public boolean isConnected() {
        // Both connected states count, so this stays true after service discovery has finished.
        return bluetoothState == BLUETOOTH_STATE.STATE_CONNECTED || bluetoothState == BLUETOOTH_STATE.STATE_SERVICES_DISCOVERED;
    }

    public boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public OnBluetoothListener getListener() {
        return listener;
    }

    /**
     * 开锁功能,此方法供调用
     *
     * @param data 数据
     */
    public static void open(String data) {
        // When the device manager reports no device, FAILED_NO_DEVICE goes to the listener and the
        // controller is not called.
        if (!sInstance.deviceManager.hasDevice()) {
            sInstance.notifyAction(FAILED_NO_DEVICE);
        } else {
            sInstance.controller.open(data);
        }
    }

    /**
     * 当前的蓝牙接入状态
     */
    public enum BLUETOOTH_STATE {
        /** 蓝牙没有连接 */ STATE_DISCONNECTED,
        /** 蓝牙正在扫描 */ STATE_SCANNING,
        /** 蓝牙正在连接 */ STATE_CONNECTING,
        /** 蓝牙已经连接 */ STATE_CONNECTED,
        /** 蓝牙连接正常，服务搜索完成 */ STATE_SERVICES_DISCOVERED;
    }

}
