/*
 * Drives a Bluetooth serial blood-pressure meter through one lazily created instance.
 * getBloodPressure either sends two start commands to a device already found or starts a scan. The
 * scan callback takes the first device whose name has 16 characters, stops scanning and connects,
 * and a successful connection sends the same start commands. connectCallback sorts each incoming
 * frame by its fourth byte into a result, a live heart-rate value or an error for the current
 * listener. The device field is shared state: it is set once found and cleared on connection error
 * or disconnect, so the next request scans again.
 */
package com.briverix.library.operation;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.briverix.library.HealthDeviceSDK;
import com.briverix.library.bean.BloodPressureError;
import com.briverix.library.callback.SppBluetoothGattCallback;
import com.briverix.library.callback.SppBluetoothScanCallback;
import com.briverix.library.connect.SppBluetoothDeviceController;
import com.briverix.library.listener.BloodPressureDataListener;

public class BloodPressureOperation {

    /**
     * Replaced on every getBloodPressure call and null-checked before each callback.
     */
    private BloodPressureDataListener listener;

    private BluetoothDevice device;

    private SppBluetoothDeviceController controller;

    private SppBluetoothScanCallback scanCallback = new SppBluetoothScanCallback("BP") {
        @Override
        public void onScan(BluetoothDevice scannedDevice) {
            // The null check keeps only the first matching device, so later scan hits are ignored
            // until device is cleared.
            if (device == null && scannedDevice.getName().length() == 16) {
                device = scannedDevice;
                HealthDeviceSDK.getInstance().stopScan();
                controller.connect(device, connectCallback);
            }
        }

        @Override
        public void onSanStop() {
            // The scan ended without a match, which is reported as a scan error.
            if (device == null) {
                if (listener != null)
                    listener.onScanError();
            }
        }
    };

    private SppBluetoothGattCallback connectCallback = new SppBluetoothGattCallback() {
        @Override
        public void onRead(byte[] read) {
            // Index 3 holds the frame type, so shorter frames are dropped.
            if (read == null || read.length < 4)
                return;
            switch (read[3]) {
                case 0x0f://测量结果
                    // Values are big-endian pairs passed low byte first, so read[13]=0x00 and
                    // read[14]=0x78 give a systolic value of 120.
                    if (listener != null && read.length > 18)
                        listener.onReceiveBloodPressureResult(byteArrayToInt(read[14], read[13]),
                                byteArrayToInt(read[16], read[15]), byteArrayToInt(read[18], read[17]));
                    break;
                case 0x08:
                    // A 26-byte read holds two 13-byte frames. The second half is parsed
                    // recursively, and this case then continues on the full array.
                    if (read.length == 26){
                        byte[] buf = new byte[13];
                        System.arraycopy(read, 13, buf, 0, 13);
                        onRead(buf);
                    }
                    if (read.length <= 10)
                        break;
                    // With read[7]=0 and read[10]=0x48, the result is 0 + (0x48 ^ 0) = 72.
                    int heartRate = (read[7] & 0xff) << 8;
                    heartRate += (read[10] & 0xff) ^ (read[7] & 0xff);
                    // Values of 300 or more are dropped.
                    if (heartRate < 300 && listener != null) {
                        listener.onReceiveBloodPressureSignal(heartRate);
                    }
                    break;
                case 0x03:
                    if (read.length <= 5)
                        break;
                    // Only codes 1 to 4 and 7 reach the listener, and other codes are ignored.
                    switch (read[5]) {
                        case 1://测试自身故障
                        case 2://信号差，已终止
                        case 3://放置姿势不对，已终止
                        case 4://检测不到信号，已终止
                            if (listener != null)
                                listener.onReceiveBloodPressureErrorResult(new BloodPressureError(read[5]));
                            break;
                        case 7://二次测量的间隔小于30s
                            if (listener != null)
                                listener.onReceiveBloodPressureErrorResult(new BloodPressureError(read[5]));
                            break;
                    }
                    break;
            }
        }

        @Override
        public void onConnectSuccess() {
            // These are the same two start commands that getBloodPressure sends to a device it
            // already has.
            controller.writeCharacteristic(hexStringToBytes("cc33020301010001"));
            controller.writeCharacteristic(hexStringToBytes("cc33020301020002"));
        }

        @Override
        public void onConnectError(String t) {
            // An error while the controller is still connecting or connected keeps the cached
            // device and is not reported.
            if (controller.isConnectingOrConnected())
                return;
            device = null;
            if (listener != null)
                listener.onConnectError();
        }

        @Override
        public void onDisconnect() {
            if (listener != null)
                listener.onDisconnect();
            device = null;
        }
    };

