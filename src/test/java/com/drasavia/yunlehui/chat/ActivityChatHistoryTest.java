/*
 * Puts one topic group chat and one single chat into the chat manager, and sets the server's reply
 * for the notice count. It then drives the chat history screen. The test checks the row order
 * (liked row, notice row, then conversations newest first), the screen each row opens, and that a
 * long-press delete removes the single chat from both the list and the chat manager.
 */
package com.drasavia.yunlehui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityLikedTopicList;
import com.drasavia.yunlehui.activity.ActivityNotifyList;
import com.drasavia.yunlehui.chat.ui.ActivityChat;
import com.drasavia.yunlehui.chat.ui.ActivityChatHistory;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class ActivityChatHistoryTest extends ChatTest {

    @Test
    public void listsConversationsWithLikedAndNoticeRowsOpensAndDeletesThem() {
        Application app = RuntimeEnvironment.getApplication();
        EMGroup group = new EMGroup("room11");
        // The group description is JSON the screen reads. Its content becomes the row's name, and
        // its circlesId and trendsId become the fields of the trends request when the row is
        // opened, as the later assertions check.
        group.setDescription("{\"content\":\"周末一起爬山\",\"user\":{\"id\":7},\"circlesId\":3,\"trendsId\":11,\"communityId\":2}");
        EMClient.getInstance().groupManager().addGroup(group, ME, "ylh_7");
        EMMessage inGroup = incoming("ylh_7", "room11", "几点出发");
        // Dated one minute back so that the single-chat message received next is the newer
        // conversation and sorts above this one.
        inGroup.setMsgTime(System.currentTimeMillis() - 60000);
        EMClient.getInstance().chatManager().receiveMessages(inGroup);
        // A null groupId makes this a single chat from ylh_9, which counts as one unread message.
        EMClient.getInstance().chatManager().receiveMessages(incoming("ylh_9", null, "您的水果到了"));
        // upCount 3 and total 2 are what the first two rows show as their unread badges, and the
        // notice title becomes row 1's message.
        server.answer("/app/users/get-notice-count", "{\"cn\":0,\"message\":\"\",\"data\":{"
                + "\"up\":{\"upCount\":3,\"user\":{\"nickname\":\"小王\"},\"insertTime\":0},"
                + "\"notice\":{\"total\":2,\"title\":\"停水通知\",\"latestTime\":0}}}");

        // 我的 -> 消息
        ActivityChatHistory activity = Robolectric.buildActivity(ActivityChatHistory.class,
                new Intent(app, ActivityChatHistory.class)).setup().get();
        ListView list = activity.findViewById(R.id.lv_chat_history);
        // The notice-count answer is delivered on the main looper, so the test waits for the badge
        // before reading any row.
        waitFor(() -> rowText(list, 0, R.id.unread_msg_number).equals("3"));
        // Four rows: liked, notice, and the two conversations.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("赞", rowText(list, 0, R.id.name));
        assertEquals("通知", rowText(list, 1, R.id.name));
        assertEquals("2", rowText(list, 1, R.id.unread_msg_number));
        assertEquals("停水通知", rowText(list, 1, R.id.message));
        // 最近的会话在前：单聊，然后是话题群聊
        assertEquals("您的水果到了", rowText(list, 2, R.id.message));
        assertEquals("1", rowText(list, 2, R.id.unread_msg_number));
        // The group row takes its name from the description's content, not from the group id.
        assertEquals("周末一起爬山", rowText(list, 3, R.id.name));
        assertEquals(": 几点出发", rowText(list, 3, R.id.message));

        // performItemClick passes only a position. getNextStartedActivity takes each started
        // intent off the application's queue in order, so every click is checked against its own
        // intent.
        list.performItemClick(null, 0, 0);
        Intent liked = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLikedTopicList.class.getName(), liked.getComponent().getClassName());
        list.performItemClick(null, 1, 1);
        assertEquals(ActivityNotifyList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 2, 2);
        Intent single = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), single.getComponent().getClassName());
        assertEquals("ylh_9", single.getStringExtra("intent_to_id"));

        // Opening a topic row first fetches the topic, so its answer is set before the click. The
        // started chat is checked only after that request has been sent and answered.
        server.answer("/app/community/circles/get-trends-one", "{\"cn\":0,\"message\":\"\",\"data\":{\"trends\":{"
                + "\"id\":11,\"circleId\":3,\"communityId\":2,\"content\":\"周末一起爬山\",\"chatRoomId\":\"room11\",\"images\":[]}}}");
        list.performItemClick(null, 3, 3);
        Map<String, String> fields = waitForRequest("/app/community/circles/get-trends-one");
        assertEquals("3", fields.get("circlesId"));
        assertEquals("11", fields.get("trendsId"));
        Intent topic = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), topic.getComponent().getClassName());
        assertEquals("room11", topic.getStringExtra("intent_to_id"));

        // 长按删除单聊会话
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        // After the delete the list has three rows, and the topic group moves up to position 2.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertNull(EMClient.getInstance().chatManager().getAllConversations().get("ylh_9"));
        assertEquals("周末一起爬山", rowText(list, 2, R.id.name));
        // The empty-state view stays hidden because rows remain.
        assertFalse(activity.findViewById(R.id.lay_chat_history_empty).getVisibility() == View.VISIBLE);
    }
}
