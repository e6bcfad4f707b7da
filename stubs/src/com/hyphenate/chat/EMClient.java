// Stand-in for the Hyphenate (Easemob 3) chat SDK (not served here): com.hyphenate.chat.EMClient.
// Accounts live in memory: createAccount registers a name, login checks it and keeps the user
// logged in until logout. Callbacks are called at once on the caller's thread.
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.PathUtil;

import java.util.HashMap;
import java.util.Map;

public class EMClient {

    private static final EMClient instance = new EMClient();

    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final Map<String, String> accounts = new HashMap<>();
    private String currentUser;
    private String currentUserNick;

    public static EMClient getInstance() {
        return instance;
    }

    /**
     * The options are ignored in this stub; the real init reads settings such as the app key from
     * EMOptions.
     */
    public void init(Context context, EMOptions options) {
        PathUtil.initDirs(context.getFilesDir());
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public synchronized void createAccount(String username, String password) throws HyphenateException {
        if (username == null || !username.matches("[a-zA-Z0-9_\\-.]+")) {
            throw new HyphenateException(205, "illegal user name");
        }
        if (accounts.containsKey(username)) {
            throw new HyphenateException(203, "user already exist");
        }
        accounts.put(username, password);
    }

    public void login(String username, String password, EMCallBack callback) {
        synchronized (this) {
            if (!accounts.containsKey(username)) {
                callback.onError(204, "user not found");
                return;
            }
            if (!accounts.get(username).equals(password)) {
                callback.onError(202, "invalid password");
                return;
            }
            currentUser = username;
        }
        callback.onSuccess();
    }

    /**
     * unbindToken is ignored here, whereas the real SDK uses it to decide whether to unbind the
     * push token.
     */
    public void logout(boolean unbindToken, EMCallBack callback) {
        synchronized (this) {
            currentUser = null;
            currentUserNick = null;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public synchronized boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public synchronized boolean updateCurrentUserNick(String nickname) {
        currentUserNick = nickname;
        return currentUser != null;
    }
}
