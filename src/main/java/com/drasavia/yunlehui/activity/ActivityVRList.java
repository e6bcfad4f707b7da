/*
 * Shows a merchant service's VR categories as a ViewPager with a horizontal strip of radio-button
 * tabs and an underline cursor. onCreate reads the intent extras and then loads the category list
 * twice: first from a local cache keyed by the current garden id, then from the server. Each
 * successful load stores the list in mItems and posts MSG_LOAD_DATA_SUCCESS to mHandler, which
 * rebuilds the adapter and the tabs. Swiping a page checks the matching radio button, and checking
 * a button moves the pager, recolours the tabs, scrolls the strip and resizes the cursor.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterVrList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemVrMainList;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * VR列表
 */
public class ActivityVRList extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    // region 常量

    private static final String INTENT_TITLE = "intent_title";
    private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
    private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";

    /**
     * Cache key prefix; the current garden id is appended so each garden keeps its own cached
     * list.
     */
    private static final String KEY_VR_MAIN_LIST_IN_CACHE = "key_vr_main_list_in_cache";

    /**
     * Message codes posted to mHandler by the cache and server callbacks.
     */
    private final static int MSG_LOAD_DATA_SUCCESS = 100;
    private final static int MSG_LOAD_DATA_FAIL = 101;

    // endregion

    // region 控件及变量

    private Activity mActivity;
    private RequestQueue mQueue;
    private FragmentManager mFragmentManager;

    private List<ItemVrMainList> mItems;
    private AdapterVrList mPagerAdapter;

    /**
     * Both default to 0 when the extras are missing, and are sent as-is as request parameters.
     */
    private int mMerchantId, mMerchantServiceId;
    private String mTitle; // 标题名称

    private TextView tvLoadInfo;
    private LinearLayout lyCategory;
    private ImageView ivCategoryCursor;
    /**
     * The handler is created in a field initializer, so it is bound to the looper of the thread
     * constructing the activity; the load callbacks post here rather than touching views. On
     * success checkIsEmpty runs before refreshUi.
     */
    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    checkIsEmpty(MSG_LOAD_DATA_SUCCESS);
                    refreshUi();
                    break;

                case MSG_LOAD_DATA_FAIL:
                    checkIsEmpty(MSG_LOAD_DATA_FAIL);
                    break;

                default:
                    break;
            }
        }
    };
    private RadioGroup radioGroup;
    private HorizontalScrollView svCategory;
    /**
     * Index of the tab highlighted when the strip is built; only initVariable sets it (to 0), so
     * each rebuild highlights the first tab.
     */
    private int mSelectedCategorySubPosition; // 当前栏目子分类位置
    /**
     * Buttons in strip order; a button's index equals its view id, which changeTextColor relies
     * on.
     */
    private ArrayList<RadioButton> mRadioList; // 保存Radio钩子
    /**
     * Unconstrained measured widths stored as strings, parsed back with Integer.parseInt in
     * onCheckedChanged.
     */
    private ArrayList<String> mCategoryTextWidths; // 保存每个控件的宽度
    private int mCurrentCheckedRadioLeft; // 当前被选择RadioButton的左边缘的位置
    private int mPages; // 分类页数
    /**
     * Example: a 1080 px screen with 3 categories gives each tab 360 px.
     */
    private int mSpaceSize; // 分类少于5个时每个分类平分的宽度

    private View layBack, tvMyCollection;
    private TextView tvTitle;
    private View mainContentView;

    // endregion

    // region 跳转

    /**
     * 跳转这个activity
     *
     * @param context 上下文
     */
    public static void redirectToActivity(Context context, String title, int merchantId, int merchantServiceId) {
        Intent intent = new Intent(context, ActivityVRList.class);
        // NEW_TASK lets callers start this from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_MERCHANT_ID, merchantId);
        intent.putExtra(INTENT_MERCHANT_SERVICE_ID, merchantServiceId);
        context.startActivity(intent);
    }

    // endregion

    // region 重写

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        setContentView(R.layout.activity_vr_list);

        // Order matters: initListener needs the views from initView, and bindData needs mTitle and
        // mQueue from initVariable.
        initVariable();
        initView();
        initListener();

        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the Volley dispatchers so queued requests are not processed after the activity is
        // gone.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    // endregion

    // region 方法

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        mMerchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
        mMerchantServiceId = getIntent().getIntExtra(INTENT_MERCHANT_SERVICE_ID, 0);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);

        mFragmentManager = getSupportFragmentManager();

        mCategoryTextWidths = new ArrayList<>();
        mRadioList = new ArrayList<>();
        mSelectedCategorySubPosition = 0;
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvMyCollection = findViewById(R.id.tv_title_my_collection);
        tvLoadInfo = (TextView) findViewById(R.id.tv_vr_list_info);

        mainContentView = findViewById(R.id.ly_content);
        svCategory = (HorizontalScrollView) findViewById(R.id.hv_vr_list);
        lyCategory = (LinearLayout) findViewById(R.id.ly_vr_list_category);
        ivCategoryCursor = (ImageView) findViewById(R.id.iv_vr_list_cursor);
        vpVrList = (ViewPager) findViewById(R.id.vp_vr_list);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvMyCollection.setOnClickListener(this);
        tvLoadInfo.setOnClickListener(this);
        vpVrList.addOnPageChangeListener(this);
    }

    private void bindData() {
        if (!TextUtils.isEmpty(mTitle)) tvTitle.setText(mTitle);

        // Cache first so a stored list can appear before the server answers; when both succeed,
        // refreshUi runs twice and the strip is rebuilt.
        getDataFromCache();
        getDataFromServer();
    }

    /**
     * 从本地缓存获取数据
     */
    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(KEY_VR_MAIN_LIST_IN_CACHE + SPUtils.getInstance().getCurrentGarden().id, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // An empty or missing cache entry returns without posting anything, so the screen
                // waits for the server result.
                if (data == null || data.length() == 0) {
                    return;
                }
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(data);

                    // No cn check here; the server path only saves a response whose cn was 0.
                    mItems = ItemVrMainList.parserVrMainListData(itemResponseBase.data);
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 从服务器获取数据
     */
    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("merchantId", String.valueOf(mMerchantId));
        params.put("merchantServiceId", String.valueOf(mMerchantServiceId));

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/VrCategory/get-some", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);

                    // When cn is not 0, nothing is posted and nothing is cached.
                    if (itemResponseBase.cn == 0) {
                        mItems = ItemVrMainList.parserVrMainListData(itemResponseBase.data);
                        mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);

                        // The raw response is cached only after the success message is posted,
                        // under the same garden-specific key that getDataFromCache reads.
                        DBCacheUtils.getInstance().saveData(KEY_VR_MAIN_LIST_IN_CACHE + SPUtils.getInstance().getCurrentGarden().id, response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
            }
        });
    }

    // 刷新界面
    private void refreshUi() {
        // A new adapter is built on each refresh, replacing the pages from any earlier load.
        mPagerAdapter = new AdapterVrList(mFragmentManager, mItems, mMerchantId, mMerchantServiceId);
        vpVrList.setAdapter(mPagerAdapter);

        mPages = mItems.size();
        // Equal widths are computed only for 1 to 4 categories; with 0 the division is skipped and
        // the loop below adds no tabs.
        if (mPages > 0 && mPages < 5) mSpaceSize = ScreenUtils.getScreenWidth(mActivity) / mPages;

        mRadioList.clear();
        mCategoryTextWidths.clear();

        // A fresh RadioGroup replaces the old one, because removeAllViews clears the strip first.
        radioGroup = new RadioGroup(this);
        radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);

        lyCategory.removeAllViews();
        lyCategory.addView(radioGroup);

        for (int i = 0; i < mPages; i++) {
            RadioButton radio = new RadioButton(this);
            radio.setButtonDrawable(android.R.color.transparent);

            LinearLayout.LayoutParams lp;
            if (mPages < 5) {// 当个数少于5时，平分宽度
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.width = mSpaceSize;
                radio.setGravity(Gravity.CENTER);
            } else {
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                radio.setPadding(ScreenUtils.dip2px(mActivity, 20), 0, ScreenUtils.dip2px(mActivity, 20), 0);
            }
            radio.setLayoutParams(lp);
            // The id is the list index, so findViewById(position) and getCheckedRadioButtonId map
            // straight back to page indices.
            radio.setId(i);
            radio.setText(mItems.get(i).VrMainName);
            radio.setTextColor(Color.parseColor("#333333"));
            radio.setTextSize(16);

            if (i == mSelectedCategorySubPosition) {
                radio.setTextColor(ContextCompat.getColor(mActivity, R.color.mall_base_red));

                LinearLayout.LayoutParams initIvCursorLp;
                if (mPages < 5) {
                    // Cursor is the text width plus 8dp, centred in the tab. Example: tab 360 px,
                    // text 100 px, 8dp = 24 px at density 3 gives width 124 and left margin (360 -
                    // 124) / 2 = 118.
                    initIvCursorLp = new LinearLayout.LayoutParams(getViewMeasureWidth(radio) + ScreenUtils.dip2px(mActivity, 8), ScreenUtils.dip2px(mActivity, 2));
                    initIvCursorLp.setMargins((mSpaceSize - getViewMeasureWidth(radio) - ScreenUtils.dip2px(mActivity, 8)) / 2, 0, 0, 0);
                } else {
                    // The measured width includes 20dp padding on each side; taking 32dp off and
                    // indenting 16dp makes the cursor overhang the text by 4dp on each side.
                    initIvCursorLp = new LinearLayout.LayoutParams(getViewMeasureWidth(radio) - ScreenUtils.dip2px(mActivity, 32), ScreenUtils.dip2px(mActivity, 2));
                    initIvCursorLp.setMargins(ScreenUtils.dip2px(mActivity, 16), 0, 0, 0);
                }
                ivCategoryCursor.setLayoutParams(initIvCursorLp);
            }

            mCategoryTextWidths.add("" + getViewMeasureWidth(radio));
            mRadioList.add(radio);
            radioGroup.addView(radio);
        }

        // No button is checked while the strip is built, so the first onCheckedChanged comes from
        // a tap or a page change.
        radioGroup.setOnCheckedChangeListener(this);
    }

    // 检测是否有数据
    private void checkIsEmpty(int msgType) {
        // 显示子布局
        mainContentView.setVisibility(mItems == null || mItems.size() == 0 ? View.GONE : View.VISIBLE);

        // With no items, the load text is shown in place of the content. After a successful but
        // empty load it keeps the loading text and is disabled; after a failure it shows the error
        // and is enabled, so a tap retries.
        tvLoadInfo.setVisibility(mItems == null || mItems.size() == 0 ? View.VISIBLE : View.GONE);
        tvLoadInfo.setText(msgType == MSG_LOAD_DATA_SUCCESS ? R.string.txt_vr_list_loading : R.string.txt_vr_list_load_error);
        tvLoadInfo.setEnabled(msgType == MSG_LOAD_DATA_FAIL);
    }

    /**
     * 获取控件宽度
     */
    private int getViewMeasureWidth(View view) {
        // UNSPECIFIED specs let the view report its natural width, whatever its layout params say.
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(width, height);

        return view.getMeasuredWidth();
    }

    private ViewPager vpVrList;

    /**
     * 修改 Radio 颜色
     */
    private void changeTextColor(int position) {
        // Every button is recoloured, so exactly one is red when position is a valid index.
        for (int i = 0; i < mRadioList.size(); i++) {
            if (i == position) mRadioList.get(i).setTextColor(ContextCompat.getColor(mActivity, R.color.mall_base_red));
            else mRadioList.get(i).setTextColor(Color.parseColor("#333333"));
        }
    }

    // endregion

    // region 重写监听

    @Override
    public void onClick(View v) {
        if (v == layBack)
            finish();
        else if (v == tvMyCollection) {
            ActivityVrCollectedList.redirectToActivity(mActivity, mMerchantId, mMerchantServiceId);
        } else if (v == tvLoadInfo) {
            // Retrying resets the text and issues only the server request; the cache is not read
            // again.
            tvLoadInfo.setText(R.string.txt_vr_list_loading);
            getDataFromServer();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The view id equals the page index, so this finds that page's tab. performClick checks
        // it, and onCheckedChanged fires if it was not already checked.
        changeTextColor(position);
        RadioButton radioButton = (RadioButton) findViewById(position);
        radioButton.performClick();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * RadioButton状态改变监听器
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked id is the page index given in refreshUi.
        int radioButtonId = group.getCheckedRadioButtonId();
        changeTextColor(radioButtonId);
        RadioButton rb = (RadioButton) findViewById(radioButtonId);
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation;
        // 记录当前选中位置
        mCurrentCheckedRadioLeft = rb.getLeft();
        translateAnimation = new TranslateAnimation(mCurrentCheckedRadioLeft, rb.getLeft(), 0, 0);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillBefore(true);
        animationSet.setFillAfter(true); // True:图片停在动画结束位置
        animationSet.setDuration(300);
        ivCategoryCursor.startAnimation(animationSet);
        // Keeps the pager in step when the change comes from tapping a tab.
        vpVrList.setCurrentItem(radioButtonId);

        LinearLayout.LayoutParams ivCursorLp;
        // With fewer than 5 tabs, the cursor size and margin come from the stored text widths,
        // using the same centring as refreshUi.
        if (mPages < 5) {// 滚动分类栏并调整游标
            svCategory.smoothScrollTo(mCurrentCheckedRadioLeft, 0);
            ivCursorLp = new LinearLayout.LayoutParams(Integer.parseInt(mCategoryTextWidths.get(radioButtonId)) + ScreenUtils.dip2px(mActivity, 8), ScreenUtils.dip2px(mActivity, 2));
            ivCursorLp.setMargins((mSpaceSize - Integer.parseInt(mCategoryTextWidths.get(radioButtonId)) - ScreenUtils.dip2px(mActivity, 8)) / 2, 0, 0, 0);
        } else {
            // The strip scrolls so the selected tab sits a third of a screen in from the left.
            // Example: a 1080 px screen and a tab left edge of 1500 scroll to 1140.
            svCategory.smoothScrollTo(mCurrentCheckedRadioLeft - ScreenUtils.getScreenWidth(mActivity) / 3, 0);
            // The cursor width comes from the tab's laid-out bounds minus 32dp, giving the same
            // 16dp indent as the initial cursor.
            ivCursorLp = new LinearLayout.LayoutParams(rb.getRight() - rb.getLeft() - ScreenUtils.dip2px(mActivity, 32), ScreenUtils.dip2px(mActivity, 2));
            ivCursorLp.setMargins(ScreenUtils.dip2px(mActivity, 16), 0, 0, 0);
        }
        ivCategoryCursor.setLayoutParams(ivCursorLp);
    }
    // endregion
}
