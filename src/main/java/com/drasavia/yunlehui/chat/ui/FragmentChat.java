/*
 * Hosts one chat screen that runs in one of two modes set by the factory arguments: mode 1 reads
 * and sends messages through the Hyphenate chat SDK and its local conversation store, and mode 2
 * loads comments for a circle, topic and garden from the app's HTTP API, turns each comment into
 * an EMMessage and feeds it to the list adapter. Lifecycle callbacks build the views, pick the
 * mode-specific setup and attach the SDK message listener while resumed. Input, pull-to-refresh,
 * voice-recorder and list-click callbacks are inner classes that send into the branch chosen by
 * mChatType. The flags isLoading, haveMoreData and mNeedAutoRefresh coordinate paging and the
 * reload that runs on each resume.
 */
package com.drasavia.yunlehui.chat.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.baoyz.widget.PullRefreshLayout;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.EaseConstants;
import com.drasavia.yunlehui.chat.adapter.AdapterChatMessage;
import com.drasavia.yunlehui.chat.controller.EaseHelper;
import com.drasavia.yunlehui.chat.controller.EaseUI;
import com.drasavia.yunlehui.chat.widget.EaseChatInputMenu;
import com.drasavia.yunlehui.chat.widget.EaseChatMessageList;
import com.drasavia.yunlehui.chat.widget.EaseVoiceRecorderView;
import com.drasavia.yunlehui.chat.widget.chatrow.EaseCustomChatRowProvider;
import com.drasavia.yunlehui.entity.ItemListTopicComment;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.UserCacheUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.TuSDKUtils;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentChat extends Fragment{

    protected static final String TAG = "FragmentChat";

    protected static final String ARGS_CHAT_TYPE = "args_chat_type";
    protected static final String ARGS_TO_ID = "args_to_id";
    protected static final String ARGS_CIRCLE_ID = "args_circle_id";
    protected static final String ARGS_TOPIC_ID = "args_topic_id";
    protected static final String ARGS_GARDEN_ID = "args_garden_id";
    protected static final String ARGS_IS_COMMENT = "args_is_comment";

    /**
     * Request code for the gallery picker started in selectPicFromLocal and matched in
     * onActivityResult.
     */
    protected static final int REQUEST_CODE_LOCAL = 3;
    /**
     * The only what value mHandler reacts to; it makes the list show or hide its empty state from
     * the adapter count.
     */
    private static final int MSG_CHECK_LIST_EMPTY = 201;

    /**
     * Paging state for mode 1 only; it becomes false once a database page comes back with fewer
     * than pageSize messages.
     */
    private boolean haveMoreData = true;
    /**
     * Page size for mode 1 database paging; mode 2 requests use a separate literal count of 20.
     */
    private int pageSize = 20;

	private RequestQueue mQueue;

    private Activity mActivity;
    private View mView;
    private EaseChatInputMenu layInput;
    private EaseChatMessageList layMessageList;
    private EaseVoiceRecorderView layVoiceRecorder;

    private EMConversation conversation;

    private boolean isMessageListInited;

    private EaseChatFragmentListener chatFragmentListener;
    private PullRefreshLayout pullRefreshLayout;


    private EMMessageListener mMessageListener;

    /**
     * 1 means a one-to-one conversation and 2 means a group or comment thread; initVariable
     * defaults to 1 when the argument is absent.
     */
    private int mChatType;
    private String mToId;
    private int mCircleId;
    private int mTopicId;
    private int mGardenId;
    private EMGroup mGroup;
    /**
     * Built as "ylh_" plus the stored user_id, e.g. 42 gives "ylh_42"; the same prefix is used to
     * match comment authors, incoming senders and group members.
     */
    private String mMyChatId;
    /**
     * Set only by the group fetch in getGroupFromService; it stays false if that fetch fails, and
     * it is written into every outgoing message attribute.
     */
    private boolean mIsMember;
    private boolean mIsMsgBlocked;

    private ListView listView;

    private AdapterChatMessage mAdapter;

    /**
     * Cleared when an image result or camera capture arrives, so the following onResume skips one
     * server reload; onResume then sets it back to true.
     */
    private boolean mNeedAutoRefresh = true;


    /**
     * Mode 1 factory: only the peer's chat id and type 1 are stored, so the circle, topic and
     * garden ids read in initVariable default to 0.
     */
    public static FragmentChat getFragmentSingleType(String user_chat_id) {
        FragmentChat fragmentChat = new FragmentChat();
        Bundle args = new Bundle();
        args.putString(ARGS_TO_ID, user_chat_id);
        args.putInt(ARGS_CHAT_TYPE, 1);
        fragmentChat.setArguments(args);
        return fragmentChat;
    }
    /**
     * Mode 2 factory: the group chat id plus the ids that mode 2 sends as query parameters and
     * message attributes, and whether the keyboard should open at once.
     */
    public static FragmentChat getFragmentGroupType(String circle_chat_id, int circle_id, int topic_id, int garden_id, boolean isComment) {
        FragmentChat fragmentChat = new FragmentChat();
        Bundle args = new Bundle();
        args.putString(ARGS_TO_ID, circle_chat_id);
        args.putInt(ARGS_CHAT_TYPE, 2);
        args.putInt(ARGS_CIRCLE_ID, circle_id);
        args.putInt(ARGS_TOPIC_ID, topic_id);
        args.putInt(ARGS_GARDEN_ID, garden_id);
        args.putBoolean(ARGS_IS_COMMENT, isComment);
        fragmentChat.setArguments(args);
        return fragmentChat;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result blocks the next auto reload, not only a picker result, because onResume
        // runs when the fragment comes back from the started activity.
        if (resultCode == Activity.RESULT_OK) {
            mNeedAutoRefresh = false;
            if (requestCode == REQUEST_CODE_LOCAL) { // send local image
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        sendPicByUri(selectedImage);
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view itself.
        mView = inflater.inflate(R.layout.ease_fragment_chat, null);
		return mView;
	}

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initVariable sets mChatType and mView-independent state that initView
        // reads, initView finds layInput and the refresh layout that initListener needs, and
        // setUpView needs both.
        initVariable();
        initView();
        initListener();
        setUpView();
    }

    @Override
    public void onDestroyView() {
        // Stops the Volley dispatchers so pending comment requests no longer run their callbacks
        // against the destroyed views.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroyView();
    }

    private void initVariable() {
        mActivity = getActivity();
        mQueue = Volley.newRequestQueue(mActivity);
        mMessageListener = new OnMessageListener();
        mChatType = getArguments().getInt(ARGS_CHAT_TYPE, 1);
        mToId = getArguments().getString(ARGS_TO_ID);
        mCircleId = getArguments().getInt(ARGS_CIRCLE_ID);
        mTopicId = getArguments().getInt(ARGS_TOPIC_ID);
        mGardenId = getArguments().getInt(ARGS_GARDEN_ID);
        // A missing user_id yields "ylh_0".
        mMyChatId = "ylh_" + SPUtils.getInstance().getInt("user_id", 0);
    }

    private void initView() {
        layVoiceRecorder = (EaseVoiceRecorderView) mView.findViewById(R.id.voice_recorder);
        layMessageList = (EaseChatMessageList) mView.findViewById(R.id.message_list);
        if(mChatType == 2){
            layMessageList.setShowUserNick(true);
        }
        listView = layMessageList.getListView();
        layInput = (EaseChatInputMenu) mView.findViewById(R.id.input_menu);
        pullRefreshLayout = layMessageList.getPullRefresh();
    }

    private void initListener() {
        layInput.setChatInputMenuListener(new OnInputViewListener());
        pullRefreshLayout.setOnRefreshListener(new OnPullRefreshListener());
    }

    protected void setUpView() {
        // Group mode first takes the locally cached group, then refreshes it asynchronously;
        // membership is only known after that callback.
        if (mChatType == 2) {
            mGroup = EMClient.getInstance().groupManager().getGroup(mToId);
            getGroupFromService();

            // When opened to write a comment the keyboard is shown at once; otherwise it stays
            // hidden and the window resizes when it later appears.
            if (getArguments().getBoolean(ARGS_IS_COMMENT, false)) {
                layInput.showKeyboard();
            } else {
                mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
        // The conversation must exist before any input arrives, because onSendMessage asks it
        // isGroup.
        onConversationInit();
        onMessageListInit();
    }

    /**
     * init conversation
     */
    protected void onConversationInit() {
        // The final true asks the SDK to create the conversation if none exists.
        conversation = EMClient.getInstance().chatManager().getConversation(mToId, EaseConstants.getConversationType(mChatType), true);
        conversation.markAllMessagesAsRead();
        if(mChatType == 1) {
            //如果数据表中有消息，没有在内存中显示，把他显示在内存中。
            final List<EMMessage> msgs = conversation.getAllMessages();
            int msgCount = msgs != null ? msgs.size() : 0;
            // Tops up the in-memory page from the database. Example: 5 messages in memory, 50 in
            // total, page size 20, so 15 older messages are loaded before the oldest loaded one;
            // with none in memory msgId stays null.
            if (msgCount < conversation.getAllMsgCount() && msgCount < pageSize) {
                String msgId = null;
                if (msgs != null && msgs.size() > 0) {
                    msgId = msgs.get(0).getMsgId();
                }
                conversation.loadMoreMsgFromDB(msgId, pageSize - msgCount);
            }
        }
    }

    protected void onMessageListInit() {
        layMessageList.init(mToId, mChatType,
                chatFragmentListener != null? chatFragmentListener.onSetCustomChatRowProvider() : null );
        layMessageList.setChatListClickListener(new OnChatListClickListener());
        // Returning false lets the list still handle the touch, so scrolling works while the
        // keyboard and extend menu close.
        layMessageList.getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                layInput.hideKeyboard();
                layInput.hideExtendMenuContainer();
                return false;
            }
        });
        // Marks that layMessageList and mAdapter are ready; onResume and the mode 1 send methods
        // refresh the list only after this is true.
        isMessageListInited = true;
        mAdapter = layMessageList.getAdapter();
        // Mode 1 shows the SDK conversation at once; mode 2 starts empty until the first server
        // page arrives.
        if(mChatType == 1){
            mAdapter.refreshSelectLast();
        }else if(mChatType == 2) {
            getMessagesFromService(false);
        }
    }

    /**
     * Fetches one page of comments. A load-more starts at the adapter's current count, e.g. 40
     * rows gives start=40 and count=20, while a fresh load starts at 0 and replaces the list
     * through notifyDataSetChanged. isLoading is set here and cleared in both callbacks.
     */
    private void getMessagesFromService(final boolean isLoadMore) {
        isLoading = true;

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circleId", ""+mCircleId);
        params.put("dynamicsId", ""+mTopicId);
        params.put("communityId", ""+mGardenId);
        if(isLoadMore) {
            params.put("start", ""+mAdapter.getCount());
        }else{
            params.put("start", "0");
        }
        params.put("count", 20+"");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/comments-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                pullRefreshLayout.setRefreshing(false);
                isLoading = false;
                ItemResponseBase itemBase = null;
                try {
                    itemBase = ItemResponseBase.parserBaseResponse(response);
                    // A cn of 0 means success; any other code, or a JSON parse failure, falls
                    // through to the error toast below.
                    if (itemBase.cn == 0) {
                        List<ItemListTopicComment> jsonComments = ItemListTopicComment.parserCommentsList(itemBase.data);
                        List<EMMessage> messages = new ArrayList<>();
                        // Walks the server list backwards, so the message list holds the comments
                        // in reverse of the order the server returned.
                        for(int i = jsonComments.size() - 1; i >= 0; i --){
                            ItemListTopicComment topicComment = jsonComments.get(i);
                            EMMessage message = parserSingleComment(topicComment);
                            messages.add(message);
                        }
                        if(isLoadMore){
                            mAdapter.notifyDataSetChangedMore(messages);
                        }else {
                            mAdapter.notifyDataSetChanged(messages);
                        }
                        // Queued through mHandler so the empty check runs on the handler's thread
                        // after the adapter update above.
                        mHandler.sendEmptyMessage(MSG_CHECK_LIST_EMPTY);
                        if(messages.size() > 0){
                            // Positions the list on the last message of the newly fetched batch,
                            // e.g. 20 fetched selects row 19.
                            listView.setSelection(messages.size() - 1);
                        }else {
                            // An empty load-more page reports that no older messages exist; an
                            // empty first page just leaves the empty state.
                            if (isLoadMore) {
                                ToastUtils.show(getString(R.string.toast_chat_no_more_messages));
                            }
                        }
                        // Returning here skips the error toast that follows the try block.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ToastUtils.show(R.string.toast_chat_get_messages_error);
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_chat_get_messages_error);
                pullRefreshLayout.setRefreshing(false);
                isLoading = false;
            }
        });
    }

    /**
     * Turns one server comment into a display-only EMMessage by content type: "sound" becomes a
     * voice body whose local file name is the last path segment of the URL, "image" keeps only the
     * remote URL, and every other type becomes text. The author's chat id decides whether the row
     * is drawn as sent or received.
     */
    private EMMessage parserSingleComment(ItemListTopicComment topicComment) {
        EMMessage message;
        switch (topicComment.type) {
            case "sound":
                message = EMMessage.createReceiveMessage(EMMessage.Type.VOICE);
                EMVoiceMessageBody voiceBody = new EMVoiceMessageBody(
                        new File(PathUtil.getInstance().getVoicePath(), topicComment.content.substring(topicComment.content.lastIndexOf('/') + 1)),
                        topicComment.voiceLength);
                voiceBody.setRemoteUrl(topicComment.content);
                message.addBody(voiceBody);
                // Server voice comments are marked as already listened.
                message.setListened(true);
                break;
            case "image":
                message = EMMessage.createReceiveMessage(EMMessage.Type.IMAGE);
                EMImageMessageBody imageBody = new EMImageMessageBody(new File(""));
                imageBody.setRemoteUrl(topicComment.content);
                message.addBody(imageBody);
                break;
            default:
                message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                EMTextMessageBody txtBody = new EMTextMessageBody(topicComment.content);
                message.addBody(txtBody);
                break;
        }

        // Status SUCCESS keeps these rows from showing a sending or failed state.
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setStatus(EMMessage.Status.SUCCESS);


        String userId = "ylh_" + topicComment.user.id;
        // Comments written by the current user are flipped to SEND so they appear on the user's
        // side.
        if(mMyChatId.equals(userId)) {
            message.setDirection(EMMessage.Direct.SEND);
        }else{
            message.setDirection(EMMessage.Direct.RECEIVE);
        }

        message.setFrom(userId);
        // Casts to long before multiplying so seconds convert to milliseconds without int
        // overflow: 1,500,000,000 times 1000 is far beyond the int range.
        message.setMsgTime(((long)topicComment.publishTime) * 1000 );

        if(message.getType() == EMMessage.Type.VOICE){
            // Starts fetching the voice file to the local path chosen above, then sets SUCCESS
            // again after that call.
            EMClient.getInstance().chatManager().downloadAttachment(message);
            message.setStatus(EMMessage.Status.SUCCESS);
        }

        return message;
    }

    @Override
	public void onResume() {
		super.onResume();
        // Skips the first resume, which comes before onMessageListInit has run; later resumes
        // reload mode 1 from the SDK and mode 2 from the server unless a picker result just
        // arrived.
        if(isMessageListInited) {
        	if(mChatType == 1){
        		layMessageList.refresh();
        	}else if(mChatType == 2){
                if(mNeedAutoRefresh) {
                    getMessagesFromService(false);
                }
                mNeedAutoRefresh = true;
			}

        }
        // Paired with popActivity and removeMessageListener in onStop, so the listener is attached
        // only between resume and stop.
        EaseUI.getInstance().pushActivity(mActivity);
        EMClient.getInstance().chatManager().addMessageListener(mMessageListener);
	}

	@Override
	public void onStop() {
		super.onStop();
        EMClient.getInstance().chatManager().removeMessageListener(mMessageListener);
        EaseUI.getInstance().popActivity(mActivity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The activity finishes only when the input menu reports that it had nothing open to close.
     */
    public void onBackPressed() {
        if (layInput.onBackPressed()) {
            mActivity.finish();
        }
    }

	/**
	 * Routes input menu events: text goes to the group path when the conversation is a group,
	 * voice goes through the recorder view, and picture buttons start camera or gallery selection.
	 */
	class OnInputViewListener implements EaseChatInputMenu.ChatInputMenuListener{

        @Override
        public void onSendMessage(String content) {
            if(conversation.isGroup()){
                sendTextToService(content);
            }else{
                sendText(content);
            }

        }

		@Override
		public void onEditViewClick() {
            if(chatFragmentListener != null){
                chatFragmentListener.onInputClick();
            }
		}

		@Override
		public boolean onPressToSpeakBtnTouch(View v, MotionEvent event) {
			return layVoiceRecorder.onPressToSpeakBtnTouch(v, event, new OnVoiceRecordListener());
		}

		@Override
		public void onTakePicClick() {
            selectPicFromCamera();
		}

		@Override
		public void onSelectPicClick() {
			selectPicFromLocal();
		}

	}

	/**
	 * Mode 2 asks the server for the next page at once; mode 1 waits 600 ms and then pages the
	 * local database.
	 */
	class OnPullRefreshListener implements PullRefreshLayout.OnRefreshListener{

		@Override
        public void onRefresh() {
            if(mChatType == 2){
                getMessagesFromService(true);
            }else{
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Loads older messages only when the list is scrolled to the top, no load
                        // is running and the last page was full; otherwise it shows the
                        // no-more-messages toast.
                        if (listView.getFirstVisiblePosition() == 0
                                && !isLoading
                                && haveMoreData) {
                            List<EMMessage> messages;
                            try {
                                // Pages backwards from the message id of the adapter's first row;
                                // any exception here just ends the refresh.
                                messages = conversation.loadMoreMsgFromDB(
                                        mAdapter.getItem(0).getMsgId(), pageSize);
                            } catch (Exception e1) {
                                pullRefreshLayout.setRefreshing(false);
                                return;
                            }
                            if (messages.size() > 0) {
                                layMessageList.refreshSeekTo(messages.size() - 1);
                                // A short page, e.g. 13 of 20, means the database holds nothing
                                // older, so later pulls stop querying.
                                if (messages.size() != pageSize) {
                                    haveMoreData = false;
                                }
                            } else {
                                haveMoreData = false;
                            }

                            isLoading = false;

                        } else {
                            ToastUtils.show(FragmentChat.this.getString(R.string.toast_chat_no_more_messages));
                        }
                        pullRefreshLayout.setRefreshing(false);
                    }
                }, 600);
            }

        }
	}

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_LIST_EMPTY:
                    layMessageList.setEmpty(mAdapter.getCount() == 0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Adds the sender's profile and the thread context to an outgoing message. It returns false,
     * and callers abort with a toast, when the current user's profile is not cached; in that case
     * it starts a fetch from the service with no callback, so a later send can succeed. A cached
     * JSON string without a "data" object also returns false.
     */
    private boolean setMessageAttribute(EMMessage message) {
        try {
            String userJsonString = UserCacheUtils.getUserFromCache(mMyChatId);
            if(TextUtils.isEmpty(userJsonString)){
                UserCacheUtils.getUserFromService(mMyChatId, null);
                return false;
            }
            JSONObject jsonData = new JSONObject(userJsonString);
            message.setAttribute("user", jsonData.getJSONObject("data").toString());
            // publishTime is in milliseconds here, while server comments carry seconds.
            message.setAttribute("publishTime", ""+System.currentTimeMillis());
            message.setAttribute("circleId", ""+mCircleId);
            message.setAttribute("topicId", ""+mTopicId);
            message.setAttribute("gardenId", ""+mGardenId);
            message.setAttribute("isMember", mIsMember);
            return true;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a group text message with status INPROGRESS and hands it to the adapter's
     * notifyDataSetChangedSendMsg; it does not call the SDK sendMessage here. Empty input is
     * ignored.
     */
    private void sendTextToService(String content) {
        if(content.isEmpty()){
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        if(!setMessageAttribute(message)){
            ToastUtils.show(R.string.toast_chat_send_fail);
            return;
        }
        message.setChatType(EMMessage.ChatType.GroupChat);
        EMTextMessageBody txtBody = new EMTextMessageBody(content);
        // 设置消息body
        message.addBody(txtBody);
        message.setTo(mToId);
        message.setMsgTime(System.currentTimeMillis());
        message.setStatus(EMMessage.Status.INPROGRESS);
        mAdapter.notifyDataSetChangedSendMsg(message);
        // The input is cleared only after the message reached the adapter, so a failed attribute
        // step keeps the typed text.
        layInput.clearEditText();
        mHandler.sendEmptyMessage(MSG_CHECK_LIST_EMPTY);
    }

    /**
     * Mode 1 text send through the SDK; the list is refreshed only once it exists, and empty input
     * does nothing.
     */
    public void sendText(String content) {

		if (content.length() > 0) {
			EMMessage message = EMMessage.createTxtSendMessage(content, mToId);
            if(!setMessageAttribute(message)){
                ToastUtils.show(R.string.toast_chat_send_fail);
                return;
            }
			//发送消息
            EMClient.getInstance().chatManager().sendMessage(message);
            if (isMessageListInited) {
                layMessageList.refreshSelectLast();
            }
            layInput.clearEditText();
		}
	}

    /**
     * Group voice send: the recorded file must exist, then an INPROGRESS voice message with its
     * length goes to the adapter, as with text.
     */
    private void sendVoiceToService(String filePath, int length) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
        if(!setMessageAttribute(message)){
            ToastUtils.show(R.string.toast_chat_send_fail);
            return;
        }
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setTo(mToId);
        message.setMsgTime(System.currentTimeMillis());
        EMVoiceMessageBody body = new EMVoiceMessageBody(file, length);
        // 设置消息body
        message.addBody(body);
        message.setStatus(EMMessage.Status.INPROGRESS);
        mAdapter.notifyDataSetChangedSendMsg(message);
        mHandler.sendEmptyMessage(MSG_CHECK_LIST_EMPTY);
    }

    /**
     * Mode 1 voice send; unlike the group path it does not check that the file exists first.
     */
    private void sendVoice(String filePath, int length) {
        EMMessage message = EMMessage.createVoiceSendMessage(filePath, length, mToId);
        if(!setMessageAttribute(message)){
            ToastUtils.show(R.string.toast_chat_send_fail);
            return;
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        if (isMessageListInited) {
            layMessageList.refreshSelectLast();
        }
    }

    /**
     * Group image send: an INPROGRESS image message with the local file goes to the adapter.
     */
    private void sendPictureToService(String filePath) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        if(!setMessageAttribute(message)){
            ToastUtils.show(R.string.toast_chat_send_fail);
            return;
        }
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setTo(mToId);
        message.setMsgTime(System.currentTimeMillis());
        EMImageMessageBody body = new EMImageMessageBody(new File(filePath));
        // 设置消息body
        message.addBody(body);
        message.setStatus(EMMessage.Status.INPROGRESS);
        mAdapter.notifyDataSetChangedSendMsg(message);
        mHandler.sendEmptyMessage(MSG_CHECK_LIST_EMPTY);
    }

    private void sendPicture(String filePath) {
        EMMessage message = EMMessage.createImageSendMessage(filePath, false, mToId);
        if(!setMessageAttribute(message)){
            ToastUtils.show(R.string.toast_chat_send_fail);
            return;
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        if (isMessageListInited) {
            layMessageList.refreshSelectLast();
        }
	}


    /**
     * Resolves the picked URI to a file path through the MediaStore DATA column; when the query
     * returns no cursor, the URI's own path is used and must exist as a file. Either way the send
     * is routed by mode.
     */
    protected void sendPicByUri(Uri selectedImage) {
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            // Treats both a null path and the literal text "null" as a missing picture.
            if (picturePath == null || picturePath.equals("null")) {
                ToastUtils.show(R.string.toast_chat_cant_find_pictures);
                return;
            }
            if(mChatType == 2){
                sendPictureToService(picturePath);
            }else{
                sendPicture(picturePath);
            }
        }else{
        	File file = new File(selectedImage.getPath());
        	if (!file.exists()) {
                ToastUtils.show(R.string.toast_chat_cant_find_pictures);
                return;
            }
            if(mChatType == 2){
                sendPictureToService(selectedImage.getPath());
            }else {
                sendPicture(selectedImage.getPath());
            }
        }

    }




    protected void selectPicFromCamera() {
        // From API 23 the camera permission is requested first, with a request code defined on
        // ActivityChat; the capture only starts on a later click once it is granted.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, ActivityChat.REQUEST_CODE_ENABLE_CAMERA);
        } else{
            TuSDKUtils.getPicUseCamera(mActivity, new TuSDKUtils.GetPicListener() {
                @Override
                public void onTuCameraCaptured(String path) {
                    // Blocks the reload on the next resume so returning from the camera does not
                    // reload the list over the new message.
                    mNeedAutoRefresh = false;
                    if(mChatType == 2){
                        sendPictureToService(path);
                    }else{
                        sendPicture(path);
                    }
                }

                @Override
                public void onComponentError() {
                    ToastUtils.show("获取图片失败");
                }
            });

        }
	}

    protected void selectPicFromLocal() {
        // Storage permission is requested the same way before the gallery opens.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ActivityChat.REQUEST_CODE_ENABLE_STORAGE);
        } else {
            Intent intent;
            // Below API 19 a generic image content chooser is used; from 19 the external images
            // collection is picked directly. Both results arrive in onActivityResult.
            if (Build.VERSION.SDK_INT < 19) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
            } else {
                intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            startActivityForResult(intent, REQUEST_CODE_LOCAL);
        }
    }

    /**
     * Handles incoming SDK messages while the fragment is resumed. A message belongs to this
     * screen when its conversation key matches mToId: the recipient for group messages, the sender
     * otherwise. Matching messages refresh the list and vibrate or play a tone; others go to the
     * notifier as new messages.
     */
    private class OnMessageListener implements EMMessageListener {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            for (EMMessage message : messages) {
                String username = null;
                if(message.getChatType() == EMMessage.ChatType.GroupChat){
                    username = message.getTo();
                }else{
                    username = message.getFrom();
                }
                if (username.equals(mToId)) {
                    if (mChatType == 2) {
                        // In mode 2 the user's own message returns from the whole method, so later
                        // messages in the same batch are not handled here.
                        if(message.getFrom().equals(mMyChatId)){
                            return;
                        }
                        mAdapter.refreshWithNewMsg();
                    }else if(mChatType == 1){

                        mAdapter.refreshSelectLast();
                    }
                    EaseUI.getInstance().getNotifier().vibrateAndPlayTone(message);
                    mHandler.sendEmptyMessage(MSG_CHECK_LIST_EMPTY);
                } else {
                    EaseUI.getInstance().getNotifier().onNewMsg(message);
                }
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {

        }

        @Override
        public void onMessageRead(List<EMMessage> list) {

        }

        @Override
        public void onMessageDelivered(List<EMMessage> list) {

        }

        @Override
        public void onMessageChanged(EMMessage emMessage, Object o) {

        }
    }




    /**
     * Mode 1 resets the message to CREATE and resends it through the SDK; mode 2 only marks it
     * INPROGRESS and redraws the adapter.
     */
    public void resendMessage(EMMessage message) {
        if(mChatType == 1){
            message.setStatus(EMMessage.Status.CREATE);
            EMClient.getInstance().chatManager().sendMessage(message);
            layMessageList.refresh();
        }else if(mChatType == 2) {
            message.setStatus(EMMessage.Status.INPROGRESS);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Forwards list clicks to chatFragmentListener when one is set; a bubble click counts as
     * unhandled, returning false, without a listener.
     */
    private class OnChatListClickListener implements EaseChatMessageList.MessageListClickListener{

        @Override
        public void onUserAvatarClick(String username) {
            if(chatFragmentListener != null){
                chatFragmentListener.onAvatarClick(username);
            }

        }

        @Override
        public boolean onBubbleClick(EMMessage message) {
            if(chatFragmentListener != null){
                return chatFragmentListener.onMessageBubbleClick(message);
            }
            return false;
        }

        @Override
        public void onBubbleLongClick(EMMessage message) {
            if(chatFragmentListener != null){
                chatFragmentListener.onMessageBubbleLongClick(message);
            }
        }

        @Override
        public void onResendClick(final EMMessage message) {
            // Resend runs only after the user confirms the dialog; cancel does nothing.
            DialogUtils.createConfirmDialogWithTitle(mActivity, "重发", "重发此条消息？", new DialogUtils.OnDialogButtonClickListener() {

                @Override
                public void onConfirm() {
                    resendMessage(message);
                }

                @Override
                public void onCancel() {
                }
            }).show();
        }
    }

    /**
     * Sends a finished recording by mode: SDK send for mode 1, adapter-based group send for every
     * other mode.
     */
    private class OnVoiceRecordListener implements EaseVoiceRecorderView.EaseVoiceRecorderCallback{

        @Override
        public void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength) {
            if(mChatType == 1){
                sendVoice(voiceFilePath, voiceTimeLength);
            }else{
                sendVoiceToService(voiceFilePath, voiceTimeLength);
            }
        }

    }

    /**
     * 设置事件监听
     *
     * @param chatFragmentListener
     */
    public void setChatFragmentListener(EaseChatFragmentListener chatFragmentListener) {
        this.chatFragmentListener = chatFragmentListener;
    }

    /**
     * 根据chatGroup找到群成员信息
     *
     */
    private void getGroupFromService() {
        EaseHelper.getInstance().asyncFetchGroupFromServer(mToId, new EaseHelper.GetGroupCallBack() {
            @Override
            public void onSuccess(EMGroup emGroup) {
                mGroup = emGroup;
                List<String> members = mGroup.getMembers();
                for (String member : members) {
                    if (mMyChatId.equals(member)) {
                        mIsMember = true;
                        break;
                    }
                }
                if (mIsMember) {
                    mIsMsgBlocked = mGroup.isMsgBlocked();
                }
                if (chatFragmentListener != null) {
                    chatFragmentListener.onGetIsGroupMember(mIsMember, mIsMsgBlocked);
                }
            }

            @Override
            public void onError(HyphenateException e) {
            }
        });
    }

    /**
     * Shared by both paging paths: set during a server request and checked before a mode 1
     * database page.
     */
    private boolean isLoading;

    /**
     * Optional callbacks from this screen; every call site checks for null first. The chat row
     * provider is read once in onMessageListInit, so it only takes effect when the listener is set
     * before onActivityCreated.
     */
    public interface EaseChatFragmentListener{
        /**
         * 是否是群成员
         */
        void onGetIsGroupMember(boolean isMember, boolean isMsgBlocked);
        /**
         * 头像点击事件
         */
        void onAvatarClick(String userChatId);

        /**
         * 消息气泡框点击事件
         */
        boolean onMessageBubbleClick(EMMessage message);

        /**
         * 消息气泡框长按事件
         */
        void onMessageBubbleLongClick(EMMessage message);
        
        /**
         * 设置自定义chatrow提供者
         */
        EaseCustomChatRowProvider onSetCustomChatRowProvider();

        // 输入框点击
        void onInputClick();
    }
    


}
