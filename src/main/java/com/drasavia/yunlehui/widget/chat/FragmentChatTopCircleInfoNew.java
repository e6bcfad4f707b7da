/*
 * Shows one circle topic post at the top of the chat screen: author, publish time, text, images, a
 * link preview, and comment and like counts. The post can collapse and expand with a height
 * animation, and the like button toggles through a POST request. getFragment stores the topic in
 * the arguments, and onCreateView reads it back, finds the views, wires the clicks and fills them
 * through refreshView. Clicks flip isTopShrank before calling showDetailTop, which measures the
 * heights once and then animates toward the new state. The fragment owns a Volley queue that it
 * creates when the view is built and stops in onDestroyView.
 */
package com.drasavia.yunlehui.widget.chat;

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
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityImageViewer;
import com.drasavia.yunlehui.adapter.AdapterCircle;
import com.drasavia.yunlehui.entity.ItemListCircleTopic;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.DensityUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.Utils;
import com.drasavia.yunlehui.widget.FlowLayout;
import com.drasavia.yunlehui.chat.ui.ActivityChat;
import com.drasavia.yunlehui.widget.chat.activity.ActivityChatTextViewer;
import com.drasavia.yunlehui.widget.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class FragmentChatTopCircleInfoNew extends Fragment implements View.OnClickListener{
    /**
     * Bundle key for the serialized topic; getFragment writes it and initVariable reads it back.
     */
    private static final String ARGS_TOPIC_ITEM = "args_topic_item";
    /**
     * Tag put on every like request so that onDestroyView can cancel any still pending.
     */
    private static final String VOLLEY_TAG_LIKE = "tag_like";
    /**
     * Becomes true after the first showDetailTop call has captured the heights, so the measurement
     * happens only once for each view instance.
     */
    private boolean isMeasured = false;
    private View mView;
    /**
     * Pixel heights used as the end points of the animation; the bottom values are fixed at 40dp
     * (expanded) and 20dp (collapsed), and the others are read from the laid-out views.
     */
    private int mHeightTimeText, mHeightContentText, mHeightBottom, mHeightExpanded, mHeightDivider, mHeightBottomShrank;
    private RoundedImageView ivAvatar;
    private ActivityChat mActivity;
    private TextView tvName, tvCreateTime, tvContent, tvUrl, tvLike, tvComment;
    private LinearLayout layExpanded, layCommentAndLike;
    private View divideImage, divideUrl, layBottom, layUrl;
    private FlowLayout layImages;
    private ImageView ivUrl, ivLike, ivArrow;
    private OnImageClickListener mOnImageClick;
    private RequestQueue mQueue;
    private ItemListCircleTopic mItem;
    private ItemUser mUser;
    private boolean isTopShrinking;// 正在收缩或展开
    private boolean isTopShrank;//已经缩

    /**
     * Start time of the last animation; the default click branch ignores taps that come within 500
     * ms of it.
     */
    private long mClickTime;

    /**
     * Empty public constructor, so the framework can recreate the fragment; the data travels in
     * the arguments set by getFragment.
     */
    public FragmentChatTopCircleInfoNew() {

    }

    public static FragmentChatTopCircleInfoNew getFragment(ItemListCircleTopic item) {
        FragmentChatTopCircleInfoNew fragment = new FragmentChatTopCircleInfoNew();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGS_TOPIC_ITEM, item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initVariable must run first, because refreshView needs mItem, mQueue and
        // mActivity.
        mView = inflater.inflate(R.layout.fragment_chat_top_circle_info_new, null);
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
        // Cancels the pending like request and stops the queue, so that its callbacks do not reach
        // views that are being destroyed.
        if (mQueue != null) {
            mQueue.cancelAll(VOLLEY_TAG_LIKE);
            mQueue.stop();
        }
        super.onDestroyView();
    }

    private void initVariable() {
        // The cast requires the host activity to be ActivityChat; any other host throws
        // ClassCastException here.
        mActivity = (ActivityChat) getActivity();
        mQueue = Volley.newRequestQueue(mActivity);
        mOnImageClick = new OnImageClickListener();
        mItem = (ItemListCircleTopic) getArguments().getSerializable(ARGS_TOPIC_ITEM);
        // mUser may be null; refreshView skips the name and avatar in that case.
        mUser = mItem.user;
    }

    private void initView() {
        ivAvatar = (RoundedImageView) mView.findViewById(R.id.iv_chat_all_top_avatar);
        tvName = (TextView) mView.findViewById(R.id.tv_chat_all_top_name);
        tvCreateTime = (TextView) mView.findViewById(R.id.tv_chat_all_top_create_time);
        layExpanded = (LinearLayout) mView.findViewById(R.id.lay_chat_all_top_expanded);
        tvContent = (TextView) mView.findViewById(R.id.tv_chat_all_top_content);
        divideImage = mView.findViewById(R.id.lay_chat_all_top_image_divide);
        layImages = (FlowLayout) mView.findViewById(R.id.lay_chat_all_top_images);
        divideUrl = mView.findViewById(R.id.lay_chat_all_top_url_divide);
        layUrl = mView.findViewById(R.id.lay_chat_all_top_url);
        ivUrl = (ImageView) mView.findViewById(R.id.iv_chat_all_top_url);
        tvUrl = (TextView) mView.findViewById(R.id.tv_chat_all_top_url);
        layBottom = mView.findViewById(R.id.lay_chat_all_top_bottom);
        layCommentAndLike = (LinearLayout) mView.findViewById(R.id.lay_chat_all_top_comment_like);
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
     * Can run many times, for example after a like toggles. It reuses the image views that already
     * exist instead of rebuilding them, and it resets max lines and visibility from mItem.
     */
    private void refreshView() {
        if (mUser != null) {
            if (!TextUtils.isEmpty(mUser.name)) {
                tvName.setText(mUser.name);
            }
            VolleyUtils.loadImage(mQueue, mUser.avatar, ivAvatar, R.drawable.default_avatar);
        }
        tvCreateTime.setText(Utils.getTimeByOutput(mItem.publishTime));
        tvContent.setText(mItem.content);

        // With no images the text may use up to 10 lines; with images it is limited to 3.
        if (mItem.images.size() == 0) {//内容部分没图，最多显示10行内容，隐藏图片和分隔
            tvContent.setMaxLines(10);
            layImages.removeAllViews();
            layImages.setVisibility(View.GONE);
            divideImage.setVisibility(View.GONE);
        } else {
            tvContent.setMaxLines(3);
            if (TextUtils.isEmpty(mItem.content)) {//有图，无内容，只要判断是否显示分隔
                divideImage.setVisibility(View.GONE);
            } else {
                divideImage.setVisibility(View.VISIBLE);
            }
            layImages.setVisibility(View.VISIBLE);

            // A 5dp gap, converted to pixels, used for the right margin and, from the fourth image
            // on, the top margin.
            int margin = DensityUtils.dip2px(mActivity, 5);
            for (int i = 0; i < mItem.images.size(); i++) {
                // Trims leftover views from an earlier render, once, at the last index. Example: 2
                // images and 4 existing children; at i=1 it removes 2 views starting at index 2.
                if (i == mItem.images.size() - 1 && mItem.images.size() < layImages.getChildCount()) {//最后一个,并且图片数小于布局上的数量时，删除布局中多余的view。
                    layImages.removeViews(mItem.images.size(), layImages.getChildCount() - mItem.images.size());
                }
                ImageView iv;
                // Existing children are reused and only their content and size are replaced; new
                // ImageViews are added only when there are more images than children.
                if (i < layImages.getChildCount()) {//图片存在在界面上，直接使用
                    iv = (ImageView) layImages.getChildAt(i);
                } else {//不存在，添加图片
                    iv = new ImageView(mActivity);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    layImages.addView(iv);
                }
                // The cast assumes the child's params are FlowLayout.LayoutParams; lp is changed
                // in place below.
                FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) iv.getLayoutParams();
                int screenWidth = DensityUtils.getScreenWidth(mActivity);
                if (mItem.images.size() == 1) {//有一张图
                    // The product is zero if either dimension is zero. Both then default to a
                    // fifth of the screen, e.g. 216 px on a 1080 px wide screen.
                    if (mItem.imageWidth * mItem.imageHeight == 0) {//如果图片尺寸为0，设定一个默认值
                        mItem.imageWidth = screenWidth / 5;
                        mItem.imageHeight = screenWidth / 5;
                    }
                    // A single image is sized by AdapterCircle.resizeView from its real dimensions
                    // and four limits taken from the screen width, e.g. 540, 216, 540, 216 on a
                    // 1080 px screen.
                    AdapterCircle.resizeView(iv, mItem.imageWidth, mItem.imageHeight, new int[]{screenWidth / 2, screenWidth / 5, screenWidth / 2, screenWidth / 5});
                } else {
                    // With several images each one is a square a fifth of the screen wide, e.g.
                    // 216x216 on a 1080 px screen.
                    lp.height = screenWidth / 5;
                    lp.width = screenWidth / 5;
                }
                // Indexes 0 to 2 get no top margin; from index 3 on, the 5dp top margin separates
                // them from the images above.
                if (i < 3) {
                    lp.setMargins(0, 0, margin, 0);
                } else {
                    lp.setMargins(0, margin, margin, 0);
                }
                // A single image passes 210 to formatImageUrl and a thumbnail passes 100, to match
                // their different display sizes.
                if (mItem.images.size() == 1) {
                    VolleyUtils.loadImage(mQueue, ImageUtils.formatImageUrl(mItem.images.get(i), 210), iv, R.drawable.default_pic);
                } else {
                    VolleyUtils.loadImage(mQueue, ImageUtils.formatImageUrl(mItem.images.get(i), 100), iv, R.drawable.default_pic);
                }
                // The index stored as the tag is read back by OnImageClickListener to open the
                // viewer at that image.
                iv.setTag(i);
                iv.setOnClickListener(mOnImageClick);
            }
        }

        if (mItem.urlData == null) {
            layUrl.setVisibility(View.GONE);
            divideUrl.setVisibility(View.GONE);
        } else {
            // The link divider is hidden when nothing is above it: text that is empty or only
            // whitespace, and no images.
            if (tvContent.getText().toString().trim().isEmpty() && mItem.images.size() == 0) {
                divideUrl.setVisibility(View.GONE);
            } else {
                divideUrl.setVisibility(View.VISIBLE);
            }
            layUrl.setVisibility(View.VISIBLE);
            tvUrl.setText(mItem.urlData.title);
            VolleyUtils.loadImage(mQueue, mItem.urlData.cover, ivUrl, R.drawable.default_pic);
            // The click listener is set only when urlData exists, so the link case in onClick
            // never sees a null urlData.
            layUrl.setOnClickListener(this);
        }
        tvComment.setText(mItem.commentCount + getString(R.string.txt_circle_comment));
        tvLike.setText(mItem.upCount + getString(R.string.txt_circle_like));
        // hasUp is 1 when the current user has liked the post; any other value shows the unliked
        // icon.
        if (mItem.hasUp == 1) {
            ivLike.setImageResource(R.drawable.button_like_press);
        } else {
            ivLike.setImageResource(R.drawable.button_like);
        }
    }

    /**
     * Does nothing while an animation runs. isTopShrank already holds the target state when this
     * is called: true collapses, false expands.
     */
    private void showDetailTop() {
        if (!isTopShrinking) {
            // The first call reads the heights from the current expanded layout. The height of the
            // hidden copy of the text becomes the collapsed height of layExpanded, and the copy is
            // then hidden for good.
            if (!isMeasured) {
                mHeightTimeText = tvCreateTime.getHeight();
                mHeightExpanded = layExpanded.getHeight();
                mHeightContentText = mView.findViewById(R.id.tv_chat_all_top_content_copy).getHeight();
                mView.findViewById(R.id.tv_chat_all_top_content_copy).setVisibility(View.GONE);
                mHeightDivider = divideImage.getHeight();
                mHeightBottom = DensityUtils.dip2px(mActivity, 40);
                mHeightBottomShrank = DensityUtils.dip2px(mActivity, 20);
                isMeasured = true;
            }
            if (isTopShrank) {//需要缩起
                ValueAnimator va = new ValueAnimator();
                // Collapsing takes 100 ms and the value goes from 1 to 0; expanding takes 200 ms
                // and goes from 0 to 1.
                va.setDuration(100);
                va.setFloatValues(1, 0);
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mClickTime = System.currentTimeMillis();
                        isTopShrinking = true;
                        ivArrow.setImageResource(R.drawable.ic_circle_arrow_down);
                        layCommentAndLike.setVisibility(View.INVISIBLE);
                        ivLike.setVisibility(View.INVISIBLE);
                        super.onAnimationStart(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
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
                        // Scales the time text with the animated value, e.g. 0.5 times 40 px gives
                        // 20 px; at 0 it fully disappears.
                        tvCreateTime.getLayoutParams().height = (int) ((float) animation.getAnimatedValue() * mHeightTimeText);
                        // Only the visible dividers are animated, so hidden ones stay GONE.
                        if (divideImage.getVisibility() == View.VISIBLE) {
                            divideImage.getLayoutParams().height = (int) ((float) animation.getAnimatedValue() * mHeightDivider);
                            divideImage.setLayoutParams(divideImage.getLayoutParams());
                        }
                        if (divideUrl.getVisibility() == View.VISIBLE) {
                            divideUrl.getLayoutParams().height = (int) ((float) animation.getAnimatedValue() * mHeightDivider);
                            divideUrl.setLayoutParams(divideUrl.getLayoutParams());
                        }

                        ViewGroup.LayoutParams layoutParams = layExpanded.getLayoutParams();
                        int contentHeight = mHeightContentText;
                        // Interpolates layExpanded between the content height (value 0) and the
                        // full height (value 1). Example: full 300, content 60, value 0.5 gives
                        // (300-60)*0.5+60 = 180.
                        layoutParams.height = (int) ((mHeightExpanded - mHeightContentText) * (float) animation.getAnimatedValue()) + contentHeight;
                        layExpanded.setLayoutParams(layExpanded.getLayoutParams());

                        ViewGroup.LayoutParams layoutParams1 = layBottom.getLayoutParams();
                        int bottomHeight = mHeightBottomShrank;
                        // The bottom bar goes between 20dp and 40dp. At density 3 that is 60 and
                        // 120 px, so a value of 0.5 gives 90 px.
                        layoutParams1.height = (int) ((mHeightBottom - mHeightBottomShrank) * (float) animation.getAnimatedValue()) + bottomHeight;
                        layBottom.setLayoutParams(layBottom.getLayoutParams());
                    }
                });
                va.start();
            } else {//需要弹开
                ValueAnimator va = new ValueAnimator();
                va.setDuration(200);
                va.setFloatValues(0, 1);
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mClickTime = System.currentTimeMillis();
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
                        // Same formulas as when collapsing, now run from 0 up to 1.
                        tvCreateTime.getLayoutParams().height = (int) ((float) animation.getAnimatedValue() * mHeightTimeText);
                        if (divideImage.getVisibility() == View.VISIBLE) {
                            divideImage.getLayoutParams().height = (int) ((float) animation.getAnimatedValue() * mHeightDivider);
                            divideImage.setLayoutParams(divideImage.getLayoutParams());
                        }
                        if (divideUrl.getVisibility() == View.VISIBLE) {
                            divideUrl.getLayoutParams().height = (int) ((float) animation.getAnimatedValue() * mHeightDivider);
                            divideUrl.setLayoutParams(divideUrl.getLayoutParams());
                        }

                        ViewGroup.LayoutParams layoutParams = layExpanded.getLayoutParams();
                        int contentHeight = mHeightContentText;
                        layoutParams.height = (int) ((mHeightExpanded - mHeightContentText) * (float) animation.getAnimatedValue()) + contentHeight;
                        layExpanded.setLayoutParams(layExpanded.getLayoutParams());

                        ViewGroup.LayoutParams layoutParams1 = layBottom.getLayoutParams();
                        int bottomHeight = mHeightBottomShrank;
                        layoutParams1.height = (int) ((mHeightBottom - mHeightBottomShrank) * (float) animation.getAnimatedValue()) + bottomHeight;
                        layBottom.setLayoutParams(layBottom.getLayoutParams());

                    }
                });
                va.start();
            }
        }
    }

    /**
     * A disabled ivLike marks a request in flight; both callbacks enable it again, so a double tap
     * sends only one request.
     */
    private void switchLike() {
        if (ivLike.isEnabled()) {
            ivLike.setEnabled(false);
            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            params.put("circlesId", "" + mItem.circleId);
            params.put("trendsId", "" + mItem.id);
            //0：未点赞，1：已点赞
            params.put("type", mItem.hasUp == 0 ? "0" : "1");
            VolleyUtils.post(mQueue, "http://api.example/app/community/circles/up-trends", params, new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonData = new JSONObject(response);
                        // A code other than 0 shows the server message and leaves the local like
                        // state unchanged.
                        int code = jsonData.getInt("cn");
                        if (code != 0) {
                            ToastUtils.show(jsonData.getString("message"));
                        } else {//0：未点赞，1：已点赞
                            // Flips hasUp and changes upCount by one locally, then calls
                            // refreshView to redraw the counts and the icon.
                            mItem.hasUp = mItem.hasUp == 0 ? 1 : 0;
                            if (mItem.hasUp == 1) {
                                mItem.upCount++;
                            } else {
                                mItem.upCount--;
                            }
                            refreshView();
                        }
                    } catch (JSONException e) {
                        // When the response cannot be parsed, the state stays as it was, but the
                        // button is still enabled again below.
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
    }

    @Override
    public void onClick(View v) {
        // Each case switches on the id of the clicked view; any view without a matching case, such
        // as the root mView, falls to the default toggle.
        switch (v.getId()) {
            // This case only expands; a click here while the post is already expanded does
            // nothing.
            case R.id.lay_chat_all_top_right:
                if (isTopShrank) {
                    isTopShrank = !isTopShrank;
                    showDetailTop();
                }
                break;
            case R.id.tv_chat_all_top_content:
                ActivityChatTextViewer.redirectToActivity(mActivity, mItem.content);
                break;
            case R.id.lay_chat_all_top_url:
                ActivityBrowser.redirectToActivity(mActivity, mItem.urlData.url, mItem.urlData.title);
                break;
            case R.id.iv_chat_all_top_arrow:
                isTopShrank = !isTopShrank;
                showDetailTop();
                break;
            case R.id.iv_chat_all_top_like:
                switchLike();
                break;
            default:
                // Skips toggling if an animation started less than 500 ms ago, so quick repeated
                // taps on the root do not restart it.
                if (System.currentTimeMillis() - mClickTime < 500) {
                    break;
                }
                isTopShrank = !isTopShrank;
                showDetailTop();
                break;
        }
    }

    /**
     * 收缩帖子
     */
    public void shrink() {
            // Only collapses; when the post is already collapsed, no animation starts.
            if (!isTopShrank) {//没有缩起
                isTopShrank = true;
                showDetailTop();
            }
    }

    class OnImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The position comes from the tag set in refreshView. The cast to ArrayList assumes
            // mItem.images is an ArrayList at runtime.
            int position = (int) v.getTag();
            ActivityImageViewer.redirectToActivity(mActivity, (ArrayList<String>) mItem.images, position);
        }
    }
}
