/*
 * Queues "post to a circle" requests and sends them one at a time in the background, with a single
 * notification showing progress. startPost adds an item and starts it only when none is in
 * progress. Each item goes through image upload, then a form POST. The upload callbacks and HTTP
 * callbacks only post message codes to mHandler. handleMessage then moves to the next item,
 * retries once, or stops. mCurrentItem and mPostQueue are the shared state: the item in progress
 * is held apart from the queue. Clients reach the service through the binder and may register an
 * OnPostListener.
 */
package com.drasavia.yunlehui.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.controller.EaseHelper;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.TaskUploadImages;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;

/**
 * 发布圈子动态的Service,支持后台自动上传
 * <p/>
 */
public class ServicePostMessage extends Service implements TaskUploadImages.OnUploadImagesListener {

    /**
     * These codes are the only link between the async callbacks and the queue logic, so every
     * state change (mCurrentItem, mIsPosting, the notification) happens in handleMessage.
     */
    private static final int MSG_POST_SUCCESS = 1001; // 发布成功
    private static final int MSG_POST_FAIL = 1002; // 发布失败
    private static final int MSG_UPLOAD_IMAGE_SUCCESS = 1003; // 图片上传成功

    /**
     * One fixed id means each notify replaces the same notification and a single cancel removes
     * it.
     */
    private static final int NOTIFICATION_ID = 2001;

    private RequestQueue mQueue;
    private TaskUploadImages mTaskUploadImages; // 上传图片的任务

