/*
 * Builds a bottom share dialog and the per-platform ShareSDK parameter objects that a chosen share
 * is sent with; each builder only fills fields on a new object and returns it.
 */
package com.drasavia.yunlehui.tools;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.drasavia.yunlehui.R;

@SuppressLint("InflateParams")
public class ShareUtils {

	public static void initShareDialog(Dialog shareDialog,
			LayoutInflater inflater, View.OnClickListener onClickListener) {
		View _DialogView = inflater.inflate(R.layout.dialog_share, null);

		// All six items share one listener, so it has to tell them apart by view id.
		_DialogView.findViewById(R.id.lay_share_weixin).setOnClickListener(onClickListener);
		_DialogView.findViewById(R.id.lay_share_circle).setOnClickListener(onClickListener);
		_DialogView.findViewById(R.id.lay_share_weibo).setOnClickListener(onClickListener);

		_DialogView.findViewById(R.id.lay_share_copy_link).setOnClickListener(onClickListener);
		_DialogView.findViewById(R.id.lay_share_browser).setOnClickListener(onClickListener);
		_DialogView.findViewById(R.id.lay_share_cancel).setOnClickListener(onClickListener);


		shareDialog.setContentView(_DialogView);
		Window dialogWindow = shareDialog.getWindow();
		// The dialog sits at the bottom, spans the full screen width, is as tall as its content,
		// and uses the custom share animation.
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM);
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(p);
		dialogWindow.setWindowAnimations(R.style.CustomShareDialogAnimation);
	}


	/**
	 * Web-page share; the image URL is set only when non-empty, so a null or empty one leaves the
	 * image field untouched.
	 */
	public static Wechat.ShareParams getShareParamsWeixin(String title, String content, String url, String imageUrl) {
		Wechat.ShareParams sp = new Wechat.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setText(content);
		sp.setUrl(url);
		if (!TextUtils.isEmpty(imageUrl)) {
			sp.setImageUrl(imageUrl);
		}
		return sp;
	}

	/**
	 * Same as the URL variant but always passes the bitmap, without the empty check the URL
	 * variant makes.
	 */
	public static Wechat.ShareParams getShareParamsWeixin(String title, String content, String url, Bitmap bitmap) {
		Wechat.ShareParams sp = new Wechat.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setText(content);
		sp.setUrl(url);
		sp.setImageData(bitmap);
		return sp;
	}

	/**
	 * Moments takes the single text as the title and sets no body text; the image URL is set
	 * without any check.
	 */
	public static WechatMoments.ShareParams getShareParamsCircle(String text, String url, String imageUrl) {
		WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(text);
		sp.setUrl(url);
		sp.setImageUrl(imageUrl);
		return sp;
	}

	/**
	 * QQ and QZone carry the link through setTitleUrl and set no share type.
	 */
	public static QQ.ShareParams getShareParamsQq(String title, String content, String url, String imageUrl) {
		QQ.ShareParams sp = new QQ.ShareParams();
		sp.setTitle(title);
		sp.setText(content);
		sp.setTitleUrl(url);
		sp.setImageUrl(imageUrl);
		return sp;
	}

	public static QZone.ShareParams getShareParamsQzone(String title, String content, String url, String imageUrl) {
		QZone.ShareParams sp = new QZone.ShareParams();
		sp.setTitle(title);
		sp.setText(content);
		sp.setTitleUrl(url);
		sp.setImageUrl(imageUrl);
		return sp;
	}

	public static SinaWeibo.ShareParams getShareParamsWeibo(String content, String url, String imageUrl) {
		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		// Weibo gets one text, so a non-empty URL is appended after a comma: content "Sale" with
		// url "u" becomes "Sale, u".
		if (!TextUtils.isEmpty(url))
			content = content + ", " + url;
		sp.setText(content);
		sp.setImageUrl(imageUrl);
		return sp;
	}
}
