/*
 * Manages one BLE GATT connection per key: connect, discover the configured service, turn on
 * notifications for the listed characteristics one at a time, then write commands to the write
 * characteristic. `state` moves from DISCONNECTED to CONNECTING in `connect`, to CONNECTED in
 * `onConnectionStateChange`, and to SERVICES_DISCOVERED once every notification has been handled.
 * It falls back to DISCONNECTED through `notifyDisconnectStart` or a failed attempt. A write made
 * before the link is ready is parked in `connectTask` and replayed after setup. A connect made
 * while the adapter is off is parked in `enableBluetoothTask` and replayed by `update` once the
 * adapter reports STATE_ON.
 */
package com.briverix.library.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.support.annotation.NonNull;
import android.util.Log;

import com.briverix.library.HealthDeviceSDK;
import com.briverix.library.callback.LiteBluetoothGattCallback;
import com.briverix.library.enumeration.BLUETOOTH_STATE;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * BLE设备连接控制器：连接、发现服务、打开通知、写入特征值
 */
@TargetApi(18)
public class LiteBluetoothDeviceController implements Observer {
    /**
     * Shared registry keyed by caller-chosen strings. `newInstance` returns the same controller
     * for the same key, so the UUIDs, device and callback set on it persist between calls.
     */
    private static HashMap<String, LiteBluetoothDeviceController> controllers = new HashMap<String, LiteBluetoothDeviceController>();
    /**
     * Descriptor that `enableNotification` writes with ENABLE_NOTIFICATION_VALUE to switch on
     * notifications for a characteristic.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "devicesdk";
    private HealthDeviceSDK fastBluetooth;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BLUETOOTH_STATE state;
    private LiteBluetoothGattCallback callback;
    private String UUID_SERVICE;
    private String UUID_WRITE;
    private String[] UUID_NOTIFICATIONS;
    /**
     * Index of the notification whose descriptor write is in flight; `onDescriptorWrite` reads it
     * to move on to the next one.
     */
    private int notificationIndex;
    /**
     * A write deferred until services are discovered. Only the latest deferred write is kept, and
     * `disconnect` or a failed connection attempt drops it.
     */
    private Runnable connectTask;
    /**
     * A retry of `connect` queued while the adapter is off. `connect` clears it first, so it runs
     * at most once per request.
     */
    private Runnable enableBluetoothTask;

    private LiteBluetoothDeviceController() {
        state = BLUETOOTH_STATE.STATE_DISCONNECTED;
        fastBluetooth = HealthDeviceSDK.getInstance();
    }

    /**
     * Creates the controller for a key on first use and stores it; later calls with that key
     * return the stored one.
     */
    public static LiteBluetoothDeviceController newInstance(@NonNull String key) {
        LiteBluetoothDeviceController controller = controllers.get(key);
        if (controller == null) {
            controller = new LiteBluetoothDeviceController();
            controllers.put(key, controller);
        }
        return controller;
    }

    /**
     * @param UUID_SERVICE 服务
     * @param UUID_WRITE   写入指令的特征值
     */
    public void setUuid(@NonNull String UUID_SERVICE, @NonNull String UUID_WRITE) {
        this.UUID_SERVICE = UUID_SERVICE;
        this.UUID_WRITE = UUID_WRITE;
    }

    /**
     * 需要打开通知的特征值
     */
    public void setNotificationUuid(String... UUID_NOTIFICATIONS) {
        this.UUID_NOTIFICATIONS = UUID_NOTIFICATIONS;
    }

    /**
     * Clears the callback before disconnecting, so `notifyDisconnectStart` finds it null and no
     * `onDisconnect` is delivered.
     */
    public void unbind() {
        device = null;
        callback = null;
        disconnect();
    }

