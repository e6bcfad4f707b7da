/*
 * Shows an order's progress as three steps (submitted, confirmed and finished), each with an icon
 * and a time label taken from view_order_status in initView. Callers normally use setStatus, which
 * shows or hides each time label by whether its timestamp is non-zero. It then calls changeStatus
 * to switch the icons between done and wait drawables. changeStatus may also be called on its own,
 * and for confirmed or finished it fills an empty time label with the current time. All six child
 * views are looked up once at construction and reused.
 */
package com.drasavia.yunlehui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.utils.TimeUtils;

public class OrderStatusView extends LinearLayout {
    private ImageView ivCommit;
    private TextView tvCommit;
    private ImageView ivConfirm;
    private TextView tvConfirm;
    private ImageView ivFinish;
    private TextView tvFinish;


    public OrderStatusView(Context context) {
        super(context);
        initView();
    }

    public OrderStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OrderStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Inflating with this as root attaches the layout to this view, so the findViewById calls
        // below search the new children; each id must exist in that layout or later calls on the
        // field fail.
        View view = inflate(getContext(), R.layout.view_order_status, this);
        ivCommit = (ImageView) view.findViewById(R.id.iv_order_status_commit);
        tvCommit = (TextView) view.findViewById(R.id.tv_order_status_commit_time);
        ivConfirm = (ImageView) view.findViewById(R.id.iv_order_status_confirm);
        tvConfirm = (TextView) view.findViewById(R.id.tv_order_status_confirm_time);
        ivFinish = (ImageView) view.findViewById(R.id.iv_order_status_finish);
        tvFinish = (TextView) view.findViewById(R.id.tv_order_status_finish_time);
    }

    /**
     * 设置三个状态的时间，并改变图标的样式
     *
     * @param status 当前状态
     * @param commitTime 提交时间
     * @param confirmTime 确认时间
     * @param finishTime 完成时间
     */
    public void setStatus(Status status, long commitTime, long confirmTime, long finishTime) {
        // A time of 0 means the step has no time yet: the label is hidden with GONE so it takes no
        // space, and any earlier text is left on it.
        if (commitTime != 0) {
            tvCommit.setVisibility(VISIBLE);
            tvCommit.setText(formatStatusTime(commitTime));
        } else {
            tvCommit.setVisibility(GONE);
        }
        if (confirmTime != 0) {
            tvConfirm.setVisibility(VISIBLE);
            tvConfirm.setText(formatStatusTime(confirmTime));
        } else {
            tvConfirm.setVisibility(GONE);
        }
        if (finishTime != 0) {
            tvFinish.setVisibility(VISIBLE);
            tvFinish.setText(formatStatusTime(finishTime));
        } else {
            tvFinish.setVisibility(GONE);
        }
        // Icons are updated after the labels get their text, so changeStatus sees the text set
        // here when deciding whether to stamp the current time.
        changeStatus(status);
    }

    public enum Status {
        committed,
        confirmed,
        finished;
    }

    /**
     * Shared by setStatus and changeStatus; passes the millisecond timestamp and a year-month-day
     * hour:minute pattern to TimeUtils.formatDate.
     */
    public static String formatStatusTime(long statusTime) {
        return TimeUtils.formatDate(statusTime, "yyyy年MM月dd日 HH:mm");
    }

    /**
     * Each status marks its own step and every earlier step as done and the rest as waiting; for
     * example, confirmed gives done, done, wait. A null status matches no branch and leaves the
     * icons unchanged.
     */
    public void changeStatus(Status status) {
        if (status == Status.committed) {
            ivCommit.setImageResource(R.drawable.ic_order_status_done);
            ivConfirm.setImageResource(R.drawable.ic_order_status_wait);
            ivFinish.setImageResource(R.drawable.ic_order_status_wait);
        } else if (status == Status.confirmed) {
            ivCommit.setImageResource(R.drawable.ic_order_status_done);
            ivConfirm.setImageResource(R.drawable.ic_order_status_done);
            ivFinish.setImageResource(R.drawable.ic_order_status_wait);
                /* 如果tvConfirm没有文本，则填当前时间 */
            if (TextUtils.isEmpty(tvConfirm.getText())) {
                tvConfirm.setText(formatStatusTime(System.currentTimeMillis()));
            }
        } else if (status == Status.finished) {
            ivCommit.setImageResource(R.drawable.ic_order_status_done);
            ivConfirm.setImageResource(R.drawable.ic_order_status_done);
            ivFinish.setImageResource(R.drawable.ic_order_status_done);
            // Same rule for the finish label; committed has no such step because its time comes
            // only from setStatus.
            if (TextUtils.isEmpty(tvFinish.getText())) {
                tvFinish.setText(formatStatusTime(System.currentTimeMillis()));
            }
        }
    }

}
