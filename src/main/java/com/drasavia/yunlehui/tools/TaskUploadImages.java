package com.drasavia.yunlehui.tools;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.FileUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 上传图片到又拍云：先从服务器取得上传策略（policy、signature），再逐张以表单上传
 */
public class TaskUploadImages {

    private final RequestQueue mQueue;

    private boolean mIsCancel;

    public TaskUploadImages(RequestQueue queue) {
        mQueue = queue;
    }

    /**
     * Uploads one image by wrapping the path in a single-element list.
     */
    public void startUpload(String imagePath, String path, OnUploadImagesListener listener) {
        startUpload(Collections.singletonList(imagePath), path, listener);
    }

    /**
     * @param path 又拍云的保存路径，如 "avatar/{year}{mon}/{day}/{random}{.suffix}"
     */
    public void startUpload(final List<String> imagePaths, String path, final OnUploadImagesListener listener) {
        // Cleared here so a cancel from an earlier run does not stop this one.
        mIsCancel = false;
        // The base params are needed because post() adds nothing of its own when params is not
        // null.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("saveKey", path);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/upyun/get-secret", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // Only cn 0 counts as success; any other cn, or an unparsable body, ends in
                    // onGetUpYunSecretFail.
                    if (base.cn == 0) {
                        listener.onGetUpYunSecretSuccess(JsonParserBase.getString(base.data, "policy"),
                                JsonParserBase.getString(base.data, "signature"));
                        // The same secret serves every image, and imageUrls collects the results
                        // across the recursive calls.
                        uploadImage(imagePaths, 0, base.data, new ArrayList<String>(), listener);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onGetUpYunSecretFail();
            }

            @Override
            public void onError(VolleyError error) {
                listener.onGetUpYunSecretFail();
            }
        });
    }

    /**
     * 停止上传，当前这张传完后回调 onCancelSuccess
     */
    public void cancel() {
        mIsCancel = true;
    }

    /**
     * 上传第 index 张图片，没有图片可传时回调 onSuccess
     *
     * @param secret 服务器返回的 policy、signature、上传地址 action 与图片域名 domain
     */
    private void uploadImage(final List<String> imagePaths, final int index, final JSONObject secret,
                             final List<String> imageUrls, final OnUploadImagesListener listener) {
        // Cancel is checked only between images, so an upload already in flight always completes
        // first.
        if (mIsCancel) {
            listener.onCancelSuccess();
            return;
        }
        // With an empty list, onSuccess gets an empty list once the secret has arrived.
        if (index >= imagePaths.size()) {
            listener.onSuccess(imageUrls);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("policy", JsonParserBase.getString(secret, "policy"));
        params.put("signature", JsonParserBase.getString(secret, "signature"));
        VolleyUtils.uploadSingleFile(FileUtils.getSmallFile(imagePaths.get(index)), params,
                JsonParserBase.getString(secret, "action"), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject result = new JSONObject(responseInfo.result);
                            if (result.getInt("code") == 200) {
                                // The image address is the domain from the secret followed by the
                                // url path the upload returns.
                                String imageUrl = JsonParserBase.getString(secret, "domain") + result.getString("url");
                                imageUrls.add(imageUrl);
                                listener.onSingleSuccess(imagePaths.size(), index, imageUrl);
                                // After the last image, onSuccess is called directly without
                                // another cancel check.
                                if (index + 1 < imagePaths.size()) {
                                    uploadImage(imagePaths, index + 1, secret, imageUrls, listener);
                                } else {
                                    listener.onSuccess(imageUrls);
                                }
                            } else {
                                // A non-200 code stops the run: later images are not sent and the
                                // collected urls are not reported.
                                listener.onUploadImageError(result.getString("message"));
                            }
                        } catch (JSONException e) {
                            // An unparsable upload reply is passed on as the error message,
                            // unchanged.
                            listener.onUploadImageError(responseInfo.result);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        listener.onUploadImageError(msg);
                    }
                });
    }

    public interface OnUploadImagesListener {
        void onGetUpYunSecretSuccess(String upyunPolicy, String upyunSignature);

        void onGetUpYunSecretFail();

        /**
         * 一张图片上传成功
         *
         * @param size  图片总数
         * @param index 这张图片的序号
         * @param url   图片地址
         */
        void onSingleSuccess(int size, int index, String url);

        void onSuccess(List<String> imageUrls);

        void onUploadImageError(String message);

        void onCancelSuccess();
    }
}
