/*
 * Caches the child views of one inflated item so repeated lookups skip findViewById. get either
 * creates a holder, which inflates the layout and stores itself as the root's tag, or returns the
 * holder tagged on a recycled view. getView finds each id once and caches it, and setImageByUrl
 * loads a local file into an ImageView with Glide.
 */
package com.drasavia.yunlehui.utils.selectphotos.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * 通用 ViewHolder：缓存一格里按 id 找到的View
 */
public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is how get recovers this holder when the view is recycled.
        mConvertView.setTag(this);
    }

    /** 复用 convertView 上的 ViewHolder，没有则新建 */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        // layoutId is not used on this path, so recycled views must come from the same layout. A
        // convertView tagged with anything else fails this cast.
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            // A view that is not found is stored as null, so it is looked up again on the next
            // call.
            mViews.put(viewId, view);
        }
        // Unchecked cast: a wrong T shows up as a ClassCastException at the caller's assignment.
        return (T) view;
    }

    /** 显示本地图片 */
    public ViewHolder setImageByUrl(int viewId, String path) {
        ImageView iv = getView(viewId);
        // centerCrop fills the ImageView, cropping the image's overflow.
        Glide.with(iv.getContext()).load(new File(path)).centerCrop().into(iv);
        return this;
    }
}