    /**
     * Null arguments keep the stored device and callback, so `connect(null, null)` retries with
     * the last ones; `writeCharacteristic` relies on this. Returns false only for the three error
     * cases, and reports them only to the callback passed in this call. Returns true both when a
     * GATT connection starts and when it only asked for Bluetooth to be enabled.
     */
    public synchronized boolean connect(final BluetoothDevice device, final LiteBluetoothGattCallback callback) {
        enableBluetoothTask = null;
        if (device != null) {
            this.device = device;
        }
        if (callback != null) {
            this.callback = callback;
        }
        String error = null;
        if (this.device == null) {
            error = "连接失败:连接设备为空";
        } else if (state == BLUETOOTH_STATE.STATE_CONNECTING) {
            error = "连接失败:蓝牙连接中";
        } else if (isConnected()) {
            error = "连接失败:蓝牙已连接";
        }
        if (error != null) {
            if (callback != null) {
                callback.onConnectError(error);
            }
            return false;
        } else if (!fastBluetooth.isBluetoothEnabled()) {
            fastBluetooth.enableBluetoothIfDisabled();
            // Captures the original arguments; `update` runs this once the adapter is on.
            enableBluetoothTask = new Runnable() {
                @Override
                public void run() {
                    connect(device, callback);
                }
            };
        } else {
            state = BLUETOOTH_STATE.STATE_CONNECTING;
            Log.e(TAG, "准备连接");
            // autoConnect is false, and the returned gatt is stored so each callback can ignore
            // events from older connections.
            gatt = this.device.connectGatt(fastBluetooth.getApplication(), false, gattCallback);
        }
        return true;
    }

    /**
     * 断开连接
     */
    public synchronized void disconnect() {
        // Drops any pending write. The DISCONNECTED check makes repeated calls deliver
        // `onDisconnect` only once.
        connectTask = null;
        if (state != BLUETOOTH_STATE.STATE_DISCONNECTED) {
            notifyDisconnectStart();
        }
    }

    /**
     * 通知断开连接状态
     */
    private void notifyDisconnectStart() {
        // State is set and `gatt` is cleared before closing, so late events from the old
        // connection fail the `g != gatt` checks.
        state = BLUETOOTH_STATE.STATE_DISCONNECTED;
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        if (callback != null) {
            callback.onDisconnect();
        }
    }

