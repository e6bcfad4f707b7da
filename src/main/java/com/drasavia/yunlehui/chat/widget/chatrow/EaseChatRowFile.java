/*
 * Shows voice and image messages as chat rows and keeps the progress bar, percentage text and
 * status icon in step with the message's send status. onSetUpView calls handleSendMessage, which
 * switches on the status. For group chat messages still in progress, it also uploads the file to
 * the app server itself. The upload callbacks set the message's progress attribute or its final
 * status and then call handleSendMessage again to redraw. mIsUploading is shared across these
 * calls so that the repeated redraws while the status stays INPROGRESS do not start a second
 * upload.
 */
package com.drasavia.yunlehui.chat.widget.chatrow;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.FileUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 文件类消息文件，语音，图片
 */
public class EaseChatRowFile extends EaseChatRow {

    /**
     * Set to true when a group upload starts and back to false only when handleSendMessage sees
     * SUCCESS or FAIL, so later progress callbacks, which re-enter handleSendMessage, skip the
     * upload.
     */
    protected boolean mIsUploading;
    public EaseChatRowFile(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ?
                        R.layout.null_view : R.layout.null_view, this);

    }

    @Override
    protected void onFindViewById() {
        // findViewById returns null when the inflated layout has no view with this id, which is
        // why every later use of percentageView checks for null first.
        percentageView = (TextView) findViewById(R.id.percentage);
    }

    @Override
    protected void onUpdateView() {
        // Refreshes the whole list through the adapter rather than redrawing only this row.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSetUpView() {
        handleSendMessage();
    }

    @Override
    protected void onBubbleClick() {

    }
    /**
     * Runs on setup and again after each upload callback. The visibility changes are harmless to
     * repeat for the same status, and the upload below is gated by mIsUploading.
     */
    protected void handleSendMessage(){
        setMessageSendCallback();
        switch (message.status()){
            case SUCCESS:
                progressBar.setVisibility(View.INVISIBLE);
                if(percentageView != null)
                    percentageView.setVisibility(View.INVISIBLE);
                statusView.setVisibility(View.INVISIBLE);
                mIsUploading = false;
                break;
            case FAIL:
                progressBar.setVisibility(View.INVISIBLE);
                if(percentageView != null)
                    percentageView.setVisibility(View.INVISIBLE);
                statusView.setVisibility(View.VISIBLE);
                mIsUploading = false;
                break;
            case INPROGRESS:
                progressBar.setVisibility(View.VISIBLE);
                // The percentage text is shown only for one-to-one chats, using the SDK's own
                // progress value.
                if(percentageView != null && message.getChatType() == EMMessage.ChatType.Chat){
                    percentageView.setVisibility(View.VISIBLE);
                    if(message.getChatType() == EMMessage.ChatType.Chat){
                        percentageView.setText(message.progress()+"%");
                    }else{
                        percentageView.setText(message.getIntAttribute("progress",0)+"%");
                    }
                }
                statusView.setVisibility(View.INVISIBLE);
                // Only group chat messages take the app-server upload path. Attribute lookups
                // there can throw HyphenateException, which is logged and otherwise ignored.
                if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                    try {
                        sendGroupFileMsgInBackground(message);
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                progressBar.setVisibility(View.INVISIBLE);
                if(percentageView != null)
                    percentageView.setVisibility(View.INVISIBLE);
                statusView.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * Builds form parameters from message attributes under different names: topicId is sent as
     * trendsId and gardenId as communityId.
     */
    private void sendGroupFileMsgInBackground(final EMMessage message) throws HyphenateException {
        if(!mIsUploading){
            mIsUploading = true;
            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            params.put("circleId", message.getStringAttribute("circleId"));
            params.put("trendsId", message.getStringAttribute("topicId"));
            params.put("communityId", message.getStringAttribute("gardenId"));
            // A member sends type "0" and a non-member sends "1".
            params.put("type",message.getBooleanAttribute("isMember") ? "0" : "1");
            String localUrl = "";
            String apiUrl = "";
            // Voice goes to the send-sound endpoint, with its length as contentDesc. Image goes to
            // send-image. Any other type leaves localUrl and apiUrl as empty strings.
            if(message.getType() == EMMessage.Type.VOICE){
                localUrl = ((EMVoiceMessageBody) message.getBody()).getLocalUrl();
                apiUrl = "/app/community/circles/send-sound";
                params.put("contentDesc",((EMVoiceMessageBody) message.getBody()).getLength()+"");
            }else if(message.getType() == EMMessage.Type.IMAGE){
                localUrl = ((EMImageMessageBody) message.getBody()).getLocalUrl();
                apiUrl = "/app/community/circles/send-image";
            }
            VolleyUtils.uploadSingleFile(FileUtils.getSmallFile(localUrl), params, Constants.URL_ROOT + apiUrl, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parserBaseResponse(responseInfo.result);
                        // A cn of 0 is treated as success. The message is then marked delivered,
                        // acked and SUCCESS and saved in the local chat store. Any other value
                        // marks it FAIL and shows the server's message.
                        if (response.cn == 0) {
                            message.setDelivered(true);
                            message.setAcked(true);
                            message.setStatus(EMMessage.Status.SUCCESS);
                            EMClient.getInstance().chatManager().saveMessage(message);
                        } else {
                            message.setStatus(EMMessage.Status.FAIL);
                            ToastUtils.show(response.message);
                        }
                    } catch (JSONException e) {
                        ToastUtils.show(R.string.toast_chat_send_message_error);
                        message.setStatus(EMMessage.Status.FAIL);
                        e.printStackTrace();
                    }
                    // Redrawing with a final status clears mIsUploading, so a later INPROGRESS
                    // pass can upload again.
                    handleSendMessage();
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    if (isUploading) {
                        // The percentage is computed in double before the cast. For example, 30 of
                        // 120 bytes gives 100.0 * 30 / 120 = 25.0, stored as 25.
                        message.setAttribute("progress", (int) (100.0 * current / total));
                        handleSendMessage();
                    }
                    super.onLoading(total, current, isUploading);
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // A network failure marks the message FAIL. The redraw then shows the status
                    // icon and clears mIsUploading.
                    message.setStatus(EMMessage.Status.FAIL);
                    handleSendMessage();
                    ToastUtils.show(R.string.toast_chat_send_message_error);
                }
            });
        }
    }


}
