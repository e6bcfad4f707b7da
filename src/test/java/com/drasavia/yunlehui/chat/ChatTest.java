package com.drasavia.yunlehui.chat;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.UserCacheUtils;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.exceptions.HyphenateException;

import org.junit.Before;

import java.util.ArrayList;

/** Chat tests: user 5 logged in (app and chat, as home does), its user info cached, no conversations yet. */
public abstract class ChatTest extends AppTest {
    /**
     * The chat account of user 5.
     */
    protected static final String ME = "ylh_5";

    @Before
    public void logIn() {
        ItemUser user = new ItemUser();
        user.id = 5;
        user.name = "小张";
        user.sess = "sess-5";
        SPUtils.getInstance().saveCurrentUser(user);
        try {
            // Fails on every test after the first.
            EMClient.getInstance().createAccount(ME, "YOUR_HX_PASSWORD");
        } catch (HyphenateException e) {
            // the chat SDK keeps accounts for the whole run
        }
        // A login error throws, so it does not pass unnoticed.
        EMClient.getInstance().login(ME, "YOUR_HX_PASSWORD", new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String error) {
                throw new AssertionError(error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        // Cached under the chat id, so user 5's info is at hand without a get-info answer.
        UserCacheUtils.cacheUser(ME, "{\"cn\":0,\"message\":\"\",\"data\":{\"id\":5,\"nickname\":\"小张\"}}");
        // Iterates a copy of the keys because deleting changes the map. Conversations survive
        // between tests, so each test starts with none.
        for (String id : new ArrayList<>(EMClient.getInstance().chatManager().getAllConversations().keySet())) {
            EMClient.getInstance().chatManager().deleteConversation(id, true);
        }
    }

    /** A text message that reaches user 5 from another user (to a group when groupId is set). */
    protected static EMMessage incoming(String from, String groupId, String text) {
        // Without a groupId the message keeps the SDK's default single-chat type.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.addBody(new EMTextMessageBody(text));
        message.setFrom(from);
        if (groupId != null) {
            message.setChatType(EMMessage.ChatType.GroupChat);
            message.setTo(groupId);
        }
        // Marked delivered so it counts like a real incoming message.
        message.setStatus(EMMessage.Status.SUCCESS);
        return message;
    }

    /** The text of view id in the row the list shows at position. */
    protected static String rowText(ListView list, int position, int id) {
        // No recycled view is passed, so the row reflects the adapter's current state, even for a
        // position off screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
