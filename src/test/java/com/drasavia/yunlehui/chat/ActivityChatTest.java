/*
 * Robolectric scenarios for the chat screen, run against the inherited server stub and the EM chat
 * client. The first is a topic chat that loads the topic and its comments, pages older comments,
 * likes, and sends text, picture and voice. The second is a one-to-one chat whose later incoming
 * message shows up as unread on the home screen. Screens are opened through ActivityChat's
 * redirect helpers and then built from the started intent. Each step waits for the requests and
 * intents the previous step causes before asserting.
 */
package com.drasavia.yunlehui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityHome;
import com.drasavia.yunlehui.chat.ui.ActivityChat;
import com.drasavia.yunlehui.tools.SPUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubs.server.AppServer;

public class ActivityChatTest extends ChatTest {
    /**
     * A minimal reply with cn 0 and empty data, used for calls whose answer the test never
     * inspects.
     */
    private static final String OK = "{\"cn\":0,\"message\":\"\",\"data\":{}}";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds one comment object, with text inserted unescaped, so it must hold no quote or
     * backslash. For example, comment(2, 7, "我也去", t) gives id 2 by user 7, nicknamed 邻居7,
     * published at t.
     */
    private static String comment(int id, int userId, String text, int publishTime) {
        return "{\"id\":" + id + ",\"content\":\"" + text + "\",\"contentType\":\"text\",\"publishTime\":" + publishTime
                + ",\"user\":{\"id\":" + userId + ",\"nickname\":\"邻居" + userId + "\"}}";
    }

