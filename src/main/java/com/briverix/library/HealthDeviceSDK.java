/*
 * A process-wide singleton holds the application context and the Bluetooth adapter, and owns at
 * most one LE scan controller and one classic (SPP) scan controller. Each controller is created on
 * first use and registered once as an Observer. The setBluetooth* methods take Bluetooth events
 * in: state changes are broadcast to the registered controllers, found devices go to the SPP
 * controller, and bond and pairing events go to static methods of SppBluetoothDeviceController.
 * init must run before the other calls, since the context and adapter stay null until then.
 */
package com.briverix.library;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.briverix.library.callback.LiteBluetoothScanCallback;
import com.briverix.library.callback.SppBluetoothScanCallback;
import com.briverix.library.connect.LiteBluetoothScanController;
import com.briverix.library.connect.SppBluetoothDeviceController;
import com.briverix.library.connect.SppBluetoothScanController;
import com.briverix.library.receiver.BluetoothReceiver;

import java.util.Observable;

/**
 * <b>HealthDeviceSDK class</b><br/><br/>
 *
 * {@link HealthDeviceSDK}主类提供了运行于Android系统的设备连接和数据交互的方法。
 *
 */
public class HealthDeviceSDK extends Observable{

    /**
     * Set by init and null before it, so isBluetoothSupported and getApplication depend on init
     * having run.
     */
    private Context context;
    /**
     * Assigned only when the LE feature check passes in init; otherwise it keeps its earlier
     * value, which is null if init never took that branch.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created lazily by the first startLeScan and kept for the singleton's lifetime.
     */
    private LiteBluetoothScanController leScanController;
    /**
     * Created by whichever runs first, startSppScan or setBluetoothDeviceFount, and then shared by
     * both.
     */
    private SppBluetoothScanController sppScanController;

    /**
     * The JVM builds INSTANCE only when getInstance first touches LazyHolder, and class
     * initialization makes that creation thread-safe without explicit locking.
     */
    private static class LazyHolder {
        private static final HealthDeviceSDK INSTANCE = new HealthDeviceSDK();
    }

    private HealthDeviceSDK() {}

    public static HealthDeviceSDK getInstance() {
        return LazyHolder.INSTANCE;
    }


    /**
     * 初始化SDK并获取本机的蓝牙适配器。
     */
    public void init(Application application) {
        // A receiver is registered only when a different Application is passed, so repeating init
        // with the same application adds no second receiver; on the first call context is null, so
        // it registers.
        if (context != application) {
            application.registerReceiver(new BluetoothReceiver(), BluetoothReceiver.getIntentFilter());
        }
        // Assigned before the check below, because isBluetoothSupported reads the package manager
        // from this context.
        context = application;
        // On API 18 or later with the LE feature, the adapter comes from the BluetoothManager
        // system service; otherwise the default adapter is used.
        if (isBluetoothSupported()) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }else{
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    public Context getApplication() {
        return context;
    }

    /**
     * 判断该手机是否支持蓝牙4.0协议
     */
    public boolean isBluetoothSupported() {
        //判断Android系统是否支持蓝牙4.0协议
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 获得本机的蓝牙管理类.
     * @return BluetoothManager
     */
    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }


    /**
     * 获取当前手机蓝牙适配器
     * @return BluetoothAdapter
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * 判断蓝牙是否已打开。
     */
    public boolean isBluetoothEnabled() {
        // Requires init to have set the adapter first.
        return getBluetoothAdapter().isEnabled();
    }


    public void setBluetoothState() {
        // Observable ignores notifyObservers unless setChanged was called first; each registered
        // controller's update then runs with a null argument.
        setChanged();
        notifyObservers();
    }

    public void setBluetoothDeviceFount(BluetoothDevice device) {
        // Null devices are dropped; a device found before any startSppScan still creates and
        // registers the SPP controller so it is not lost.
        if (device != null) {
            if (sppScanController == null) {
                sppScanController = new SppBluetoothScanController();
                addObserver(sppScanController);
            }
            sppScanController.onScan(device);
        }
    }

    public void setBluetoothBondState(BluetoothDevice device) {
        // Delegates to a static method and touches no state held here.
        SppBluetoothDeviceController.setBluetoothBondState(device);
    }

    public void setBluetoothPairingRequest(BluetoothDevice device) {
        SppBluetoothDeviceController.setBluetoothPairingRequest(device);
    }

    /**
     * 获得当前蓝牙状态，即{@link BluetoothAdapter#getState()}的返回值。
     *
     * @return int
     */
    public int getBluetoothState() {
        // Returns BluetoothAdapter constants such as STATE_ON or STATE_OFF.
        return bluetoothAdapter.getState();
    }

    /**
     * 判断当前蓝牙的状态，未打开时打开.
     */
    public void enableBluetoothIfDisabled(){
        if (!bluetoothAdapter.isEnabled()) {
            // BluetoothAdapter.enable starts the change asynchronously, so isEnabled can still be
            // false right after this returns.
            bluetoothAdapter.enable();
        }
    }

    /**
     * 开始LE广播扫瞄bluetooth设备<br>
     *
     * @param clientCallback The callback function of the specified method of receiving data.
     */
    public void startLeScan(@NonNull Activity activity, @NonNull LiteBluetoothScanCallback clientCallback){
        // Registering only at creation keeps a single observer entry, so one state change reaches
        // the controller once.
        if (leScanController == null) {
            leScanController = new LiteBluetoothScanController();
            addObserver(leScanController);
        }
        leScanController.startLeScan(activity, clientCallback);
    }


    /**
     * 开始传统蓝牙广播扫瞄bluetooth设备<br>
     *
     * @param clientCallback The callback function of the specified method of receiving data.
     */
    public void startSppScan(@NonNull SppBluetoothScanCallback clientCallback){
        if (sppScanController == null) {
            sppScanController = new SppBluetoothScanController();
            addObserver(sppScanController);
        }

        sppScanController.startSppScan(clientCallback);
    }


    /**
     * 终止蓝牙协议扫瞄<br/>
     */
    public void stopScan() {
        // Before any scan both controllers are null and this does nothing.
        if (leScanController != null) {
            leScanController.stopScan();
        }
        if (sppScanController != null) {
            sppScanController.stopScan();
        }
    }

}
