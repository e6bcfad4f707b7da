/*
 * Runs a time-limited BLE scan and passes matching results to a LiteBluetoothScanCallback.
 * startLeScan checks the scan state, adapter support and whether Bluetooth is on, and asks for
 * coarse location on API 23 and up. It then calls scan(), which starts the adapter's LE scan with
 * this object as the LeScanCallback. A successful start schedules stopScan after callback.timeout
 * on the shared handler, and a failed start is retried every second. The controller also observes
 * the SDK singleton: when the adapter turns on it replays a deferred start, and when the adapter
 * turns off it stops the scan.
 */
package com.briverix.library.connect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.briverix.library.HealthDeviceSDK;
import com.briverix.library.callback.LiteBluetoothScanCallback;
import com.briverix.library.enumeration.BLUETOOTH_STATE;
import com.briverix.library.permissions.FastPermissions;
import com.briverix.library.permissions.PermissionsResultAction;
import com.briverix.library.util.Handler_Bluetooth;

import java.util.Observable;
import java.util.Observer;

/**
 * 蓝牙搜索控制器
 */
@TargetApi(18)
public class LiteBluetoothScanController implements BluetoothAdapter.LeScanCallback, Observer {
    private LiteBluetoothScanCallback callback;
    private HealthDeviceSDK fastBluetooth;
    /**
     * Static, so each new controller's constructor reassigns the same field from
     * FastPermissions.getInstance().
     */
    private static FastPermissions fastPermissions;
    /**
     * Created in the constructor, so it is bound to the Looper of the constructing thread; the
     * timeout, retry and deferred-start runnables all run there, and removeHandlerMsg clears every
     * one of them.
     */
    private Handler handler;
    /**
     * Starts as null, so the first startLeScan is not rejected as already scanning, and stopScan
     * on a fresh controller still runs its stop path because null is not STATE_SCAN_FINISH.
     */
    private BLUETOOTH_STATE state;
    private Runnable enableBluetoothTask;
    private static final String TAG = "devicesdk";

    public LiteBluetoothScanController() {
        fastBluetooth = HealthDeviceSDK.getInstance();
        fastPermissions = FastPermissions.getInstance();
        handler = new Handler();
    }

    /**
     * 开始BLE搜索
     */
    public void startLeScan(@NonNull final Activity activity, @NonNull final LiteBluetoothScanCallback callback) {
        // Registers for adapter state changes before any check, so update can resume a start that
        // was deferred while Bluetooth was off.
        fastBluetooth.addObserver(this);
        // Drops any earlier deferred start so it cannot fire after this newer call.
        enableBluetoothTask = null;
        this.callback = callback;
        // Both a running scan and a pending one-second retry leave state at STATE_SCANNING, so
        // each of them rejects a new start here.
        if (state == BLUETOOTH_STATE.STATE_SCANNING) {// 正在扫描
            onError("搜索中");
            return;
        } else if (!fastBluetooth.isBluetoothSupported()) {// 是否支持
            onError("不支持蓝牙4.0");
            return;
        } else if (!fastBluetooth.isBluetoothEnabled()) {// 检测蓝牙未开启
            onError("蓝牙未开启");
            fastBluetooth.enableBluetoothIfDisabled();
            // The closure captures the same activity and callback, so the replay repeats every
            // check, including the permission step.
            enableBluetoothTask = new Runnable() {
                @Override
                public void run() {
                    startLeScan(activity, callback);
                }
            };
            return;
        }
        // Runtime permissions only exist from API 23, so older versions scan directly.
        if (Build.VERSION.SDK_INT < 23) {
            scan();
        } else {
            if (!fastPermissions.hasPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // On denial or never-ask-again no scan starts and state is left unchanged.
                fastPermissions.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionsResultAction() {
                    @Override
                    public void onGranted(String permission) {
                        scan();
                    }

                    @Override
                    public void onDenied(String permission) {
                        callback.onPermissionsDenied();
                    }

                    @Override
                    public void onNeverAskAgain(String permission) {
                        callback.onPermissionsNeverAskAgain();
                    }
                });
            } else {
                scan();
            }
        }
    }

    /**
     * 开始搜索
     */
    private boolean scan() {
        // Results arrive in onLeScan because this controller is passed as the LeScanCallback.
        boolean suc = fastBluetooth.getBluetoothAdapter().startLeScan(LiteBluetoothScanController.this);// 扫描
        if (suc) {
            state = BLUETOOTH_STATE.STATE_SCANNING;
            notifyScanStarted();
        } else {
            // Stops any partial scan, then retries once a second until startLeScan succeeds or
            // stopScan clears the handler.
            fastBluetooth.getBluetoothAdapter().stopLeScan(LiteBluetoothScanController.this);
            // 稍后重试，重试期间算作搜索中，stopScan 可以终止
            state = BLUETOOTH_STATE.STATE_SCANNING;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scan();
                }
            }, 1000);
        }
        return suc;
    }

    /**
     * 通知搜索开始
     */
    private void notifyScanStarted() {
        onScanStart();
        // Clears all queued handler work, including retry and deferred-start tasks, so only one
        // timeout is armed. For example, a timeout of 10000 stops the scan 10 s after it starts.
        removeHandlerMsg();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, callback.timeout);
    }

    /**
     * 停止搜索
     */
    public void stopScan() {
        // The guard makes repeated calls report onSanStop only once per scan.
        if (state != BLUETOOTH_STATE.STATE_SCAN_FINISH) {
            removeHandlerMsg();
            fastBluetooth.getBluetoothAdapter().stopLeScan(LiteBluetoothScanController.this);
            state = BLUETOOTH_STATE.STATE_SCAN_FINISH;
            onScanStop();
        }
    }

    private void onScanStart() {
        if (callback != null) {
            callback.onScanStart();
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Falls back to the name in the advertisement record when the system reports no name.
        String deviceName = device.getName();
        if (deviceName == null) {
            deviceName = Handler_Bluetooth.parseAdertisedData(scanRecord).getName();
        }
        Log.e(TAG, "设备名称：" + deviceName);
        if (callback != null) {
            try {
                // A null callback.name accepts every device; otherwise the device name must
                // contain it, e.g. name "BP" matches "BP-1234". Exceptions from the callback are
                // swallowed so scanning continues.
                if (callback.name == null || isContain(deviceName)) {
                    callback.onLeScan(device, rssi, scanRecord);
                }
            } catch (Exception ex) {
            }
        }
    }

    private void onScanStop() {
        if (callback != null) {
            callback.onSanStop();
        }
    }

    private void onError(String error) {
        if (callback != null) {
            callback.onScanError(error);
        }
    }

    private void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    private void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    private void removeCallbacksAndMessages(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    private void removeHandlerMsg() {
        removeCallbacksAndMessages(null);
    }

    private boolean isContain(String deviceName) {
        boolean isContain = false;
        if (deviceName != null && deviceName.contains(callback.name))
            isContain = true;
        return isContain;
    }

    @Override
    public void update(Observable observable, Object state) {
        // Waits 3 s before replaying the deferred start. The task is read only when the delay
        // ends, so a newer startLeScan that cleared it cancels the replay.
        if (fastBluetooth.getBluetoothState() == BluetoothAdapter.STATE_ON) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (enableBluetoothTask != null) {
                        enableBluetoothTask.run();
                    }
                }
            }, 3000);
        } else if (fastBluetooth.getBluetoothState() == BluetoothAdapter.STATE_OFF) {
            // An adapter turning off ends the scan and reports onSanStop.
            stopScan();
        }
    }
}
