// Stand-in for the Hyphenate (Easemob 3) chat SDK (not served here): com.hyphenate.chat.EMChatManager.
// Conversations are kept in memory and sent to nobody: sendMessage stores the message, marks it
// SUCCESS and calls its status callback. receiveMessages lets a caller deliver incoming messages
// to the registered listeners, as the chat server would.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    private final Map<String, EMConversation> conversations = new Hashtable<>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    EMChatManager() {
    }

    public void addMessageListener(EMMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type,
                                                       boolean createIfNotExists) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null && createIfNotExists) {
            conversation = new EMConversation(id, type);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    public Map<String, EMConversation> getAllConversations() {
        return conversations;
    }

    /**
     * The deleteMessages flag is ignored; only the in-memory entry goes, whereas the SDK also
     * removes stored messages when it is true.
     */
    public synchronized boolean deleteConversation(String username, boolean deleteMessages) {
        return conversations.remove(username) != null;
    }

    public synchronized int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    /**
     * This stub finishes on the caller's thread and calls onSuccess before returning, whereas the
     * SDK sends in the background and reports later, through onProgress or onError too.
     */
    public void sendMessage(EMMessage message) {
        message.setStatus(EMMessage.Status.INPROGRESS);
        saveMessage(message);
        message.setStatus(EMMessage.Status.SUCCESS);
        if (message.callback != null) {
            message.callback.onSuccess();
        }
    }

    public void saveMessage(EMMessage message) {
        conversationOf(message).add(message);
    }

    /** Copies a file message's remote file to its local path on a worker thread. */
    public void downloadAttachment(final EMMessage message) {
        if (!(message.getBody() instanceof EMFileMessageBody)) {
            return;
        }
        final EMFileMessageBody body = (EMFileMessageBody) message.getBody();
        new Thread(new Runnable() {
            @Override
            public void run() {
                EMCallBack callback = message.callback;
                try (InputStream in = new URL(body.getRemoteUrl()).openStream();
                     OutputStream out = new FileOutputStream(new File(body.getLocalUrl()))) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(400, e.toString());
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }).start();
    }

    /** Delivers messages that arrive for the current user: stores them unread and tells the listeners. */
    public void receiveMessages(EMMessage... messages) {
        for (EMMessage message : messages) {
            EMConversation conversation = conversationOf(message);
            synchronized (conversation) {
                conversation.add(message);
                conversation.unreadCount++;
            }
        }
        List<EMMessage> list = new ArrayList<>(Arrays.asList(messages));
        for (EMMessageListener listener : listeners) {
            listener.onMessageReceived(list);
        }
    }

    private EMConversation conversationOf(EMMessage message) {
        boolean group = message.getChatType() != EMMessage.ChatType.Chat;
        String id = group || message.direct() == EMMessage.Direct.SEND ? message.getTo() : message.getFrom();
        return getConversation(id, group ? EMConversation.EMConversationType.GroupChat
                : EMConversation.EMConversationType.Chat, true);
    }
}
