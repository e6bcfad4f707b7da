/*
 * Shows a list of image addresses as swipeable pages, each a PhotoView with an animated progress
 * indicator until its image is loaded. The pager calls instantiateItem, which builds a page
 * through getView and fills it through loadImage. destroyItem only removes the page from the
 * container. Entries prefixed "uri:" are shown directly from a local URI, while the others are
 * reformatted and fetched through ImageUtils. Tapping any image finishes the hosting Activity.
 */
package com.drasavia.yunlehui.adapter;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.circularprogressview.CircularProgressView;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片浏览适配器
 */
public class AdapterPagerImageViewer extends PagerAdapter {

	private Activity mActivity;
	private List<String> mUrls;
	private PhotoViewAttacher.OnPhotoTapListener mClickListener;

	public AdapterPagerImageViewer(Activity activity, List<String> urls) {
		mActivity = activity;
		// The list is copied so that later changes to the caller's list cannot alter getCount
		// while the pager is showing it.
		mUrls = new ArrayList<String>(urls);
		mClickListener = new OnImageViewClickListener();
	}

	/**
	 * instantiateItem always passes a null convertView, so each page gets a new layout and Holder;
	 * the tag branch only serves a caller that hands back a view.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.view_image_viewer, null);
			holder = new Holder();
			holder.iv = (PhotoView) convertView.findViewById(R.id.image);
			holder.progress = (CircularProgressView) convertView.findViewById(R.id.cpv_img_load);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// 加载图片
		final String url = mUrls.get(position);
		final CircularProgressView progress = holder.progress;
		progress.setCapRound(true);
		progress.startAnimation();

		loadImage(url, holder);
		holder.iv.setOnPhotoTapListener(mClickListener);

		return convertView;
	}
	
	public void loadImage(String url, final Holder holder) {
		if (url.startsWith("uri:")) {
			holder.iv.setImageURI(Uri.parse(url.substring("uri:".length())));
			holder.progress.setVisibility(View.INVISIBLE);
		} else { 
			String finalUrl = ImageUtils.formatImageUrl(url, 500);
			ImageUtils.loadImage(mActivity, finalUrl, holder.iv, 0, true, new ImageUtils.OnLoadImageListener() {
				@Override
				public void onSuccess(GlideDrawable resource, String model, Target<GlideDrawable> target,
						boolean isFromMemoryCache, boolean isFirstResource) {
					
					holder.progress.setVisibility(View.INVISIBLE);
				}
				@Override
				public void onError(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
					// On failure only a toast is shown, and the progress indicator stays visible.
					ToastUtils.show(R.string.toast_image_load_error);
				}
			});

		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = getView(position, null, container);
		container.addView(view);
		return view;
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the page view itself, so identity comparison is
		// enough.
		return view == object;
	}

	class OnImageViewClickListener implements PhotoViewAttacher.OnPhotoTapListener {
		//点击图片退出
		@Override
		public void onPhotoTap(View view, float x, float y) {
			mActivity.finish();
		}

	}

	static class Holder {
		PhotoView iv;
		CircularProgressView progress;
	}
}