    /**
     * Holds only items not yet started; the item being sent sits in mCurrentItem, so the queue
     * size excludes it.
     */
    private Queue<ItemPost> mPostQueue; // 待发布动态的队列

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Null means idle; startPost checks this to choose between starting at once and only queueing.
     */
    private ItemPost mCurrentItem; // 当前上传的条目
    private boolean mIsPosting;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_POST_SUCCESS:
                    if (mOnPostListener != null) {
                        mOnPostListener.onPostFinish(mCurrentItem, mPostQueue);
                    }
                    // An empty queue ends the run: clear the notification and mark the service
                    // idle so the next startPost starts immediately.
                    if (mPostQueue.size() == 0) {
                        mNotificationManager.cancel(NOTIFICATION_ID);
                        ToastUtils.show("发布成功");
                        mCurrentItem = null;
                        mIsPosting = false;
                    } else {
                        mCurrentItem = mPostQueue.poll();
                        // The count adds one for the item just polled; with two items left after
                        // polling, it shows 3.
                        mNotificationBuilder.setTicker("上传成功1条").setContentTitle("上传中").setContentText("队列中还有" + (mPostQueue.size() + 1) + "条");
                        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
                        mTaskUploadImages.startUpload(mCurrentItem.imagePaths, mCurrentItem.upYunPath + System.currentTimeMillis() + "{random}{.suffix}",
                                ServicePostMessage.this);
                    }
                    break;
                case MSG_POST_FAIL:
                    // Each item gets exactly one retry: failTime goes from 0 to 1 and the images
                    // are uploaded again under a new timestamped path.
                    if (mCurrentItem.failTime == 0) {
                        mCurrentItem.failTime++;
                        mTaskUploadImages.startUpload(mCurrentItem.imagePaths, mCurrentItem.upYunPath + System.currentTimeMillis() + "{random}{.suffix}",
                                ServicePostMessage.this);
                    } else {
                        // On a second failure the item is dropped and the next queued item, if
                        // any, is started in its place.
                        if (mPostQueue.size() > 0) {
                            ToastUtils.show("上传失败");
                            mCurrentItem = mPostQueue.poll();
                            mNotificationBuilder.setTicker("上传失败1条").setContentTitle("上传中").setContentText("队列中还有" + (mPostQueue.size() + 1) + "条");
                            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
                            mTaskUploadImages.startUpload(mCurrentItem.imagePaths, mCurrentItem.upYunPath + System.currentTimeMillis() + "{random}{.suffix}",
                                    ServicePostMessage.this);
                        } else {
                            mNotificationManager.cancel(NOTIFICATION_ID);
                            ToastUtils.show("上传失败");
                            mCurrentItem = null;
                            mIsPosting = false;
                        }
                    }
                    break;
                case MSG_UPLOAD_IMAGE_SUCCESS:
                    sendDataToService();
                    break;
                default:
                    break;
            }
        }
    };
    private OnPostListener mOnPostListener;

    // 初始化信息
    @Override
    public void onCreate() {
        // One Volley queue serves both the image uploader and the final post request.
        mQueue = Volley.newRequestQueue(this);
        mTaskUploadImages = new TaskUploadImages(mQueue);
        mPostQueue = new LinkedList<ItemPost>();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PostMessageBinder();
    }

    /**
     * 开始上传的动作
     * <p/>
     *
     * @param content
     *            -- 内容
     * @param imagePaths
     *            -- 图片路径
     * @param circleId
     *            -- 圈子ID
     */
    public void startPost(String content, List<String> imagePaths, int circleId) {
        ItemPost item = new ItemPost();
        item.content = content;
        item.circleId = circleId;
        // Copying the list keeps later changes to the caller's list from altering a queued item.
        item.imagePaths = new ArrayList<String>(imagePaths);
        item.imageUrls = new ArrayList<String>();
        item.url = Constants.URL_ROOT + "/app/community/circles/add-trends";
        item.upYunPath = "community/circle/{year}/{mon}/{day}/";
        mPostQueue.add(item);

        // Idle case: the new item is polled straight back out and started; otherwise it just waits
        // in the queue.
        if (null == mCurrentItem) {
            mIsPosting = true;
            mCurrentItem = mPostQueue.poll();
            mNotificationBuilder.setTicker("开始上传").setContentTitle("上传中").setContentText("队列中还有" + (mPostQueue.size() + 1) + "条");
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
            // With no images the image step is skipped and the form is posted directly.
            if (mCurrentItem.imagePaths != null && mCurrentItem.imagePaths.size() > 0) {
                mTaskUploadImages.startUpload(mCurrentItem.imagePaths, mCurrentItem.upYunPath + System.currentTimeMillis() + "{random}{.suffix}",
                        ServicePostMessage.this);
            } else {
                sendDataToService();
            }
        } else {
            mNotificationBuilder.setTicker("加入上传队列").setContentTitle("上传中").setContentText("队列中还有" + (mPostQueue.size() + 1) + "条");
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    /**
     * 向服务端发送Post请求
     */
    private void sendDataToService() {
        // Always builds the request from mCurrentItem, so it must only run while an item is in
        // progress.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circlesId", "" + mCurrentItem.circleId);
        params.put("content", mCurrentItem.content);
        // URLs are joined with ";", for example [a, b, c] gives "a;b;c"; fileType and images are
        // sent only when at least one URL exists.
        if (mCurrentItem.imageUrls != null && mCurrentItem.imageUrls.size() > 0) {
            String images = "";
            for (int i = 0; i < mCurrentItem.imageUrls.size(); i++) {
                if (i == 0) {
                    images += mCurrentItem.imageUrls.get(i);
                } else {
                    images += (";" + mCurrentItem.imageUrls.get(i));
                }
            }
            params.put("fileType", "1");
            params.put("images", images);
        }

        VolleyUtils.post(mQueue, mCurrentItem.url, params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // A cn of 0 counts as success; the chat group fetch runs after the success
                    // message is posted, so a JSON error there does not turn the post into a
                    // failure.
                    if (base.cn == 0) {
                        mHandler.sendEmptyMessage(MSG_POST_SUCCESS);
                        // 从服务器同步该动态关联的聊天群组
                        try {
                            EaseHelper.getInstance().asyncFetchGroupFromServer(base.data.getJSONObject("trends").getString("chatRoomId"), null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when cn is non-zero or the response cannot be parsed.
                mHandler.sendEmptyMessage(MSG_POST_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_POST_FAIL);
            }
        });
    }

    public void setOnPostListener(OnPostListener onPostListener) {
        this.mOnPostListener = onPostListener;
    }

    @Override
    public void onGetUpYunSecretSuccess(String upyunPolicy, String upyunSignature) {
    }

    @Override
    public void onGetUpYunSecretFail() {
        // Failing to get upload credentials goes through the same retry path as any other failure.
        mHandler.sendEmptyMessage(MSG_POST_FAIL);
    }

    @Override
    public void onSingleSuccess(int total, int current, String imageUrl) {
    }

    @Override
    public void onSuccess(List<String> imageUrls) {
        // Clearing first keeps a retried upload from appending a second set of URLs.
        mCurrentItem.imageUrls.clear();
        mCurrentItem.imageUrls.addAll(imageUrls);
        mHandler.sendEmptyMessage(MSG_UPLOAD_IMAGE_SUCCESS);
    }

    @Override
    public void onUploadImageError(String error) {
        mHandler.sendEmptyMessage(MSG_POST_FAIL);
    }

    @Override
    public void onCancelSuccess() {
    }

    // 获取发布中的动态列表
    public List<ItemPost> getPostList() {
        // Returns a new list with the item in progress first, followed by the queued items in send
        // order.
        List<ItemPost> items = new ArrayList<ItemPost>();
        if (mIsPosting && mCurrentItem != null) {
            items.add(mCurrentItem);
        }
        for (ItemPost item : mPostQueue) {
            items.add(item);
        }
        return items;
    }

    /**
     * 发布条目实体
     */
    public class ItemPost {
        public String url; // 待请求链接
        public String content; // 内容
        public int circleId; // 圈子ID
        public List<String> imagePaths; // 待发布的图片
        public List<String> imageUrls; // 上传后的图片URL
        public String upYunPath; // 图片上传路径
        /**
         * Only the values 0 and 1 are used, because the handler drops the item on its second
         * failure.
         */
        public int failTime; // 上传失败的次数
    }

    public interface OnPostListener {
        /**
         * Called on each success, before the next item is taken from the queue, so postQueue still
         * holds every remaining item.
         */
        void onPostFinish(ItemPost currentPost, Queue<ItemPost> postQueue);
    }

    /**
     * 用于绑定的类
     */
    public class PostMessageBinder extends Binder {
        /**
         * Lets a bound client call startPost, setOnPostListener and getPostList directly on the
         * running service.
         */
        public ServicePostMessage getService() {
            return ServicePostMessage.this;
        }
    }
}
