/*
 * Binds chat messages to list rows, choosing a row class by message type and direction. For
 * one-to-one chat, refresh reloads the whole list from the local conversation. For group chat, the
 * list is built from server pages through notifyDataSetChanged(List) and notifyDataSetChangedMore,
 * and sent and newly received messages are appended. Refresh and new-message work is posted to a
 * main-thread handler. Custom row types from a provider are numbered after the six built-in types.
 */
package com.drasavia.yunlehui.chat.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.drasavia.yunlehui.chat.EaseConstants;
import com.drasavia.yunlehui.chat.widget.EaseChatMessageList;
import com.drasavia.yunlehui.chat.widget.chatrow.EaseChatRow;
import com.drasavia.yunlehui.chat.widget.chatrow.EaseChatRowImage;
import com.drasavia.yunlehui.chat.widget.chatrow.EaseChatRowText;
import com.drasavia.yunlehui.chat.widget.chatrow.EaseChatRowVoice;
import com.drasavia.yunlehui.chat.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息列表。单聊的消息来自本地会话；群聊（话题评论）的消息来自服务器评论列表和刚发出、刚收到的消息
 */
public class AdapterChatMessage extends BaseAdapter {

    /**
     * Built-in view types: even values are received rows and odd values are sent rows, for text,
     * image and voice.
     */
    private static final int MESSAGE_TYPE_RECV_TXT = 0;
    private static final int MESSAGE_TYPE_SENT_TXT = 1;
    private static final int MESSAGE_TYPE_RECV_IMAGE = 2;
    private static final int MESSAGE_TYPE_SENT_IMAGE = 3;
    private static final int MESSAGE_TYPE_RECV_VOICE = 4;
    private static final int MESSAGE_TYPE_SENT_VOICE = 5;
    /**
     * Custom provider types are offset from this value, so it must stay one past the last built-in
     * type.
     */
    private static final int MESSAGE_TYPE_COUNT = 6;

    private Context context;
    private ListView listView;
    private EMConversation conversation;
    private List<EMMessage> messages = new ArrayList<>();
    private EaseCustomChatRowProvider customRowProvider;
    private boolean showUserNick;
    private EaseChatMessageList.MessageListClickListener itemClickListener;
    /**
     * Bound to the main looper, so the posted list changes and notifyDataSetChanged run on the UI
     * thread whichever thread calls refresh.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public AdapterChatMessage(Context context, String toId, int chatType, ListView listView,
                              EaseCustomChatRowProvider customRowProvider, boolean showUserNick) {
        this.context = context;
        this.listView = listView;
        this.customRowProvider = customRowProvider;
        this.showUserNick = showUserNick;
        // The final true asks the SDK to create the conversation when none exists locally.
        conversation = EMClient.getInstance().chatManager().getConversation(toId, EaseConstants.getConversationType(chatType), true);
    }

    public void setItemClickListener(EaseChatMessageList.MessageListClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * 从本地会话重新读取消息（标记为已读）
     */
    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Replaces the whole list with the conversation's messages. This drops any
                // messages added through the group methods below.
                messages = conversation.getAllMessages();
                // Marking all messages read here means every refresh clears the conversation's
                // unread count.
                conversation.markAllMessagesAsRead();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 刷新并滚动到最后一条
     */
    public void refreshSelectLast() {
        refreshSeekTo(-1);
    }

    /**
     * 刷新并滚动到 position（-1 为最后一条）
     */
    public void refreshSeekTo(final int position) {
        refresh();
        // Posted after refresh's own runnable on the same handler, so it runs once messages has
        // been reloaded. A position of -1 selects the last row; for example, with 12 messages it
        // selects row 11.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position < 0 ? messages.size() - 1 : position);
            }
        });
    }

    /**
     * 群聊：会话中收到新消息，加到列表最后
     */
    public void refreshWithNewMsg() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EMMessage message = conversation.getLastMessage();
                conversation.markAllMessagesAsRead();
                // Skips a message that is already shown, so repeated calls for the same last
                // message add it only once.
                if (message != null && !messages.contains(message)) {
                    messages.add(message);
                    notifyDataSetChanged();
                    listView.setSelection(messages.size() - 1);
                }
            }
        });
    }

    /**
     * 群聊：服务器的第一页消息
     */
    public void notifyDataSetChanged(List<EMMessage> newMessages) {
        // Copies the page so later changes to the caller's list do not alter the rows.
        messages = new ArrayList<>(newMessages);
        notifyDataSetChanged();
    }

    /**
     * 群聊：更早的消息加到前面
     */
    public void notifyDataSetChangedMore(List<EMMessage> moreMessages) {
        // Older messages go to the front and shift existing rows down. For example, loading 20
        // older messages moves the former first row to position 20.
        messages.addAll(0, moreMessages);
        notifyDataSetChanged();
    }

    /**
     * 群聊：刚发出的消息加到最后
     */
    public void notifyDataSetChangedSendMsg(EMMessage message) {
        messages.add(message);
        notifyDataSetChanged();
        listView.setSelection(messages.size() - 1);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public EMMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Adds the provider's type count so the list keeps a separate recycle pool for each custom
        // row type.
        if (customRowProvider != null) {
            return MESSAGE_TYPE_COUNT + customRowProvider.getCustomChatRowTypeCount();
        }
        return MESSAGE_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        EMMessage message = getItem(position);
        // A provider type above 0 claims the message and is shifted past the built-in types: type
        // 1 becomes 6, type 2 becomes 7, and so on.
        if (customRowProvider != null && customRowProvider.getCustomChatRowType(message) > 0) {
            return customRowProvider.getCustomChatRowType(message) + MESSAGE_TYPE_COUNT - 1;
        }
        // Any message type other than image or voice, text included, uses a text row.
        boolean received = message.direct() == EMMessage.Direct.RECEIVE;
        switch (message.getType()) {
            case IMAGE:
                return received ? MESSAGE_TYPE_RECV_IMAGE : MESSAGE_TYPE_SENT_IMAGE;
            case VOICE:
                return received ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_SENT_VOICE;
            default:
                return received ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
        }
    }

    private EaseChatRow createChatRow(EMMessage message, int position) {
        // A row from the provider takes priority. Otherwise the row class is chosen by message
        // type, in the same way as getItemViewType.
        if (customRowProvider != null && customRowProvider.getCustomChatRow(message, position, this) != null) {
            return customRowProvider.getCustomChatRow(message, position, this);
        }
        switch (message.getType()) {
            case IMAGE:
                return new EaseChatRowImage(context, message, position, this);
            case VOICE:
                return new EaseChatRowVoice(context, message, position, this);
            default:
                return new EaseChatRowText(context, message, position, this);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EMMessage message = getItem(position);
        if (convertView == null) {
            // A row is created only when no recycled view is given. Because view types keep
            // recycled rows of the matching class, setUpView can rebind a reused row to the
            // current message on every call.
            convertView = createChatRow(message, position);
        }
        ((EaseChatRow) convertView).setUpView(message, position, itemClickListener, showUserNick);
        return convertView;
    }
}
