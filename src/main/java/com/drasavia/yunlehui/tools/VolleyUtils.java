package com.drasavia.yunlehui.tools;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.drasavia.yunlehui.App;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求：带公共参数的表单POST、图片加载、文件上传
 */
public class VolleyUtils {

    /** 列表图片的内存缓存，按地址保存 */
    private static final LruCache<String, Bitmap> sImageCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // Counts bytes, not entries, so the 8 MiB limit applies to memory. For example, a
        // 1080x1920 ARGB_8888 bitmap takes 8,294,400 bytes and almost fills the cache on its own.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** ImageLoader 本身不做内存缓存，由 sImageCache 按需保存 */
    private static final ImageLoader.ImageCache NO_CACHE = new ImageLoader.ImageCache() {
        @Override
        public Bitmap getBitmap(String url) {
            // Always null, so each get goes to the queue and the first immediate callback carries
            // no bitmap.
            return null;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
        }
    };

    /**
     * 每个请求都带的参数：登录凭证、当前小区、版本、设备
     */
    public static HashMap<String, String> getBaseHttpParams() {
        HashMap<String, String> params = new HashMap<>();
        // Before login, sess is sent as an empty string and communityId as 0.
        params.put("sess", SPUtils.getInstance().getString("sess", ""));
        params.put("communityId", String.valueOf(SPUtils.getInstance().getInt("garden_id", 0)));
        try {
            App app = App.getInstance();
            // If the package lookup fails, version is left out and the request is still built.
            params.put("version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("device", "android");
        return params;
    }

    public static void post(RequestQueue queue, String url, HashMap<String, String> params, OnResponseListener listener) {
        post(queue, url, params, listener, null);
    }

    /**
     * 表单POST；params 为 null 时只带公共参数，每个返回先交给 YLHResponseHandler 处理
     *
     * @param tag 用于 queue.cancelAll(tag)，可以为 null
     */
    public static void post(RequestQueue queue, String url, HashMap<String, String> params, final OnResponseListener listener,
                            String tag) {
        // A non-null params is sent as given, so callers who want the common fields must start
        // from getBaseHttpParams.
        final Map<String, String> postParams = params == null ? getBaseHttpParams() : params;
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Every successful reply goes through YLHResponseHandler before the caller's
                // listener, even when listener is null.
                YLHResponseHandler.handleResponse(response);
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return postParams;
            }
        };
        if (tag != null) {
            request.setTag(tag);
        }
        queue.add(request);
    }

    public static void loadImage(RequestQueue queue, String url, ImageView imageView, int defaultRes) {
        loadImage(queue, url, imageView, defaultRes, false, null);
    }

    /**
     * @param isCache  是否把图片留在内存缓存中，供 loadImageFromCache 使用
     * @param listener 加载结果，可以为 null
     */
    public static void loadImage(RequestQueue queue, final String url, final ImageView imageView, final int defaultRes,
                                 final boolean isCache, final ImageLoader.ImageListener listener) {
        // A new loader is made per call, so requests for the same url from separate calls are not
        // merged.
        new ImageLoader(queue, NO_CACHE).get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // The immediate callback has a null bitmap, so the default image shows until the
                // real one arrives.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    if (isCache) {
                        // Only bitmaps loaded with isCache end up here; loadImageFromCache finds
                        // nothing else.
                        sImageCache.put(url, bitmap);
                    }
                } else if (defaultRes != 0) {
                    imageView.setImageResource(defaultRes);
                }
                if (listener != null) {
                    listener.onResponse(response, isImmediate);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (defaultRes != 0) {
                    imageView.setImageResource(defaultRes);
                }
                if (listener != null) {
                    listener.onErrorResponse(error);
                }
            }
        });
    }

    /**
     * 从内存缓存显示图片，没有时显示默认图
     *
     * @return 缓存中是否有该图片
     */
    public static boolean loadImageFromCache(String url, ImageView imageView, int defaultRes) {
        // A null url skips the cache and goes straight to the default image.
        Bitmap bitmap = url == null ? null : sImageCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return true;
        }
        imageView.setImageResource(defaultRes);
        return false;
    }

    /**
     * 上传单个文件（表单字段 file），连同 params 一起POST到 url
     */
    public static void uploadSingleFile(File file, HashMap<String, String> params, String url, RequestCallBack<String> callBack) {
        RequestParams requestParams = new RequestParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestParams.addBodyParameter(entry.getKey(), entry.getValue());
        }
        // The file field is added after the other params.
        requestParams.addBodyParameter("file", file);
        new HttpUtils().send(HttpRequest.HttpMethod.POST, url, requestParams, callBack);
    }

    public interface OnResponseListener {
        void onSuccess(String response);

        void onError(VolleyError error);
    }
}
