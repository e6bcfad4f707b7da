/*
 * Shows goods in a two-column grid filled by paged POST requests, in one of three modes fixed by
 * the factory used: category list, keyword search or favourites. onCreateView reads the arguments,
 * picks the endpoint and wires views and listeners. bindData then either loads favourites directly
 * or applies the default sales sort, which itself triggers the first refresh. Each request runs
 * through getDataFromServer, whose Volley callback stores the parsed page in mItems and posts a
 * message; mHandler then pushes mItems into the adapter on the main thread. The three sort headers
 * share the mSortType fields, and after a click at most one of them is non-zero, so only that sort
 * is sent.
 */
package com.drasavia.yunlehui.mall.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.adapter.AdapterMallGoodsList;
import com.drasavia.yunlehui.mall.entity.ItemGoods;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.recyvlerview.AdapterFooterRecyclerView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 商品列表
 */
public class FragmentMallGoodsList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterFooterRecyclerView.OnLoadMoreListener, View.OnClickListener {

    /**
     * Page modes stored under BUNDLE_PAGE_TYPE; initVariable maps each one to its endpoint path,
     * and getDataFromServer maps each one to its extra parameters.
     */
    private static final int TYPE_PAGE_IS_MALL_GOODS_SEARCH = 1001;
    private static final int TYPE_PAGE_IS_MALL_GOODS_LIST = 1002;
    private static final int TYPE_PAGE_IS_MALL_GOODS_COLLECTION = 1003;

    /**
     * Message codes posted by the request callbacks and handled in mHandler; refresh results go
     * through sendMsgDelay, while load-more results are sent at once.
     */
    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;

    /**
     * Argument keys; a key that a factory did not put reads back as 0, so the favourites page has
     * store id 0 and the search page has category id 0.
     */
    private static final String BUNDLE_STORE_ID = "storeId";
    private static final String BUNDLE_CATEGORY_ID = "categoryId";
    private static final String BUNDLE_PAGE_TYPE = "pageType";

    /**
     * Values sent as sortSale, sortNew or sortPrice; a sort field of 0 means that parameter is
     * left out of the request.
     */
    private static final int TYPE_SORT_UP = 1;
    private static final int TYPE_SORT_DOWN = 2;

    private View mView;
    private Activity mActivity;
    private GridLayoutManager mManager;
    private AdapterMallGoodsList mAdapter;
    /**
     * Time of the last swipe refresh, set only in onRefresh; sendMsgDelay measures the 1500 ms
     * minimum spinner time from it.
     */
    private long mRefreshTime;
    private RequestQueue mQueue;
    /**
     * Latest page parsed in onSuccess, read later by mHandler, possibly after a delay, to update
     * the adapter.
     */
    private List<ItemGoods> mItems;
    private int mStoreId;
    private int mCategoryId;
    private RecyclerView ryGoodsList;
    private SwipeRefreshLayout swipeGoodsList;
    private String mServerUrl;
    private int mPageType;
    /**
     * Search keyword; it stays empty until startGoodsSearch, and while it is empty a search-mode
     * request is skipped.
     */
    private String mSearchContents;
    //商品列表选择排序的标记
    private boolean isClickTagSortByCounts = true;
    private boolean isClickTagSortByNew;
    private boolean isClickTagSortByPrice;
    /**
     * Current sales sort direction; bindData sets it to up, and a click on another header resets
     * it to 0.
     */
    private int mSortTypeBySaleCounts;
    //不按新品排序  默认0
    private int mSortTypeByNew;
    //不按价格排序  默认0
    private int mSortTypeByPrice;
    private View goodsListSortView;
    private View viewSortBySaleCount;
    private View viewSortByNew;
    private View viewSortByPrice;
    private ImageView ivSortBySaleCount;
    private ImageView ivSortByNew;
    private ImageView ivSortByPrice;
    private TextView tvSortBySaleCount;
    private TextView tvSortByNew;
    private TextView tvSortByPrice;
    private View viewEmptyPage;

