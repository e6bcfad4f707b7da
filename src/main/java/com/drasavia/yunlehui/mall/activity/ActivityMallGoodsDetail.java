/*
 * Shows one mall product: it loads the product for the store and goods ids passed in the intent,
 * then fills two stacked fragments on a drag layout, a bottom bar whose buttons depend on status
 * and stock, and a slide-up panel for choosing a specification and a quantity. The loaded item,
 * its chosen attribute and its count are shared state that the attribute tags, the plus and minus
 * steppers and the edit-count dialog all write to; refreshAttribute re-clamps the count and
 * redraws the panel after each change. Buying now and adding to the cart both need a chosen
 * attribute, and without one the panel is opened first. Collecting, the customer-service chat
 * lookup, buying and cart adds are posted through one Volley queue, and sharing sends a stitched
 * snapshot of the detail fragment to WeChat through ShareSDK. A main-thread handler carries load
 * and share results back to the wait dialog.
 */
package com.drasavia.yunlehui.mall.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.chat.ui.ActivityChat;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.entity.ItemCart;
import com.drasavia.yunlehui.mall.entity.ItemCheckout;
import com.drasavia.yunlehui.mall.entity.ItemGoodsAttribute;
import com.drasavia.yunlehui.mall.entity.ItemGoodsDetail;
import com.drasavia.yunlehui.mall.fragment.FragmentMallGoodsDetail;
import com.drasavia.yunlehui.mall.fragment.FragmentMallGoodsDetailWeb;
import com.drasavia.yunlehui.mall.view.TagMallGoodsDetailAttribute;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.ShareUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FlowLayout;
import com.drasavia.yunlehui.widget.verticalslideview.DragLayout;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;

public class ActivityMallGoodsDetail extends BaseActivity implements View.OnClickListener, TextWatcher {

	/**
	 * Message codes for mHandler: the 100x codes cover loading the product and network failures of
	 * the buy and cart requests, and the 200x codes end a share.
	 */
	private static final int MSG_GET_DATA_SUCCESS = 1001;
	private static final int MSG_GET_DATA_FAIL = 1002;
	private static final int MSG_SHOW_DIALOG_WAIT = 1003;

	private static final int MSG_SHARE_SUCCESS = 2001;
	private static final int MSG_SHARE_FAIL = 2002;

	/**
	 * Intent extra keys written by redirectToActivity and read back in initVariable.
	 */
	private static final String INTENT_STORE_ID = "intent_store_id";
	private static final String INTENT_GOODS_ID = "intent_goods_id";

	private Activity mActivity;
	private RequestQueue mQueue;

	private int mStoreId;
	private int mGoodsId;

	/**
	 * The loaded product; it stays null until the first successful load, so click paths that use
	 * it check for null first.
	 */
	private ItemGoodsDetail mItem;

	private OnAttributeClickListener mOnAttributeClick;

	// 顶部
	private View layBack;
	private View tvTitle;

	// 联系客服
	private View layCustomService;

	// 进入商家首页
	private View layShop;

	// 分享
	private View layShare;
	private Platform mPlatformWeixin;
	private Platform mPlatformCircle;
	private Platform mPlatformWeibo;

	private Dialog dialogShare;

	// 背景
	private DragLayout layGoods;
	private FragmentMallGoodsDetail mFragmentDetail;
	private FragmentMallGoodsDetailWeb mFragmentWeb;

	private View layTitleBg;
	private ProgressBar pbWeb;

	// 购物车
	private View layCart;
	private TextView tvCartNumber;

	// 收藏
	private ImageView ivCollect;

	// 底部布局
	private View btnOneClickBuy;
	private View btnOneClickBuyService;
	private View btnAddToCart;
	private View btnSoldOut;
	private View btnUnavailable;

	// 规格
	private View layAttributeBg;
	private View layAttribute;
	private View layAttributeContent;

	private View layAttributeClose;
	private ImageView ivAttribute;
	private TextView tvAttributePrice;
	private TextView tvAttributeName;

	private FlowLayout flAttributes;

	// 商品数量
	private View layReduce;
	private TextView tvCount;
	private View layAdd;

	/**
	 * True while a show or hide animation of the attribute panel runs; both animations refuse to
	 * start while it is set, so a second tap cannot stack animations.
	 */
	private boolean mIsAnimating;
	/**
	 * Set when the show animation starts and cleared when the hide animation starts; the buy
	 * buttons and the back key read it to choose between opening the panel, prompting inside it,
	 * or closing it.
	 */
	private boolean mIsShowingAttribute;

	private Dialog dialogWait;

	// 编辑商品数量
	private Dialog dialogEdit;
	private ImageView ivDialogReduce;
	private EditText etDialogCount;
	private ImageView ivDialogAdd;
	private View btnDialogCancel;
	private View btnDialogConfirm;

