/*
 * Manages a Bluetooth Classic RFCOMM (SPP) connection, with one controller per key, and reports
 * connect, read, write and disconnect events to an SppBluetoothGattCallback. The static bond and
 * pairing hooks find the cached controller whose device address matches. connect turns Bluetooth
 * on or starts bonding as needed. Once the device is bonded, notifyConnectStart opens the socket
 * on a worker thread, and connection() starts a reader thread that loops while state is
 * STATE_CONNECTED. writeCharacteristic sends bytes on the output stream, and first connects and
 * retries if the link is down. setUuid is needed before connecting because the socket is built
 * from UUID_SERVICE.
 */
package com.briverix.library.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.briverix.library.HealthDeviceSDK;
import com.briverix.library.callback.SppBluetoothGattCallback;
import com.briverix.library.enumeration.BLUETOOTH_STATE;
import com.briverix.library.util.Handler_BluetoothSpp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public class SppBluetoothDeviceController extends Observable implements Observer {
    /**
     * A static registry shared by all callers; nothing here removes entries, so a key returns the
     * same controller, with its device and callback, on every call.
     */
    private static HashMap<String, SppBluetoothDeviceController> controllers = new HashMap<String, SppBluetoothDeviceController>();
    private HealthDeviceSDK fastBluetooth;
    private BluetoothDevice device;
    private BLUETOOTH_STATE state;
    private SppBluetoothGattCallback callback;
    private Handler handler;
    /**
     * An empty pin means no PIN is supplied when a pairing request arrives.
     */
    private String pin = "";
    private static final String TAG = "devicesdk";
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket btSocket;
    private BluetoothSocket tmp;
    private String UUID_SERVICE;
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    /**
     * Set by writeCharacteristic while disconnected. connection() runs it after a successful
     * connect, and it re-posts the write one second later.
     */
    private Runnable connectTask;
    /**
     * A deferred connect or write, run by update once the adapter reports STATE_ON.
     */
    private Runnable enableBluetoothTask;

    private SppBluetoothDeviceController() {
        state = BLUETOOTH_STATE.STATE_DISCONNECTED;
        UUID_SERVICE = null;
        serverSocket = null;
        btSocket = null;
        tmp = null;
        fastBluetooth = HealthDeviceSDK.getInstance();
        // The handler is bound to the constructing thread's Looper, so delayed writes run on that
        // thread.
        handler = new Handler();
    }

    /**
     * Creates and stores a controller the first time a key is seen; later calls return that same
     * instance.
     */
    public static SppBluetoothDeviceController newInstance(@NonNull String key) {
        SppBluetoothDeviceController controller = controllers.get(key);
        if (controller == null) {
            controller = new SppBluetoothDeviceController();
            controllers.put(key, controller);
        }
        return controller;
    }

    /**
     * Called with a device whose bond state changed; only the first controller with the same
     * address reacts. BOND_BONDED opens the socket unless already connected, which completes the
     * path that connect began with createBond. BOND_NONE tears the connection down.
     */
    public static void setBluetoothBondState(BluetoothDevice device) {
        if (device != null && controllers != null && controllers.size() > 0) {
            for (SppBluetoothDeviceController controller : controllers.values()) {
                if (controller.getDevice() != null) {
                    if (controller.getDevice().getAddress().equals(device.getAddress())) {
                        switch (device.getBondState()) {
                            case BluetoothDevice.BOND_BONDING:
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                if (controller.getConnectionState() != BLUETOOTH_STATE.STATE_CONNECTED) {
                                    controller.notifyConnectStart();
                                }
                                break;
                            case BluetoothDevice.BOND_NONE:
                                controller.disconnect();
                                break;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * On a pairing request for a tracked device, supplies that controller's PIN when one was set.
     */
    public static void setBluetoothPairingRequest(BluetoothDevice device) {
        if (device != null && controllers != null && controllers.size() > 0) {
            for (SppBluetoothDeviceController controller : controllers.values()) {
                if (controller.getDevice() != null) {
                    if (controller.getDevice().getAddress().equals(device.getAddress())) {
                        if (controller.pin != null && !controller.pin.equals("")) {
                            Handler_BluetoothSpp.setPin(device, controller.pin);
                        }
                        break;
                    }
                }
            }
        }
    }

    public void setUuid(@NonNull String UUID_SERVICE) {
        this.UUID_SERVICE = UUID_SERVICE;
    }

    public void setPin(@NonNull String pin) {
        this.pin = pin;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BLUETOOTH_STATE getBluetoothState() {
        return state;
    }

    /**
     * Forgets the device as well as the callback, so a later connect needs a device argument or it
     * fails with the empty-device error.
     */
    public void unbind() {
        device = null;
        exit();
    }

    public void exit() {
        // The callback is cleared before disconnect, so this teardown delivers no onDisconnect.
        callback = null;
        disconnect();
    }

    /**
     * Null arguments keep the stored device and callback, which lets connect() reuse them. Returns
     * false only when an error is reported. True also covers enabling Bluetooth or starting to
     * bond, so true does not mean connected.
     */
    public synchronized boolean connect(final BluetoothDevice device, final SppBluetoothGattCallback callback) {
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
        } else if (state == BLUETOOTH_STATE.STATE_CONNECTED) {
            error = "连接失败:蓝牙已连接";
        }
        // The error goes only to the callback argument, so connect(device, null) reports nothing.
        if (error != null) {
            if (callback != null) {
                callback.onConnectError(error);
            }
            return false;
        } else if (!fastBluetooth.isBluetoothEnabled()) {
            fastBluetooth.enableBluetoothIfDisabled();
            enableBluetoothTask = new Runnable() {
                @Override
                public void run() {
                    connect(device, callback);
                }
            };
        } else {
            // State is set to connecting before bonding, so repeat calls are rejected while the
            // bond prompt is open; setBluetoothBondState later opens the socket.
            state = BLUETOOTH_STATE.STATE_CONNECTING;

            ////如果对方还没配对，就先弹出配对框
            if(this.device.getBondState()==BluetoothDevice.BOND_BONDED)
            {
                notifyConnectStart();
                Log.e(TAG,"已配对");
            }
            else {
                Handler_BluetoothSpp.createBond(this.device);
                Log.e(TAG,"未配对");
            }
        }
        return true;
    }

    private synchronized void connect() {
        connect(this.device, this.callback);
    }

    /**
     * 断开连接
     */
    public synchronized void disconnect() {
        try {
            // Drops pending delayed writes before teardown.
            removeCallbacksAndMessages();
            // An already disconnected controller does not report onDisconnect again.
            if (state != BLUETOOTH_STATE.STATE_DISCONNECTED) {
                //  通知断开连接状态
                notifyDisconnectStart();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 通知断开连接状态
     */
    private void notifyDisconnectStart() {
        // The state is set first, so the reader loop in connection() exits at its next check.
        state = BLUETOOTH_STATE.STATE_DISCONNECTED;
        // One IOException skips closing the remaining resources, but the finally block still drops
        // all four references.
        try {
            if (mmInStream != null) {
                mmInStream.close();
            }
            if (mmOutStream != null) {
                mmOutStream.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (btSocket != null) {
                btSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            mmInStream = null;
            mmOutStream = null;
            serverSocket = null;
            btSocket = null;
        }

        if (callback != null) {
            callback.onDisconnect();
        }
    }

    /**
     * 是否发送指令，如果未连接，先连接再发送指令
     */
    public synchronized void writeCharacteristic(final byte[] data) {
        // While disconnected, connect() is tried with the stored device and callback, and
        // connectTask sends the data again one second after the socket connects.
        if (!isConnected()) {
            connectTask = new Runnable() {
                @Override
                public void run() {
                    connectTask = null;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writeCharacteristic(data);
                        }
                    }, 1000);
                }
            };
            connect();
        } else {
            String error = null;
            if (data == null)
                error = "writeCharacteristic发生错误:data为空";
            else if (mmOutStream == null)
                error = "发送接口为空";
            else if (!fastBluetooth.isBluetoothEnabled()) {
                fastBluetooth.enableBluetoothIfDisabled();
                enableBluetoothTask = new Runnable() {
                    @Override
                    public void run() {
                        enableBluetoothTask = null;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                writeCharacteristic(data);
                            }
                        }, 1000);
                    }
                };
                return;
            }
            if (error != null) {
                // Errors go to onWriteError together with the data that was not sent.
                callback.onWriteError(error, data);
            } else {
                notifyWriteCharacteristicStart(data);
            }
        }
    }

    /** 蓝牙当前状态 */
    public BLUETOOTH_STATE getConnectionState() {
        return state;
    }

    public boolean isInScanning() {
        return state == BLUETOOTH_STATE.STATE_SCANNING;
    }

    public boolean isConnectingOrConnected() {
        return state == BLUETOOTH_STATE.STATE_CONNECTING
                || state == BLUETOOTH_STATE.STATE_CONNECTED
                || state == BLUETOOTH_STATE.STATE_SERVICES_DISCOVERED;
    }

    public boolean isConnecting() {
        return state == BLUETOOTH_STATE.STATE_CONNECTING;
    }

    /**
     * writeCharacteristic uses this to choose between writing directly and connecting first.
     */
    public boolean isConnected() {

        return state == BLUETOOTH_STATE.STATE_CONNECTED
                || state == BLUETOOTH_STATE.STATE_SERVICES_DISCOVERED;
    }

    public boolean isDisconnected() {
        return state == BLUETOOTH_STATE.STATE_DISCONNECTED;
    }

    public boolean isServiceDiscovered() {
        return state == BLUETOOTH_STATE.STATE_SERVICES_DISCOVERED;
    }

    /**
     * 连接设备
     */
    private synchronized void notifyConnectStart() {
        // The blocking socket work runs on a new thread. That thread prepares its own Looper and
        // keeps it running until the delayed quit, so callback code can post to it.
        Log.e(TAG,"准备连接");
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                try {
                    if (device != null) {
                        if (serverSocket != null) {
                            btSocket = serverSocket.accept(10000);
                            tmp = serverSocket.accept(10000);
                        } else {
                            // From API 10 an insecure RFCOMM socket is used, which needs no
                            // authenticated link key; older versions use the secure variant.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                // A null or malformed UUID_SERVICE throws here and is reported
                                // through onConnectError.
                                tmp = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(UUID_SERVICE));
                            } else {
                                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString(UUID_SERVICE));
                            }
                        }
                        btSocket = tmp;
                        // connect() 会阻塞，直到连接成功或失败
                        btSocket.connect();
                        mmInStream = btSocket.getInputStream();
                        mmOutStream = btSocket.getOutputStream();

                        state = BLUETOOTH_STATE.STATE_CONNECTED;
                        // The callback is copied to a local, so a concurrent exit() that nulls the
                        // field cannot break the call between the check and the call.
                        SppBluetoothGattCallback successCallback = callback;
                        if (successCallback != null) {
                            successCallback.onConnectSuccess();
                        }
                        // Starts the reader and also runs any write queued by writeCharacteristic.
                        connection();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    ex.printStackTrace();
                    // Resets to disconnected so connect can be called again.
                    state = BLUETOOTH_STATE.STATE_DISCONNECTED;
                    mmInStream = null;
                    mmOutStream = null;
                    btSocket = null;
                    SppBluetoothGattCallback errorCallback = callback;
                    if (errorCallback != null) {
                        errorCallback.onConnectError(ex.getMessage() + "连接失败");
                    }
                }
                final Looper looper = Looper.myLooper();
                // 留出回调里 Toast 显示的时间再退出
                new Handler(looper).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        looper.quit();
                    }
                }, 5000);
                Looper.loop();
            }
        }).start();
    }


    /**
     * 发送数据包
     */
    private synchronized void notifyWriteCharacteristicStart(byte[] data) {
        try {
            // The whole array is written in one call; a failure reports onWriteError and does not
            // change the connection state.
            mmOutStream.write(data);
            callback.onWrite(data);
        } catch (Exception ex) {
            callback.onWriteError(ex.getMessage(), data);
        }
    }

    /**
     * connectTask runs on the connect worker thread, but it only posts the retried write to the
     * controller's handler, so the write itself runs on the handler's thread.
     */
    private synchronized void connection() {
        try {
            if (connectTask != null) {
                connectTask.run();
            }
            new Thread(new Runnable() {
                public void run() {
                    // Each read delivers at most 1024 bytes as one packet, so a longer message
                    // arrives split across several onRead calls.
                    byte[] bufRecv = new byte[1024];
                    while (state == BLUETOOTH_STATE.STATE_CONNECTED) {
                        try {
                            int nRecv = mmInStream.read(bufRecv);
                            if (nRecv < 1) {
                                Thread.sleep(100);
                                continue;
                            }
                            // Copies only the bytes read, e.g. a 20-byte read gives a 20-byte
                            // packet rather than the whole buffer.
                            byte[] nPacket = new byte[nRecv];
                            System.arraycopy(bufRecv, 0, nPacket, 0, nRecv);
                            try {
                                // Exceptions from onRead are swallowed, so a failing handler does
                                // not end the loop.
                                callback.onRead(nPacket);
                            } catch (Exception ex) {
                            }
                            // Pauses 100 ms between reads.
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            notifyDisconnectStart();
                            break;
                        }
                    }
                }
            }).start();
        } catch (Exception ex) {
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

    private void removeCallbacksAndMessages() {
        removeCallbacksAndMessages(null);
    }

    @Override
    public void update(Observable observable, Object state) {
        if (enableBluetoothTask != null) {
            if (fastBluetooth.getBluetoothState() == BluetoothAdapter.STATE_ON) {
                enableBluetoothTask.run();
            } else if (fastBluetooth.getBluetoothState() == BluetoothAdapter.STATE_OFF) {
                removeCallbacksAndMessages();
            }
        }
    }
}
