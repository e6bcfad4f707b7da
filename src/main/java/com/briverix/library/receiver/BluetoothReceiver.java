/*
 * Receives system Bluetooth broadcasts for device discovery, bond state changes, pairing requests
 * and adapter on/off, and forwards each one to the HealthDeviceSDK singleton. `getIntentFilter`
 * builds the filter with exactly these four actions, for registering this receiver.
 */
package com.briverix.library.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briverix.library.HealthDeviceSDK;

/**
 * 把系统蓝牙广播（发现设备、配对状态、配对请求、蓝牙开关）交给HealthDeviceSDK
 */
public class BluetoothReceiver extends BroadcastReceiver {

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Adapter state broadcasts carry no device extra, so `device` is null on that path, and
        // `setBluetoothState` takes no device.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            HealthDeviceSDK.getInstance().setBluetoothDeviceFount(device);
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            HealthDeviceSDK.getInstance().setBluetoothBondState(device);
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            HealthDeviceSDK.getInstance().setBluetoothPairingRequest(device);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            HealthDeviceSDK.getInstance().setBluetoothState();
        }
    }
}