    /**
     * Category mode stores both ids, so its requests carry storeId and categoryId.
     */
    public static FragmentMallGoodsList getFragment(int storeId, int categoryId) {
        FragmentMallGoodsList fragment = new FragmentMallGoodsList();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STORE_ID, storeId);
        args.putInt(BUNDLE_CATEGORY_ID, categoryId);
        args.putInt(BUNDLE_PAGE_TYPE, TYPE_PAGE_IS_MALL_GOODS_LIST);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Search mode sends no request until startGoodsSearch supplies a keyword.
     */
    public static FragmentMallGoodsList getFragment(int storeId) {
        FragmentMallGoodsList fragment = new FragmentMallGoodsList();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STORE_ID, storeId);
        args.putInt(BUNDLE_PAGE_TYPE, TYPE_PAGE_IS_MALL_GOODS_SEARCH);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Favourites mode stores no ids, and bindData hides its sort header.
     */
    public static FragmentMallGoodsList getFragment() {
        FragmentMallGoodsList fragment = new FragmentMallGoodsList();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_PAGE_TYPE, TYPE_PAGE_IS_MALL_GOODS_COLLECTION);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_goods_list, null);
        // Order matters: initView needs mView, initListener needs the views and mManager, and
        // bindData needs the adapter and listeners in place.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        if (mQueue != null) {
            // Stops the queue that initVariable made for this view, so its dispatchers end with
            // the view; the next onCreateView builds a new queue.
            mQueue.stop();
        }
        super.onDestroyView();
    }

    private void initVariable() {
        mStoreId = getArguments().getInt(BUNDLE_STORE_ID);
        mCategoryId = getArguments().getInt(BUNDLE_CATEGORY_ID);
        mPageType = getArguments().getInt(BUNDLE_PAGE_TYPE);
        mActivity = getActivity();
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterMallGoodsList(mActivity, this, mStoreId);
        mManager = new GridLayoutManager(mActivity, 2);
        mManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Gives the position just after the real items, the footer row, both columns; with
                // 6 goods, position 6 spans 2 columns and positions 0 to 5 span one each.
                return mAdapter.getRealItemCount() == position ? 2 : 1;
            }
        });
        // Only these three page types set mServerUrl; mSearchContents is initialised for search
        // and favourites.
        if (mPageType == TYPE_PAGE_IS_MALL_GOODS_LIST) {
            mServerUrl = "/app/shop/category/getGoodsList";
        } else if (mPageType == TYPE_PAGE_IS_MALL_GOODS_SEARCH) {
            mServerUrl = "/app/shop/search";
            mSearchContents = "";
        } else if (mPageType == TYPE_PAGE_IS_MALL_GOODS_COLLECTION) {
            mServerUrl = "/app/shop/favorite/getFavoriteGoodsList";
            mSearchContents = "";
        }
    }

    private void initView() {
        goodsListSortView = mView.findViewById(R.id.ly_goods_list_sort);
        viewSortBySaleCount = mView.findViewById(R.id.ly_goods_list_sort_by_sale_counts);
        viewSortByNew = mView.findViewById(R.id.ly_goods_list_sort_by_new);
        viewSortByPrice = mView.findViewById(R.id.ly_goods_list_sort_by_price);

        ivSortBySaleCount = (ImageView) mView.findViewById(R.id.iv_goods_list_sort_by_sale_counts);
        ivSortByNew = (ImageView) mView.findViewById(R.id.iv_goods_list_sort_by_new);
        ivSortByPrice = (ImageView) mView.findViewById(R.id.iv_goods_list_sort_by_price);

        tvSortBySaleCount = (TextView) mView.findViewById(R.id.tv_goods_list_sort_by_sale_counts);
        tvSortByNew = (TextView) mView.findViewById(R.id.tv_goods_list_sort_by_new);
        tvSortByPrice = (TextView) mView.findViewById(R.id.tv_goods_list_sort_by_price);

        swipeGoodsList = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_goods_list);
        swipeGoodsList.setColorSchemeResources(R.color.mall_base_red);
        ryGoodsList = (RecyclerView) mView.findViewById(R.id.rv_goods_list);
        viewEmptyPage = mView.findViewById(R.id.ly_goods_list_empty_page);

        ryGoodsList.setLayoutManager(mManager);
    }

    private void initListener() {
        swipeGoodsList.setOnRefreshListener(this);
        viewSortBySaleCount.setOnClickListener(this);
        viewSortByNew.setOnClickListener(this);
        viewSortByPrice.setOnClickListener(this);

        ryGoodsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires once the last visible position is within DEFAULT_COUNT_BEFORE_LOAD_MORE of
                // the adapter count; with getItemCount at 11, any position from 7 on calls
                // setFooterLoading(false).
                if (mManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - DEFAULT_COUNT_BEFORE_LOAD_MORE) {
                    mAdapter.setFooterLoading(false);
                }
            }
        });
    }

    /* 当itemView显示出来备DEFAULT_COUNT_BEFORE_LOAD_MORE个数量时，自动请求新的数据 */
    private final int DEFAULT_COUNT_BEFORE_LOAD_MORE = 4;

    /* 当第一次或刷新时，默认加载消息的个数 */
    private final int DEFAULT_MSG_LOAD_COUNT = 10;

    private void bindData() {
        ryGoodsList.setAdapter(mAdapter);
        // Favourites have no sort controls, so the first load is requested here directly.
        if (mPageType == TYPE_PAGE_IS_MALL_GOODS_COLLECTION) {
            goodsListSortView.setVisibility(View.GONE);
            getDataFromServer(true);
        } else {
            // Other modes start sorted by sales ascending; setTagSortStatus highlights that header
            // and triggers the first refresh, which in search mode returns early because the
            // keyword is still empty.
            mSortTypeBySaleCounts = TYPE_SORT_UP;
            setTagSortStatus(tvSortBySaleCount, tvSortByNew, tvSortByPrice,
                    ivSortBySaleCount, ivSortByNew, ivSortByPrice, R.drawable.ic_mall_goods_list_sort_up);
        }
    }

    /**
     * Builds one page request: a refresh asks from offset 0, a load more from the count of goods
     * already held, 10 at a time.
     */
    private void getDataFromServer(final boolean isRefresh) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        if (mPageType == TYPE_PAGE_IS_MALL_GOODS_LIST) {
            params.put("categoryId", mCategoryId + "");
        } else if (mPageType == TYPE_PAGE_IS_MALL_GOODS_SEARCH) {
            // Without a keyword no request is sent, so no callback or handler message follows.
            if (TextUtils.isEmpty(mSearchContents)) {
                return;
            }
            params.put("keyword", mSearchContents);
        }
        if (mSortTypeBySaleCounts != 0) {
            params.put("sortSale", mSortTypeBySaleCounts + "");
        }
        if (mSortTypeByNew != 0) {
            params.put("sortNew", mSortTypeByNew + "");
        }
        if (mSortTypeByPrice != 0) {
            params.put("sortPrice", mSortTypeByPrice + "");
        }
        if (isRefresh) {
            params.put("start", 0 + "");
        } else {
            // Example: with 20 goods shown, load more requests start=20 and limit=10.
            params.put("start", mAdapter.getRealItemCount() + "");
        }
        params.put("limit", DEFAULT_MSG_LOAD_COUNT + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + mServerUrl, params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
                    // A cn of 0 is treated as success; any other value shows the server message
                    // and stops the spinner without touching the list.
                    if (itemResponseBase.cn == 0) {
                        mItems = ItemGoods.parserGoodsListData(itemResponseBase.data);
                        // A refresh result is held back through sendMsgDelay; a load-more result
                        // is handled right away.
                        if (isRefresh) {
                            sendMsgDelay(MSG_REFRESH_SUCCESS);
                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                        }
                    } else {
                        ToastUtils.show(itemResponseBase.message);
                        swipeGoodsList.setRefreshing(false);
                    }
                } catch (JSONException e) {
                    // On a parse error the stack trace is printed and no message is posted.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (isRefresh) {
                    sendMsgDelay(MSG_REFRESH_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                }
            }
        });
    }

    private void sendMsgDelay(int msgType) {
        // Ensures the result is shown at least 1500 ms after mRefreshTime. A response 400 ms after
        // a pull is delayed 1100 ms. One arriving after 1600 ms, or while mRefreshTime is still 0,
        // is posted at once.
        if (System.currentTimeMillis() - mRefreshTime > 1500) {
            mHandler.sendEmptyMessage(msgType);
        } else {
            mHandler.sendEmptyMessageDelayed(msgType, 1500 - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    swipeGoodsList.setRefreshing(false);
                    // A refresh replaces the list with mItems, then passes whether this page had
                    // more than 5 goods and whether the adapter now holds more than 5.
                    mAdapter.notifyData(mItems);
                    mAdapter.setHasMore(mItems.size() > 5,
                            mAdapter.getRealItemCount() > 5);
                    // Switches between the empty page and the list after each successful refresh.
                    checkIsEmptyPage();
                    break;
                case MSG_REFRESH_FAIL:
                    swipeGoodsList.setRefreshing(false);
                    ToastUtils.show("获取数据失败");
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    // Load more appends mItems to the existing goods rather than replacing them.
                    mAdapter.notifyDataSetChangedMore(mItems);
                    mAdapter.setHasMore(mItems.size() > 5,
                            mAdapter.getRealItemCount() > 5);
                    break;
                case MSG_LOAD_MORE_FAIL:
                    mAdapter.setFooterError();
                    break;
            }
        }
    };

    /**
     * The first text and image pair is the active header: it gets red text and the given arrow,
     * and the other two get grey text and the neutral arrow. Each call also refreshes the list
     * from offset 0 with the current sort fields.
     */
    private void setTagSortStatus(TextView tv1, TextView tv2, TextView tv3,
                                  ImageView iv1, ImageView iv2, ImageView iv3, int drawable) {
        tv1.setTextColor(getResources().getColor(R.color.mall_base_red));
        tv2.setTextColor(Color.parseColor("#333333"));
        tv3.setTextColor(Color.parseColor("#333333"));
        iv1.setImageResource(drawable);
        iv2.setImageResource(R.drawable.ic_mall_goods_list_sort_default);
        iv3.setImageResource(R.drawable.ic_mall_goods_list_sort_default);
        getDataFromServer(true);
    }

    private void checkIsEmptyPage() {
        // Uses the adapter's getItemCount, so the empty page shows only when the adapter reports
        // no rows at all.
        if (mAdapter.getItemCount() == 0) {
            viewEmptyPage.setVisibility(View.VISIBLE);
            swipeGoodsList.setVisibility(View.GONE);
        } else {
            viewEmptyPage.setVisibility(View.GONE);
            swipeGoodsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // Records the pull time before requesting, so sendMsgDelay can hold back the result.
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer(true);
    }

    @Override
    public void onLoadMore() {
        getDataFromServer(false);
    }

    @Override
    public void onClickFooter(AdapterFooterRecyclerView.FooterStatus footerStatus) {
        // Only tells the adapter to show loading; no request is sent from here.
        mAdapter.setFooterLoading(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_goods_list_sort_by_sale_counts:
                // Flips the direction on each click. Because this flag starts true, the first
                // click on sales gives TYPE_SORT_DOWN, while the first click on new or price gives
                // TYPE_SORT_UP.
                isClickTagSortByCounts = !isClickTagSortByCounts;
                isClickTagSortByNew = false;
                isClickTagSortByPrice = false;
                // Clearing the other sort fields and flags keeps a single sort parameter in the
                // request, and makes the next click on another header start from up.
                mSortTypeByNew = 0;
                mSortTypeByPrice = 0;
                int drawable;
                if (isClickTagSortByCounts) {
                    mSortTypeBySaleCounts = TYPE_SORT_UP;
                    drawable = R.drawable.ic_mall_goods_list_sort_up;
                } else {
                    mSortTypeBySaleCounts = TYPE_SORT_DOWN;
                    drawable = R.drawable.ic_mall_goods_list_sort_down;
                }
                setTagSortStatus(tvSortBySaleCount, tvSortByNew, tvSortByPrice,
                        ivSortBySaleCount, ivSortByNew, ivSortByPrice, drawable);
                break;
            case R.id.ly_goods_list_sort_by_new:
                isClickTagSortByNew = !isClickTagSortByNew;
                isClickTagSortByCounts = false;
                isClickTagSortByPrice = false;
                mSortTypeBySaleCounts = 0;
                mSortTypeByPrice = 0;
                if (isClickTagSortByNew) {
                    mSortTypeByNew = TYPE_SORT_UP;
                    drawable = R.drawable.ic_mall_goods_list_sort_up;
                } else {
                    mSortTypeByNew = TYPE_SORT_DOWN;
                    drawable = R.drawable.ic_mall_goods_list_sort_down;
                }
                setTagSortStatus(tvSortByNew, tvSortBySaleCount, tvSortByPrice,
                        ivSortByNew, ivSortBySaleCount, ivSortByPrice, drawable);
                break;
            case R.id.ly_goods_list_sort_by_price:
                isClickTagSortByPrice = !isClickTagSortByPrice;
                isClickTagSortByNew = false;
                isClickTagSortByCounts = false;
                mSortTypeByNew = 0;
                mSortTypeBySaleCounts = 0;
                if (isClickTagSortByPrice) {
                    mSortTypeByPrice = TYPE_SORT_UP;
                    drawable = R.drawable.ic_mall_goods_list_sort_up;
                } else {
                    mSortTypeByPrice = TYPE_SORT_DOWN;
                    drawable = R.drawable.ic_mall_goods_list_sort_down;
                }
                setTagSortStatus(tvSortByPrice, tvSortBySaleCount, tvSortByNew,
                        ivSortByPrice, ivSortBySaleCount, ivSortByNew, drawable);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the keyword and reloads from offset 0, keeping the current sort; an empty or null
     * keyword sends nothing.
     */
    public void startGoodsSearch(String contents) {
        mSearchContents = contents;
        getDataFromServer(true);
    }
}
