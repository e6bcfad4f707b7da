package com.drasavia.yunlehui.widget.chat;

public class HXConstants {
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

}
