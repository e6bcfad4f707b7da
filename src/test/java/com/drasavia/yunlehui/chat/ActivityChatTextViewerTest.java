/*
 * Checks that tapping a received message's bubble in a single chat opens the text viewer with the
 * full text. The message is put into the chat manager before the chat screen opens. The screen is
 * started through ActivityChat's redirect helper from a plain activity, and the intent read back
 * from the application is used to build it.
 */
package com.drasavia.yunlehui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.ui.ActivityChat;
import com.drasavia.yunlehui.chat.ui.ActivityChatTextViewer;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivityChatTextViewerTest extends ChatTest {

    @Test
    public void showsTheLongTextOfATappedMessage() {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder text = new StringBuilder();
        // Fifteen repeats make a long text. The final assertion requires the viewer's text to
        // equal it exactly.
        for (int i = 0; i < 15; i++) {
            text.append("本周六上午九点在小区门口集合，");
        }
        EMClient.getInstance().chatManager().receiveMessages(incoming("ylh_9", null, text.toString()));
        // The plain activity only serves as the context for the redirect helper.
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityChat.redirectToActivitySingleChat(store, "ylh_9");
        ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = chat.findViewById(R.id.list);
        // Waits until the list has loaded the one received message.
        waitFor(() -> list.getAdapter().getCount() == 1);

        // 点消息气泡
        list.getAdapter().getView(0, null, list).findViewById(R.id.bubble).performClick();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityChatTextViewer.class.getName(), viewer.getComponent().getClassName());
        ActivityChatTextViewer activity = Robolectric.buildActivity(ActivityChatTextViewer.class, viewer).setup().get();
        // The scroll view must be visible, and the small text view must hold the whole text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sv_chat_text_viewer).getVisibility());
        assertEquals(text.toString(), ((TextView) activity.findViewById(R.id.tv_chat_text_viewer_small)).getText().toString());
    }
}
