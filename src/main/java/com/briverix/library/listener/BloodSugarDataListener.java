/*
 * Adds delivery of one converted blood sugar reading to the base failure callbacks.
 */
package com.briverix.library.listener;

public interface BloodSugarDataListener extends BaseListener {

    /**
     * 血糖测量结果返回
     *
     * @param bloodSugar 血糖数值
     */
    void onReceiveBloodSugarResult(float bloodSugar);
}
