package com.briverix.library.listener;

import com.briverix.library.bean.BloodPressureError;

public abstract class BloodPressureDataListener implements BaseListener {

    /**
     * 血压测量出现错误时的回调
     *
     * @param bloodPressureError 错误类型
     */
    public abstract void onReceiveBloodPressureErrorResult(BloodPressureError bloodPressureError);

    /**
     * 血压测量结果的回调
     *
     * @param systolic  收缩压值
     * @param diastolic 舒张压值
     * @param pulse     脉搏值
     */
    public abstract void onReceiveBloodPressureResult(int systolic, int diastolic, int pulse);

    /**
     * 测试时，实时心率数值
     *
     * @param heartRate 心率
     */
    public abstract void onReceiveBloodPressureSignal(int heartRate);

    @Override
    public final void onPermissionDenied() {

    }

    @Override
    public final void onNeverAskAgain() {

    }
}
