/*
 * An API 18 base class of hooks for BLE GATT connection events, which clients subclass to override
 * only what they need. Only the two error hooks do anything by default, logging the message at
 * error level under the tag BLECallback.
 */
package com.briverix.library.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LiteBluetoothGattCallback {

    /**
     * 连接失败
     */
    public void onConnectError(String message) {
        Log.e("BLECallback", message);
    }

    /**
     * 连接成功
     */
    public void connection(BluetoothGatt mBluetoothGatt) {
    }

    public void onDisconnect() {
    }


    public void onServicesDiscoveredError(String message) {
        Log.e("BLECallback", message);
    }

    /**
     * 收到特征值变化通知
     */
    public void onCharacteristicChanged(String uuid, byte[] data) {
    }

    public void onCharacteristicWrite(byte[] data) {
    }

    /**
     * Unlike onCharacteristicWrite, it receives the byte value along with the error message.
     */
    public void onCharacteristicWriteError(String message, byte[] value) {
    }

}