    /**
     * The adapter and support checks run before the instance is first created.
     */
    public static BloodPressureOperation getBloodPressureOperation() throws Exception {
        if (HealthDeviceSDK.getInstance().getBluetoothAdapter() == null) {
            throw new Exception("Has not been initialized");
        }
        if (!HealthDeviceSDK.getInstance().isBluetoothSupported())
            throw new Exception("Can't use BLE");
        return LazyHolder.INSTANCE;
    }

    /**
     * This runs once, from LazyHolder. The UUID is the standard Serial Port Profile UUID.
     */
    private BloodPressureOperation() {
        controller = SppBluetoothDeviceController.newInstance("pressure");
        controller.setUuid("00001101-0000-1000-8000-00805F9B34FB");
        HealthDeviceSDK.getInstance().addObserver(controller);
    }

    /**
     * 获得血压的方法
     *
     * @param l 监听器，会回调测量结果，错误信息以及状态信息
     */
    public void getBloodPressure(@NonNull BloodPressureDataListener l) {
        this.listener = l;
        // With a cached device, the start commands are written directly and no scan is made.
        if (device != null) {
            controller.writeCharacteristic(hexStringToBytes("cc33020301010001"));
            controller.writeCharacteristic(hexStringToBytes("cc33020301020002"));
        } else {
            HealthDeviceSDK.getInstance().startSppScan(scanCallback);
        }
    }

    /**
     * 通知血压计停止测量
     */
    public void stopTestBloodPressure() {
        if (controller != null) {
            // If there is no connection, nothing is sent and nothing is reported.
            if (controller.isConnected())
                controller.writeCharacteristic(hexStringToBytes("cc33020301030003"));
        }
    }

    /**
     * 通知血压计断电
     */
    public void shutdownBloodPressure() {
        if (controller != null) {
            if (controller.isConnected())
                controller.writeCharacteristic(hexStringToBytes("cc33020301040004"));
        }
    }

    /**
     * 当一次请求结束后，需要关闭蓝牙连接
     */
    public void closeBlueToothController() {
        if (controller != null)
            controller.unbind();
        HealthDeviceSDK.getInstance().stopScan();
    }

    /**
     * Convert little-endian bytes to int.
     *
     * @param src bytes, least significant first
     * @return int value
     */
    private int byteArrayToInt(byte... src) {
        // Each byte is masked to 0..255 and placed eight bits higher than the one before, so
        // (0x78, 0x00) gives 120.
        int value = 0;
        for (int i = 0; i < src.length; i++) {
            int shift = i * 8;
            value |= (src[i] & 0xFF) << shift;
        }
        return value;
    }

    /**
     * Convert hex string to byte[]
     *
     * @param hexString the hex string
     * @return byte[]
     */
    private byte[] hexStringToBytes(String hexString) {
        // With an odd length, the last character is dropped.
        byte[] bytes = new byte[hexString.length() / 2];
        byte[] hexChars = hexString.getBytes();
        for (int i = 0; i < hexString.length() / 2; i++) {
            bytes[i] = uniteBytes(hexChars[i * 2], hexChars[i * 2 + 1]);
        }
        return bytes;
    }

    /**
     * Combine two hex digit chars into one byte
     *
     * @param src0 high hex digit
     * @param src1 low hex digit
     * @return byte
     */
    private byte uniteBytes(byte src0, byte src1) {
        // Byte.decode turns 'c' into 12, and shifting it four bits gives (byte)192 = -64. XOR with
        // 12 then gives 0xCC. A character that is not a hex digit throws NumberFormatException.
        byte _b0 = Byte.decode("0x" + new String(new byte[]{src0}));
        _b0 = (byte) (_b0 << 4);
        byte _b1 = Byte.decode("0x" + new String(new byte[]{src1}));
        byte _b = (byte) (_b0 ^ _b1);
        return _b;
    }


    /**
     * The JVM creates INSTANCE on the first access to this holder.
     */
    private static class LazyHolder {
        private static final BloodPressureOperation INSTANCE = new BloodPressureOperation();
    }
}
