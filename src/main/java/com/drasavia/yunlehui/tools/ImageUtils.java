package com.drasavia.yunlehui.tools;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Glide 加载图片
 */
public class ImageUtils {

    public static void loadImage(Context context, String url, ImageView imageView, int defaultRes) {
        loadImage(context, url, imageView, defaultRes, true, null);
    }

    /**
     * @param isAnimate 是否淡入显示
     * @param listener  加载结果，可以为 null
     */
    public static void loadImage(Context context, String url, ImageView imageView, int defaultRes, boolean isAnimate,
                                 final OnLoadImageListener listener) {
        DrawableRequestBuilder<String> request = Glide.with(context).load(url).placeholder(defaultRes).error(defaultRes);
        if (isAnimate) {
            request.crossFade();
        } else {
            request.dontAnimate();
        }
        if (listener != null) {
            request.listener(toRequestListener(listener));
        }
        request.into(imageView);
    }

    /**
     * 预先下载图片到缓存
     */
    public static void preloadImage(Context context, String url, OnLoadImageListener listener) {
        Glide.with(context).load(url).listener(toRequestListener(listener)).preload();
    }

    /**
     * 又拍云缩略图地址：按宽度缩放
     */
    public static String formatImageUrl(String url, int width) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return url + "!/fw/" + width;
    }

    private static RequestListener<String, GlideDrawable> toRequestListener(final OnLoadImageListener listener) {
        return new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                listener.onError(e, model, target, isFirstResource);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                           boolean isFromMemoryCache, boolean isFirstResource) {
                listener.onSuccess(resource, model, target, isFromMemoryCache, isFirstResource);
                return false;
            }
        };
    }

    public interface OnLoadImageListener {
        void onSuccess(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache,
                       boolean isFirstResource);

        void onError(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource);
    }
}
