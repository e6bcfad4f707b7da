/*
 * Opens and hosts either a one-to-one chat or a group chat tied to a circle topic. The static
 * launchers put extras in an Intent: chat type (1 single, 2 group), the target id and, for groups,
 * the serialized topic and a comment flag. One launcher first loads the topic from the server and
 * makes sure the group is known locally. onCreate reads those extras and attaches FragmentChat
 * (plus a top topic panel for groups) unless the fragment manager already holds them. The fragment
 * reports membership and block state back through OnChatListListener, which posts to mHandler to
 * update the title-bar alarm icon; tapping that icon runs a background task that joins the group
 * or toggles message blocking.
 */
package com.drasavia.yunlehui.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.ActivitiesContainer;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.controller.EaseHelper;
import com.drasavia.yunlehui.chat.widget.chatrow.EaseCustomChatRowProvider;
import com.drasavia.yunlehui.entity.ItemListCircleTopic;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.UserCacheUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityChat extends FragmentActivity implements View.OnClickListener {


    /**
     * A null or empty target id only shows a toast; otherwise a single chat is started, and unlike
     * the group launchers no FLAG_ACTIVITY_SINGLE_TOP is set.
     */
    public static void redirectToActivitySingleChat(Context context, String toUserId) {
        if (TextUtils.isEmpty(toUserId)) {
            ToastUtils.show(R.string.toast_chat_can_not_get_topic_info);
        } else {
            Intent intent = new Intent(context, ActivityChat.class);
            // 1 = 单聊
            intent.putExtra(INTENT_CHAT_TYPE, 1);
            intent.putExtra(INTENT_TO_ID, toUserId);

            context.startActivity(intent);
        }

    }

    /**
     * 跳转至群聊
     *
     * @param activity
     * @param requestQueue
     */
    public static void redirectToActivityHasTop(Activity activity, RequestQueue requestQueue, int circleId, int topId, boolean isComment, int gardenId) {

        // The progress dialog is dismissed on both callbacks: on success through the finally
        // block, which also covers the early returns, and on error directly.
        final Dialog dialog = DialogUtils.createProgressDialog(activity, null);
        dialog.show();

        // The base parameters are extended with the circle, topic and community ids as decimal
        // strings, so the five-argument overload sends communityId as "0".
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circlesId", circleId + "");
        params.put("trendsId", topId + "");
        params.put("communityId",  gardenId+ "");
        VolleyUtils.post(requestQueue, Constants.URL_ROOT + "/app/community/circles/get-trends-one", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemListCircleTopic item = null;
                    try {
                        ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
                        // Response code 9001 shows the deleted-topic toast and returns without
                        // navigating; the finally block still closes the dialog.
                        if (itemResponseBase.cn == 9001) {
                            ToastUtils.show(R.string.toast_chat_list_topic_is_deleted);
                            return;
                        }
                        // Only code 0 parses the data; any other code leaves item null, and the
                        // next check turns that into a JSONException so the generic toast is
                        // shown.
                        if (itemResponseBase.cn == 0) {
                            item = ItemListCircleTopic.parserCircleTopic(itemResponseBase.data);
                        }

                        if (item == null) {
                            throw new JSONException("item is empty!");
                        }

                        // A topic without a chat room id cannot open a group chat, so it is
                        // handled like a parse failure.
                        if (TextUtils.isEmpty(item.chatRoomId)) {
                            throw new JSONException("chatRoomId is empty! Service's pot! " + item.circleId + " " + item.id);
                        }

                        // When the SDK has no local group for this room, a server fetch is started
                        // with a null callback, and navigation goes ahead without waiting for it.
                        if (EMClient.getInstance().groupManager().getGroup(item.chatRoomId) == null) {
                            // 本地没有该群，从服务器获取群信息
                            EaseHelper.getInstance().asyncFetchGroupFromServer(item.chatRoomId, null);
                        }

                        Intent intent = new Intent(activity, ActivityChat.class);
                        // With FLAG_ACTIVITY_SINGLE_TOP, an ActivityChat already at the top of the
                        // task receives the Intent instead of a new instance being created.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // 2 = 群聊
                        intent.putExtra(INTENT_CHAT_TYPE, 2);
                        intent.putExtra(INTENT_TO_ID, item.chatRoomId);
                        intent.putExtra(INTENT_TOPIC_DATA, item);
                        intent.putExtra(INTENT_IS_COMMENT, isComment);
                        activity.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.show(R.string.toast_chat_can_not_get_topic_info);
                    }
                } finally {
                    dialog.dismiss();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                ToastUtils.show(R.string.toast_chat_can_not_get_topic_info);
                dialog.dismiss();
            }
        });
    }

    /**
     * 跳转至群聊
     *
     * @param activity
     * @param requestQueue
     */
    public static void redirectToActivityHasTop(Activity activity, RequestQueue requestQueue, int circleId, int topicId, boolean isComment) {

        // Delegates with 0 as the community id.
        redirectToActivityHasTop(activity, requestQueue, circleId, topicId, isComment, 0);
    }

    /**
     * Opens a group chat from a topic that is already loaded, skipping the request, the
     * response-code checks and the local group lookup; item.chatRoomId is used exactly as given.
     */
    public static void redirectToActivityHasTop(Activity activity, ItemListCircleTopic item, boolean isComment) {
        Intent intent = new Intent(activity, ActivityChat.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(INTENT_CHAT_TYPE, 2);
        intent.putExtra(INTENT_TO_ID, item.chatRoomId);
        intent.putExtra(INTENT_TOPIC_DATA, item);
        intent.putExtra(INTENT_IS_COMMENT, isComment);
        activity.startActivity(intent);
    }

    /**
     * Message codes for mHandler: 1001 refreshes the alarm icon once membership is known, and 1002
     * applies a successful join.
     */
    private static final int MSG_SHOW_ALERT_ICON = 1001;//通知图标
    private static final int MSG_JOIN_GROUP_SUCCESS = 1002;
    /**
     * Preference key prefix; mMyChatId is appended so each account keeps its own "don't show
     * again" choice.
     */
    private static final String SP_SHOW_NOTIFY_DIALOG = "SP_SHOW_NOTIFY_DIALOG";
    /**
     * Permission request codes matched in onRequestPermissionsResult; a granted storage or camera
     * request resumes the matching picture action on FragmentChat.
     */
    public static final int REQUEST_CODE_ENABLE_STORAGE = 2;
    public static final int REQUEST_CODE_ENABLE_CAMERA = 3;
    public static final int REQUEST_CODE_ENABLE_RECORD_AUDIO = 4;

    private Activity mActivity;

    private FragmentChat mFragmentChat;
    private FragmentChatTopCircleInfo mFragmentTop;
    private View layBack;
    private TextView tvTitle;
    private View layAlarm;
    private ImageView ivAlarm;
    private FrameLayout layTop;

    // 当前页内容类型，单聊群聊
    private int mChatType;
    /**
     * Extra keys shared by the static launchers and by initVariable and bindData, so the writer
     * and the reader always use the same key.
     */
    private static String INTENT_CHAT_TYPE = "intent_chat_type";
    private String mToId;
    private static String INTENT_TO_ID = "intent_to_id";
    private static String INTENT_TOPIC_DATA = "intent_topic_data";
    private static String INTENT_IS_COMMENT = "intent_is_comment";

    /**
     * Both start false, so the alarm tap treats the user as a visitor until the fragment reports
     * through onGetIsGroupMember; the join and toggle tasks update them afterwards.
     */
    private boolean mIsMember;
    private boolean mIsMsgBlocked;

    private String mMyChatId;

    private ItemListCircleTopic mItemTopic;
    private Dialog dialogNotify;

    /**
     * Created on the main thread without a Looper argument, so messages run on the UI thread; both
     * the fragment callback and the join task route their UI changes through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SHOW_ALERT_ICON:

                    // Non-members and blocked members both see the off icon; only an unblocked
                    // member sees the on icon.
                    if (!mIsMember) {
                        ivAlarm.setImageResource(R.drawable.ic_chat_alarm_off);
                    } else {
                        if (mIsMsgBlocked) {
                            ivAlarm.setImageResource(R.drawable.ic_chat_alarm_off);
                        } else {
                            ivAlarm.setImageResource(R.drawable.ic_chat_alarm_on);
                        }
                    }

                    layAlarm.setVisibility(View.VISIBLE);

                    break;
                case MSG_JOIN_GROUP_SUCCESS:

                    // 加入群聊后
                    if (!mIsMember) {
                        mIsMember = true;
                        layAlarm.setEnabled(true);
                        layAlarm.setVisibility(View.VISIBLE);
                        ivAlarm.setVisibility(View.VISIBLE);
                        ivAlarm.setImageResource(R.drawable.ic_chat_alarm_on);

                        // 显示提示
                        if (getNotifySwitchDialogIsEnable()) {
                            if (dialogNotify == null) {
                                initDialogNotify();
                            }

                            if (dialogNotify != null) {
                                dialogNotify.show();
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_STORAGE:
                // The result array can be empty if the request was interrupted, so its length is
                // checked first, and only the first entry decides.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mFragmentChat.selectPicFromLocal();
                } else {
                    ToastUtils.show(R.string.toast_permission_storage_photo_error);
                }
                break;
            case REQUEST_CODE_ENABLE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mFragmentChat.selectPicFromCamera();
                } else {
                    ToastUtils.show(R.string.toast_permission_camera_error);
                }
                break;
            case REQUEST_CODE_ENABLE_RECORD_AUDIO:
                // For audio, a grant needs no action here; only a denial shows a toast asking the
                // user to allow recording in settings.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.show("发送语音需要在设置中打开\"录音\"权限");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration with the app-wide container, undone by removeActivity in onDestroy.
        ActivitiesContainer.getInstance().addActivity(this);

        setContentView(R.layout.activity_chat);

        // Order matters: initVariable reads the extras that bindData uses, and initView finds the
        // views that initListener and bindData touch.
        initVariable();
        initView();
        initListener();

        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivitiesContainer.getInstance().removeActivity(this);
        // Clearing mActivity makes initDialogNotify do nothing if a join message is handled after
        // destruction.
        mActivity = null;
    }

    private void initVariable() {
        mActivity = this;

        // The chat id joins a fixed prefix to the stored user id; when no id is stored it ends in
        // 0.
        this.mMyChatId = "ylh_" + SPUtils.getInstance().getInt("user_id", 0);

        // A missing type defaults to 1, a single chat, and the topic is read only for type 2.
        mChatType = getIntent().getIntExtra(INTENT_CHAT_TYPE, 1);
        if (mChatType == 2) {
            mItemTopic = (ItemListCircleTopic) getIntent().getSerializableExtra(INTENT_TOPIC_DATA);
        }

        mToId = getIntent().getStringExtra(INTENT_TO_ID);
    }

    protected void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        layAlarm = findViewById(R.id.lay_title_right);
        ivAlarm = (ImageView) findViewById(R.id.iv_title_right);

        layTop = (FrameLayout) findViewById(R.id.lay_chat_all_top);
    }

    private void initListener() {
        layBack.setOnClickListener(this);

        layAlarm.setOnClickListener(this);

    }

    private void bindData() {

        if (mChatType == 2) {

            tvTitle.setText(R.string.txt_chat_title);

            boolean isComment = getIntent().getBooleanExtra(INTENT_IS_COMMENT, false);
            // After recreation the fragment manager has already restored its fragments, so the
            // lookup by container id comes first, and a new fragment is added only when none is
            // found, which avoids a second copy.
            mFragmentChat = (FragmentChat) getSupportFragmentManager().findFragmentById(R.id.lay_chat_list);
            if (mFragmentChat == null) {
                // The group fragment receives the room id, the circle, topic and garden ids from
                // the topic in the Intent, and the comment flag.
                mFragmentChat = FragmentChat.getFragmentGroupType(mToId, mItemTopic.circleId, mItemTopic.id,mItemTopic.gardenId, isComment);
                getSupportFragmentManager().beginTransaction().add(R.id.lay_chat_list, mFragmentChat).commit();
            }

            // The top container holds the topic info fragment and is shown only for group chats;
            // single chats hide it below.
            layTop.setVisibility(View.VISIBLE);
            mFragmentTop = (FragmentChatTopCircleInfo) getSupportFragmentManager().findFragmentById(R.id.lay_chat_all_top);
            if (mFragmentTop == null) {
                mFragmentTop = FragmentChatTopCircleInfo.getFragment(mItemTopic);
                getSupportFragmentManager().beginTransaction().add(R.id.lay_chat_all_top, mFragmentTop).commit();
            }


        } else {

            // The single-chat title is filled by UserCacheUtils from the target id.
            UserCacheUtils.setUserName(mToId, tvTitle);

            mFragmentChat = (FragmentChat) getSupportFragmentManager().findFragmentById(R.id.lay_chat_list);
            if (mFragmentChat == null) {
                mFragmentChat = FragmentChat.getFragmentSingleType(mToId);

                getSupportFragmentManager().beginTransaction().add(R.id.lay_chat_list, mFragmentChat).commit();
            }

            layTop.setVisibility(View.GONE);
        }


        {
            // The listener is set after either branch, so both a new and a restored fragment
            // report back to this activity.
            mFragmentChat.setChatFragmentListener(new OnChatListListener());
        }

    }


    // 初始化通知开关提示框
    private void initDialogNotify() {
        if (mActivity != null) {

            // Both dialog buttons route to this activity's onClick, which tells them apart by view
            // id.
            View viewNotify = View.inflate(mActivity, R.layout.dialog_chat_notify_switch, null);

            viewNotify.findViewById(R.id.tv_dialog_chat_notify_switch_no_more).setOnClickListener(this);
            viewNotify.findViewById(R.id.tv_dialog_chat_notify_switch_ok).setOnClickListener(this);

            // 初始化Dialog
            dialogNotify = new Dialog(mActivity, R.style.CustomDialog);
            dialogNotify.setContentView(viewNotify);


            // The dialog is pinned to the top at full width and shifted down by the title bar
            // height, so it sits just below the bar that holds the alarm icon.
            Window dialogWindow = dialogNotify.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.TOP);
            lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.y = (int) getResources().getDimension(R.dimen.height_title);

            dialogWindow.setAttributes(lp);
        }
    }

    private boolean getNotifySwitchDialogIsEnable() {
        // Defaults to true, so the tip shows until this account opts out.
        return SPUtils.getInstance().getBoolean(SP_SHOW_NOTIFY_DIALOG + mMyChatId, true);
    }

    private void setNotifySwitchDialogNotEnable() {
        SPUtils.getInstance().putBoolean(SP_SHOW_NOTIFY_DIALOG + mMyChatId, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lay_title_back:
                this.finish();
                break;
            case R.id.lay_title_right:

                // 任务结束后重新启用
                layAlarm.setEnabled(false);

                // Members toggle blocking and non-members join the group; mIsMember is false until
                // the fragment reports membership.
                if (mIsMember) {
                    // 是成员，切换消息通知
                    TaskSwitchAlarm taskSwitchAlarm = new TaskSwitchAlarm();
                    taskSwitchAlarm.execute();
                } else {
                    // 是游客，需要加入群聊
                    TaskJoinConversation task = new TaskJoinConversation();
                    task.execute();
                }

                break;
            case R.id.tv_dialog_chat_notify_switch_no_more:
                // 点击不再提示后
                setNotifySwitchDialogNotEnable();
                dialogNotify.dismiss();
                break;
            case R.id.tv_dialog_chat_notify_switch_ok:
                // 点击确定后

                dialogNotify.dismiss();
                break;
        }
    }

    /**
     * Inner task that works on the outer fields: doInBackground makes the blocking SDK call off
     * the UI thread, and onPostExecute runs on the UI thread and applies the result.
     */
    class TaskSwitchAlarm extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean flag = false;
            try {

                // The call follows the current state: a blocked group is unblocked, otherwise it
                // is blocked; a HyphenateException returns false and leaves the state unchanged.
                if (mIsMsgBlocked) {
                    EMClient.getInstance().groupManager().unblockGroupMessage(mToId);
                } else {
                    EMClient.getInstance().groupManager().blockGroupMessage(mToId);
                }
                flag = true;
            } catch (HyphenateException e) {
                e.printStackTrace();
                flag = false;
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            // The icon and the flag change together only when the SDK call succeeded; on failure
            // both stay as they were, and the button is re-enabled either way.
            if (aBoolean) {

                if (mIsMsgBlocked) {
                    ivAlarm.setImageResource(R.drawable.ic_chat_alarm_on);
                    mIsMsgBlocked = false;
                } else {
                    ivAlarm.setImageResource(R.drawable.ic_chat_alarm_off);
                    mIsMsgBlocked = true;
                }

            }

            layAlarm.setEnabled(true);

            super.onPostExecute(aBoolean);
        }

    }

    /**
     * Joins group mToId in the background; on success it posts MSG_JOIN_GROUP_SUCCESS so the
     * handler updates membership, the icon and the tip.
     */
    class TaskJoinConversation extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean flag = false;
            try {

                EMClient.getInstance().groupManager().joinGroup(mToId);
                flag = true;
            } catch (HyphenateException e) {
                e.printStackTrace();
                flag = false;
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            if (aBoolean) {
                mHandler.sendEmptyMessage(MSG_JOIN_GROUP_SUCCESS);

            }

            // The button is re-enabled whatever the outcome, so a failed join can be tried again.
            layAlarm.setEnabled(true);

            super.onPostExecute(aBoolean);
        }

    }

    /**
     * Callbacks passed to FragmentChat; only onInputClick and onGetIsGroupMember change anything
     * here, while bubble clicks return false and no custom row provider is supplied.
     */
    class OnChatListListener implements FragmentChat.EaseChatFragmentListener {


        @Override
        public void onAvatarClick(String username) {

        }

        @Override
        public boolean onMessageBubbleClick(EMMessage message) {
            return false;
        }

        @Override
        public void onMessageBubbleLongClick(EMMessage message) {

        }

        @Override
        public void onInputClick() {
            // Collapses the top topic panel when the input is tapped, but only if that fragment
            // exists and is resumed, so single chats, which have no top fragment, skip it.
            if (mFragmentTop != null && mFragmentTop.isResumed()) {
                mFragmentTop.shrink();
            }
        }

        @Override
        public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
            return null;
        }

        @Override
        public void onGetIsGroupMember(boolean isMember, boolean isBlocked) {
            // The flags are stored before posting so the handler reads the new values when it
            // redraws the icon on the UI thread.
            mIsMember = isMember;
            mIsMsgBlocked = isBlocked;

            mHandler.sendEmptyMessage(MSG_SHOW_ALERT_ICON);
        }
    }

}
