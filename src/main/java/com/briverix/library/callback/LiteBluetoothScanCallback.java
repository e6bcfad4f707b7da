/*
 * A BLE scan callback in which only onLeScan must be implemented and the other hooks default to
 * doing nothing. Its public timeout defaults to 10000, and name stays null when the no-argument
 * constructor is used.
 */
package com.briverix.library.callback;

import android.bluetooth.BluetoothDevice;

public abstract class LiteBluetoothScanCallback {

    public int timeout = 10000;
    public String name;

    public LiteBluetoothScanCallback() {
    }

    public LiteBluetoothScanCallback(String name) {
        this.name = name;
    }

    /**
     * Changes the name after construction, so one callback can be reused with a different name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void onScanStart() {
    }

    public void onScanError(String error) {
    }

    public void onSanStop() {
    }

    public void onPermissionsDenied() {
    }

    public void onPermissionsNeverAskAgain() {
    }

    public abstract void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

}
