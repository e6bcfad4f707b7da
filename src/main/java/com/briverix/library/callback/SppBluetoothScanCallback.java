/*
 * A classic Bluetooth scan callback built with either a MAC address or a list of names. onScan
 * must be implemented, and timeout defaults to 10000.
 */
package com.briverix.library.callback;

import android.bluetooth.BluetoothDevice;

public abstract class SppBluetoothScanCallback {

    public int timeout = 10000;
    public String mac;
    public String[] names;

    /**
     * Only mac is set here, so names stays null.
     */
    public SppBluetoothScanCallback(String mac) {
        this.mac = mac;
    }

    /**
     * Only names is set here, so mac stays null.
     */
    public SppBluetoothScanCallback(String[] names) {
        this.names = names;
    }


    public void onScanStart() {
    }

    public abstract void onScan(BluetoothDevice device);

    public void onScanBound(BluetoothDevice device) {
    }

    public void onScanError(String error) {
    }

    public void onSanStop() {
    }


}
