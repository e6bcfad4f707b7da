package com.drasavia.yunlehui.chat.adapter;

import android.app.Activity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemMessageHistoryLiked;
import com.drasavia.yunlehui.entity.ItemMessageHistoryNotify;
import com.drasavia.yunlehui.tools.UserCacheUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.widget.chat.utils.HXSmileUtil;
import com.drasavia.yunlehui.widget.roundedimageview.RoundedImageView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表：第0行是赞，第1行是通知，之后是聊天会话
 */
public class AdapterChatHistory extends BaseAdapter {

    private static final int FIXED_ROWS = 2;
    private LayoutInflater inflater;
    private List<EMConversation> conversationList;
    private List<EMConversation> copyConversationList;
    private Activity mActivity;
    private ItemMessageHistoryLiked mItemLiked;
    private ItemMessageHistoryNotify mItemNotify;

    public AdapterChatHistory(Activity activity, List<EMConversation> objects) {
        mActivity = activity;
        inflater = LayoutInflater.from(activity);
        conversationList = objects;
        copyConversationList = new ArrayList<EMConversation>();
        copyConversationList.addAll(objects);
    }

    public void setLikedAndNotifyItem(ItemMessageHistoryLiked itemLiked, ItemMessageHistoryNotify itemNotify) {
        mItemLiked = itemLiked;
        mItemNotify = itemNotify;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return copyConversationList.size() + FIXED_ROWS;
    }

    @Override
    public EMConversation getItem(int position) {
        return position < FIXED_ROWS ? null : copyConversationList.get(position - FIXED_ROWS);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_chat_history, parent, false);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.unreadLabel = (TextView) convertView.findViewById(R.id.unread_msg_number);
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.avatar = (RoundedImageView) convertView.findViewById(R.id.avatar);
            holder.msgState = convertView.findViewById(R.id.msg_state);
            holder.type = (RoundedImageView) convertView.findViewById(R.id.type);
            holder.last_speaker = (TextView) convertView.findViewById(R.id.last_speaker);
            convertView.setTag(holder);
        }
        convertView.setVisibility(View.VISIBLE);
        holder.last_speaker.setText("");
        holder.msgState.setVisibility(View.GONE);
        holder.type.setVisibility(View.GONE);

        if (position == 0) {
            // 赞
            holder.avatar.setImageResource(R.drawable.ic_chat_history_liked);
            holder.name.setText(R.string.chat_history_liked);
            setUnread(holder, mItemLiked == null ? 0 : mItemLiked.unreadCount);
            holder.message.setText(mItemLiked == null || mItemLiked.lastLikedUserName.isEmpty() ? ""
                    : mActivity.getString(R.string.chat_history_liked_by, mItemLiked.lastLikedUserName));
            holder.time.setText(mItemLiked == null || mItemLiked.lastLikedTime == 0 ? "" : TimeUtils.formatCircleTopicTime(mItemLiked.lastLikedTime));
            return convertView;
        } else if (position == 1) {
            // 通知
            holder.avatar.setImageResource(R.drawable.ic_chat_history_notify);
            holder.name.setText(R.string.chat_history_notify);
            setUnread(holder, mItemNotify == null ? 0 : mItemNotify.unreadCount);
            holder.message.setText(mItemNotify == null ? "" : mItemNotify.lastNotifyContent);
            holder.time.setText(mItemNotify == null || mItemNotify.lastNotifyTime == 0 ? "" : TimeUtils.formatCircleTopicTime(mItemNotify.lastNotifyTime));
            return convertView;
        }

        EMConversation conversation = getItem(position);

        // 获取用户username或者群聊groupid
        boolean isGroup = conversation.isGroup();
        String username = conversation.conversationId();
        if (isGroup) {
            EMGroup group = EMClient.getInstance().groupManager().getGroup(username);
            try {
                if (group == null || group.getDescription().isEmpty()) {
                    convertView.setVisibility(View.GONE);
                    return convertView;
                }
                JSONObject json = null;
                // 群描述可能是Base64编码的JSON
                if (!group.getDescription().contains("\"")) {
                    try {
                        byte[] jsonByte = Base64.decode(group.getDescription().replace(" ", "+"), Base64.DEFAULT);
                        json = new JSONObject(new String(jsonByte));
                    } catch (Exception e) {
                        e.printStackTrace();
                        convertView.setVisibility(View.GONE);
                        return convertView;
                    }
                } else {
                    json = new JSONObject(group.getDescription());
                }
                holder.name.setText(json.getString("content"));
                UserCacheUtils.setUserAvatar(mActivity, json.getJSONObject("user").getInt("id") + "", holder.avatar);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.type.setVisibility(View.VISIBLE);
        } else {
            holder.name.setText(username);
            UserCacheUtils.setUserName(username, holder.name);
            UserCacheUtils.setUserAvatar(mActivity, username, holder.avatar);
        }

        setUnread(holder, conversation.getUnreadMsgCount());

        if (conversation.getAllMsgCount() != 0) {
            // 把最后一条消息的内容作为item的message内容
            EMMessage lastMessage = conversation.getLastMessage();
            if (isGroup) {
                //如果是群聊显示最后发言人的名称
                UserCacheUtils.setUserName(lastMessage.getFrom(), holder.last_speaker, mActivity.getString(R.string.txt_circle_no_name));
                holder.message.setText(HXSmileUtil.getSmiledText(": " + getMessageDigest(lastMessage)), TextView.BufferType.SPANNABLE);
            } else {
                holder.message.setText(HXSmileUtil.getSmiledText(getMessageDigest(lastMessage)), TextView.BufferType.SPANNABLE);
            }

            holder.time.setText(TimeUtils.formatCircleTopicTime(lastMessage.getMsgTime()));
            if (lastMessage.direct() == EMMessage.Direct.SEND && lastMessage.status() == EMMessage.Status.FAIL) {
                holder.msgState.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    private void setUnread(ViewHolder holder, int count) {
        if (count > 0) {
            // 显示未读数
            holder.unreadLabel.setText(String.valueOf(count));
            holder.unreadLabel.setVisibility(View.VISIBLE);
        } else {
            holder.unreadLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 根据最后一条消息的内容和类型获取消息内容摘要
     */
    private String getMessageDigest(EMMessage message) {
        switch (message.getType()) {
            case IMAGE: // 图片消息
                return mActivity.getString(R.string.txt_chat_picture) + ((EMImageMessageBody) message.getBody()).getFileName();
            case VOICE: // 语音消息
                return mActivity.getString(R.string.txt_chat_voice);
            case TXT: // 文本消息
                return ((EMTextMessageBody) message.getBody()).getMessage();
            case FILE: // 普通文件消息
                return mActivity.getString(R.string.txt_chat_file);
            default:
                return "";
        }
    }

    @Override
    public void notifyDataSetChanged() {
        copyConversationList.clear();
        copyConversationList.addAll(conversationList);
        super.notifyDataSetChanged();
    }

    private static class ViewHolder {
        /** 和谁聊天 */
        TextView name;
        /** 消息未读数 */
        TextView unreadLabel;
        /** 最后一条消息的内容 */
        TextView message;
        /** 最后一条消息的时间 */
        TextView time;
        /** 用户头像 */
        RoundedImageView avatar;
        /** 最后一条消息的发送状态 */
        View msgState;
        /** 对方类型 */
        RoundedImageView type;
        /**最后发言人*/
        TextView last_speaker;
    }

}
