/*
 * Chat row for an image message. It inflates the received or sent picture layout from the message
 * direction and loads the image into the bubble. A tap opens the full-screen viewer. The on-device
 * file is used whenever it exists, otherwise the server address.
 */
package com.drasavia.yunlehui.chat.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityImageViewer;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;

import java.io.File;

/**
 * 图片消息
 */
public class EaseChatRowImage extends EaseChatRowFile {

    private ImageView imageView;

    public EaseChatRowImage(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        // Runs from the base constructor, so only message and inflater are available here.
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ?
                R.layout.ease_row_received_picture : R.layout.ease_row_sent_picture, this);
    }

    @Override
    protected void onFindViewById() {
        // The parent's lookup has to run first so its views are found as well as the image.
        super.onFindViewById();
        imageView = (ImageView) findViewById(R.id.image);
    }

    @Override
    protected void onSetUpView() {
        ImageUtils.loadImage(context, getImageUrl(), imageView, R.drawable.default_pic);
        // The parent's bind logic runs after the image load has been started.
        super.onSetUpView();
    }

    @Override
    protected void onBubbleClick() {
        // Opens the viewer with the same path or address that was used for the thumbnail.
        ActivityImageViewer.redirectToActivity(context, getImageUrl());
    }

    /**
     * 本地有图片时用本地的，否则用服务器地址
     */
    private String getImageUrl() {
        EMImageMessageBody body = (EMImageMessageBody) message.getBody();
        // The local path is checked each time, so a file deleted after download makes the row fall
        // back to the remote address.
        File file = new File(body.getLocalUrl());
        return file.exists() ? file.getAbsolutePath() : body.getRemoteUrl();
    }
}
