/*
 * Holds string keys used by the chat code and maps the app's numeric chat type to the chat SDK's
 * conversation type.
 */
package com.drasavia.yunlehui.chat;

import com.hyphenate.chat.EMConversation;

public class EaseConstants {
    public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";
    // 群聊相关
    public static final String GROUP_USERNAME = "item_groups";
    /**
     * 聊天室
     */
    public static final String CHAT_ROOM = "item_chatroom";


    /**
     * 账号被移除
     */
     public static final String ACCOUNT_REMOVED = "account_removed";

     public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";


    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";

    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";;

    /**
     * 聊天类型（1 = 单聊，2 = 群聊）对应的会话类型
     */
    public static EMConversation.EMConversationType getConversationType(int chatType) {
        // Only 1 and 2 are mapped explicitly. Any other value, such as 0 or 3, falls through to a
        // chat room conversation.
        if (chatType == 1) {
            return EMConversation.EMConversationType.Chat;
        } else if (chatType == 2) {
            return EMConversation.EMConversationType.GroupChat;
        } else {
            return EMConversation.EMConversationType.ChatRoom;
        }
    }

}
