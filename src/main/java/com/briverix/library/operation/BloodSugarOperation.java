/*
 * Drives a single blood sugar reading over Bluetooth LE. getBloodSugar stores the listener and
 * starts a scan filtered by device name. The first device found stops the scan and is connected
 * through the shared controller. Once connected, a timestamped command is written, and result
 * notifications are converted and passed to the listener. Callers must get the singleton through
 * getBloodSugarOperation, call getBloodSugar, and then call closeBlueToothController when the
 * request is finished.
 */
package com.briverix.library.operation;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.support.annotation.NonNull;

import com.briverix.library.HealthDeviceSDK;
import com.briverix.library.callback.LiteBluetoothGattCallback;
import com.briverix.library.callback.LiteBluetoothScanCallback;
import com.briverix.library.connect.LiteBluetoothDeviceController;
import com.briverix.library.listener.BloodSugarDataListener;

import java.math.BigDecimal;
import java.util.Calendar;

public class BloodSugarOperation {

    /**
     * Set by getBloodSugar. Every callback checks it for null, so events arriving before the first
     * request are dropped.
     */
    private BloodSugarDataListener listener;

    /**
     * The device claimed by the current session. Null means none has been claimed yet, and it is
     * cleared again on disconnect.
     */
    private BluetoothDevice device;

    private LiteBluetoothDeviceController controller;

    private LiteBluetoothScanCallback scanCallback = new LiteBluetoothScanCallback("Bioland-BGM") {

        @Override
        public void onLeScan(BluetoothDevice scannedDevice, int rssi, byte[] scanRecord) {
            // Only the first scan result is taken. Later results that arrive while the scan stops
            // are ignored, so only one connect is issued.
            if (device == null) {
                device = scannedDevice;
                HealthDeviceSDK.getInstance().stopScan();
                controller.connect(device, connectCallback);
            }
        }

        @Override
        public void onScanError(String error) {
            if (listener != null) {
                listener.onScanError();
            }
        }

        @Override
        public void onPermissionsNeverAskAgain() {
            if (listener != null)
                listener.onNeverAskAgain();
        }

        @Override
        public void onPermissionsDenied() {
            if (listener != null)
                listener.onPermissionDenied();
        }

        @Override
        public void onSanStop() {
            // A scan that ends without claiming a device is reported to the listener as a scan
            // error.
            if (device == null) {
                if (listener != null)
                    listener.onScanError();
            }
        }
    };

    private LiteBluetoothGattCallback connectCallback = new LiteBluetoothGattCallback() {

        @Override
        public void onDisconnect() {
            super.onDisconnect();
            // Clearing the device lets a later scan claim a device again.
            device = null;
            if (listener != null)
                listener.onDisconnect();
        }

        @Override
        public void connection(BluetoothGatt gatt) {
            // Once connected, the timestamped command is written to start the exchange with the
            // meter.
            controller.writeCharacteristic(getGlucoseValue());
        }

        @Override
        public void onConnectError(String t) {
            super.onConnectError(t);
            if (listener != null)
                listener.onConnectError();
        }

        @Override
        public void onCharacteristicChanged(String uuid, byte[] value) {
            // Frames shorter than five bytes are dropped before byte 2 is read.
            if (value.length < 5)
                return;
            // Byte 2 selects the frame kind. A power-on frame triggers the command again, and
            // other kinds are ignored.
            switch (value[2] & 0xff) {
                case 0x00://开机
                    controller.writeCharacteristic(getGlucoseValue());
                    break;
                case 0x03:
                    // A result frame must reach index 10, hence the extra length check.
                    if (listener != null && value.length > 10) {
                        int low = value[9] & 0xff;
                        int high = value[10] & 0xff;
                        // Bytes 9 (low) and 10 (high) form an unsigned 16-bit value, which is
                        // divided by 18 and rounded half up to one decimal. For example, low 200
                        // and high 0 give 200 / 18 = 11.11, which is delivered as 11.1.
                        listener.onReceiveBloodSugarResult(Float.valueOf(new BigDecimal((float) (high * 256 + low) / 18).setScale(1, BigDecimal.ROUND_HALF_UP).toString()));
                    }
                    break;
            }
        }
    };

    public static BloodSugarOperation getBloodSugarOperation() throws Exception {
        // These checks run before LazyHolder is touched, so the singleton is built only once the
        // adapter exists and BLE is supported. Otherwise a plain Exception is thrown.
        if (HealthDeviceSDK.getInstance().getBluetoothAdapter() == null) {
            throw new Exception("Has not been initialized");
        }
        if (!HealthDeviceSDK.getInstance().isBluetoothSupported())
            throw new Exception("Can't use BLE");
        return LazyHolder.INSTANCE;
    }

    /**
     * Points the controller at its write and notification characteristics, then registers it with
     * the SDK as an observer.
     */
    private BloodSugarOperation() {
        controller = LiteBluetoothDeviceController.newInstance("sugar");
        controller.setUuid("00001000-0000-1000-8000-00805f9b34fb", "00001001-0000-1000-8000-00805f9b34fb");
        controller.setNotificationUuid("00001002-0000-1000-8000-00805f9b34fb");
        HealthDeviceSDK.getInstance().addObserver(controller);
    }

    /**
     * 获取血糖
     *
     * @param activity 启动扫描的界面
     * @param l        监听器，会回调测量结果，错误信息以及状态信息
     */
    public void getBloodSugar(@NonNull Activity activity, @NonNull BloodSugarDataListener l) {
        this.listener = l;
        HealthDeviceSDK.getInstance().startLeScan(activity, scanCallback);
    }

    /**
     * 当一次请求结束后，需要关闭蓝牙连接
     */
    public void closeBlueToothController() {
        // Unbinds the connection and stops any scan that is still running.
        if (controller != null)
            controller.unbind();
        HealthDeviceSDK.getInstance().stopScan();
    }

    /**
     * Builds the command sent to the meter, stamped with the current date and time.
     *
     * @return byte[]
     */
    private byte[] getGlucoseValue() {
        Calendar c = Calendar.getInstance();
        String timeString = String.valueOf(c.get(Calendar.YEAR));

        // Drops the first two digits of the year, leaving the two-digit year.
        int year = Integer.parseInt(timeString.substring(2));
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        byte init = (byte) 0x5A;
        byte commandType = (byte) 0x0B;
        byte userID = (byte) 0x05;

        // The constant bytes add 90 + 11 + 5 = 106. For example, if the date and time fields sum
        // to 150, checkSum is 256, giving byte8 = 1 and byte9 = 1.
        int checkSum = year + month + day + hour + minute + init + commandType + userID;
        byte byte8 = (byte) (checkSum % 255);
        byte byte9 = (byte) (checkSum / 255);

        // Ten bytes in order: the three constant header bytes, the five date and time bytes, then
        // the two checksum bytes.
        byte[] sendCom = {init, commandType, userID, (byte) year,
                (byte) month, (byte) day, (byte) hour, (byte) minute, byte8, byte9};
        return sendCom;
    }

    /**
     * The holder class is loaded on first access to INSTANCE, so construction is lazy and runs
     * once.
     */
    private static class LazyHolder {
        private static final BloodSugarOperation INSTANCE = new BloodSugarOperation();
    }
}
