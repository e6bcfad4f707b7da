package com.drasavia.yunlehui.widget.chat.callback;

import com.easemob.chat.EMGroup;

public interface EMCreateGroupCallBack {

    /**
     * 群组创建成功
     *
     * @param emGroup 群组信息
     */
    void onSuccess(EMGroup emGroup);

    /**
     * 群组创建失败
     *
     * @param e error
     */
    void onError(Exception e);

}
