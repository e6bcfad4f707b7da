/*
 * Shows the current user's mall addresses in a pull-to-refresh list that runs in one of two modes:
 * managing addresses (swipe or long-press to delete) or picking one at checkout and returning it
 * as the activity result. On create, the cached server response for this user fills the list.
 * Every onResume then posts to the list endpoint, and a success replaces the list and rewrites the
 * cache. Network and cache callbacks assign mItems and report through mHandler by way of
 * sendHandlerMSGWithDelay. The handler alone pushes the list to the adapter and switches between
 * the list, empty and error layers.
 */
package com.drasavia.yunlehui.mall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.adapter.AdapterMallAddressList;
import com.drasavia.yunlehui.mall.entity.ItemAddress;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.swipemenulistview.SwipeMenu;
import com.drasavia.yunlehui.widget.swipemenulistview.SwipeMenuCreator;
import com.drasavia.yunlehui.widget.swipemenulistview.SwipeMenuItem;
import com.drasavia.yunlehui.widget.swipemenulistview.SwipeMenuListView;
import com.hyphenate.util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 地址管理页面
 */
public class ActivityMallAddressList extends BaseActivity implements View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Intent extra keys. INTENT_ITEM carries the tapped ItemAddress back to the caller in checkout
     * mode.
     */
    private static final String INTENT_TYPE = "intent_type";
    private static final String INTENT_ITEM = "intent_item";
    private static final String INTENT_CHOSEN_ID = "intent_chosen_id";

    private View layBack, layEmpty, layError;
    private TextView tvTitle, tvAddAddress;
    private SwipeRefreshLayout swipeAddress;
    private SwipeMenuListView lvAddress;

    private Activity mActivity;

    // 查询、删除地址后、刷新
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_DELETE_ITEM = 1005;
    private static final int MSG_DELETE_FAIL = 1006;

    /**
     * Set when a pull-to-refresh or retry starts. It stays zero until then, so messages from the
     * first loads are delivered at once.
     */
    private long mRefreshStartTime;
    private RequestQueue mQueue;
    private AdapterMallAddressList mAdapter;
    private List<ItemAddress> mItems;
    private Type mType;
    private Dialog dialogWait, dialogDelete;

    /**
     * Data index in mItems, with the header row excluded, that is waiting for deletion. The remove
     * request reads it, and the handler reads it again when the server confirms.
     */
    private int mDeletePosition;

    /**
     * The current user id is appended to this prefix, so each account reads and writes its own
     * cached list.
     */
    private final String DB_CACHE_MALL_ADDRESS_LIST = "db_cache_mall_address_list";


    /**
     * CheckOut returns the tapped address to the caller. Edit installs the swipe delete menu and
     * long-press delete.
     */
    public enum Type {
        CheckOut,
        Edit
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen. No result comes back
     * in this mode.
     */
    public static void redirectToActivityEdit(Context from) {
        Intent intent = new Intent(from, ActivityMallAddressList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TYPE, Type.Edit);
        from.startActivity(intent);
    }

    /**
     * The caller receives the tapped address in onActivityResult for requestCode. chosenId is
     * handed to the adapter.
     */
    public static void redirectToActivityCheckout(Activity from, int chosenId, int requestCode) {
        Intent intent = new Intent(from, ActivityMallAddressList.class);
        intent.putExtra(INTENT_TYPE, Type.CheckOut);
        intent.putExtra(INTENT_CHOSEN_ID, chosenId);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_address_list);

        // initVariable must run first, because initView reads mType and mAdapter. Listeners are
        // attached before bindData can post results.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including right after onCreate, so addresses added on the detail
        // screen appear on return. The first start loads from both cache and server.
        getDataFromService();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so that no further requests are processed once the screen
        // is gone.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // -1 is passed when no chosen id was supplied, as in Edit mode.
        mAdapter = new AdapterMallAddressList(mActivity, getIntent().getIntExtra(INTENT_CHOSEN_ID, -1));
        mItems = new ArrayList<>();
        // If the extra is missing, mType is null. The title then falls to the checkout text, and
        // item taps do nothing.
        mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        swipeAddress = (SwipeRefreshLayout) findViewById(R.id.swipe_mall_address_list);
        swipeAddress.setColorSchemeResources(R.color.mall_base_red);
        layEmpty = findViewById(R.id.lay_mall_address_empty);
        layError = findViewById(R.id.lay_mall_network_error);
        lvAddress = (SwipeMenuListView) findViewById(R.id.lv_mall_address);
        tvAddAddress = (TextView) findViewById(R.id.tv_mall_address_add);

        // Only Edit mode gets the swipe menu and the long-press listener, so the checkout list
        // cannot delete.
        if (mType == Type.Edit) {
            initMenuListView();
            tvTitle.setText(R.string.txt_mall_address_list_title_edit);
        } else {
            tvTitle.setText(R.string.txt_mall_address_list_title_checkout);
        }
        lvAddress.setAdapter(mAdapter);
        // The header takes list position 0, which is why the click and long-press handlers
        // subtract getHeaderViewsCount before indexing the data.
        lvAddress.addHeaderView(View.inflate(mActivity, R.layout.view_mall_address_top, null));
    }

    private void initMenuListView() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(mActivity);
                deleteItem.setBackground(R.drawable.selector_mall_cart_item_delete);
                // set item width
                deleteItem.setWidth(DensityUtil.dip2px(mActivity, 73));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_mall_cart_item_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        lvAddress.setMenuCreator(creator);
        // Pull-to-refresh is switched off while a row is being swiped, so a sideways drag is not
        // taken as a refresh gesture.
        lvAddress.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                swipeAddress.setEnabled(false);
            }

            @Override
            public void onSwipeEnd(int position) {
                swipeAddress.setEnabled(true);
            }

            @Override
            public void onSwiping(int position, int moveX) {
                // Fades the edit icon as the 73dp menu slides out. For example, at 2x density the
                // width is 146px, so moveX 73 gives alpha 0.5 and moveX 146 gives 0.
                AdapterMallAddressList.Holder holder = mAdapter.getHolder(position);
                if (holder != null) {
                    holder.ivEdit.setAlpha(1 - (float) moveX / (float) DensityUtil.dip2px(mActivity, 73));
                }
            }
        });
        lvAddress.setOnItemLongClickListener(this);
        lvAddress.setOnMenuItemClickListener(this);
    }


    private void initListener() {
        layBack.setOnClickListener(this);
        swipeAddress.setOnRefreshListener(this);
        lvAddress.setOnItemClickListener(this);
        lvAddress.setOnScrollListener(this);
        layError.setOnClickListener(this);
        tvAddAddress.setOnClickListener(this);
    }


    // 绑定数据
    private void bindData() {
        // Fills the list from the cache only. The server fetch happens in onResume.
        getDataFromCache();
    }

    // 检查网络、数据是否正常
    private void checkStatus(boolean isSuccess) {
        // On success, shows either the list or the empty layer. On failure with nothing to show,
        // shows the tap-to-retry error layer; with data already shown, keeps it and only toasts.
        if (isSuccess) {
            layError.setVisibility(View.GONE);
            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.VISIBLE);
                lvAddress.setVisibility(View.GONE);
            } else {
                layEmpty.setVisibility(View.GONE);
                lvAddress.setVisibility(View.VISIBLE);
            }
        } else {
            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.GONE);
                lvAddress.setVisibility(View.GONE);
                layError.setVisibility(View.VISIBLE);
            } else {
                ToastUtils.show(R.string.toast_mall_network_error);
            }
        }
    }

    private void getDataFromCache() {
        // The cached value is the raw server response, so it is parsed exactly like a live one. A
        // missing entry, a non-zero cn or a parse exception sends nothing, so the cache path never
        // shows the error layer.
        DBCacheUtils.getInstance().getData(DB_CACHE_MALL_ADDRESS_LIST + SPUtils.getInstance().getCurrentUserId(), new DBHelper.GetDbData() {
            @Override
            public void getData(String result) {
                if (result != null && !result.isEmpty()) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(result);
                        if (base.cn == 0) {
                            mItems = ItemAddress.parserList(base.data);
                            sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    private void getDataFromService() {
        String url = Constants.URL_ROOT + "/app/shop/address/getList";
        // Sends null params, unlike the remove call, which starts from getBaseHttpParams.
        VolleyUtils.post(mQueue, url, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        mItems = ItemAddress.parserList(base.data);
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        // Stores the whole raw response, which getDataFromCache parses the same
                        // way on the next start.
                        DBCacheUtils.getInstance().saveData(DB_CACHE_MALL_ADDRESS_LIST + SPUtils.getInstance().getCurrentUserId(), response);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both a non-zero cn and a parse exception end here and are reported as a load
                // failure.
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }
        });
    }

    private void showDeleteDialog(int position) {
        mDeletePosition = position;
        // The dialog is built once and reused. Confirm calls deleteAddressFromService, which reads
        // mDeletePosition at click time, so each new position set above takes effect.
        if (null == dialogDelete) {
            dialogDelete = DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_mall_address_item_delete_title),
                    getString(R.string.txt_mall_address_item_delete_content),
                    new DialogUtils.OnDialogButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            deleteAddressFromService();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        dialogDelete.show();
    }

    private void deleteAddressFromService() {
        if (null == dialogWait) {
            dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
        }
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Indexes mItems with the stored data position. The long-press path has already subtracted
        // the header offset.
        params.put("addressId", mItems.get(mDeletePosition).id + "");
        String url = Constants.URL_ROOT + "/app/shop/address/remove";
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        sendHandlerMSGWithDelay(MSG_DELETE_ITEM);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendHandlerMSGWithDelay(MSG_DELETE_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                // The error path sends at once without the refresh delay, so the wait dialog
                // closes immediately.
                mHandler.sendEmptyMessage(MSG_DELETE_FAIL);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the list position to a data position. For example, tapping the first address
        // gives 1 - 1 = 0, and tapping the header gives -1, which is ignored.
        position -= lvAddress.getHeaderViewsCount();
        if (position < 0) {
            return;
        }
        if (mType == Type.CheckOut) {
            Intent i = new Intent();
            // Only checkout mode returns a result. In Edit mode a tap does nothing.
            i.putExtra(INTENT_ITEM, mAdapter.getItem(position));
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Marks the start so that the result is held until at least 1500 ms after the pull,
        // keeping the spinner visible.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService();
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            // 返回
            finish();
        } else if (v == tvAddAddress) {
            // 添加地址
            ActivityMallAddressDetail.redirectToActivityCreate(mActivity);

        } else if (v == layError) {
            // 重试
            swipeAddress.setRefreshing(true);
            // A retry acts like a pull-to-refresh, but the spinner is turned on by hand because no
            // pull gesture started it.
            mRefreshStartTime = System.currentTimeMillis();
            getDataFromService();
        }
    }

    /* ----------------- SwipeMenuListView ：Item长按 -------------------- */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // 列表位置包含头部View，需换算为数据位置
        position -= lvAddress.getHeaderViewsCount();
        if (position < 0) {
            return false;
        }
        showDeleteDialog(position);
        return false;
    }

    /* ----------------- SwipeMenuListView：Menu点击 -------------------- */
    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        // Opens the same confirm dialog as a long-press, using the position the swipe menu
        // reports.
        showDeleteDialog(position);
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Enables pull-to-refresh only when row 0 is first and its top is flush with the list, or
        // no child is laid out yet. Otherwise a downward drag would refresh instead of scrolling
        // back up.
        View firstView = view.getChildAt(firstVisibleItem);
        if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
            swipeAddress.setEnabled(true);
        } else {
            swipeAddress.setEnabled(false);
        }
    }

    /**
     * 处理HANDLER信息
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // 处理MSG
        @Override
        public void handleMessage(Message msg) {
            // Created with the no-argument Handler constructor during field setup, so messages are
            // handled on the UI thread, where views and the adapter may be touched.
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    // 获取数据成功
                    mAdapter.notifyDataSetChanged(mItems);
                    swipeAddress.setRefreshing(false);
                    checkStatus(true);
                    break;
                case MSG_GET_DATA_FAIL:
                    // 获取数据失败
                    swipeAddress.setRefreshing(false);
                    checkStatus(false);
                    break;
                case MSG_DELETE_ITEM:
                    // 删除Item
                    ToastUtils.show(R.string.toast_mall_address_item_delete_success);
                    // Removes by the same mDeletePosition that the request sent, then rebinds the
                    // adapter so the rows match mItems.
                    mItems.remove(mDeletePosition);
                    mAdapter.notifyDataSetChanged(mItems);
                    dialogWait.dismiss();
                    // Shows the empty layer when the last address has just been deleted.
                    checkStatus(true);
                    break;
                case MSG_DELETE_FAIL:
                    ToastUtils.show(R.string.toast_mall_address_item_delete_fail);
                    // The list is left as it was, so the row is still shown.
                    dialogWait.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 发送延迟的handler消息
     */
    private void sendHandlerMSGWithDelay(int msg) {
        int defaultLoadTime = 1500;
        // Tops the wait up to 1500 ms after the refresh started. A refresh started 400 ms ago is
        // delayed 1100 ms, one started 2000 ms ago is sent at once, and with mRefreshStartTime
        // still 0 the message is always sent at once.
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

}
