/*
 * Shows a store's goods for one category in a two-column grid, with sub-category tags, three sort
 * columns, pull-to-refresh and paged loading. onCreate runs its setup steps in order and ends with
 * a first fetch. Every sort or tag change goes through setTagSortStatus, which restyles the sort
 * bar and refetches from the start. getDataFromServer builds its request from the shared fields
 * mSelectedCategorySubPosition, mSortType and mIsUp and stores the parsed page in mItems. It then
 * posts a message so mHandler updates the adapter, the footer and the empty page on the main
 * thread.
 */
package com.drasavia.yunlehui.mall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.adapter.AdapterMallGoodsList;
import com.drasavia.yunlehui.mall.entity.ItemCategory;
import com.drasavia.yunlehui.mall.entity.ItemCategorySub;
import com.drasavia.yunlehui.mall.entity.ItemGoods;
import com.drasavia.yunlehui.mall.view.TagMallGoodsListCategory;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.EmptyPage;
import com.drasavia.yunlehui.widget.FlowLayout;
import com.drasavia.yunlehui.widget.recyvlerview.AdapterFooterRecyclerView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityMallGoodsListNew extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterFooterRecyclerView.OnLoadMoreListener, View.OnClickListener {

    private static final String INTENT_ITEM = "intent_item";
    private static final String INTENT_CATEGORY_SUB_POSITION = "intent_category_sub_position";

    private Activity mActivity;

    private RequestQueue mQueue;
    private View layBack;
    private TextView tvTitle;
    private FlowLayout flCategories;
    private View[] laySort;
    private TextView[] tvSort;
    private ImageView[] ivSort;
    private SwipeRefreshLayout swipeGoodsList;
    private ImageView ivGoodsList;
    private RecyclerView rvGoodsList;
    private EmptyPage layEmpty;

    private ItemCategory mItem;
    /**
     * Index into mItem.categorySubs of the checked tag; a value at or past the list size makes
     * requests use the parent categoryId instead.
     */
    private int mSelectedCategorySubPosition;
    private View.OnClickListener mOnTagClickListener;

    /**
     * 0 = sales, 1 = newest, 2 = price, matching the order of laySort, tvSort and ivSort; mIsUp is
     * the direction of that column.
     */
    private int mSortType;
    private boolean mIsUp;
    private List<ItemGoods> mItems;
    /**
     * Set only by onRefresh, so it stays 0 for the first load and for sort or tag changes, and
     * sendMsgDelay then posts at once.
     */
    private long mRefreshTime;

    private AdapterMallGoodsList mAdapter;
    private GridLayoutManager mManager;

    /**
     * When the last visible position comes within this many of the adapter's item count, the
     * scroll listener calls setFooterLoading(false).
     */
    private final int DEFAULT_COUNT_BEFORE_LOAD_MORE = 4;

    private final static int MSG_REFRESH_SUCCESS = 100;
    private final static int MSG_REFRESH_FAIL = 101;
    private final static int MSG_LOAD_MORE_SUCCESS = 102;
    private final static int MSG_LOAD_MORE_FAIL = 103;

    /**
     * Page size sent as "limit"; half of it (10) is the threshold mHandler passes to setHasMore.
     */
    private final int DEFAULT_MSG_LOAD_COUNT = 20;

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case MSG_REFRESH_SUCCESS:
                    swipeGoodsList.setRefreshing(false);
                    mAdapter.notifyData(mItems);
                    // Both flags compare against 10: a page of 15 items gives true for the first,
                    // a page of 8 gives false; the second uses the adapter's total count.
                    mAdapter.setHasMore(mItems.size() > DEFAULT_MSG_LOAD_COUNT / 2, mAdapter.getRealItemCount() > DEFAULT_MSG_LOAD_COUNT/2);
                    checkIsEmptyPage();

                    break;

                case MSG_REFRESH_FAIL:
                    swipeGoodsList.setRefreshing(false);
                    ToastUtils.show("获取数据失败");
                    break;

                case MSG_LOAD_MORE_SUCCESS:
                    // mItems holds only the newest page here, which notifyDataSetChangedMore
                    // receives.
                    mAdapter.notifyDataSetChangedMore(mItems);
                    mAdapter.setHasMore(mItems.size() > DEFAULT_MSG_LOAD_COUNT / 2, mAdapter.getRealItemCount() > DEFAULT_MSG_LOAD_COUNT/2);
                    break;

                case MSG_LOAD_MORE_FAIL:
                    // The footer shows an error; tapping it reaches onClickFooter.
                    mAdapter.setFooterError();
                    break;
            }

        }
    };

    /**
     * The category is sent as a Serializable extra; NEW_TASK lets a non-Activity context start
     * this screen.
     */
    public static void redirectToActivity(Context context, ItemCategory item, int categorySubPosition) {
        Intent intent = new Intent(context, ActivityMallGoodsListNew.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_CATEGORY_SUB_POSITION, categorySubPosition);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_goods_list_new);

        // Order matters: initView hands mManager to the RecyclerView, and bindData sets the
        // adapter and starts the first fetch, so both need initVariable first.
        initVariable();
        initView();
        initListener();
        bindData();

    }

    private void initVariable() {
        mActivity = this;

        mQueue = Volley.newRequestQueue(mActivity);

        // Required: the adapter, title, image, tags and every request read this item, so a missing
        // extra fails here at mItem.storeId.
        mItem = (ItemCategory) getIntent().getSerializableExtra(INTENT_ITEM);

        mSelectedCategorySubPosition = getIntent().getIntExtra(INTENT_CATEGORY_SUB_POSITION, 0);

        mAdapter = new AdapterMallGoodsList(mActivity, this, mItem.storeId);
        mManager = new GridLayoutManager(mActivity, 2);
        // the footer after the last goods item spans the full row
        mManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getRealItemCount() == position ? 2 : 1;
            }
        });

        mOnTagClickListener = new OnTagClickListener();
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);

        tvTitle = (TextView) findViewById(R.id.tv_title);

        laySort = new View[]{findViewById(R.id.ly_goods_list_sort_by_sale_counts),
                findViewById(R.id.ly_goods_list_sort_by_new),
                findViewById(R.id.ly_goods_list_sort_by_price)};

        ivSort = new ImageView[]{(ImageView) findViewById(R.id.iv_goods_list_sort_by_sale_counts),
                (ImageView) findViewById(R.id.iv_goods_list_sort_by_new),
                (ImageView) findViewById(R.id.iv_goods_list_sort_by_price)};

        tvSort = new TextView[]{(TextView) findViewById(R.id.tv_goods_list_sort_by_sale_counts),
                (TextView) findViewById(R.id.tv_goods_list_sort_by_new),
                (TextView) findViewById(R.id.tv_goods_list_sort_by_price)};

        flCategories = (FlowLayout) findViewById(R.id.fl_goods_list_category);

        swipeGoodsList = (SwipeRefreshLayout) findViewById(R.id.swipe_goods_list);
        swipeGoodsList.setColorSchemeResources(R.color.mall_base_red);

        ivGoodsList = (ImageView) findViewById(R.id.iv_goods_list);
        // Banner height is 32% of the screen width, e.g. 1080 px wide gives 1080 * 32 / 100 = 345
        // px.
        ivGoodsList.getLayoutParams().height = ScreenUtils.getScreenWidth(mActivity) * 32 / 100;

        rvGoodsList = (RecyclerView) findViewById(R.id.rv_goods_list);

        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);

        rvGoodsList.setLayoutManager(mManager);
    }

    private void initListener() {
        layBack.setOnClickListener(this);

        swipeGoodsList.setOnRefreshListener(this);

        for (View view : laySort) {
            view.setOnClickListener(this);
        }

        rvGoodsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with an item count of 24, scrolling until position 20 or later is
                // visible triggers the call; it fires again on every scroll step while that holds.
                if (mManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - DEFAULT_COUNT_BEFORE_LOAD_MORE) {
                    mAdapter.setFooterLoading(false);
                }
            }
        });

    }

    private void bindData() {
        tvTitle.setText(mItem.categoryName);

        if (TextUtils.isEmpty(mItem.image)) {
            ivGoodsList.setVisibility(View.GONE);
        } else {
            ivGoodsList.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(mActivity, mItem.image, ivGoodsList, R.drawable.default_img);
        }

        initCategories();

        rvGoodsList.setAdapter(mAdapter);

        // Starts sorted by sales, ascending; setTagSortStatus then makes the first request.
        mSortType = 0;
        mIsUp = true;
        setTagSortStatus();
    }

    private void initCategories() {
        // With no sub-categories the tag row is hidden, and mSelectedCategorySubPosition (at least
        // 0) is never below the size, so requests fall back to mItem.categoryId.
        if (mItem.categorySubs.size() == 0) {
            flCategories.setVisibility(View.GONE);

        } else {
            flCategories.setVisibility(View.VISIBLE);
            flCategories.removeAllViews();

            for (int i = 0; i < mItem.categorySubs.size(); i++) {
                ItemCategorySub item = mItem.categorySubs.get(i);

                TagMallGoodsListCategory tag = new TagMallGoodsListCategory(mActivity);
                flCategories.addView(tag);
                tag.initTag(item.categorySubName);
                tag.setChecked(i == mSelectedCategorySubPosition);

                // The index kept in the view tag is what OnTagClickListener reads back as the new
                // selection.
                tag.setTag(i);
                tag.setOnClickListener(mOnTagClickListener);
            }
        }

    }

    private void getDataFromServer(final boolean isRefresh) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mItem.storeId));
        // Example: with 3 sub-categories, position 1 sends the second sub-category's id; position
        // 3 sends mItem.categoryId.
        if (mSelectedCategorySubPosition < mItem.categorySubs.size()) {
            params.put("categoryId", String.valueOf(mItem.categorySubs.get(mSelectedCategorySubPosition).categorySubId));
        } else {
            params.put("categoryId", String.valueOf(mItem.categoryId));
        }

        // Only the active column's parameter is sent, with 1 for ascending and 2 for descending.
        if (mSortType == 0) {
            params.put("sortSale", String.valueOf(mIsUp ? 1 : 2));
        } else if (mSortType == 1) {
            params.put("sortNew", String.valueOf(mIsUp ? 1 : 2));
        } else if (mSortType == 2) {
            params.put("sortPrice", String.valueOf(mIsUp ? 1 : 2));
        }

        // A refresh starts from offset 0; a load-more starts after what the adapter already holds,
        // e.g. 20 shown items give start=20.
        if(isRefresh){
            params.put("start", "0");
        } else{
            params.put("start",""+mAdapter.getRealItemCount());
        }
        params.put("limit",""+DEFAULT_MSG_LOAD_COUNT);

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/category/getGoodsList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
                    // cn == 0 is treated as success; any other value shows the server message and
                    // stops the spinner without touching the list.
                    if (itemResponseBase.cn == 0) {
                        mItems = ItemGoods.parserGoodsListData(itemResponseBase.data);

                        // Refresh results go through sendMsgDelay so the spinner's minimum display
                        // time applies; load-more results post at once.
                        if(isRefresh){
                            sendMsgDelay(MSG_REFRESH_SUCCESS);
                        } else{
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                        }

                    } else {
                        ToastUtils.show(itemResponseBase.message);
                        swipeGoodsList.setRefreshing(false);
                    }
                } catch (JSONException e) {
                    // A parse failure only prints the stack trace; no handler message is sent.
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error) {
                // Failures take the same two paths: refresh failures are delayed like successes,
                // load-more failures mark the footer as failed.
                if(isRefresh){
                    sendMsgDelay(MSG_REFRESH_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                }
            }
        });

    }

    // keeps the refresh indicator visible for at least 1.5 seconds after a pull-to-refresh
    private void sendMsgDelay(int type) {
        if (System.currentTimeMillis() - mRefreshTime > 1500) {
            mHandler.sendEmptyMessage(type);
        } else {
            // Example: a response 400 ms after the pull is posted 1500 - 400 = 1100 ms later.
            mHandler.sendEmptyMessageDelayed(type, 1500 - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    /**
     * Highlights the active column in red with an up or down arrow and resets the other two. It
     * then reloads from offset 0, so every caller that changes sort or category also refetches.
     */
    private void setTagSortStatus() {
        for (int i = 0; i < 3; i++) {
            if (mSortType == i) {
                tvSort[i].setTextColor(ContextCompat.getColor(mActivity, R.color.mall_base_red));
                ivSort[i].setImageResource(mIsUp ? R.drawable.ic_mall_goods_list_sort_up : R.drawable.ic_mall_goods_list_sort_down);
            } else {
                tvSort[i].setTextColor(Color.parseColor("#333333"));
                ivSort[i].setImageResource(R.drawable.ic_mall_goods_list_sort_default);
            }
        }

        getDataFromServer(true);
    }

    private void checkIsEmptyPage() {
        if (mItems.size() == 0) {
            layEmpty.setVisibility(View.VISIBLE);
            rvGoodsList.setVisibility(View.GONE);
        } else {
            layEmpty.setVisibility(View.GONE);
            rvGoodsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the queue created in initVariable before the activity is torn down.
        mQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        mRefreshTime = System.currentTimeMillis();

        getDataFromServer(true);

    }

    @Override
    public void onLoadMore() {
        getDataFromServer(false);
    }

    @Override
    public void onClickFooter(AdapterFooterRecyclerView.FooterStatus status) {
        // Called for every footer status; it passes true to setFooterLoading, unlike the scroll
        // listener, which passes false.
        mAdapter.setFooterLoading(true);
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == laySort[0]) {
            // Tapping the active column flips its direction; tapping another column selects it and
            // resets it to ascending.
            if (mSortType == 0) {
                mIsUp = !mIsUp;
            } else {
                mSortType = 0;
                mIsUp = true;
            }

            setTagSortStatus();

        } else if (v == laySort[1]) {
            if (mSortType == 1) {
                mIsUp = !mIsUp;
            } else {
                mSortType = 1;
                mIsUp = true;
            }

            setTagSortStatus();

        } else if (v == laySort[2]) {
            if (mSortType == 2) {
                mIsUp = !mIsUp;
            } else {
                mSortType = 2;
                mIsUp = true;
            }

            setTagSortStatus();

        }
    }

    private class OnTagClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The Integer tag set in initCategories gives the tapped tag's index.
            mSelectedCategorySubPosition = (int) v.getTag();

            for (int i = 0; i < flCategories.getChildCount(); i++) {
                if (i == mSelectedCategorySubPosition) {
                    ((TagMallGoodsListCategory) flCategories.getChildAt(i)).setChecked(true);
                    // The reload runs only at the index of the new selection, while the loop is
                    // still updating the check states.
                    setTagSortStatus();
                } else {
                    ((TagMallGoodsListCategory) flCategories.getChildAt(i)).setChecked(false);
                }
            }
        }
    }
}
