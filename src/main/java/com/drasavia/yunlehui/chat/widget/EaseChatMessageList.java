/*
 * Combines a pull-to-refresh wrapper, the message ListView and an empty-state view, and owns the
 * AdapterChatMessage that fills the list. The view-level init runs from the constructors.
 * init(String, int, provider) must come after setShowUserNick and before the click-listener or
 * refresh calls, because those forward to the adapter it creates.
 */
package com.drasavia.yunlehui.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.baoyz.widget.PullRefreshLayout;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.adapter.AdapterChatMessage;
import com.drasavia.yunlehui.chat.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.chat.EMMessage;

/**
 * 聊天消息列表（下拉加载更早的消息）
 */
public class EaseChatMessageList extends RelativeLayout {

    private PullRefreshLayout pullRefresh;
    private ListView listView;
    private View layEmpty;
    private AdapterChatMessage messageAdapter;
    private boolean showUserNick;

    public EaseChatMessageList(Context context) {
        super(context);
        init(context);
    }

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflates into this layout, so the views found below are its own children.
        LayoutInflater.from(context).inflate(R.layout.ease_chat_message_list, this);
        pullRefresh = (PullRefreshLayout) findViewById(R.id.chat_swipe_layout);
        listView = (ListView) findViewById(R.id.list);
        layEmpty = findViewById(R.id.tv_chat_message_list_empty);
    }

    /**
     * @param toChatUsername 对方id或群id
     * @param chatType       1 = 单聊，2 = 群聊
     */
    public void init(String toChatUsername, int chatType, EaseCustomChatRowProvider customChatRowProvider) {
        // showUserNick is read only here, so setShowUserNick has an effect only when it is called
        // before this init.
        messageAdapter = new AdapterChatMessage(getContext(), toChatUsername, chatType, listView,
                customChatRowProvider, showUserNick);
        listView.setAdapter(messageAdapter);
    }

    public void setShowUserNick(boolean showUserNick) {
        this.showUserNick = showUserNick;
    }

    public void setChatListClickListener(MessageListClickListener listener) {
        // Needs init(String, int, ...) to have run first, because messageAdapter is null until
        // then.
        messageAdapter.setItemClickListener(listener);
    }

    public void refresh() {
        messageAdapter.refresh();
    }

    public void refreshSelectLast() {
        messageAdapter.refreshSelectLast();
    }

    public void refreshSeekTo(int position) {
        messageAdapter.refreshSeekTo(position);
    }

    /**
     * Emptiness is set by the caller; the list does not derive it from the adapter.
     */
    public void setEmpty(boolean isEmpty) {
        layEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Exposed so the host can attach the pull action that loads earlier messages.
     */
    public PullRefreshLayout getPullRefresh() {
        return pullRefresh;
    }

    public AdapterChatMessage getAdapter() {
        return messageAdapter;
    }

    public interface MessageListClickListener {
        void onResendClick(EMMessage message);

        boolean onBubbleClick(EMMessage message);

        void onBubbleLongClick(EMMessage message);

        void onUserAvatarClick(String username);
    }
}
