/*
 * Runs a time-limited Bluetooth Classic discovery and passes devices to an
 * SppBluetoothScanCallback. startSppScan first reports every bonded device through onScanBound.
 * Then scan() starts adapter discovery and schedules stopScan after callback.timeout. Discovered
 * devices reach this class only through the public onScan, which filters them by MAC and by a list
 * of names. As an observer of the SDK singleton, the controller resumes a start deferred while
 * Bluetooth was off and stops the scan when the adapter turns off.
 */
package com.briverix.library.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.briverix.library.HealthDeviceSDK;
import com.briverix.library.callback.SppBluetoothScanCallback;
import com.briverix.library.enumeration.BLUETOOTH_STATE;

import java.util.Observable;
import java.util.Observer;
import java.util.Set;

@TargetApi(18)
public class SppBluetoothScanController implements Observer {
    private SppBluetoothScanCallback callback;
    private HealthDeviceSDK fastBluetooth;
    private Handler handler;
    /**
     * Starts as null, so the first start is accepted and stopScan still runs its stop path.
     */
    private BLUETOOTH_STATE state;
    private Runnable enableBluetoothTask;

    public SppBluetoothScanController() {
        fastBluetooth = HealthDeviceSDK.getInstance();
        handler = new Handler();
    }

    /**
     * 开始SPP搜索
     */
    public void startSppScan(@NonNull final SppBluetoothScanCallback callback) {
        fastBluetooth.addObserver(this);
        enableBluetoothTask = null;
        this.callback = callback;
        if (state == BLUETOOTH_STATE.STATE_SCANNING) {// 正在扫描
            onError("搜索中");
            return;
        }
        else if (!fastBluetooth.isBluetoothEnabled()) {// 检测是否打开蓝牙
            onError("蓝牙未开启");
            fastBluetooth.enableBluetoothIfDisabled();
            // The replay waits for update to see STATE_ON and then a further 2 s before
            // restarting.
            enableBluetoothTask = new Runnable() {
                @Override
                public void run() {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startSppScan(callback);
                        }
                    }, 2000);
                }
            };
            return;
        }
        // Bonded devices are reported unfiltered, before discovery starts and before onScanStart.
        Set<BluetoothDevice> devices = fastBluetooth.getBluetoothAdapter().getBondedDevices();
        if (devices != null && devices.size() > 0) {
            for (BluetoothDevice device : devices) {
                callback.onScanBound(device);
            }
        }
        scan();
    }

    /**
     * 开始搜索
     */
    private boolean scan() {
        boolean suc = fastBluetooth.getBluetoothAdapter().startDiscovery();// 扫描
        if (suc) {
            state = BLUETOOTH_STATE.STATE_SCANNING;
            notifyScanStarted();
        } else {
            // After a failed start, discovery is cancelled and retried every second. State is
            // already STATE_SCANNING, so new starts are rejected and stopScan can end the retries.
            fastBluetooth.getBluetoothAdapter().cancelDiscovery();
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
        // Clears queued retry and restart tasks so only one timeout is armed, e.g. a timeout of
        // 12000 ends discovery after 12 s.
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
            fastBluetooth.getBluetoothAdapter().cancelDiscovery();
            state = BLUETOOTH_STATE.STATE_SCAN_FINISH;
            onScanStop();
        }
    }

    /**
     * 状态通知
     */
    private void onScanStart() {
        // Stops observing the adapter once discovery starts, so a later STATE_OFF does not call
        // stopScan; the next startSppScan registers again.
        fastBluetooth.deleteObserver(this);
        if (callback != null) {
            callback.onScanStart();
        }
    }

    /**
     * 状态通知
     */
    public void onScan(BluetoothDevice device) {
        String deviceName = device.getName();
        if (callback != null) {
            try {
                // Both filters must pass. A null or blank mac accepts any address; otherwise mac
                // must contain the address as a substring, so a string holding several addresses
                // matches any of them.
                if ((callback.mac == null || callback.mac.trim().equals("") || callback.mac.contains(device.getAddress()))
                        && (callback.names == null || callback.names.length == 0 || isContain(deviceName))) {
                    callback.onScan(device);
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
        // Returns true on the first non-empty entry that the name contains, e.g. names {"SPP",
        // "HC"} match "HC-05"; a null device name never matches.
        for (String name : callback.names) {
            if (name != null && name.length() > 0 && deviceName != null)
                if (deviceName.contains(name)) {
                    isContain = true;
                    break;
                }
        }
        return isContain;
    }

    @Override
    public void update(Observable observable, Object state) {
        // A deferred start resumes only while the controller is still registered, which means
        // before discovery has started.
        if (fastBluetooth.getBluetoothState() == BluetoothAdapter.STATE_ON) {
            if (enableBluetoothTask != null) {
                enableBluetoothTask.run();
            }
        } else if (fastBluetooth.getBluetoothState() == BluetoothAdapter.STATE_OFF) {
            stopScan();
        }
    }
}
