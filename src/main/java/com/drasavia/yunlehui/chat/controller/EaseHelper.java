/*
 * Wraps the chat SDK calls that fetch group data from the server. Each fetch runs on a new
 * background thread and reports through optional callbacks that run on that same thread. Logout is
 * passed straight to the SDK, and a single shared instance is created lazily.
 */
package com.drasavia.yunlehui.chat.controller;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;

/**
 * 环信聊天帮助类：从服务器同步群信息，退出登录
 */
public class EaseHelper {

    private static EaseHelper instance;

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized EaseHelper getInstance() {
        if (instance == null) {
            instance = new EaseHelper();
        }
        return instance;
    }

    /**
     * 在后台线程从服务器获取群信息（同时保存到本地），结果在该线程回调
     */
    public void asyncFetchGroupFromServer(final String groupId, final GetGroupCallBack callBack) {
        // Each call starts its own thread, so callers that touch views in onSuccess or onError
        // must switch to the main thread themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMGroup group = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
                    // A null callback is allowed; the fetch still runs and its result is simply
                    // not reported.
                    if (callBack != null) {
                        callBack.onSuccess(group);
                    }
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(e);
                    }
                }
            }
        }).start();
    }

    /**
     * 在后台线程从服务器获取已加入的群（同时保存到本地）
     */
    public void asyncFetchGroupsFromServer(final EMCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        // The exception is reduced to its error code and text to fit
                        // EMCallBack.onError.
                        callback.onError(e.getErrorCode(), e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * 退出环信登录
     */
    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        EMClient.getInstance().logout(unbindDeviceToken, callback);
    }

    public interface GetGroupCallBack {
        void onSuccess(EMGroup emGroup);

        void onError(HyphenateException e);
    }
}
