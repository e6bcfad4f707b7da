/*
 * Static wrappers around the BluetoothDevice pairing calls: supplying a PIN during a pairing
 * request and starting a bond. Both return whether the platform accepted the call.
 */
package com.briverix.library.util;

import android.bluetooth.BluetoothDevice;

/**
 * 传统蓝牙配对
 */
public class Handler_BluetoothSpp {

    /**
     * 配对请求时填入PIN码
     */
    public static boolean setPin(BluetoothDevice device, String pin) {
        // The PIN bytes use the platform default charset.
        return device.setPin(pin.getBytes());
    }

    /**
     * 发起配对，结果由配对状态广播通知
     */
    public static boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }
}
