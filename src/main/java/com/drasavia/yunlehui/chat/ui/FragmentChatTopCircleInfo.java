/*
 * Shows a circle topic card at the top of the chat screen, with the author, publish time, text,
 * images, a link preview and comment and like counts, and lets the user fold it into a compact
 * strip or unfold it with a short height animation. getFragment stores the topic in the fragment
 * arguments. onCreateView reads the topic back, binds the views and fills them through
 * refreshView. showDetailTop measures natural heights on its first run and then animates several
 * view heights between full and shrunk values; isTopShrank holds the target state and
 * isTopShrinking blocks a second animation while one runs. onClick and shrink set the target
 * before calling showDetailTop, and switchLike posts a like toggle and re-runs refreshView when it
 * succeeds.
 */
package com.drasavia.yunlehui.chat.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityImageViewer;
import com.drasavia.yunlehui.adapter.AdapterCircle;
import com.drasavia.yunlehui.entity.ItemListCircleTopic;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FlowLayout;
import com.drasavia.yunlehui.widget.roundedimageview.RoundedImageView;

import java.util.HashMap;

import org.json.JSONException;

@SuppressLint("ValidFragment")
public class FragmentChatTopCircleInfo extends Fragment implements
		View.OnClickListener {

	/**
	 * Key under which getFragment stores the topic and initVariable reads it back.
	 */
	private static final String ARGS_TOPIC_ITEM = "args_topic_item";
	/**
	 * Tag on like requests so onDestroyView can cancel any still pending.
	 */
	private static final String VOLLEY_TAG_LIKE = "tag_like";

	/**
	 * Start time of the last fold or unfold; the default click branch ignores clicks that come
	 * within mShrinkDuration ms of it.
	 */
	private long mClickTime;
	private View mView;
	private ActivityChat mActivity;
	/**
	 * Set once showDetailTop has read the natural heights, so they are read only once, from
	 * whatever layout is on screen at the first toggle.
	 */
	private boolean isMeasured = false;

	/**
	 * 网络请求队列
	 */
	private RequestQueue mQueue;

	/**
	 * 时间高度
	 */
	private int mHeightTimeText;

	/**
	 * 展开状态下缩收部分的高度
	 */
	private int mHeightExpanded;

	/**
	 * 在缩收状态下展开部分的高度
	 */
	private int mHeightContentText;

	/**
	 * 分隔线高度
	 */
	private int mHeightDivider;

	/**
	 * Circle主题名片底部高度
	 */
	private int mHeightBottom;

	/**
	 * Circle主题名片底部缩收高度
	 */
	private int mHeightBottomShrank;

	private OnImageClickListener mOnImageClick;

	private ItemListCircleTopic mItem;
	private ItemUser mUser;
	private boolean isTopShrank;// 上边view 是否缩进
	private boolean isTopShrinking;// 上边view 是否正在缩进
	/**
	 * Milliseconds, used both as the animation length and as the click debounce window.
	 */
	private int mShrinkDuration = 100;// circle 主题动画时间

	private RoundedImageView ivAvatar;
	private TextView tvName;
	private TextView tvCreateTime;
	private LinearLayout layExpanded;
	private TextView tvContent;
	private View divideImage;
	private FlowLayout layImages;
	private View divideUrl;
	private View layUrl;
	private ImageView ivUrl;
	private TextView tvUrl;
	private View layBottom;
	private LinearLayout layCommentAndLike;
	private TextView tvLike;
	private TextView tvComment;
	private ImageView ivLike;
	private ImageView ivArrow;
	

	/**
	 * The topic goes in as a Serializable argument rather than a field, so it is still there when
	 * the system re-creates the fragment.
	 */
	public static FragmentChatTopCircleInfo getFragment(
			ItemListCircleTopic item) {
		FragmentChatTopCircleInfo fragment = new FragmentChatTopCircleInfo();
		Bundle args = new Bundle();
		args.putSerializable(ARGS_TOPIC_ITEM, item);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflated with a null parent, which is why the InflateParams lint warning is suppressed.
		mView = inflater.inflate(R.layout.fragment_chat_top_circle_info, null);
		// Order matters: initVariable must load mItem before refreshView uses it, and initView
		// must find the views before listeners are attached.
		initVariable();
		initView();
		initListener();
		refreshView();

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Cancels tagged like requests and stops the queue so no response callback reaches these
		// views after they are torn down.
		if (mQueue != null) {
			mQueue.cancelAll(VOLLEY_TAG_LIKE);
			mQueue.stop();
		}
		super.onDestroyView();
	}

	private void initVariable() {
		mActivity = (ActivityChat) getActivity();
		// Each fragment instance gets its own queue, which it stops in onDestroyView.
		mQueue = Volley.newRequestQueue(mActivity);
		mOnImageClick = new OnImageClickListener();
		mItem = (ItemListCircleTopic) getArguments().getSerializable(
				ARGS_TOPIC_ITEM);
		// mUser stays null when the topic has no user, and refreshView then skips the name and
		// avatar.
		if (mItem != null) {
			mUser = mItem.user;
		}
	}

	private void initView() {
		ivAvatar = (RoundedImageView) mView
				.findViewById(R.id.iv_chat_all_top_avatar);
		tvName = (TextView) mView.findViewById(R.id.tv_chat_all_top_name);
		tvCreateTime = (TextView) mView
				.findViewById(R.id.tv_chat_all_top_create_time);
		layExpanded = (LinearLayout) mView
				.findViewById(R.id.lay_chat_all_top_expanded);
		tvContent = (TextView) mView.findViewById(R.id.tv_chat_all_top_content);
		divideImage = mView
				.findViewById(R.id.lay_chat_all_top_image_divide);
		layImages = (FlowLayout) mView
				.findViewById(R.id.lay_chat_all_top_images);
		divideUrl = mView
				.findViewById(R.id.lay_chat_all_top_url_divide);
		layUrl = mView.findViewById(R.id.lay_chat_all_top_url);
		ivUrl = (ImageView) mView
				.findViewById(R.id.iv_chat_all_top_url);
		tvUrl = (TextView) mView
				.findViewById(R.id.tv_chat_all_top_url);
		layBottom = mView.findViewById(R.id.lay_chat_all_top_bottom);
		layCommentAndLike = (LinearLayout) mView
				.findViewById(R.id.lay_chat_all_top_comment_like);
		tvLike = (TextView) mView.findViewById(R.id.tv_chat_all_top_like);
		tvComment = (TextView) mView.findViewById(R.id.tv_chat_all_top_comment);
		ivLike = (ImageView) mView.findViewById(R.id.iv_chat_all_top_like);
		ivArrow = (ImageView) mView.findViewById(R.id.iv_chat_all_top_arrow);
			
	}

	private void initListener() {

		mView.setOnClickListener(this);
		ivLike.setOnClickListener(this);
		tvContent.setOnClickListener(this);
		
	}

	/**
	 * Runs at creation and again after a successful like toggle; it reuses existing image views,
	 * so running it again does not add duplicates.
	 */
	private void refreshView() {
		if (mUser != null) {
			if (!TextUtils.isEmpty(mUser.name)) {
				tvName.setText(mUser.name);
			}
			ImageUtils.loadImage(mActivity, mUser.avatar, ivAvatar,
					R.drawable.default_avatar);
		}
		// publishTime is multiplied by 1000, so the stored value is in seconds and the formatter
		// receives milliseconds.
		tvCreateTime.setText(TimeUtils.formatCircleTopicTime(mItem.publishTime * 1000L));
		tvContent.setText(mItem.content);
		// With no images the text may take up to 10 lines; with images it is capped at 3.
		if(mItem.images.size() == 0){
			tvContent.setMaxLines(10);
			layImages.removeAllViews();
			layImages.setVisibility(View.GONE);
			divideImage.setVisibility(View.GONE);
		}else {
			tvContent.setMaxLines(3);
			// The image divider shows only when there is text above the images.
			if(TextUtils.isEmpty(mItem.content)) {
				divideImage.setVisibility(View.GONE);
			}
			else{
				divideImage.setVisibility(View.VISIBLE);
			}
			layImages.setVisibility(View.VISIBLE);
			int margin = ScreenUtils.dip2px(mActivity, 5);
			for (int i = 0; i < mItem.images.size(); i++) {

				// On the last pass, drops child views left over from an earlier refresh; for
				// example, 2 images and 4 children gives removeViews(2, 2), which leaves 2.
				if (i == mItem.images.size() - 1
						&& mItem.images.size() < layImages.getChildCount()) {
					layImages.removeViews(mItem.images.size(), layImages.getChildCount() - mItem.images.size());
				}

				ImageView iv;
				// Reuses the child at this index if there is one; otherwise creates a
				// centre-cropped image view.
				if (i < layImages.getChildCount()) {
					iv = (ImageView) layImages.getChildAt(i);
				} else {
					iv = new ImageView(mActivity);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					layImages.addView(iv);
				}

				FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) iv
						.getLayoutParams();
				int screenWidth = ScreenUtils.getScreenWidth(mActivity);

				// A single image is sized from its stored dimensions with bounds of half and a
				// fifth of the screen width. If either dimension is 0, a square of a fifth of the
				// width is stored instead, e.g. 216x216 on a 1080 px screen.
				if (mItem.images.size() == 1) {
					if (mItem.imageWidth*mItem.imageHeight == 0) {
						mItem.imageWidth = screenWidth / 5;
						mItem.imageHeight = screenWidth / 5;
					}
					AdapterCircle.resizeView(iv, mItem.imageWidth,
							mItem.imageHeight, new int[] {
									screenWidth / 2,
									screenWidth / 5,
									screenWidth / 2,
									screenWidth / 5
							});
				} else {
					// With several images, each one is a fixed square of a fifth of the screen
					// width.
					lp.height = screenWidth / 5;
					lp.width = screenWidth / 5;
				}
				// Images at index 3 and later also get a 5 dp top margin; every image gets a 5 dp
				// right margin.
				if (i < 3) {
					lp.setMargins(0, 0, margin, 0);
				} else {
					lp.setMargins(0, margin, margin, 0);
				}
				// 如果只有一张图，就取大图，如果有多张图，就去小图
				if (mItem.images.size() == 1) {
						ImageUtils.loadImage(
									mActivity,
									ImageUtils.formatImageUrl(
											mItem.images.get(i), 210), iv,
									R.drawable.default_pic);
				} else {
						ImageUtils.loadImage(
									mActivity,
									ImageUtils.formatImageUrl(
											mItem.images.get(i), 100), iv,
									R.drawable.default_pic);
				}
				// The position tag tells OnImageClickListener which image to open the viewer at.
				iv.setTag(R.id.id_view_position_tag, i);
				iv.setOnClickListener(mOnImageClick);
				 
			}
		}
		if (mItem.urlData == null) {
			layUrl.setVisibility(View.GONE);
			divideUrl.setVisibility(View.GONE);
		} else {
			// The link divider is hidden only when nothing sits above it: no images and text that
			// is empty after trimming.
			if (tvContent.getText().toString().trim().isEmpty()
					&& mItem.images.size() == 0) {
				divideUrl.setVisibility(View.GONE);
			} else {
				divideUrl.setVisibility(View.VISIBLE);
			}
			layUrl.setVisibility(View.VISIBLE);
			tvUrl.setText(mItem.urlData.title);
			// Tries the cached cover first and goes to the network only on a cache miss.
			if (!VolleyUtils.loadImageFromCache(mItem.urlData.cover, ivUrl,
					R.drawable.default_pic)) {
				VolleyUtils.loadImage(mQueue, mItem.urlData.cover, ivUrl,
						R.drawable.default_pic, true, null);
			}

			layUrl.setOnClickListener(this);
		}
		
		// Each count is placed in front of its localized label string.
		tvComment.setText(String.format("%s%s", String.valueOf(mItem.commentCount),
				getString(R.string.txt_circle_comment)));
		tvLike.setText(String.format("%s%s", String.valueOf(mItem.upCount),
				getString(R.string.txt_circle_like)));
		// hasUp 1 marks the topic as liked by the current user and picks the pressed icon.
		if (mItem.hasUp == 1) {
			ivLike.setImageResource(R.drawable.button_like_press);
		} else {
			ivLike.setImageResource(R.drawable.button_like);
		}
	}

	/**
	 * isTopShrank is the target: true runs a collapse from 1 to 0, false runs an expand from 0 to
	 * 1. Returns at once while an animation is running so two animators never write the same
	 * heights.
	 */
	private void showDetailTop() {
		if (isTopShrinking) {
			return;
		}
		// 初次时候提前去获取视图的高度
		if (!isMeasured) {
			// These heights come from the views as currently laid out. The height of the hidden
			// content copy becomes the floor that layExpanded shrinks to.
			mHeightTimeText = tvCreateTime.getHeight();
			mHeightExpanded = layExpanded.getHeight();
			mHeightContentText = mView.findViewById(R.id.tv_chat_all_top_content_copy)
					.getHeight();
			// 取完高度后隐藏
			mView.findViewById(R.id.tv_chat_all_top_content_copy).setVisibility(
					View.GONE);
			mHeightDivider = divideImage.getHeight();
			// The bottom bar heights are fixed in dp: 40 when expanded and 20 when shrunk.
			mHeightBottom = ScreenUtils.dip2px(mActivity, 40);
			mHeightBottomShrank = ScreenUtils.dip2px(mActivity, 20);
			isMeasured = true;
		}
		// Records the start time for the debounce in onClick.
		mClickTime = System.currentTimeMillis();
		if (isTopShrank) {
			ValueAnimator va = new ValueAnimator();
			va.setDuration(mShrinkDuration);
			va.setFloatValues(1, 0);
			va.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					// The like and comment controls are hidden at the start so they do not overlap
					// the bottom bar as it shrinks.
					isTopShrinking = true;
					ivArrow.setImageResource(R.drawable.ic_circle_arrow_down);
					layCommentAndLike.setVisibility(View.INVISIBLE);
					ivLike.setVisibility(View.INVISIBLE);
					super.onAnimationStart(animation);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Images and the link are hidden and the text cut to one line only at the end,
					// once the heights are at their minimum, so the layout does not jump
					// mid-animation.
					isTopShrinking = false;
					tvContent.setMaxLines(1);
					if (mItem.images.size() > 0) {
						layImages.setVisibility(View.GONE);
					}
					if (mItem.urlData != null) {
						layUrl.setVisibility(View.GONE);
					}
					super.onAnimationEnd(animation);
				}
			});
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Each frame scales the heights by the animated fraction, which lets the time
					// text shrink to 0 and grow back.
					tvCreateTime.getLayoutParams().height = (int) (mHeightTimeText * (Float) animation
							.getAnimatedValue());
					// Only visible dividers are resized, so dividers hidden by refreshView stay
					// hidden.
					if (divideImage.getVisibility() == View.VISIBLE) {
						divideImage.getLayoutParams().height = (int) (mHeightDivider * (Float) animation
								.getAnimatedValue());
						divideImage.setLayoutParams(divideImage
								.getLayoutParams());
					}
					if (divideUrl.getVisibility() == View.VISIBLE) {
						divideUrl.getLayoutParams().height = (int) (mHeightDivider * (Float) animation
								.getAnimatedValue());
						divideUrl.setLayoutParams(divideUrl
								.getLayoutParams());
					}
					// Interpolates from the content floor to full height; e.g. a full height of
					// 300, a floor of 50 and a fraction of 0.5 give 50 + 125 = 175.
					layExpanded.getLayoutParams().height = mHeightContentText
							+ (int) ((mHeightExpanded - mHeightContentText) * (Float) animation
									.getAnimatedValue());
					layExpanded.setLayoutParams(layExpanded.getLayoutParams());
					// Same interpolation for the bottom bar, between 20 dp and 40 dp converted to
					// pixels.
					layBottom.getLayoutParams().height = mHeightBottomShrank
							+ (int) ((mHeightBottom - mHeightBottomShrank) * (Float) animation
									.getAnimatedValue());
					layBottom.setLayoutParams(layBottom.getLayoutParams());
				}
			});
			va.start();
		} else {
			ValueAnimator va = new ValueAnimator();
			va.setDuration(mShrinkDuration);
			va.setFloatValues(0, 1);
			va.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					// Restores the same line limits as refreshView and shows the hidden parts at
					// the start, so they can grow inside the expanding heights.
					isTopShrinking = true;
					if (mItem.images.size() > 0) {
						tvContent.setMaxLines(3);
					} else {
						tvContent.setMaxLines(10);
					}
					layCommentAndLike.setVisibility(View.VISIBLE);
					ivLike.setVisibility(View.VISIBLE);
					if (mItem.images.size() > 0) {
						layImages.setVisibility(View.VISIBLE);
					}
					if (mItem.urlData != null) {
						layUrl.setVisibility(View.VISIBLE);
					}
					ivArrow.setImageResource(R.drawable.ic_circle_arrow_up);
					super.onAnimationStart(animation);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isTopShrinking = false;
					super.onAnimationEnd(animation);
				}
			});
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					tvCreateTime.getLayoutParams().height = (int) (mHeightTimeText * (Float) animation
							.getAnimatedValue());
					if (divideImage.getVisibility() == View.VISIBLE) {
						divideImage.getLayoutParams().height = (int) (mHeightDivider * (Float) animation
								.getAnimatedValue());
						divideImage.setLayoutParams(divideImage
								.getLayoutParams());
					}
					if (divideUrl.getVisibility() == View.VISIBLE) {
						divideUrl.getLayoutParams().height = (int) (mHeightDivider * (Float) animation
								.getAnimatedValue());
						divideUrl.setLayoutParams(divideUrl
								.getLayoutParams());
					}
					layExpanded.getLayoutParams().height = mHeightContentText
							+ (int) ((mHeightExpanded - mHeightContentText) * (Float) animation
									.getAnimatedValue());
					layExpanded.setLayoutParams(layExpanded.getLayoutParams());
					layBottom.getLayoutParams().height = mHeightBottomShrank
							+ (int) ((mHeightBottom - mHeightBottomShrank) * (Float) animation
									.getAnimatedValue());
					layBottom.setLayoutParams(layBottom.getLayoutParams());
				}
			});
			va.start();
		}
	}

	/**
	 * Disabling the like button doubles as an in-flight guard: a second tap while a request is
	 * pending returns here. Both callbacks turn the button back on.
	 */
	private void switchLike() {
		if (ivLike.isEnabled()) {
			ivLike.setEnabled(false);
		} else {
			return;
		}
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("circlesId", "" + mItem.circleId);
		params.put("trendsId", "" + mItem.id);
		// Sends 0 when the topic is not yet liked and 1 when it is, so the request asks for the
		// opposite of the current state.
		params.put("type", mItem.hasUp == 0 ? "0" : "1");
		VolleyUtils.post(mQueue, Constants.URL_ROOT
				+ "/app/community/circles/up-trends", params,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						try {
							ItemResponseBase base = ItemResponseBase
									.parserBaseResponse(response);
							// A nonzero cn shows the server message and leaves the local like
							// state unchanged.
							if (base.cn != 0) {
								ToastUtils.show(base.message);
							} else {
								// Flips the like locally, moves the count by one in the same
								// direction and redraws the counts and icon.
								mItem.hasUp = mItem.hasUp == 0 ? 1 : 0;
								if (mItem.hasUp == 1) {
									mItem.upCount++;
								} else {
									mItem.upCount--;
								}
								refreshView();
							}
						} catch (JSONException e) {
							// A parse failure leaves the state unchanged; the button is still
							// re-enabled below.
							e.printStackTrace();
						}
						ivLike.setEnabled(true);
					}

					@Override
					public void onError(VolleyError error) {
						ToastUtils.show("点赞失败，请稍后再试");
						ivLike.setEnabled(true);
					}
				}, VOLLEY_TAG_LIKE);
	}

	@Override
	public void onClick(View v) {
		// The arrow always toggles. The like button, the text and the link run their own actions,
		// and any other click on the card toggles unless it falls inside the debounce window.
		switch (v.getId()) {
			case R.id.lay_chat_all_top_right:
				// This branch only ever expands the card, never collapses it.
				if (isTopShrank) {
					isTopShrank = false;
					showDetailTop();
				}
				break;
			case R.id.iv_chat_all_top_arrow:
				isTopShrank = !isTopShrank;
				showDetailTop();
				break;
			case R.id.iv_chat_all_top_like:
				switchLike();
				break;
			case R.id.tv_chat_all_top_content:
				ActivityChatTextViewer.redirectToActivity(mActivity,
						mItem.content);
				break;
			case R.id.lay_chat_all_top_url:
				ActivityBrowser.redirectToActivity(mActivity,
						mItem.urlData.url, mItem.urlData.title);
				break;
			default:
				// Clicks within mShrinkDuration ms of the last start are dropped, so a fast double
				// tap cannot reverse an animation that is still running.
				if (System.currentTimeMillis() - mClickTime < mShrinkDuration) {
					// 动画未结束时忽略点击
				} else {
					isTopShrank = !isTopShrank;
					showDetailTop();
				}
				break;
		}
	}

	/**
	 * Collapses the card only if it is expanded; if it is already shrunk, nothing happens.
	 */
	public void shrink() {

		if (!isTopShrank) {
			isTopShrank = true;
			showDetailTop();
		}
	}

	/**
	 * One instance is shared by all image views; it opens the viewer on the full image list at the
	 * index stored in the tapped view's tag.
	 */
	class OnImageClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.id_view_position_tag);
			ActivityImageViewer.redirectToActivity(mActivity, mItem.images,
					position);
		}

	}
}
