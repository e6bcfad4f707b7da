/*
 * Bundles an image URL with the ImageView to show it in and a drawable resource id to use as
 * fallback. It also declares a no-argument callback for image loading.
 */
package com.drasavia.yunlehui.entity;

import android.widget.ImageView;

import com.drasavia.yunlehui.R;

public class ItemLoadImage {
	
	public String url;
	public ImageView iv;
	public int defaultRes;
	
	/**
	 * Uses R.drawable.default_pic as the fallback when the caller gives none.
	 */
	public ItemLoadImage(String url,ImageView iv)
	{
		this.url = url;
		this.iv = iv;
		defaultRes = R.drawable.default_pic;
	}
	
	public ItemLoadImage(String url,ImageView iv,int defaultRes)
	{
		this.url = url;
		this.iv = iv;
		this.defaultRes = defaultRes;
	}
	
	public static interface OnLoadImagesListener
	{
		public void onLoadImage();
	}
	
}
