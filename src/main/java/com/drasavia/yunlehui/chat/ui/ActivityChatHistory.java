/*
 * Lists the user's chat conversations, newest first, below two fixed rows for liked topics and
 * notices, and keeps the list current while the screen is shown. Each bindData call rebuilds the
 * shared conversationList from the Hyphenate chat client and drops group chats whose description
 * can't be parsed. It then loads the liked and notice counts, first from a local cache and then
 * from the server. All view changes go through mHandler, and sendMsgDelay holds them back so a
 * pull-to-refresh spinner stays up for at least one second. Tapping a group chat first asks the
 * server for its topic, and the conversation is deleted if the server reports the topic gone.
 */
package com.drasavia.yunlehui.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.ActivitiesContainer;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityLikedTopicList;
import com.drasavia.yunlehui.activity.ActivityNotifyList;
import com.drasavia.yunlehui.chat.adapter.AdapterChatHistory;
import com.drasavia.yunlehui.chat.controller.EaseHelper;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemListCircleTopic;
import com.drasavia.yunlehui.entity.ItemMessageHistoryLiked;
import com.drasavia.yunlehui.entity.ItemMessageHistoryNotify;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.L;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChatHistory extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private Activity mActivity;

    private View layBack;
    private ListView lvContent;
    private SwipeRefreshLayout swipeContent;
    private View layEmpty;

    /**
     * The adapter is built on this same list instance, so it is refilled in place with clear and
     * addAll rather than replaced.
     */
    private List<EMConversation> conversationList = new ArrayList<>();
    private AdapterChatHistory mAdapter;

    /**
     * Set by both the cache read and the server call; the success message then hands these to the
     * adapter.
     */
    private ItemMessageHistoryLiked mItemLiked;
    private ItemMessageHistoryNotify mItemNotify;

    private EMMessageListener mMessageListener;
    private RequestQueue mQueue;
    private Dialog dialogDelete;
    /**
     * Adapter position of the conversation a delete is pending for. It is set on long click or
     * when the server reports a topic deleted, and read by the dialog's confirm and by the
     * MSG_TOPIC_IS_DELETED case.
     */
    private int mDeletingConversationPosition;

    private final static int MSG_TOPIC_IS_DELETED = 101;
    private final static int MSG_REFRESH = 102;
    private final static int MSG_SHOW_EMPTY = 103;
    private final static int MSG_SHOW_LIST = 104;
    private final static int MSG_GET_LIKED_AND_NOTIFY_SUCCESS = 105;
    private final static int MSG_GET_LIKED_AND_NOTIFY_FAIL = 106;
    /**
     * Start time of the last pull-to-refresh. It stays 0 until a refresh happens, so sendMsgDelay
     * posts at once before then.
     */
    private long mRefreshTime;
    private static final int MSG_DELAY_DEFAULT_TIME = 1000;
    /**
     * Key under which the raw notice-count response is cached for the next open.
     */
    private final String DB_CACHE_CHAT_HISTORY_LIKED = "db_cache_chat_history_liked";

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityChatHistory.class);
        context.startActivity(intent);
    }

    /**
     * Created during field initialisation on the main thread, so every view update and adapter
     * change in this class is run through it on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TOPIC_IS_DELETED:
                    ToastUtils.show(R.string.toast_chat_list_topic_is_deleted);

                    // Same deletion as the dialog's confirm: the conversation is removed from the
                    // chat client and from the list, then the list is refreshed.
                    EMConversation toBeDeleteCons = mAdapter.getItem(mDeletingConversationPosition);
                    EMClient.getInstance().chatManager().deleteConversation(toBeDeleteCons.conversationId(), false);
                    conversationList.remove(toBeDeleteCons);
                    mHandler.sendEmptyMessage(MSG_REFRESH);
                    break;
                case MSG_REFRESH:
                    swipeContent.setRefreshing(false);
                    mAdapter.notifyDataSetChanged();
                    // Rechecked after every data change so the empty view follows the adapter
                    // count.
                    checkIsEmpty();
                    break;
                case MSG_SHOW_EMPTY:
                    swipeContent.setRefreshing(false);
                    layEmpty.setVisibility(View.VISIBLE);
                    lvContent.setVisibility(View.GONE);
                    break;
                case MSG_SHOW_LIST:
                    swipeContent.setRefreshing(false);
                    layEmpty.setVisibility(View.GONE);
                    lvContent.setVisibility(View.VISIBLE);
                    break;

                // Both the cache path and the server path post this, so whichever arrives later
                // decides what the adapter shows.
                case MSG_GET_LIKED_AND_NOTIFY_SUCCESS:
                    mAdapter.setLikedAndNotifyItem(mItemLiked, mItemNotify);
                    checkIsEmpty();
                    break;
                // Sent on any server failure, including after a cache hit, so counts shown from
                // the cache are cleared from the adapter.
                case MSG_GET_LIKED_AND_NOTIFY_FAIL:
                    mAdapter.setLikedAndNotifyItem(null, null);
                    checkIsEmpty();
                    break;


                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitiesContainer.getInstance().addActivity(this);
        setContentView(R.layout.activity_chat_history);

        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so ordering and previews reflect messages that
        // arrived meanwhile.
        bindData();
        // Registered here and removed in onStop; each incoming message triggers a full bindData.
        EMClient.getInstance().chatManager().addMessageListener(mMessageListener);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onStop() {
        EMClient.getInstance().chatManager().removeMessageListener(mMessageListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivitiesContainer.getInstance().removeActivity(this);
        if (mQueue != null) {
            // Stops the Volley queue created in initVariable.
            mQueue.stop();
        }
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mMessageListener = new OnMessageListener();
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        swipeContent = (SwipeRefreshLayout) findViewById(R.id.swipe_chat_history);
        swipeContent.setColorSchemeResources(R.color.base_blue);
        lvContent = (ListView) findViewById(R.id.lv_chat_history);
        layEmpty = findViewById(R.id.lay_chat_history_empty);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeContent.setOnRefreshListener(this);
        lvContent.setOnItemClickListener(this);
        lvContent.setOnItemLongClickListener(this);
        lvContent.setOnScrollListener(this);
    }


    /**
     * The first call builds the adapter and picks the list or empty view directly. Later calls
     * post MSG_REFRESH through sendMsgDelay. The cache read is started before the server request.
     */
    private void bindData() {
        conversationList.clear();
        conversationList.addAll(loadConversationsWithRecentChat());
        if (mAdapter == null) {
            mAdapter = new AdapterChatHistory(mActivity, conversationList);
            lvContent.setAdapter(mAdapter);
            checkIsEmpty();
        } else {
            sendMsgDelay(MSG_REFRESH);
        }
        getLikedDataFromCache();
        getLikedDataFromService();
    }

    private void checkIsEmpty() {

        // The switch is posted via sendMsgDelay, so during a refresh it waits out the minimum
        // spinner time.
        if (mAdapter.getCount() == 0) {
            sendMsgDelay(MSG_SHOW_EMPTY);
        } else {
            sendMsgDelay(MSG_SHOW_LIST);
        }
    }

    private List<EMConversation> loadConversationsWithRecentChat() {
        // get all conversations
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        // Pairs each conversation with its last message time, so sorting uses a key read once per
        // conversation.
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        // Iterates the client's map while holding its lock.
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                // Conversations with no loaded messages are skipped, so getLastMessage is only
                // called when a message exists.
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        // A sort failure is only logged, and the pairs are used in whatever order they are left.
        try {
            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        // 检查会话列表的数据有效性
        checkConversationException(list);
        return list;
    }


    private void checkConversationException(List<EMConversation> list) {
        final String TAG_CHECK_CONVERSATION = "CHECK_CONVERSATION";
        // Walks from the end, so remove(i) never shifts an element that has not been visited yet.
        for (int i = list.size() - 1; i >= 0; i--) {
            final EMConversation conversation = list.get(i);
            boolean isGroup = conversation.isGroup();
            String username = conversation.conversationId();
            if (isGroup) {
                // If the client has no such group, group is null; the resulting
                // NullPointerException lands in the catch, and the conversation is dropped like
                // one with a bad description.
                EMGroup group = EMClient.getInstance().groupManager().getGroup(conversation.conversationId());
                try {

                    JSONObject json;
                    // A description containing a double quote is taken as raw JSON. Otherwise it
                    // is taken as Base64, with spaces turned back into '+' before decoding.
                    if (!group.getDescription().contains("\"")) {
                        byte[] jsonByte = Base64.decode(group.getDescription().replace(" ", "+"), Base64.DEFAULT);
                        json = new JSONObject(new String(jsonByte));
                        // The literal description W10= is rejected even when it decodes.
                        if (group.getDescription().equals("W10=")) {
                            throw new Exception();
                        }
                    } else {
                        json = new JSONObject(group.getDescription());
                    }
                    Log.e(TAG_CHECK_CONVERSATION, "chat row json: " + json.toString());
                    // getString, getJSONObject and getInt throw when a key is missing. That makes
                    // content, user, circlesId and trendsId required fields, and the logging calls
                    // are what performs the check.
                    String content = json.getString("content");
                    if (!content.isEmpty()) {
                        Log.e(TAG_CHECK_CONVERSATION, json.getString("content"));
                    }
                    Log.e(TAG_CHECK_CONVERSATION, json.getJSONObject("user").toString());
                    Log.e(TAG_CHECK_CONVERSATION, "" + json.getInt("circlesId"));
                    Log.e(TAG_CHECK_CONVERSATION, "" + json.getInt("trendsId"));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A group that fails any check is refetched in the background and hidden from
                    // this load. It can reappear on a later bindData once its data is valid.
                    EaseHelper.getInstance().asyncFetchGroupFromServer(username, null);
                    list.remove(i);
                }
            }

        }
    }

    /**
     * sort conversations according time stamp of last message
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        // Sorts by descending time. With times 200 and 100, compare returns -1, so 200 comes first
        // and the newest conversation is on top.
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                if (con1.first.equals(con2.first)) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }

        });
    }

    /**
     * Parses the last saved server response. Empty data or a non-zero cn is ignored and no failure
     * message is posted, so the adapter keeps its current state. Both items are parsed from the
     * same data object.
     */
    public void getLikedDataFromCache() {
        DBCacheUtils.getInstance().getData(DB_CACHE_CHAT_HISTORY_LIKED, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (!TextUtils.isEmpty(data)) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        if (base.cn == 0) {
                            mItemLiked = ItemMessageHistoryLiked.parserItem(base.data);
                            mItemNotify = ItemMessageHistoryNotify.parserItem(base.data);
                            mHandler.sendEmptyMessage(MSG_GET_LIKED_AND_NOTIFY_SUCCESS);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void getLikedDataFromService() {
        // Sent without extra parameters. On cn 0 the raw response, not the parsed items, is
        // cached, so getLikedDataFromCache can parse it the same way.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/get-notice-count", null, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        mItemLiked = ItemMessageHistoryLiked.parserItem(base.data);
                        mItemNotify = ItemMessageHistoryNotify.parserItem(base.data);
                        mHandler.sendEmptyMessage(MSG_GET_LIKED_AND_NOTIFY_SUCCESS);
                        DBCacheUtils.getInstance().saveData(DB_CACHE_CHAT_HISTORY_LIKED, response);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached for a non-zero cn or a parse exception.
                mHandler.sendEmptyMessage(MSG_GET_LIKED_AND_NOTIFY_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_LIKED_AND_NOTIFY_FAIL);
            }
        });
    }

    /**
     * 删除点击过的会话的对话框
     */
    private void initDeleteDialog() {
        // Built on the first long click and reused afterwards. It reads
        // mDeletingConversationPosition at confirm time, so the position set just before show()
        // decides what is deleted.
        dialogDelete = DialogUtils.createConfirmDialog(mActivity, getString(R.string.txt_chat_dialog_delete_conversation), new DialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onConfirm() {
                EMConversation toBeDeleteCons = mAdapter.getItem(mDeletingConversationPosition);
                EMClient.getInstance().chatManager().deleteConversation(toBeDeleteCons.conversationId(), false);
                conversationList.remove(toBeDeleteCons);
                // 更新列表
                mHandler.sendEmptyMessage(MSG_REFRESH);
            }

            @Override
            public void onCancel() {
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_title_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // 点击刷新后，至少显示 MSG_DELAY_DEFAULT_TIME 毫秒，来显示刷新动画效果，不然刷新速度太快看不到效果
        mRefreshTime = System.currentTimeMillis();
        // mRefreshTime must be set before bindData so that its sendMsgDelay calls measure from
        // this refresh.
        bindData();
        getLikedDataFromService();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Positions 0 and 1 open the liked-topic and notice lists; any other position is resolved
        // through mAdapter.getItem.
        if (position == 0) {
            // Passes 0 unread when the counts have not loaded yet.
            ActivityLikedTopicList.redirectToActivity(mActivity, mItemLiked == null ? 0 : mItemLiked.unreadCount);
        } else if (position == 1) {
            ActivityNotifyList.redirectToActivity(mActivity);
        } else {
            EMConversation conversation = mAdapter.getItem(position);
            String username = conversation.conversationId();

            if (conversation.isGroup()) {
                // The group is looked up in the client's full group list; if it is absent, the
                // user is told and nothing opens.
                List<EMGroup> groups = EMClient.getInstance().groupManager().getAllGroups();
                EMGroup group = null;
                for (EMGroup item : groups) {
                    if (item.getGroupId().equals(username)) {
                        group = item;
                        break;
                    }
                }
                if (group == null) {
                    ToastUtils.show(R.string.toast_chat_conversation_not_find_in_database);
                    return;
                }

                try {
                    L.i("Group Description", "group id: " + username + " description: " + group.getDescription());
                    // A description under 10 characters is treated as not yet synced: the group is
                    // refetched and the user is asked to refresh later.
                    if (group.getDescription().length() < 10) {
                        EaseHelper.getInstance().asyncFetchGroupFromServer(username, null);
                        ToastUtils.show("数据获取失败，请稍后刷新重试");
                        return;
                    }
                    JSONObject json;
                    if (!group.getDescription().contains("\"")) {
                        byte[] jsonByte = Base64.decode(group.getDescription().replace(" ", "+"), Base64.DEFAULT);
                        json = new JSONObject(new String(jsonByte));
                    } else {
                        json = new JSONObject(group.getDescription());
                    }

                    // Unlike the load-time check, communityId is required here. A missing key
                    // jumps to the outer catch, which refetches the group without showing a
                    // message, before any dialog is opened.
                    final int circleId = json.getInt("circlesId");
                    int topicId = json.getInt("trendsId");
                    final int gardenId = json.getInt("communityId");

                    final Dialog dialog = DialogUtils.createProgressDialog(mActivity, null);
                    dialog.show();
                    HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
                    params.put("circlesId", circleId + "");
                    params.put("trendsId", topicId + "");
                    params.put("communityId", gardenId + "");
                    VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/get-trends-one", params, new VolleyUtils.OnResponseListener() {

                        @Override
                        public void onSuccess(String response) {
                            dialog.dismiss();
                            try {
                                ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                                // cn 9001 means the topic is gone, so the conversation is deleted
                                // through the handler. Any other non-zero cn only closes the
                                // progress dialog.
                                if (base.cn == 9001) {
                                    // Overwrites any position left from an earlier long press with
                                    // the tapped one.
                                    mDeletingConversationPosition = position;
                                    mHandler.sendEmptyMessage(MSG_TOPIC_IS_DELETED);
                                } else if (base.cn == 0) {
                                    final ItemListCircleTopic item = ItemListCircleTopic.parserCircleTopic(base.data);
                                    ActivityChat.redirectToActivityHasTop(mActivity, item, false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.show(R.string.toast_chat_can_not_get_topic_info);
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            ToastUtils.show(R.string.toast_chat_can_not_get_topic_info);
                            dialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    EaseHelper.getInstance().asyncFetchGroupFromServer(username, null);
                    e.printStackTrace();
                }
            } else {
                ActivityChat.redirectToActivitySingleChat(mActivity, username);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The two fixed rows cannot be deleted. Returning true consumes the long press, so
        // onItemClick does not also fire.
        if (position >= 2) {
            if (dialogDelete == null) {
                initDeleteDialog();
            }
            mDeletingConversationPosition = position;
            dialogDelete.show();
        }

        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // When firstVisibleItem is 0, child 0 is that item, and a top of 0 means the list is
        // scrolled fully up.
        View firstView = view.getChildAt(firstVisibleItem);

        // Swipe-to-refresh is enabled only at the very top, so a drag inside the list scrolls it
        // instead of refreshing. A list with no child views also enables it.
        if (firstVisibleItem == 0
                && (firstView == null || firstView.getTop() == 0)) {
            swipeContent.setEnabled(true);
        } else {
            swipeContent.setEnabled(false);
        }
    }

    private class OnMessageListener implements EMMessageListener {

        @Override
        public void onMessageReceived(List<EMMessage> list) {
            // Any new message rebuilds the whole list from the client.
            bindData();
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

    private void sendMsgDelay(int msg) {
        // Example: a refresh starts at 10,000 ms and data is ready at 10,300, so 300 ms have
        // elapsed and the message is delayed by 700 ms. At 11,500 it would be posted at once.
        if (System.currentTimeMillis() - mRefreshTime > MSG_DELAY_DEFAULT_TIME) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, MSG_DELAY_DEFAULT_TIME - (System.currentTimeMillis() - mRefreshTime));
        }
    }
}
