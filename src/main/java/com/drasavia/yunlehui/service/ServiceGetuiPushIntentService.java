/*
 * Handles push SDK callbacks. The client id is stored in SPUtils under getui_cid, and each
 * pass-through payload is turned into a string and handed to
 * ActivityPushMessageTransitional.notifyToActivity.
 */
package com.drasavia.yunlehui.service;

import android.content.Context;

import com.drasavia.yunlehui.activity.ActivityPushMessageTransitional;
import com.drasavia.yunlehui.tools.SPUtils;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.json.JSONException;

/**
 * 个推消息接收服务：保存clientId，透传消息转为通知
 */
public class ServiceGetuiPushIntentService extends GTIntentService {

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        SPUtils.getInstance().putString("getui_cid", clientid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        if (payload != null) {
            try {
                // The payload is decoded with the platform default charset; a payload that
                // notifyToActivity rejects with a JSONException is logged and dropped.
                ActivityPushMessageTransitional.notifyToActivity(context, new String(payload));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