	@SuppressLint("handlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_DATA_SUCCESS:
				refreshView();
				break;
			case MSG_GET_DATA_FAIL:
				dialogWait.dismiss();
				ToastUtils.show(R.string.toast_mall_network_error);
				break;
			case MSG_SHOW_DIALOG_WAIT:
				dialogWait.show();
				break;
			case MSG_SHARE_SUCCESS:
				dialogWait.dismiss();
				break;
			case MSG_SHARE_FAIL:
				dialogWait.dismiss();
				break;
			}
		}
	};

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
	 * Activity.
	 */
	public static void redirectToActivity(Context context, int storeId, int goodsId) {
		Intent intent = new Intent(context, ActivityMallGoodsDetail.class);
		intent.putExtra(INTENT_STORE_ID, storeId);
		intent.putExtra(INTENT_GOODS_ID, goodsId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_mall_goods_detail);

		// The order matters: views and the share dialog must exist before listeners are set, and
		// the request in bindData needs the queue and ids from initVariable.
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			// Stopping the queue keeps pending responses from reaching views of a destroyed
			// screen.
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);

		mOnAttributeClick = new OnAttributeClickListener();
		mShareListener = new OnSharePlatformActionListener();

		// Missing extras fall back to 0 and are still sent to the server as ids.
		mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);
		mGoodsId = getIntent().getIntExtra(INTENT_GOODS_ID, 0);
	}

	private void initView() {
		// 顶部
		layBack = findViewById(R.id.lay_title_back);
		tvTitle = findViewById(R.id.tv_title);

		layCustomService = findViewById(R.id.lay_mall_goods_detail_custom_service);
		layShop = findViewById(R.id.lay_mall_goods_detail_shop);
		layShare = findViewById(R.id.lay_mall_goods_detail_share);

		// 背景
		layTitleBg = findViewById(R.id.lay_title_bg);
		pbWeb = (ProgressBar) findViewById(R.id.pb_mall_goods_detail_web);

		layGoods = (DragLayout) findViewById(R.id.lay_mall_goods_detail);

		// 购物车
		layCart = findViewById(R.id.lay_mall_goods_detail_cart);
		tvCartNumber = (TextView) findViewById(R.id.tv_mall_goods_detail_cart_number);

		// 收藏
		ivCollect = (ImageView) findViewById(R.id.iv_mall_goods_detail_collect);

		// 底部布局
		btnOneClickBuy = findViewById(R.id.lay_mall_goods_detail_one_click_buy);
		btnOneClickBuyService = findViewById(R.id.lay_mall_goods_detail_one_click_buy_service);
		btnAddToCart = findViewById(R.id.lay_mall_goods_detail_add_to_cart);
		btnSoldOut = findViewById(R.id.lay_mall_goods_detail_sold_out);
		btnUnavailable = findViewById(R.id.lay_mall_goods_detail_unavailable);

		// 规格
		layAttributeBg = findViewById(R.id.lay_mall_goods_detail_attribute_bg);
		layAttribute = findViewById(R.id.lay_mall_goods_detail_attribute);
		layAttributeContent = findViewById(R.id.lay_mall_goods_detail_attribute_content);

		layAttributeClose = findViewById(R.id.iv_mall_goods_detail_attribute_close);
		ivAttribute = (ImageView) findViewById(R.id.iv_mall_goods_detail_attribute);
		tvAttributePrice = (TextView) findViewById(R.id.tv_mall_goods_detail_chosen_attribute_price);
		tvAttributeName = (TextView) findViewById(R.id.tv_mall_goods_detail_chosen_attribute_name);

		flAttributes = (FlowLayout) findViewById(R.id.fl_mall_goods_detail_attribute);

		layReduce = findViewById(R.id.iv_mall_goods_detail_reduce);
		tvCount = (TextView) findViewById(R.id.tv_mall_goods_detail_count);
		layAdd = findViewById(R.id.iv_mall_goods_detail_add);

		// 初始化进度条
		dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);

		// The share dialog is built here, before any click can reach layShare.
		initShareDialog();
	}

	private void initListener() {
		// 顶部
		layBack.setOnClickListener(this);

		layCustomService.setOnClickListener(this);
		layShop.setOnClickListener(this);
		layShare.setOnClickListener(this);

		layCart.setOnClickListener(this);
		ivCollect.setOnClickListener(this);

		btnOneClickBuy.setOnClickListener(this);
		btnOneClickBuyService.setOnClickListener(this);
		btnAddToCart.setOnClickListener(this);

		layAttributeBg.setOnClickListener(this);
		layAttributeClose.setOnClickListener(this);
		layAttribute.setOnClickListener(this);

		layReduce.setOnClickListener(this);
		layAdd.setOnClickListener(this);
		tvCount.setOnClickListener(this);
	}

	private void bindData() {
		getDataFromService();
	}

	/**
	 * On the first load the two fragments are added and the page listener attached; on later calls
	 * the existing fragments are rebound and the web fragment reloads the detail URL.
	 */
	private void refreshView() {
		ivCollect.setImageResource(mItem.isCollected ? R.drawable.ic_mall_goods_detail_collected : R.drawable.ic_mall_goods_detail_not_collected);

		if (mFragmentDetail == null) {
			mFragmentDetail = new FragmentMallGoodsDetail();
			mFragmentWeb = new FragmentMallGoodsDetailWeb();
			getSupportFragmentManager().beginTransaction().add(R.id.lay_mall_goods_detail_top, mFragmentDetail)
					.add(R.id.lay_mall_goods_detail_bottom, mFragmentWeb).commit();
			layGoods.setPageChangeListener(new OnPageChangeListener());
		} else {
			mFragmentDetail.bindData();
			mFragmentWeb.loadUrl(mItem.detailUrl);
		}

		// The steps after the fragments redraw the badge and the bottom bar, then rebuild the
		// attribute tags (which clears the chosen attribute) and finally draw the panel in its
		// unchosen state.
		refreshCartGoodsCount();

		refreshStatus();

		initAttribute();

		refreshAttribute();
	}

	/**
	 * Three states: an abnormal status shows only the unavailable button and hides collecting;
	 * zero total stock shows only the sold-out button; otherwise the buy buttons show, split on
	 * isShowServiceTime.
	 */
	private void refreshStatus() {
		// 如果商品状态不正常，则按钮全部不可用
		if (mItem.status != ItemGoodsDetail.Status.Normal) {
			ivCollect.setVisibility(View.GONE);

			btnOneClickBuy.setVisibility(View.GONE);
			btnOneClickBuyService.setVisibility(View.GONE);
			btnAddToCart.setVisibility(View.GONE);

			btnSoldOut.setVisibility(View.GONE);

			btnUnavailable.setVisibility(View.VISIBLE);
		}
		// 如果商品没有库存，则只能收藏
		else if (getTotalStock() == 0) {
			ivCollect.setVisibility(View.VISIBLE);

			btnOneClickBuy.setVisibility(View.GONE);
			btnOneClickBuyService.setVisibility(View.GONE);
			btnAddToCart.setVisibility(View.GONE);

			btnSoldOut.setVisibility(View.VISIBLE);

			btnUnavailable.setVisibility(View.GONE);
		} else {
			ivCollect.setVisibility(View.VISIBLE);

			// 如果显示服务时间，则只能一键预约，不能加入购物车
			if (mItem.isShowServiceTime) {
				// INVISIBLE rather than GONE keeps the plain buy button's space in the layout
				// while the service variant is shown.
				btnOneClickBuy.setVisibility(View.INVISIBLE);
				btnOneClickBuyService.setVisibility(View.VISIBLE);
				btnAddToCart.setVisibility(View.GONE);
			} else {
				btnOneClickBuy.setVisibility(View.VISIBLE);
				btnOneClickBuyService.setVisibility(View.GONE);
				btnAddToCart.setVisibility(View.VISIBLE);
			}

			btnSoldOut.setVisibility(View.GONE);
			btnUnavailable.setVisibility(View.GONE);
		}
	}

	/**
	 * Sums stock over all attributes, e.g. attributes with stock 0 and 2 give 2, so the item
	 * counts as in stock even if some specifications are empty; an empty list gives 0 and the
	 * sold-out state.
	 */
	private int getTotalStock() {
		int stock = 0;
		for (ItemGoodsAttribute item : mItem.attributes) {
			stock += item.stock;
		}
		return stock;
	}

	/**
	 * Reads the cart count stored for this store; 0 hides the badge instead of showing "0".
	 */
	private void refreshCartGoodsCount() {
		int cartGoodsCount = ItemCart.getCartGoodsCount(mStoreId);
		if (cartGoodsCount == 0) {
			tvCartNumber.setVisibility(View.GONE);
		} else {
			tvCartNumber.setVisibility(View.VISIBLE);
			tvCartNumber.setText(String.valueOf(cartGoodsCount));
		}
	}

	/**
	 * Rebuilds one tag per attribute and clears any previous choice; every tag starts unchecked
	 * and tags whose attribute has no stock are disabled.
	 */
	private void initAttribute() {
		mItem.chosenAttribute = null;
		flAttributes.removeAllViews();
		for (int i = 0; i < mItem.attributes.size(); i++) {
			ItemGoodsAttribute item = mItem.attributes.get(i);
			final TagMallGoodsDetailAttribute layTag = new TagMallGoodsDetailAttribute(mActivity);
			flAttributes.addView(layTag);
			layTag.initTag(item.name);
			// The tag carries its attribute so the shared click listener can recover which one was
			// tapped.
			layTag.setTag(item);
			layTag.setOnClickListener(mOnAttributeClick);

			layTag.setTagEnable(item.stock > 0);
			layTag.setChecked(false);
		}
	}

	/**
	 * Gives single selection with deselect: tapping the checked tag clears the choice, tapping
	 * another unchecks all tags first and then checks the tapped one.
	 */
	private class OnAttributeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ItemGoodsAttribute attribute = (ItemGoodsAttribute) v.getTag();
			TagMallGoodsDetailAttribute layTag = (TagMallGoodsDetailAttribute) v;
			if (layTag.isChecked()) {
				layTag.setChecked(false);
				mItem.chosenAttribute = null;
			} else {
				for (int i = 0; i < flAttributes.getChildCount(); i++) {
					TagMallGoodsDetailAttribute tag = (TagMallGoodsDetailAttribute) flAttributes.getChildAt(i);
					tag.setChecked(false);
				}
				layTag.setChecked(true);
				mItem.chosenAttribute = attribute;
			}

			refreshAttribute();
		}
	}

	/**
	 * Redraws the panel from mItem and clamps the count. With no choice it shows the first product
	 * image and base price, forces the count to 1 and disables both steppers. With a choice it
	 * keeps the count in 1..stock: with stock 3, a count of 4 becomes 3, plus is disabled and
	 * minus enabled; a count of 0 becomes 1 and minus is disabled.
	 */
	private void refreshAttribute() {
		mFragmentDetail.refreshAttribute();
		if (mItem.chosenAttribute == null) {
			// Uses images.get(0), so the product is expected to have at least one image.
			ImageUtils.loadImage(mActivity, mItem.images.get(0), ivAttribute, R.drawable.default_img, true, null);

			tvAttributeName.setText(R.string.txt_mall_goods_detail_attribute_name_not_choose);
			// "#.##" drops trailing zeros and keeps at most two decimals, so 12.50 shows as "12.5"
			// and 30.0 as "30".
			tvAttributePrice.setText(String.format("价格: ￥%s", new DecimalFormat("#.##").format(mItem.price)));

			layReduce.setEnabled(false);
			layAdd.setEnabled(false);

			mItem.count = 1;
			tvCount.setText(String.valueOf(mItem.count));
		} else {
			// An attribute without its own image falls back to the first product image.
			ImageUtils.loadImage(mActivity, TextUtils.isEmpty(mItem.chosenAttribute.image) ? mItem.images.get(0) : mItem.chosenAttribute.image, ivAttribute,
					R.drawable.default_img, true, null);

			tvAttributeName.setText(mItem.chosenAttribute.name);
			tvAttributePrice.setText(String.format("价格: ￥%s", new DecimalFormat("#.##").format(mItem.chosenAttribute.price)));

			if (mItem.count < 1) {
				mItem.count = 1;
			} else if (mItem.count > mItem.chosenAttribute.stock) {
				mItem.count = mItem.chosenAttribute.stock;
			}
			layReduce.setEnabled(mItem.count > 1);
			layAdd.setEnabled(mItem.count >= mItem.chosenAttribute.stock ? false : true);

			tvCount.setText(String.valueOf(mItem.count));
		}
	}

	/**
	 * Fades the dim background to half opacity while stretching the panel vertically; the panel
	 * reaches full height at 80% of the animation (0.8 × 1.25 = 1), and only then does the content
	 * fade in, with alpha 5v − 4 rising from 0 at v = 0.8 to 1 at v = 1 (0.5 at v = 0.9).
	 */
	public void showAttributeView() {
		if (!mIsAnimating) {
			ValueAnimator va = ValueAnimator.ofFloat(0f, 1f).setDuration(350);
			va.setInterpolator(new AccelerateDecelerateInterpolator());
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					layAttributeBg.setAlpha(0.5f * value);
					layAttribute.setScaleY(value * 1.25 >= 1 ? 1 : value * 1.25f);

					if (value >= 0.8) {
						layAttributeContent.setAlpha(5f * value - 4f);
					}
				}
			});
			va.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					mIsAnimating = true;
					mIsShowingAttribute = true;

					// Views are made visible with zero alpha at the start so the first frames do
					// not flash the panel at full opacity.
					layAttributeBg.setVisibility(View.VISIBLE);
					layAttributeBg.setAlpha(0);
					layAttribute.setVisibility(View.VISIBLE);
					layAttributeContent.setAlpha(0);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mIsAnimating = false;
				}
			});
			va.start();
		}
	}

	/**
	 * Slides the panel down by its measured height plus 48dp in 150ms while the background fades
	 * over 200ms; the hide ends with the views gone and the translation reset to 0, so the next
	 * show starts from the normal position.
	 */
	public void hideAttributeView() {
		if (!mIsAnimating) {
			ObjectAnimator oa = ObjectAnimator.ofFloat(layAttribute, "translationY", 0, layAttribute.getMeasuredHeight() + ScreenUtils.dip2px(mActivity, 48f));
			oa.setDuration(150);
			oa.setInterpolator(new AccelerateInterpolator());
			oa.start();

			ValueAnimator va = ValueAnimator.ofFloat(1f, 0f).setDuration(200);
			va.setInterpolator(new AccelerateDecelerateInterpolator());
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					layAttributeBg.setAlpha(0.5f * value);
				}
			});
			va.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					// Only the 200ms fade sets the busy flag, and because it is the longer of the
					// two animations it also covers the slide.
					mIsAnimating = true;
					mIsShowingAttribute = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mIsAnimating = false;

					layAttributeBg.setVisibility(View.GONE);
					layAttribute.setVisibility(View.GONE);
					layAttribute.setTranslationY(0);
				}
			});
			va.start();
		}
	}

	private void showEditCountDialog() {
		if (dialogEdit == null) {
			dialogEdit = new Dialog(mActivity, R.style.CustomDialog);

			View view = View.inflate(mActivity, R.layout.dialog_mall_cart_edit_count, null);

			View dialogView = view.findViewById(R.id.lay_dialog);
			android.widget.LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dialogView.getLayoutParams();
			// The dialog body is sized to 80% of the screen width, e.g. 864px on a 1080px-wide
			// screen.
			lp.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.8);
			dialogView.setLayoutParams(lp);

			ivDialogReduce = (ImageView) view.findViewById(R.id.iv_mall_cart_dialog_reduce);
			etDialogCount = (EditText) view.findViewById(R.id.et_mall_cart_dialog_count);
			ivDialogAdd = (ImageView) view.findViewById(R.id.iv_mall_cart_dialog_add);
			ivDialogReduce.setOnClickListener(this);
			etDialogCount.addTextChangedListener(this);
			ivDialogAdd.setOnClickListener(this);

			btnDialogCancel = view.findViewById(R.id.tv_dialog_cancel);
			btnDialogCancel.setOnClickListener(this);
			btnDialogConfirm = view.findViewById(R.id.tv_dialog_confirm);
			btnDialogConfirm.setOnClickListener(this);

			dialogEdit.setContentView(view);

			// On each show, the soft keyboard is requested and the cursor put after the current
			// digits.
			dialogEdit.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etDialogCount, InputMethodManager.SHOW_IMPLICIT);
					etDialogCount.setSelection(etDialogCount.length());
				}
			});
		}

		// Seeds the dialog from the panel count, clamped to 1..stock of the chosen attribute; the
		// only call to this method needs a chosen attribute.
		refreshDialogStatus(mItem.count);

		dialogEdit.show();
	}

	/**
	 * Same clamp as refreshAttribute but written into the dialog's text field, so it also triggers
	 * onTextChanged; with stock 5, an input of 7 becomes "5" with plus disabled.
	 */
	private void refreshDialogStatus(int count) {
		if (count < 1) {
			count = 1;
		} else if (count > mItem.chosenAttribute.stock) {
			count = mItem.chosenAttribute.stock;
		}
		ivDialogReduce.setEnabled(count > 1);
		ivDialogAdd.setEnabled(count >= mItem.chosenAttribute.stock ? false : true);
		etDialogCount.setText(String.valueOf(count));
	}

	private void getDataFromService() {
		// Posting the show rather than calling it directly defers it until the main thread returns
		// to its message queue, which is after onCreate finishes.
		mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_WAIT);

		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("storeId", String.valueOf(mStoreId));
		params.put("goodsId", String.valueOf(mGoodsId));

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/goods/getGoodsInfo", params, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String response) {
				dialogWait.dismiss();
				try {
					ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
					// A cn of 0 marks success; any other value shows the server message and leaves
					// the product unloaded.
					if (base.cn == 0) {
						mItem = ItemGoodsDetail.parserSingle(base.data.getJSONObject("goods"));
						mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
					} else {
						ToastUtils.show(base.message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				}
			}

			@Override
			public void onError(VolleyError error) {
				dialogWait.dismiss();
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
			}
		});
	}

	/**
	 * Calls the cancel or add endpoint depending on the current state, and flips isCollected and
	 * the icon only once the server reports success.
	 */
	private void switchCollect() {
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("storeId", String.valueOf(mStoreId));
		params.put("goodsId", String.valueOf(mGoodsId));

		VolleyUtils.post(mQueue, Constants.URL_ROOT + (mItem.isCollected ? "/app/shop/favorite/cancelGoods" : "/app/shop/favorite/addGoods"), params,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						dialogWait.dismiss();
						try {
							ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
							if (base.cn == 0) {
								mItem.isCollected = !mItem.isCollected;
								ToastUtils.show(mItem.isCollected ? R.string.toast_mall_goods_detail_collect_success
										: R.string.toast_mall_goods_detail_cancel_collect_success);
								ivCollect
										.setImageResource(mItem.isCollected ? R.drawable.ic_mall_goods_detail_collected : R.drawable.ic_mall_goods_detail_not_collected);
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ToastUtils.show(!mItem.isCollected ? R.string.toast_mall_goods_detail_collect_success : R.string.toast_mall_goods_detail_cancel_collect_success);
					}

					@Override
					public void onError(VolleyError error) {
						dialogWait.dismiss();
						ToastUtils.show(mItem.isCollected ? R.string.toast_mall_goods_detail_cancel_collect_success : R.string.toast_mall_goods_detail_collect_success);
					}
				});
	}

	/**
	 * Submits the first checkout step with the chosen attribute and the quantity as currently
	 * shown in tvCount.
	 */
	private void oneClickBuy() {
		dialogWait.show();

		final HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("storeId", String.valueOf(mStoreId));
		params.put("goodsId", String.valueOf(mGoodsId));
		params.put("attributeId", String.valueOf(mItem.chosenAttribute.id));
		params.put("goodsNum", tvCount.getText().toString());

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/buy/stepOne", params, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String response) {
				dialogWait.dismiss();
				try {
					ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
					if (base.cn == 0) {
						ItemCheckout itemCheckout = ItemCheckout.parser(base.data, mStoreId);
						// The request parameters travel with the checkout data so the next screen
						// can reuse them.
						itemCheckout.stepOneParams = params;
						// An addressId of 0 sends the user to create a delivery address first; any
						// other value goes straight to checkout.
						if (itemCheckout.addressId == 0) {
							// 没有收货地址，进入创建收货地址页面
							ActivityMallAddressDetail.redirectToActivityCreateForCheckoutFromOneClick(mActivity, itemCheckout);
						} else {
							// 进入结算页面
							ActivityMallCheckout.redirectToActivityOneClick(mActivity, itemCheckout);
						}
					} else {
						ToastUtils.show(base.message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				}
			}

			@Override
			public void onError(VolleyError error) {
				// This path does not dismiss the wait dialog itself; the MSG_GET_DATA_FAIL handler
				// does.
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
			}
		});
	}

	private void addToCart() {
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("storeId", String.valueOf(mStoreId));
		params.put("goodsId", String.valueOf(mGoodsId));
		params.put("attributeId", String.valueOf(mItem.chosenAttribute.id));
		params.put("goodsNum", tvCount.getText().toString());

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/cart/add", params, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String response) {
				dialogWait.dismiss();
				try {
					ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
					if (base.cn == 0) {
						ToastUtils.show(R.string.toast_mall_goods_detail_add_to_cart_success);

						// The server returns the new total cart count for the store, which is
						// saved and drawn on the badge.
						int cartGoodsCount = JsonParserBase.getInt(base.data, "num");
						ItemCart.saveCartGoodsCount(mStoreId, cartGoodsCount);
						refreshCartGoodsCount();
					} else {
						ToastUtils.show(base.message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				}
			}

			@Override
			public void onError(VolleyError error) {
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
			}
		});
	}

	// 分享
	private void initShareDialog() {
		// The SDK is initialised before getPlatform is called below.
		ShareSDK.initSDK(mActivity, "YOUR_SHARESDK_APP_KEY");

		dialogShare = new Dialog(mActivity, R.style.CustomDialog);
		ShareUtils.initShareDialog(dialogShare, mActivity.getLayoutInflater(), new OnSharePlatformClickListener());
		// 隐藏以下三项
		dialogShare.findViewById(R.id.lay_share_weibo).setVisibility(View.GONE);
		dialogShare.findViewById(R.id.lay_share_copy_link).setVisibility(View.GONE);
		dialogShare.findViewById(R.id.lay_share_browser).setVisibility(View.GONE);

		mPlatformWeixin = ShareSDK.getPlatform(Wechat.NAME);
		mPlatformCircle = ShareSDK.getPlatform(WechatMoments.NAME);
		// mShareListener is created in initVariable, which runs before initView calls this method,
		// so it is non-null here.
		mPlatformWeixin.setPlatformActionListener(mShareListener);
		mPlatformCircle.setPlatformActionListener(mShareListener);
	}

	// 分享结果监听器
	private OnSharePlatformActionListener mShareListener;

	/**
	 * Cancel, error and completion all lead to the wait dialog that was shown when a platform was
	 * picked being dismissed.
	 */
	private class OnSharePlatformActionListener implements PlatformActionListener {

		@Override
		public void onCancel(Platform arg0, int arg1) {
			mHandler.sendEmptyMessage(MSG_SHARE_FAIL);
		}

		@Override
		public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
			mHandler.sendEmptyMessage(MSG_SHARE_SUCCESS);
		}

		@Override
		public void onError(Platform plat, int action, Throwable t) {
			t.printStackTrace();
			mHandler.sendEmptyMessage(MSG_SHARE_FAIL);
		}

	}

	// 选择平台 响应
	private class OnSharePlatformClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lay_share_weixin:
				dialogShare.dismiss();
				dialogWait.show();
				share2Wechat();
				break;
			case R.id.lay_share_circle:
				dialogShare.dismiss();
				dialogWait.show();
				share2WechatCircle();
				break;
			case R.id.lay_share_cancel:
				dialogShare.dismiss();
				break;
			}
		}
	}

	// 实际的分享方法
	private void share2Wechat() {
		Wechat.ShareParams shareParams = new Wechat.ShareParams();
		shareParams.setShareType(2);
		shareParams.setImageData(makeShareBitmap());

		mPlatformWeixin.share(shareParams);
	}

	private void share2WechatCircle() {
		Wechat.ShareParams shareParams = new Wechat.ShareParams();
		shareParams.setShareType(2);
		shareParams.setImageData(makeShareBitmap());

		mPlatformCircle.share(shareParams);
	}

	/**
	 * Stacks a snapshot of the detail fragment's top view over its bottom view into one
	 * screen-wide bitmap whose height is the sum of both, e.g. 800px over 400px gives 1200px. If
	 * the top snapshot fails it signals a failed share and returns null.
	 */
	private Bitmap makeShareBitmap() {
		Bitmap bitmap = null;

		Bitmap bmpTop = getViewBitmap(mFragmentDetail.getShareTopView());
		Bitmap bmpBottom = getViewBitmap(mFragmentDetail.getShareBottomView());

		if (bmpTop == null) {
			mHandler.sendEmptyMessage(MSG_SHARE_FAIL);
		} else {
			int width = ScreenUtils.getScreenWidth(mActivity);
			int heightTop = bmpTop.getHeight();
			int heightBottom = bmpBottom.getHeight();
			bitmap = Bitmap.createBitmap(width, heightTop + heightBottom, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bitmap);
			cv.drawBitmap(bmpTop, 0, 0, null);
			cv.drawBitmap(bmpBottom, 0, heightTop, null);
			cv.save(Canvas.ALL_SAVE_FLAG); //保存  
			cv.restore();

			// The two partial snapshots are freed once they are drawn into the combined bitmap.
			bmpTop.recycle();
			bmpBottom.recycle();
		}

		return bitmap;
	}

	/**
	 * Snapshots a view through its drawing cache: focus and pressed state are cleared so they do
	 * not appear, caching is switched on with a transparent background, the cache is copied
	 * because it is destroyed right after, and the view's original cache settings are restored.
	 * Returns null if the cache cannot be built.
	 */
	private Bitmap getViewBitmap(View v) {
		v.clearFocus();
		v.setPressed(false);

		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);

		// A non-zero background colour means an existing cache was drawn with it, so it is dropped
		// and rebuilt with the transparent background.
		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();

		Bitmap cacheBitmap = v.getDrawingCache();
		if (cacheBitmap == null) {
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}

	/**
	 * Handles every view that registered this activity: the first chain covers the page and panel,
	 * and the second block, once the quantity dialog exists, handles the dialog buttons.
	 */
	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == layCustomService) {
			getStoreInfo();
		} else if (v == layShop) {
			if (mItem != null) {
				// 进入对应的商家首页
				ActivityMallHome.redirectToActivity(mActivity, mItem.storeId, mItem.storeName, mItem.storePhone);
			}
		} else if (v == layShare) {
			dialogShare.show();
		} else if (v == layCart) {
			ActivityMallCart.redirectToActivity(mActivity, mStoreId);
		} else if (v == ivCollect) {
			if (mItem != null) {
				switchCollect();
			}
		} else if ((v == btnOneClickBuy || v == btnOneClickBuyService) && mItem != null) {
			// Without a chosen attribute, the first tap opens the panel; a tap while it is already
			// open redraws it and asks the user to pick a specification.
			if (mItem.chosenAttribute == null) {
				if (mIsShowingAttribute) {
					refreshAttribute();
					ToastUtils.show(R.string.toast_mall_goods_detail_choose_attribute);
				} else {
					showAttributeView();
				}
			} else {
				oneClickBuy();
			}
		} else if (v == btnAddToCart && mItem != null) {
			if (mItem.chosenAttribute == null) {
				if (mIsShowingAttribute) {
					refreshAttribute();
					ToastUtils.show(R.string.toast_mall_goods_detail_choose_attribute);
				} else {
					showAttributeView();
				}
			} else {
				addToCart();
			}
		} else if (v == layAttributeClose || v == layAttributeBg) {
			hideAttributeView();
		} else if (v == layReduce) {
			// The steppers only change the count by one; refreshAttribute then clamps it back into
			// 1..stock.
			mItem.count--;
			refreshAttribute();
		} else if (v == tvCount) {
			if (mItem.chosenAttribute != null) {
				showEditCountDialog();
			} else {
				ToastUtils.show(R.string.toast_mall_goods_detail_choose_attribute);
			}
		} else if (v == layAdd) {
			mItem.count++;
			refreshAttribute();
		}

		// Once the dialog exists this block runs after every click, reading the dialog text first;
		// an empty field counts as 0, which refreshDialogStatus raises to 1.
		if (etDialogCount != null) {
			String countString = etDialogCount.getText().toString();
			if (countString.isEmpty()) {
				countString = "0";
			}
			int count = Integer.parseInt(countString);

			if (v == ivDialogReduce) {
				count--;
				refreshDialogStatus(count);

				etDialogCount.setSelection(etDialogCount.length());
			} else if (v == ivDialogAdd) {
				count++;
				refreshDialogStatus(count);

				etDialogCount.setSelection(etDialogCount.length());
			} else if (v == btnDialogCancel) {
				dialogEdit.dismiss();
			} else if (v == btnDialogConfirm) {
				// The typed value is clamped into the field first and then read back, so the panel
				// receives a count within 1..stock.
				refreshDialogStatus(count);
				mItem.count = Integer.parseInt(etDialogCount.getText().toString());
				refreshAttribute();
				dialogEdit.dismiss();
			}
		}
	}

	/**
	 * 获取商家信息
	 */
	private void getStoreInfo() {
		// Looks up the store to find its chat account, then opens a one-to-one chat with "ylh_"
		// followed by the store's easemobUserId.
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("storeId", String.valueOf(mStoreId));

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/store/getStoreInfo", params, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String response) {
				dialogWait.dismiss();
				try {
					ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
					if (base.cn == 0) {
						int easemobUserId = base.data.getJSONObject("store").getInt("easemobUserId");
						ActivityChat.redirectToActivitySingleChat(mActivity, "ylh_" + easemobUserId);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached both when the server reports a failure and when parsing fails, as the
				// success path returns early.
				ToastUtils.show("获取客服信息失败");
			}

			@Override
			public void onError(VolleyError error) {
				dialogWait.dismiss();
				ToastUtils.show("获取客服信息失败");
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Validates each edit in the quantity dialog. An empty field is left alone so the user can
	 * clear it and retype. With stock 5, typing 9 shows the over-limit toast and rewrites the
	 * field to 5; typing 0 shows the invalid toast and rewrites it to 1.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (TextUtils.isEmpty(etDialogCount.getText().toString())) {
			// 不做任何操作
		} else {
			int parseInt = Integer.parseInt(etDialogCount.getText().toString());
			ItemGoodsAttribute item = mItem.chosenAttribute;
			boolean needChangeInDialog = false;

			if (parseInt > item.stock) {
				ToastUtils.show(R.string.toast_mall_cart_item_count_over_limit);
				needChangeInDialog = true;
			} else if (parseInt < 1) {
				ToastUtils.show(R.string.toast_mall_cart_item_count_invalid);
				needChangeInDialog = true;
			}

			if (needChangeInDialog) {
				// The listener is detached while the field is rewritten so that the setText inside
				// refreshDialogStatus does not re-enter this method.
				etDialogCount.removeTextChangedListener(this);
				refreshDialogStatus(parseInt);
				refreshAttribute();
				etDialogCount.setSelection(etDialogCount.getText().length());
				etDialogCount.addTextChangedListener(this);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open attribute panel and only leaves the screen when it is closed.
		if (mIsShowingAttribute) {
			hideAttributeView();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns null until the first successful load.
	 */
	public ItemGoodsDetail getGoodsDetail() {
		return mItem;
	}

	public RequestQueue getRequestQueue() {
		return mQueue;
	}

	/**
	 * Page 0 is the top detail page: the title bar goes clear, the web page is blanked and its
	 * progress bar hidden. Any other index shows the title and loads the product's detail URL.
	 */
	class OnPageChangeListener implements DragLayout.PageChangeNotifier {

		@Override
		public void changePage(int toIndex) {
			if (toIndex == 0) {
				layTitleBg.setAlpha(0);
				tvTitle.setVisibility(View.INVISIBLE);

				mFragmentDetail.showPullText(true);
				mFragmentWeb.showPullText(false);

				mFragmentWeb.loadUrl("");
				setWebProgressBarStatus(false, 0);
			} else {
				layTitleBg.setAlpha(1);
				tvTitle.setVisibility(View.VISIBLE);

				mFragmentDetail.showPullText(false);
				mFragmentWeb.showPullText(true);

				mFragmentWeb.loadUrl(mItem.detailUrl);
			}
		}
	}

	/**
	 * A false isShow ignores the progress value and hides the bar.
	 */
	public void setWebProgressBarStatus(boolean isShow, int progress) {
		if (isShow) {
			pbWeb.setVisibility(View.VISIBLE);
			pbWeb.setProgress(progress);
		} else {
			pbWeb.setVisibility(View.GONE);
		}
	}
}
