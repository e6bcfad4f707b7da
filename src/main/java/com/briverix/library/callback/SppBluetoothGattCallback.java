/*
 * A base class of empty hooks for a classic Bluetooth (SPP) connection, covering connect,
 * disconnect, write, read and service creation. Clients override only the events they handle.
 */
package com.briverix.library.callback;

public class SppBluetoothGattCallback {

    /**
     * 连接成功
     */
    public void onConnectSuccess() {
    }

    /**
     * 连接失败
     */
    public void onConnectError(String message) {
    }

    public void onDisconnect() {
    }

    /**
     * 写入成功
     */
    public void onWrite(byte[] data) {
    }

    public void onWriteError(String message, byte[] data) {
    }

    /**
     * 主动读取成功
     */
    public void onRead(byte[] data) {
    }

    public void onCreateServiceSuccess() {
    }

    public void onCreateServiceError(String message) {
    }
}