    /**
     * 发送指令，如果未连接，先连接，连接好后再发送
     */
    public synchronized void writeCharacteristic(final byte[] data) {
        // Until services are discovered, this write replaces any queued one. A connect starts only
        // from DISCONNECTED; while CONNECTING or CONNECTED the write waits for
        // `enableNotification` to run it. The runnable clears `connectTask` before retrying.
        if (!isServiceDiscovered()) {
            connectTask = new Runnable() {
                @Override
                public void run() {
                    connectTask = null;
                    writeCharacteristic(data);
                }
            };
            if (state == BLUETOOTH_STATE.STATE_DISCONNECTED) {
                connect(device, callback);
            }
        } else {
            String error = null;
            // Errors found here are reported at once; a successful start is only confirmed later
            // through `onCharacteristicWrite`.
            BluetoothGattService service = gatt.getService(UUID.fromString(UUID_SERVICE));
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(UUID_WRITE));
            if (data == null) {
                error = "writeCharacteristic发生错误:data为空";
            } else if (characteristic == null) {
                error = "发送接口为空";
            } else {
                characteristic.setValue(data);
                // False means the platform did not start the write, for example while another GATT
                // operation is outstanding.
                if (!gatt.writeCharacteristic(characteristic)) {
                    error = "writeCharacteristic发生错误:写入失败";
                }
            }
            if (error != null && callback != null) {
                callback.onCharacteristicWriteError(error, data);
            }
        }
    }

    public boolean isConnected() {
        return state == BLUETOOTH_STATE.STATE_CONNECTED
                || state == BLUETOOTH_STATE.STATE_SERVICES_DISCOVERED;
    }

    public boolean isServiceDiscovered() {
        return state == BLUETOOTH_STATE.STATE_SERVICES_DISCOVERED;
    }

    /**
     * 依次打开各特征值的通知，全部打开后通知连接成功
     */
    private void enableNotification(int index) {
        // Only one GATT operation may be outstanding, so descriptors are written one at a time and
        // each success waits for `onDescriptorWrite`. A missing characteristic or descriptor, or a
        // write that fails to start, skips straight to the next index. For example, with three
        // UUIDs where the second has no descriptor: 0 writes, the callback moves to 1, which skips
        // to 2, which writes, and the callback moves to 3, which finishes.
        notificationIndex = index;
        if (UUID_NOTIFICATIONS != null && index < UUID_NOTIFICATIONS.length) {
            BluetoothGattService service = gatt.getService(UUID.fromString(UUID_SERVICE));
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(UUID_NOTIFICATIONS[index]));
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (gatt.writeDescriptor(descriptor)) {
                        return; // 等待onDescriptorWrite
                    }
                }
            }
            enableNotification(index + 1);
        } else {
            // The state must be set before `connectTask` runs; otherwise the replayed write would
            // see services as undiscovered and queue itself again.
            state = BLUETOOTH_STATE.STATE_SERVICES_DISCOVERED;
            if (callback != null) {
                callback.connection(gatt);
            }
            if (connectTask != null) {
                connectTask.run();
            }
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (LiteBluetoothDeviceController.this) {
                // Ignores events from a connection that was replaced or closed.
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    state = BLUETOOTH_STATE.STATE_CONNECTED;
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect while still CONNECTING means the attempt failed. It is reported
                    // as `onConnectError`, not `onDisconnect`, and the pending write is dropped.
                    if (state == BLUETOOTH_STATE.STATE_CONNECTING) {
                        state = BLUETOOTH_STATE.STATE_DISCONNECTED;
                        gatt = null;
                        g.close();
                        connectTask = null;
                        if (callback != null) {
                            callback.onConnectError("连接失败");
                        }
                    } else {
                        notifyDisconnectStart();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (LiteBluetoothDeviceController.this) {
                if (g != gatt) {
                    return;
                }
                // Setup continues only if discovery succeeded and the configured service exists.
                if (status == BluetoothGatt.GATT_SUCCESS && g.getService(UUID.fromString(UUID_SERVICE)) != null) {
                    enableNotification(0);
                } else {
                    if (callback != null) {
                        callback.onServicesDiscoveredError("未找到服务 " + UUID_SERVICE);
                    }
                    // The error callback is followed by `onDisconnect`, because the state is
                    // CONNECTED here.
                    disconnect();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (LiteBluetoothDeviceController.this) {
                // Continues the notification chain, whatever the status, only during setup; after
                // SERVICES_DISCOVERED, descriptor writes do not advance anything.
                if (g == gatt && state == BLUETOOTH_STATE.STATE_CONNECTED) {
                    enableNotification(notificationIndex + 1);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Not synchronized: the callback is read once into a local, so a concurrent `unbind`
            // cannot null it between the check and the call.
            LiteBluetoothGattCallback c = callback;
            if (g != gatt || c == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                c.onCharacteristicWrite(characteristic.getValue());
            } else {
                c.onCharacteristicWriteError("writeCharacteristic发生错误:" + status, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            LiteBluetoothGattCallback c = callback;
            if (g == gatt && c != null) {
                // Passes the characteristic UUID as a string along with its current value.
                c.onCharacteristicChanged(characteristic.getUuid().toString(), characteristic.getValue());
            }
        }
    };

    @Override
    public void update(Observable observable, Object state) {
        // The Observable arguments are ignored; the adapter state is read from the SDK, and the
        // queued connect runs only once the adapter is fully on.
        if (enableBluetoothTask != null && fastBluetooth.getBluetoothState() == BluetoothAdapter.STATE_ON) {
            enableBluetoothTask.run();
        }
    }
}
