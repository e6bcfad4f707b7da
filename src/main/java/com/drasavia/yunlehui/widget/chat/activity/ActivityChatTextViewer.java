/*
 * Shows one chat message's text full screen and closes on any tap. Callers start it through the
 * static launcher, which puts the text in the intent. onCreate reads that text back, then finds
 * the two text views, attaches the close listener and binds the text, in that order because the
 * later steps use the views found first.
 */
package com.drasavia.yunlehui.widget.chat.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;

public class ActivityChatTextViewer extends BaseActivity implements View.OnClickListener {
    private static final String INTENT_CONTENT = "INTENT_CONTENT";

    private TextView tvContentSmall;
    private TextView tvContentBig;

    private String mContent;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this from a context that is not an activity.
     */
    public static void redirectToActivity(Context cx, String content) {
        Intent intent = new Intent(cx, ActivityChatTextViewer.class);
        intent.putExtra(INTENT_CONTENT, content);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cx.startActivity(intent);
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_chat_text_viewer);

        // Null when the extra is absent, in which case bindData leaves both views as the layout
        // set them.
        mContent = this.getIntent().getStringExtra(INTENT_CONTENT);

        this.initView();
        this.initListener();
        this.bindData();
    }

    private void initView() {
        tvContentSmall = (TextView) findViewById(R.id.tv_chat_text_viewer_small);
        tvContentBig = (TextView) findViewById(R.id.tv_chat_text_viewer_big);
    }

    private void initListener() {
        findViewById(R.id.lay_chat_text_viewer).setOnClickListener(this);
        findViewById(R.id.sv_chat_text_viewer).setOnClickListener(this);
        tvContentSmall.setOnClickListener(this);
        tvContentBig.setOnClickListener(this);
    }

    private void bindData() {

        if (mContent != null) {
            // A 200-character text goes to the small view inside the visible scroll view, while a
            // 100-character text goes to the big view with the scroll view hidden. The unused view
            // is cleared either way.
            if (mContent.length() > 140) {
                findViewById(R.id.sv_chat_text_viewer).setVisibility(View.VISIBLE);
                tvContentSmall.setText(mContent);
                tvContentBig.setText("");
            } else {
                findViewById(R.id.sv_chat_text_viewer).setVisibility(View.GONE);
                tvContentBig.setText(mContent);
                tvContentSmall.setText("");
                // Over 12 characters the big text aligns to the start; shorter text keeps the
                // layout's gravity.
                if (mContent.length() > 12) {
                    tvContentBig.setGravity(Gravity.START);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit fades like the entrance set in onCreate.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
