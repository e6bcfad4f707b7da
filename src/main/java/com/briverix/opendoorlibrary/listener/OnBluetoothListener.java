package com.briverix.opendoorlibrary.listener;

public interface OnBluetoothListener {
    /**
     * 通过蓝牙动作回调
     *
     * @param state 蓝牙动作代码
     */
    void bluetoothAction(int state);
}