    /**
     * Polls until an activity start is recorded and returns it. The one-element array lets the
     * lambda store the intent, and each call consumes the intent it returns.
     */
    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Sends one touch at x 10 and the given y, with event and down times both set to now.
     */
    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    @Test
    public void topicChatShowsTopicAndCommentsLikesAndSendsTextPictureAndVoice() throws Exception {
        // Granted up front so the picture and voice steps do not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The group id matches the chatRoomId in the topic answered below, with ME and ylh_7 as
        // members.
        EMClient.getInstance().groupManager().addGroup(new EMGroup("room11"), ME, "ylh_7");
        // In seconds, the unit of the publishTime fields.
        long now = System.currentTimeMillis() / 1000;
        server.answer("/app/community/circles/get-trends-one", "{\"cn\":0,\"message\":\"\",\"data\":{\"trends\":{"
                + "\"id\":11,\"circleId\":3,\"communityId\":2,\"content\":\"周末一起爬山\",\"publishTime\":" + now
                + ",\"chatRoomId\":\"room11\",\"images\":[],\"hasUp\":0,\"upCount\":4,\"commentCount\":2,"
                + "\"user\":{\"nickname\":\"老张\"},\"text\":{\"title\":\"爬山路线\",\"url\":\"http://example.com/route\"}}}}");
        // Comments are answered newest first: id 2 one minute ago, then id 1 two minutes ago. The
        // list asserted below shows them oldest first.
        server.answer("/app/community/circles/comments-list", "{\"cn\":0,\"message\":\"\",\"data\":{\"comments\":["
                + comment(2, 7, "我也去", (int) now - 60) + "," + comment(1, 5, "几点出发", (int) now - 120) + "]}}");

        // 圈子动态里点开一个话题
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        // The 3, 11 and 2 come back later as circleId, trendsId and communityId in the uploads.
        ActivityChat.redirectToActivityHasTop(feed, App.getInstance().getRequestQueue(), 3, 11, false, 2);
        Map<String, String> fields = waitForRequest("/app/community/circles/get-trends-one");
        assertEquals("11", fields.get("trendsId"));
        // The topic request is awaited first; the chat screen is then built from the intent the
        // redirect started.
        ActivityController<ActivityChat> chatScreen = Robolectric.buildActivity(ActivityChat.class, nextStarted()).setup();
        ActivityChat chat = chatScreen.get();
        // 打开时加载一次，onResume 再刷新一次
        waitFor(() -> server.requests("/app/community/circles/comments-list").size() == 2);
        fields = waitForRequest("/app/community/circles/comments-list");
        assertEquals("3", fields.get("circleId"));
        assertEquals("11", fields.get("dynamicsId"));
        // start counts the comments already held, 0 for the first page.
        assertEquals("0", fields.get("start"));
        ListView list = chat.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("几点出发", rowText(list, 0, R.id.tv_chatcontent));
        assertEquals("我也去", rowText(list, 1, R.id.tv_chatcontent));
        assertEquals("周末一起爬山", ((TextView) chat.findViewById(R.id.tv_chat_all_top_content)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.lay_title_right).getVisibility());

        // 话题里的链接在浏览器打开
        chat.findViewById(R.id.lay_chat_all_top_url).performClick();
        Intent browser = nextStarted();
        assertEquals(ActivityBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://example.com/route", browser.getStringExtra(ActivityBrowser.INTENT_URL));
        assertEquals("爬山路线", browser.getStringExtra("intent_title"));

        // 翻到最上面，下拉加载更早的评论
        list.setSelection(0);
        // The pull is made only with the list at its top, so the drag reaches the pull layout
        // instead of scrolling the list.
        waitFor(() -> !list.canScrollVertically(-1));
        // The answer is replaced before the pull, so the next page holds just one older comment.
        server.answer("/app/community/circles/comments-list", "{\"cn\":0,\"message\":\"\",\"data\":{\"comments\":["
                + comment(0, 7, "周六早上见", (int) now - 3600) + "]}}");
        View pull = chat.findViewById(R.id.chat_swipe_layout);
        // A drag from y 10 to 400 in two moves, then a release.
        touch(pull, MotionEvent.ACTION_DOWN, 10);
        touch(pull, MotionEvent.ACTION_MOVE, 100);
        touch(pull, MotionEvent.ACTION_MOVE, 400);
        touch(pull, MotionEvent.ACTION_UP, 400);
        waitFor(() -> list.getAdapter().getCount() == 3);
        List<AppServer.Request> pages = server.requests("/app/community/circles/comments-list");
        // The page request starts after the 2 comments already loaded, and the older comment lands
        // at row 0.
        assertEquals("2", pages.get(pages.size() - 1).fields.get("start"));
        assertEquals("周六早上见", rowText(list, 0, R.id.tv_chatcontent));

        // 点赞
        server.answer("/app/community/circles/up-trends", OK);
        chat.findViewById(R.id.iv_chat_all_top_like).performClick();
        // The like is posted with type 0, and the topic's count of 4 then reads 5.
        assertEquals("0", waitForRequest("/app/community/circles/up-trends").get("type"));
        TextView like = chat.findViewById(R.id.tv_chat_all_top_like);
        waitFor(() -> like.getText().toString().equals("5赞"));

        // 文字评论
        EditText input = chat.findViewById(R.id.et_sendmessage);
        input.setText("带上水");
        chat.findViewById(R.id.btn_send).performClick();
        // The sent comment becomes the fourth row and the input is cleared. It also goes to room11
        // as a group message tagged with topicId 11.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("带上水", rowText(list, 3, R.id.tv_chatcontent));
        assertEquals("", input.getText().toString());
        EMConversation room = EMClient.getInstance().chatManager().getConversation("room11", EMConversation.EMConversationType.GroupChat, false);
        EMMessage sent = room.getLastMessage();
        assertEquals("带上水", ((EMTextMessageBody) sent.getBody()).getMessage());
        assertEquals(EMMessage.Status.SUCCESS, sent.status());
        assertEquals("11", sent.getStringAttribute("topicId"));

        // 图片
        server.answer("/app/community/circles/send-image", OK);
        // An 8 by 8 PNG written to the cache dir serves as the picked image.
        File picture = new File(app.getCacheDir(), "mountain.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The more panel is opened before the picture button is clicked.
        chat.findViewById(R.id.btn_more).performClick();
        chat.findViewById(R.id.btn_picture).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with the file's Uri, as if it had been chosen.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        fields = waitForRequest("/app/community/circles/send-image");
        assertEquals("3", fields.get("circleId"));
        assertEquals("11", fields.get("trendsId"));
        assertEquals("2", fields.get("communityId"));
        assertEquals("0", fields.get("type"));
        // The upload carries the picture as exactly one file.
        assertEquals(1, server.requests("/app/community/circles/send-image").get(0).files.size());

        // 语音：按住说话3秒
        server.answer("/app/community/circles/send-sound", OK);
        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        View speak = chat.findViewById(R.id.btn_press_to_speak);
        touch(speak, MotionEvent.ACTION_DOWN, 10);
        // Advances the main looper clock by 3 seconds while the button is held; the upload's
        // contentDesc is that length, 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        touch(speak, MotionEvent.ACTION_UP, 10);
        fields = waitForRequest("/app/community/circles/send-sound");
        assertEquals("3", fields.get("contentDesc"));
        assertEquals("11", fields.get("trendsId"));

        // 取消点赞后不等回应就离开
        chat.findViewById(R.id.iv_chat_all_top_like).performClick();
        // Waits up to 250 × 20 ms, that is 5 seconds, for the unlike request to be posted, then
        // 200 ms more before the screen is torn down.
        for (int i = 0; i < 250 && server.requests("/app/community/circles/up-trends").size() < 2; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        chatScreen.pause().stop().destroy();
        // Runs what is still queued after destroy; the test fails if any of it throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void singleChatWithStoreSendsAndShowsIncomingMessageThenHomeCountsUnread() {
        // The nickname this user lookup returns becomes the chat title.
        server.answer("/app/users/get-info", "{\"cn\":0,\"message\":\"\",\"data\":{\"id\":9,\"nickname\":\"鲜果店\"}}");

        // 商城店铺页的"联系商家"
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityChat.redirectToActivitySingleChat(store, "ylh_9");
        ActivityController<ActivityChat> controller = Robolectric.buildActivity(ActivityChat.class, nextStarted()).setup();
        ActivityChat chat = controller.get();
        TextView title = chat.findViewById(R.id.tv_title);
        waitFor(() -> title.getText().toString().equals("鲜果店"));

        EditText input = chat.findViewById(R.id.et_sendmessage);
        input.setText("还有苹果吗");
        chat.findViewById(R.id.btn_send).performClick();
        ListView list = chat.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("还有苹果吗", rowText(list, 0, R.id.tv_chatcontent));
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation("ylh_9", EMConversation.EMConversationType.Chat, false);
        assertEquals(EMMessage.Status.SUCCESS, conversation.getLastMessage().status());

        // A message from ylh_9 arrives while its chat is open. It is shown as the second row and
        // leaves the unread count at 0.
        EMClient.getInstance().chatManager().receiveMessages(incoming("ylh_9", null, "有的，今天刚到"));
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("有的，今天刚到", rowText(list, 1, R.id.tv_chatcontent));
        assertEquals(0, EMClient.getInstance().chatManager().getUnreadMsgsCount());

        // 离开聊天回到首页"我的"：再收到的消息计入未读数
        controller.pause().stop().destroy();
        // garden_id and the user's communityId are both 1 before home opens.
        SPUtils.getInstance().putInt("garden_id", 1);
        server.answer("/app/users/get-info", "{\"cn\":0,\"message\":\"\",\"data\":{\"id\":5,\"nickname\":\"小张\",\"communityId\":1}}");
        // Notice and like counts are answered as 0; the badge below must read 1 after a single
        // chat message.
        server.answer("/app/users/get-notice-count", "{\"cn\":0,\"message\":\"\",\"data\":{\"up\":{\"upCount\":0},\"notice\":{\"total\":0}}}");
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        home.findViewById(R.id.lay_home_tab_mine).performClick();
        waitForRequest("/app/users/get-notice-count");
        // Arrives after the chat screen is destroyed, and the mine tab's badge must then show it.
        EMClient.getInstance().chatManager().receiveMessages(incoming("ylh_9", null, "记得来取"));
        TextView unread = home.findViewById(R.id.tv_mine_message_unread);
        waitFor(() -> unread.getVisibility() == View.VISIBLE && unread.getText().toString().equals("1"));
    }
}
