/*
 * Builds the chat input bar and switches between typing and hold-to-talk. It also switches between
 * the emoji panel and the extra-actions panel, which share one extend container. Clicks go through
 * a single onClick switch, and sending, picture actions, edit taps and hold-to-talk touches are
 * handed to the ChatInputMenuListener. Chosen expressions are inserted at the cursor, and the
 * emoji delete cell sends a backspace key event to the edit field. Back presses passed to
 * onBackPressed close an open panel first.
 */
package com.drasavia.yunlehui.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.widget.emojicon.EaseEmojMenu;
import com.drasavia.yunlehui.widget.chat.utils.HXSmileUtil;

/**
 * 聊天输入栏：文字/语音切换、表情、拍照和图片
 */
public class EaseChatInputMenu extends LinearLayout implements View.OnClickListener {

    private EditText etMessage;
    private View btnSetModeVoice;
    private View btnSetModeKeyboard;
    private View btnPressToSpeak;
    private View layExtend;
    private EaseEmojMenu layEmoj;
    private View layMore;
    /**
     * Optional: every use checks for null, so without a listener the bar still toggles its panels
     * but sends nothing.
     */
    private ChatInputMenuListener listener;

    public EaseChatInputMenu(Context context) {
        super(context);
        init(context);
    }

    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // Inflates with this view as the parent, so the layout's children become direct children
        // of the bar.
        LayoutInflater.from(context).inflate(R.layout.ease_widget_chat_input_menu, this);
        etMessage = (EditText) findViewById(R.id.et_sendmessage);
        btnSetModeVoice = findViewById(R.id.btn_set_mode_voice);
        btnSetModeKeyboard = findViewById(R.id.btn_set_mode_keyboard);
        btnPressToSpeak = findViewById(R.id.btn_press_to_speak);
        layExtend = findViewById(R.id.lay_chat_input_extend);
        layEmoj = (EaseEmojMenu) findViewById(R.id.emojicon_menu);
        layMore = findViewById(R.id.lay_chat_input_more);

        btnSetModeVoice.setOnClickListener(this);
        btnSetModeKeyboard.setOnClickListener(this);
        findViewById(R.id.iv_face).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.btn_take_picture).setOnClickListener(this);
        findViewById(R.id.btn_picture).setOnClickListener(this);
        etMessage.setOnClickListener(this);
        btnPressToSpeak.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without a listener the touch is not consumed, and false is returned.
                return listener != null && listener.onPressToSpeakBtnTouch(v, event);
            }
        });
        layEmoj.setEmojiconMenuListener(new EaseEmojMenu.EaseEmojiconMenuListener() {
            @Override
            public void onExpressionClicked(String expression) {
                // Inserts at the selection start, so the expression lands at the cursor rather
                // than at the end of the text.
                etMessage.getText().insert(etMessage.getSelectionStart(), HXSmileUtil.getSmiledText(expression));
            }

            @Override
            public void onDeleteImageClicked() {
                // A synthetic DEL key press lets the edit field delete the same way a keyboard
                // backspace would.
                etMessage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        });
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_set_mode_voice:
                // 切换到按住说话
                hideKeyboard();
                hideExtendMenuContainer();
                btnSetModeVoice.setVisibility(View.GONE);
                btnSetModeKeyboard.setVisibility(View.VISIBLE);
                etMessage.setVisibility(View.GONE);
                btnPressToSpeak.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_set_mode_keyboard:
                btnSetModeKeyboard.setVisibility(View.GONE);
                btnSetModeVoice.setVisibility(View.VISIBLE);
                btnPressToSpeak.setVisibility(View.GONE);
                etMessage.setVisibility(View.VISIBLE);
                // Switching back to text focuses the field and opens the keyboard again.
                showKeyboard();
                break;
            case R.id.iv_face:
                // The face and more buttons share layExtend: the clicked panel is shown and the
                // other is hidden.
                toggleExtend(layEmoj, layMore);
                break;
            case R.id.btn_more:
                toggleExtend(layMore, layEmoj);
                break;
            case R.id.btn_send:
                if (listener != null) {
                    // The text is passed as is, even when it is empty. The field is not cleared
                    // here; clearEditText does that.
                    listener.onSendMessage(etMessage.getText().toString());
                }
                break;
            case R.id.btn_take_picture:
                // The panel closes before the camera or gallery action is handed to the listener.
                hideExtendMenuContainer();
                if (listener != null) {
                    listener.onTakePicClick();
                }
                break;
            case R.id.btn_picture:
                hideExtendMenuContainer();
                if (listener != null) {
                    listener.onSelectPicClick();
                }
                break;
            case R.id.et_sendmessage:
                // Tapping the field closes any open panel so the keyboard can take its place.
                hideExtendMenuContainer();
                if (listener != null) {
                    listener.onEditViewClick();
                }
                break;
        }
    }

    /**
     * 显示 show（表情或更多），再点一次收起
     */
    private void toggleExtend(View show, View hide) {
        // A second tap on the same button closes the container. For example, with emoji open,
        // tapping face closes it; tapping more instead shows more, hides emoji and keeps the
        // container open.
        if (layExtend.getVisibility() == View.VISIBLE && show.getVisibility() == View.VISIBLE) {
            hideExtendMenuContainer();
        } else {
            // The keyboard is hidden before a panel is shown, so the two never cover the screen
            // together.
            hideKeyboard();
            layExtend.setVisibility(View.VISIBLE);
            show.setVisibility(View.VISIBLE);
            hide.setVisibility(View.GONE);
        }
    }

    public void showKeyboard() {
        etMessage.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT requests the keyboard without forcing it.
        imm.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
    }

    public void hideExtendMenuContainer() {
        // Only the container is hidden. The inner panels keep their visibility, and the next
        // toggle decides which one shows.
        layExtend.setVisibility(View.GONE);
    }

    /**
     * 返回键：先收起表情和更多，已收起时返回 true
     */
    public boolean onBackPressed() {
        // Returns false when the press was used to close the panel. True means nothing was open
        // and the host may handle back itself.
        if (layExtend.getVisibility() == View.VISIBLE) {
            hideExtendMenuContainer();
            return false;
        }
        return true;
    }

    public void clearEditText() {
        etMessage.setText("");
    }

    public interface ChatInputMenuListener {
        void onSendMessage(String content);

        void onEditViewClick();

        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);

        void onTakePicClick();

        void onSelectPicClick();
    }
}
