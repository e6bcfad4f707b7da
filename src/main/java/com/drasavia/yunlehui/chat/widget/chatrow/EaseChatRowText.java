/*
 * Chat row for a text message. It inflates the received or sent layout and shows the text with
 * emoji spans. For sent messages it shows progress or the failure icon from the message status. A
 * group-chat message still in progress is handed to the chat manager once from here. A tap opens
 * the full text, and any status callback refreshes the whole list.
 */
package com.drasavia.yunlehui.chat.widget.chatrow;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.ui.ActivityChatTextViewer;
import com.drasavia.yunlehui.widget.chat.utils.HXSmileUtil;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

/**
 * 文字消息
 */
public class EaseChatRowText extends EaseChatRow {

    private TextView contentView;
    /**
     * Stops the same row from sending a group message twice while the list rebinds it; cleared
     * once the status leaves INPROGRESS.
     */
    private boolean mIsSending;

    public EaseChatRowText(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ?
                R.layout.ease_row_received_message : R.layout.ease_row_sent_message, this);
    }

    @Override
    protected void onFindViewById() {
        contentView = (TextView) findViewById(R.id.tv_chatcontent);
    }

    @Override
    protected void onSetUpView() {
        EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
        // SPANNABLE keeps the emoji image spans produced from the message text.
        contentView.setText(HXSmileUtil.getSmiledText(txtBody.getMessage()), TextView.BufferType.SPANNABLE);
        if (message.direct() == EMMessage.Direct.SEND) {
            // Only outgoing messages have progress and status views to drive.
            handleTextMessage();
        }
    }

    private void handleTextMessage() {
        // Attaches the status callback before any send below, so the result of that send refreshes
        // the list.
        setMessageSendCallback();
        switch (message.status()) {
            case SUCCESS:
                progressBar.setVisibility(View.INVISIBLE);
                statusView.setVisibility(View.INVISIBLE);
                mIsSending = false;
                break;
            case INPROGRESS:
                progressBar.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.INVISIBLE);
                // 话题评论（群聊）的文字由这里通过聊天发出
                if (message.getChatType() == EMMessage.ChatType.GroupChat && !mIsSending) {
                    mIsSending = true;
                    // This send happens on the bind that first sees a group message in progress.
                    // Later rebinds, caused by progress or result callbacks calling
                    // notifyDataSetChanged, skip it while the flag is set.
                    EMClient.getInstance().chatManager().sendMessage(message);
                }
                break;
            // Any status other than SUCCESS or INPROGRESS shows the status icon, which the base
            // class wires as resend.
            default:
                progressBar.setVisibility(View.INVISIBLE);
                statusView.setVisibility(View.VISIBLE);
                mIsSending = false;
                break;
        }
    }

    @Override
    protected void onUpdateView() {
        // Rebinding through the adapter re-runs setUpView, which re-reads the new status.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onBubbleClick() {
        ActivityChatTextViewer.redirectToActivity(context, ((EMTextMessageBody) message.getBody()).getMessage());
    }
}
