/*
 * Base view for one chat message row. It builds the time stamp, avatar, nickname, bubble, progress
 * and status parts, and leaves the bubble content to subclass hooks. The constructor calls the
 * subclass to inflate its layout, looks up the shared views by id, then lets the subclass find its
 * own views. Each bind through setUpView fills the shared parts, calls onSetUpView, then wires the
 * click listeners. Sending status comes back through an EMCallBack that posts onto the main
 * thread, where onUpdateView refreshes the row.
 */
package com.drasavia.yunlehui.chat.widget.chatrow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.widget.EaseChatMessageList;
import com.drasavia.yunlehui.tools.UserCacheUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMMessage;

/**
 * 一条聊天消息：时间、头像、昵称、气泡、发送进度和状态；气泡内容由子类填写
 */
public abstract class EaseChatRow extends LinearLayout {

    // 与上一条消息相隔超过该时间才显示时间
    private static final long TIMESTAMP_INTERVAL = 5 * 60 * 1000L;

    protected LayoutInflater inflater;
    protected Context context;
    /**
     * Adapter that supplies this row's message list; its items must be EMMessage because setUpView
     * casts the previous item.
     */
    protected BaseAdapter adapter;
    protected EMMessage message;
    /**
     * Index of the message in the adapter, used to find the previous message for the time stamp
     * rule.
     */
    protected int position;

    protected TextView timeStampView;
    protected ImageView userAvatarView;
    protected View bubbleLayout;
    protected TextView usernickView;
    /**
     * Never looked up here; progress text is only written when a subclass has set it.
     */
    protected TextView percentageView;
    protected ProgressBar progressBar;
    protected ImageView statusView;

    protected EaseChatMessageList.MessageListClickListener itemClickListener;
    /**
     * Created on first use and kept for the row's life, then attached to whichever message is
     * currently bound.
     */
    private EMCallBack messageSendCallback;
    /**
     * Bound to the main looper so SDK callbacks, whatever thread they run on, can touch views
     * safely.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        inflater = LayoutInflater.from(context);

        // The hooks run inside the base constructor, before subclass field initialisers, so they
        // may rely only on fields set above, such as inflater and message. A subclass field with
        // an initialiser would be reset after the hook has run.
        onInflateView();
        timeStampView = (TextView) findViewById(R.id.timestamp);
        userAvatarView = (ImageView) findViewById(R.id.iv_userhead);
        bubbleLayout = findViewById(R.id.bubble);
        usernickView = (TextView) findViewById(R.id.tv_userid);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        statusView = (ImageView) findViewById(R.id.msg_status);
        // Runs after the shared lookups so subclasses can use progressBar and statusView; any
        // shared view missing from a layout is left null.
        onFindViewById();
    }

    /**
     * Called on every bind, including when the row is reused for another message, so message,
     * position and listener are replaced each time.
     */
    public void setUpView(EMMessage message, int position, EaseChatMessageList.MessageListClickListener itemClickListener,
                          boolean showUserNick) {
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;

        // Shows the time for the first message, or when more than the interval has passed since
        // the previous one. For example, 10:00 then 10:06 is a 360000 ms gap, over 300000, so the
        // time is shown; 10:00 then 10:03 hides it.
        if (position == 0 || message.getMsgTime() - ((EMMessage) adapter.getItem(position - 1)).getMsgTime() > TIMESTAMP_INTERVAL) {
            timeStampView.setText(TimeUtils.formatCircleTopicTime(message.getMsgTime()));
            timeStampView.setVisibility(View.VISIBLE);
        } else {
            timeStampView.setVisibility(View.GONE);
        }
        UserCacheUtils.setUserAvatar(context, message.getFrom(), userAvatarView);
        // Some layouts have no nickname view, so it is only touched when present.
        if (usernickView != null) {
            if (showUserNick) {
                usernickView.setVisibility(View.VISIBLE);
                UserCacheUtils.setUserName(message.getFrom(), usernickView, context.getString(R.string.txt_circle_no_name));
            } else {
                usernickView.setVisibility(View.GONE);
            }
        }

        // Subclass content is filled before the listeners are set, after the shared parts.
        onSetUpView();
        setClickListener();
    }

    private void setClickListener() {
        bubbleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list listener gets the click first; the row's own onBubbleClick runs only
                // when there is no listener or it returns false.
                if (itemClickListener == null || !itemClickListener.onBubbleClick(message)) {
                    onBubbleClick();
                }
            }
        });
        bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onBubbleLongClick(message);
                }
                // Always consumes the long press so a normal click does not follow it.
                return true;
            }
        });
        // The status icon, present only in some layouts, acts as the resend button.
        if (statusView != null) {
            statusView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onResendClick(message);
                    }
                }
            });
        }
        userAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onUserAvatarClick(message.getFrom());
                }
            }
        });
    }

    /**
     * 发送结果回来后在主线程刷新
     */
    protected void setMessageSendCallback() {
        if (messageSendCallback == null) {
            messageSendCallback = new EMCallBack() {
                @Override
                public void onSuccess() {
                    updateView();
                }

                @Override
                public void onError(int code, String error) {
                    updateView();
                }

                @Override
                public void onProgress(final int progress, String status) {
                    // Progress arrives off the view, so the percentage text is set through the
                    // main-thread handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (percentageView != null) {
                                percentageView.setText(progress + "%");
                            }
                        }
                    });
                }
            };
        }
        // Re-registered on every call because the row may now be showing a different message than
        // before.
        message.setMessageStatusCallback(messageSendCallback);
    }

    /**
     * Moves onUpdateView onto the main thread for both success and error results.
     */
    private void updateView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onUpdateView();
            }
        });
    }

    /**
     * 填充布局
     */
    protected abstract void onInflateView();

    /**
     * 查找子类的控件
     */
    protected abstract void onFindViewById();

    /**
     * 消息状态改变后刷新
     */
    protected abstract void onUpdateView();

    /**
     * 填写气泡内容
     */
    protected abstract void onSetUpView();

    /**
     * 气泡点击
     */
    protected abstract void onBubbleClick();
}
