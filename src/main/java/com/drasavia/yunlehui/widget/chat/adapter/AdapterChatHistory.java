package com.drasavia.yunlehui.widget.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.easemob.chat.EMContact;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.easemob.util.EMLog;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.tools.UserCacheUtils;
import com.drasavia.yunlehui.widget.chat.utils.HXSmileUtil;
import com.drasavia.yunlehui.widget.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterChatHistory extends BaseAdapter {

	private static final String TAG = "AdapterChatHistory";
	private LayoutInflater inflater;
	private List<EMConversation> conversationList;
	private List<EMConversation> copyConversationList;
	private Activity mActivity;
	private RequestQueue mQueue;
	private SparseIntArray mCircleIdMap;
	private SparseIntArray mTopicIdMap;

	public AdapterChatHistory(Activity activity, RequestQueue queue, List<EMConversation> objects) {
		mActivity = activity;
		mQueue = queue;
		inflater = LayoutInflater.from(activity);
		conversationList = objects;
		mCircleIdMap = new SparseIntArray();
		mTopicIdMap = new SparseIntArray();
		copyConversationList = new ArrayList<EMConversation>();
		copyConversationList.addAll(objects);
	}

	@Override
	public int getCount() {
		return copyConversationList == null ? 0 : copyConversationList.size();
	}

	@Override
	public EMConversation getItem(int position) {
		return copyConversationList.get(position);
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

		EMConversation conversation = getItem(position);

		// 获取用户username或者群聊groupid
		EMContact contact = null;
		boolean isGroup = false;

		List<EMGroup> groups = EMGroupManager.getInstance().getAllGroups();
		String username = conversation.getUserName();
		for (EMGroup group : groups) {
			if (group.getGroupId().equals(username)) {
				isGroup = true;
				contact = group;
				break;
			}
		}
		if (isGroup) {
			contact = (EMGroup) contact;
			try {
                if (((EMGroup) contact).getDescription().isEmpty()) {
                    convertView.setVisibility(View.GONE);
                    return convertView;
                }
                JSONObject json = null;
                // 群描述可能是Base64编码的JSON
                if (!((EMGroup) contact).getDescription().contains("\"")) {
                    try {
                        byte[] jsonByte = Base64.decode(((EMGroup) contact).getDescription(), Base64.DEFAULT);
                        json = new JSONObject(new String(jsonByte));
                    } catch (Exception e) {
                        e.printStackTrace();
                        convertView.setVisibility(View.GONE);
                        return convertView;
                    }
                } else {
                    json = new JSONObject(((EMGroup) contact).getDescription());
                }
                holder.name.setText(json.getString("content"));
                UserCacheUtils.setUserAvatar(mQueue, json.getJSONObject("user").getInt("id") + "", holder.avatar);
                mCircleIdMap.put(position, json.getInt("circlesId"));
                mTopicIdMap.put(position, json.getInt("trendsId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.type.setVisibility(View.VISIBLE);
		} else {
			if (holder.name.getText().toString().isEmpty())
				holder.name.setText(username);
            UserCacheUtils.setUserName(mQueue, username, holder.name);
            UserCacheUtils.setUserAvatar(mQueue, conversation.getUserName(), holder.avatar);
            holder.type.setVisibility(View.GONE);
		}

		if (conversation.getUnreadMsgCount() > 0) {
			// 显示与此用户的消息未读数
			holder.unreadLabel.setText(String.valueOf(conversation.getUnreadMsgCount()));
			holder.unreadLabel.setVisibility(View.VISIBLE);
		} else {
			holder.unreadLabel.setVisibility(View.INVISIBLE);
		}

		if (conversation.getMsgCount() != 0) {
			// 把最后一条消息的内容作为item的message内容
			EMMessage lastMessage = conversation.getLastMessage();
			if (isGroup) {
                //如果是群聊显示最后发言人的名称
                UserCacheUtils.setUserName(mQueue, lastMessage.getFrom(), holder.last_speaker, mActivity.getString(R.string.txt_circle_no_name));
                holder.message.setText(HXSmileUtil.getSmiledText(": " + getMessageDigest(lastMessage, mActivity)), TextView.BufferType.SPANNABLE);
            } else {
                holder.last_speaker.setText("");
                holder.message.setText(HXSmileUtil.getSmiledText(getMessageDigest(lastMessage, mActivity)), TextView.BufferType.SPANNABLE);
			}

			holder.time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
			if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
				holder.msgState.setVisibility(View.VISIBLE);
			} else {
				holder.msgState.setVisibility(View.GONE);
			}
		}

		return convertView;
	}
	
	/**
	 * 根据最后一条消息的内容和类型获取消息内容摘要
	 */
	private String getMessageDigest(EMMessage message, Context context){
		String digest = "";
		switch (message.getType()) {
		case IMAGE: // 图片消息
		    ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
		    digest = getStrng(context, R.string.txt_chat_picture) + imageBody.getFileName();
		    break;
		case VOICE:// 语音消息
		    digest = getStrng(context, R.string.txt_chat_voice);
		    break;
		case TXT: // 文本消息
		    TextMessageBody txtBody = (TextMessageBody) message.getBody();
		    digest = txtBody.getMessage();
		    break;
		case FILE: //普通文件消息
		    digest = getStrng(context, R.string.txt_chat_file);
		    break;
		default:
		    EMLog.e(TAG, "unknow type");
		    return "";
		}

		return digest;
	}
	
	private String getStrng(Context context, int resId){
		return context.getResources().getString(resId);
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
