/*
 * Shows one shop order and lets the user act on it according to its status. The order arrives
 * either as a serialized ItemOrder or as a bare id, and is reloaded from the server on every
 * resume. Each reply replaces mItem and runs refreshView, whose refresh methods redraw separate
 * parts of the screen from that one object. Buttons and the title popup menu then lead to payment,
 * cancel, refund, price difference, tracking or store screens. Confirming receipt posts to the
 * server and reloads the order when it succeeds.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.entity.ItemCart;
import com.drasavia.yunlehui.mall.entity.ItemOrder;
import com.drasavia.yunlehui.mall.entity.ItemPay;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Is its own listener for clicks, the wait dialog's dismissal, swipe-to-refresh and the popup
 * menu's dismissal, so the overloaded onDismiss methods serve two different sources.
 */
public class ActivityMallOrderDetail extends BaseActivity implements View.OnClickListener,
        DialogInterface.OnDismissListener, SwipeRefreshLayout.OnRefreshListener, PopupWindow.OnDismissListener {
    /**
     * Intent extra keys; a caller supplies exactly one of them through the matching
     * redirectToActivity overload.
     */
    private static final String INTENT_ORDER_ID = "intent_order_id";
    private static final String INTENT_ORDER_ITEM = "intent_order_item";
    /**
     * Tag on the action requests from handleButtonClick, so dismissing the wait dialog can cancel
     * them as a group.
     */
    private final String VOLLEY_TAG = "volley_tag_order_detail";
    private Activity mActivity;
    private RequestQueue mQueue;
    private Dialog dialogWait;

    /**
     * Current order as last received; null until an ItemOrder extra or the first server reply
     * supplies one, and every refresh method reads it without a null check.
     */
    private ItemOrder mItem;
    /**
     * Id sent to the server on every reload, so it must be set even when no ItemOrder was passed
     * in.
     */
    private int mOrderId;

    private View layBack;
    private View layMenu;
    private View layMenuBg;
    private SwipeRefreshLayout swipeOrder;
    private TextView tvStatus;
    private TextView tvStatusDetail;
    private View layButtons;
    private View btnPriceDifference;
    private View btnPay;
    private View btnShipping;
    private View btnFinish;
    private View layRefund;
    private TextView tvRefundStatus;
    private TextView tvRefundAmount;
    private TextView tvAddressName;
    private TextView tvAddressPhone;
    private TextView tvAddress;
    private TextView tvStoreName;
    private LinearLayout layCart;
    private View btnContactService;
    private TextView tvGoodsPrice;
    private TextView tvShippingFee;
    private TextView tvTotalPrice;
    private View layServiceTime;
    private TextView tvServiceTime;
    private View layCustomerMsg;
    private TextView tvCustomerMsg;
    private TextView tvOrderId;
    private TextView tvCreateTime;
    private TextView tvPayType;
    private TextView tvPaySn;
    private TextView tvPayTime;
    private TextView tvShippingTime;
    private TextView tvFinishTime;


    /**
     * Opens the screen with an order already loaded, so it can draw at once while onResume fetches
     * a fresh copy; FLAG_ACTIVITY_NEW_TASK allows a non-Activity context to start it.
     */
    public static void redirectToActivity(Context context, ItemOrder item) {
        Intent intent = new Intent(context, ActivityMallOrderDetail.class);
        intent.putExtra(INTENT_ORDER_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with only an id; the screen stays blank behind the wait dialog until the
     * first reply arrives.
     */
    public static void redirectToActivity(Context context, int orderId) {
        Intent intent = new Intent(context, ActivityMallOrderDetail.class);
        intent.putExtra(INTENT_ORDER_ID, orderId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The init steps must run in this order: views exist before listeners are set, and bindData
     * draws only if an order came with the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_order_detail);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    /**
     * Reloads on every resume, not just the first, so returning from the pay, cancel, refund or
     * price screens shows the updated status.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getDataFromService(true);
    }

    /**
     * Stops the request queue so replies stop reaching views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * When both extras are absent, mOrderId falls back to 0 and that 0 is sent as the order id.
     */
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mItem = (ItemOrder) getIntent().getSerializableExtra(INTENT_ORDER_ITEM);

        if (mItem == null) {
            mOrderId = getIntent().getIntExtra(INTENT_ORDER_ID, 0);
        } else {
            mOrderId = mItem.orderId;
        }
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        layMenu = findViewById(R.id.lay_title_right);
        layMenuBg = findViewById(R.id.lay_mall_order_detail_popupwindow_bg);
        swipeOrder = (SwipeRefreshLayout) findViewById(R.id.swipe_mall_order_detail);
        swipeOrder.setColorSchemeResources(R.color.mall_base_red);
        tvStatus = (TextView) findViewById(R.id.tv_mall_order_status);
        tvStatusDetail = (TextView) findViewById(R.id.tv_mall_order_status_detail);
        layButtons = findViewById(R.id.lay_mall_order_buttons);
        btnPriceDifference = findViewById(R.id.tv_mall_order_button_price_difference);
        btnPay = findViewById(R.id.tv_mall_order_button_pay);
        btnShipping = findViewById(R.id.tv_mall_order_button_shipping);
        btnFinish = findViewById(R.id.tv_mall_order_button_confirm);
        layRefund = findViewById(R.id.lay_mall_order_detail_refund);
        tvRefundStatus = (TextView) findViewById(R.id.tv_mall_order_detail_refund_status);
        tvRefundAmount = (TextView) findViewById(R.id.tv_mall_order_detail_refund_amount);
        tvAddressName = (TextView) findViewById(R.id.tv_mall_order_address_name);
        tvAddressPhone = (TextView) findViewById(R.id.tv_mall_order_address_phone);
        tvAddress = (TextView) findViewById(R.id.tv_mall_order_address);
        tvStoreName = (TextView) findViewById(R.id.tv_mall_order_store_name);
        layCart = (LinearLayout) findViewById(R.id.lay_mall_order_cart);
        btnContactService = findViewById(R.id.lay_mall_order_contact_service);
        tvGoodsPrice = (TextView) findViewById(R.id.tv_mall_order_goods_price);
        tvShippingFee = (TextView) findViewById(R.id.tv_mall_order_shipping_fee);
        tvTotalPrice = (TextView) findViewById(R.id.tv_mall_order_total_price);
        layServiceTime = findViewById(R.id.lay_mall_order_service_time);
        tvServiceTime = (TextView) findViewById(R.id.tv_mall_order_service_time);
        layCustomerMsg = findViewById(R.id.lay_mall_order_customer_msg);
        tvCustomerMsg = (TextView) findViewById(R.id.tv_mall_order_customer_msg);
        tvOrderId = (TextView) findViewById(R.id.tv_mall_order_order_id);
        tvCreateTime = (TextView) findViewById(R.id.tv_mall_order_create_time);
        tvPayType = (TextView) findViewById(R.id.tv_mall_order_pay_type);
        tvPaySn = (TextView) findViewById(R.id.tv_mall_order_pay_sn);
        tvPayTime = (TextView) findViewById(R.id.tv_mall_order_pay_time);
        tvShippingTime = (TextView) findViewById(R.id.tv_mall_order_shipping_time);
        tvFinishTime = (TextView) findViewById(R.id.tv_mall_order_finish_time);

        // The activity is passed to the wait dialog; its onDismiss(DialogInterface) cancels the
        // requests tagged VOLLEY_TAG.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, this);
    }

    private void initListener() {
        swipeOrder.setOnRefreshListener(this);
        layBack.setOnClickListener(this);
        layMenu.setOnClickListener(this);
        btnPriceDifference.setOnClickListener(this);
        btnPay.setOnClickListener(this);
        btnShipping.setOnClickListener(this);
        btnFinish.setOnClickListener(this);
        layRefund.setOnClickListener(this);
        btnContactService.setOnClickListener(this);
    }

    /**
     * With only an id there is nothing to draw yet; the first server reply calls refreshView
     * instead.
     */
    private void bindData() {
        if (mItem != null) refreshView();
    }

    /**
     * isAuto is true only from onResume, and even then the wait dialog appears only when no order
     * is shown yet, so later reloads update quietly or use the swipe spinner instead.
     */
    private void getDataFromService(boolean isAuto) {
        if (isAuto) if (mItem == null) dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("orderId", String.valueOf(mOrderId));
        // This request carries no VOLLEY_TAG, so dismissing the wait dialog does not cancel it.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/order/getOne", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Both callbacks dismiss the dialog and stop the swipe spinner, whichever of the
                // two started the load.
                dialogWait.dismiss();
                swipeOrder.setRefreshing(false);
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // A cn of 0 marks success; any other value shows the server's message and
                    // leaves the screen as it was.
                    if (base.cn == 0) {
                        // Replaces the whole order object, so every refresh method redraws from
                        // the new data.
                        mItem = ItemOrder.parserSingle(base.data.getJSONObject("order"));
                        refreshView();
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_mall_order_get_data_fail);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                swipeOrder.setRefreshing(false);
                ToastUtils.show(R.string.toast_mall_order_get_data_fail);
            }
        });
    }

    /**
     * Each part reads only mItem, so the parts can be redrawn in any order; refreshMenu builds the
     * popup that onClick later shows.
     */
    private void refreshView() {
        refreshMenu();
        refreshStatus();
        refreshRefund();
        refreshAddress();
        refreshCart();
        refreshPrice();
        refreshDetail();
    }

    /**
     * Popup and its two rows, built lazily on the first refresh where the order is not canceled
     * and kept for reuse.
     */
    private PopupWindow pwMenu;
    private TextView tvMenuTop;
    private TextView tvMenuBottom;

    /**
     * A canceled order hides the menu button entirely; otherwise the popup is created once and its
     * bottom row is relabeled on each refresh.
     */
    private void refreshMenu() {
        switch (mItem.status) {
            case ItemOrder.STATUS_CANCELED:
                layMenu.setVisibility(View.GONE);
                break;

            default:
                layMenu.setVisibility(View.VISIBLE);
                if (pwMenu == null) {
                    View view = View.inflate(mActivity, R.layout.popupwindow_mall_order_tittle_menu, null);
                    // Focusable popup with a transparent background and outside touches enabled,
                    // so touching outside it closes it and fires onDismiss().
                    pwMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    pwMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    pwMenu.setOutsideTouchable(true);
                    pwMenu.setOnDismissListener(this);

                    tvMenuTop = (TextView) view.findViewById(R.id.tv_mall_order_title_menu_top);
                    tvMenuBottom = (TextView) view.findViewById(R.id.tv_mall_order_title_menu_bottom);

                    tvMenuTop.setOnClickListener(this);
                    tvMenuBottom.setOnClickListener(this);
                }
                // The top row always leads to the store; the bottom row's meaning depends on
                // status and is decided again in onClick.
                tvMenuTop.setText(R.string.txt_mall_order_menu_go_to_store);
                // A status not listed here keeps whatever bottom text the row already had.
                switch (mItem.status) {
                    case ItemOrder.STATUS_PAYING:
                        tvMenuBottom.setText(R.string.txt_mall_order_menu_cancel_order);
                        break;

                    case ItemOrder.STATUS_PRE_SHIPPING:
                    case ItemOrder.STATUS_SHIPPING:
                    case ItemOrder.STATUS_FINISHED:
                        tvMenuBottom.setText(R.string.txt_mall_order_menu_refund);
                        break;
                }
                break;
        }
    }

    /**
     * Sets the headline, its detail line and which action buttons show for each status; an
     * unlisted status leaves all of them as they were.
     */
    private void refreshStatus() {
        switch (mItem.status) {
            case ItemOrder.STATUS_CANCELED:
                tvStatus.setTextColor(Color.parseColor("#333333"));
                tvStatus.setText(R.string.txt_mall_order_status_canceled);

                // Canceled orders print payTime in the detail line.
                tvStatusDetail.setText(getString(R.string.txt_mall_order_status_canceled_detail, TimeUtils.formatDate(mItem.payTime, "yyyy-MM-dd HH:mm")));
                layButtons.setVisibility(View.GONE);
                break;
            case ItemOrder.STATUS_PAYING:
                tvStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.mall_base_red));
                tvStatus.setText(R.string.txt_mall_order_status_paying);

                tvStatusDetail.setText(R.string.txt_mall_order_status_paying_detail);

                layButtons.setVisibility(View.VISIBLE);
                btnPriceDifference.setVisibility(View.GONE);
                btnPay.setVisibility(View.VISIBLE);
                btnShipping.setVisibility(View.GONE);
                btnFinish.setVisibility(View.GONE);
                break;
            case ItemOrder.STATUS_PRE_SHIPPING:
                tvStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.mall_base_red));
                tvStatus.setText(R.string.txt_mall_order_status_pre_shipping);

                // Builds how long the order has waited since payment, using only the largest whole
                // unit, truncated by integer division.
                String waitTime = "";
                long wait = System.currentTimeMillis() - mItem.payTime;
                // Example: paid 90 minutes ago gives wait = 5,400,000 ms; that is not above
                // 86,400,000, but it is above 3,600,000, so the text is 1 plus the hour suffix.
                // Anything up to one minute, including a payTime in the future, shows 1 minute.
                if (wait > 24 * 60 * 60 * 1000) {
                    waitTime += wait / (24 * 60 * 60 * 1000) + "天";
                } else if (wait > 60 * 60 * 1000) {
                    waitTime += wait / (60 * 60 * 1000) + "小时";
                } else if (wait > 60 * 1000) {
                    waitTime += wait / (60 * 1000) + "分钟";
                } else {
                    waitTime = "1分钟";
                }
                tvStatusDetail.setText(getString(R.string.txt_mall_order_status_pre_shipping_detail, waitTime));

                // The price difference button appears only for orders with a service time; with no
                // service time the whole button row is hidden for this status.
                if (!TextUtils.isEmpty(mItem.serviceTime)) {
                    layButtons.setVisibility(View.VISIBLE);
                    btnPriceDifference.setVisibility(View.VISIBLE);
                    btnPay.setVisibility(View.GONE);
                    btnShipping.setVisibility(View.GONE);
                    btnFinish.setVisibility(View.GONE);
                } else {
                    layButtons.setVisibility(View.GONE);
                }
                break;
            case ItemOrder.STATUS_SHIPPING:
                tvStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.mall_base_red));
                tvStatus.setText(R.string.txt_mall_order_status_shipping);

                // While shipping, the detail line names the carrier and tracking number, and the
                // user can track or confirm receipt.
                tvStatusDetail.setText(getString(R.string.txt_mall_order_status_shipping_detail, mItem.shippingComName, mItem.shippingNum));

                layButtons.setVisibility(View.VISIBLE);
                btnPriceDifference.setVisibility(TextUtils.isEmpty(mItem.serviceTime) ? View.GONE : View.VISIBLE);
                btnPay.setVisibility(View.GONE);
                btnShipping.setVisibility(View.VISIBLE);
                btnFinish.setVisibility(View.VISIBLE);
                break;
            case ItemOrder.STATUS_FINISHED:
                tvStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.mall_base_red));
                tvStatus.setText(R.string.txt_mall_order_status_finished);

                tvStatusDetail.setText(getString(R.string.txt_mall_order_status_finished_detail,
                        mItem.shippingComName, mItem.shippingNum));

                layButtons.setVisibility(View.VISIBLE);
                // A finished order keeps tracking available but not confirm receipt.
                btnPriceDifference.setVisibility(TextUtils.isEmpty(mItem.serviceTime) ? View.GONE : View.VISIBLE);
                btnPay.setVisibility(View.GONE);
                btnShipping.setVisibility(View.VISIBLE);
                btnFinish.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A refundId of 0 means no refund has been requested, and the refund row is hidden.
     */
    private void refreshRefund() {
        if (mItem.refundId != 0) {
            layRefund.setVisibility(View.VISIBLE);
            tvRefundStatus.setText(mItem.refundStatusName);
            // #.## drops trailing zeros and keeps at most two decimals, so 12.0 shows as 12 and
            // 12.5 as 12.5.
            tvRefundAmount.setText(String.format("￥%s", new DecimalFormat("#.##").format(mItem.refundAmount)));
        } else {
            layRefund.setVisibility(View.GONE);
        }
    }

    private void refreshAddress() {
        tvAddressName.setText(mItem.receiveUsername);
        tvAddressPhone.setText(mItem.receivePhone);
        tvAddress.setText(mItem.addressString);
    }

    /**
     * Reuses the cart row views already in the layout, removes the extras and inflates only the
     * missing ones, so repeated refreshes do not stack duplicates.
     */
    private void refreshCart() {
        tvStoreName.setText(mItem.storeName);

        List<ItemCart> goodsItems = mItem.goodsItems;
        // Example: 5 existing rows and 3 goods calls removeViews(3, 2), keeping rows 0 to 2.
        if (layCart.getChildCount() > goodsItems.size()) {
            layCart.removeViews(goodsItems.size(), layCart.getChildCount() - goodsItems.size());
        }
        for (int i = 0; i < goodsItems.size(); i++) {
            ItemCart item = goodsItems.get(i);
            View view;
            // Rows past the current child count are inflated; with 2 rows and 3 goods, rows 0 and
            // 1 are reused and row 2 is new.
            if (i >= layCart.getChildCount()) {
                view = View.inflate(mActivity, R.layout.item_mall_checkout_cart, null);
                layCart.addView(view);
            } else {
                view = layCart.getChildAt(i);
            }
            ImageUtils.loadImage(mActivity, item.goodsImage, (ImageView) view.findViewById(R.id.iv_mall_checkout_cart_item), R.drawable.default_img, true, null);

            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_name)).setText(item.goodsName);
            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_count)).setText(String.format("x %s", item.goodsCount));
            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_attribute)).setText(item.attributeName);
            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_price)).setText(String.format("￥%s", item.goodsPrice * item.goodsCount));
        }
    }

    /**
     * The goods, shipping and total amounts all use #.##; service time and buyer message rows are
     * hidden when their text is empty or null.
     */
    private void refreshPrice() {
        tvGoodsPrice.setText(String.format("￥%s", new DecimalFormat("#.##").format(mItem.goodsAmount)));
        tvShippingFee.setText(String.format("￥%s", new DecimalFormat("#.##").format(mItem.freight)));
        tvTotalPrice.setText(String.format("￥%s", new DecimalFormat("#.##").format(mItem.totalAmount)));

        if (TextUtils.isEmpty(mItem.serviceTime)) {
            layServiceTime.setVisibility(View.GONE);
        } else {
            layServiceTime.setVisibility(View.VISIBLE);
            tvServiceTime.setText(mItem.serviceTime);
        }

        if (TextUtils.isEmpty(mItem.buyerMessage)) {
            layCustomerMsg.setVisibility(View.GONE);
        } else {
            layCustomerMsg.setVisibility(View.VISIBLE);
            tvCustomerMsg.setText(mItem.buyerMessage);
        }
    }

    /**
     * A timestamp of 0 means that step has not happened yet, and placeholder text is shown in its
     * place.
     */
    private void refreshDetail() {
        tvOrderId.setText(mItem.orderSn);
        tvCreateTime.setText(TimeUtils.formatDate(mItem.insertTime, "yyyy-MM-dd HH:mm"));
        // Pay type, pay serial number and pay time are all keyed off payTime alone, so all three
        // show the placeholder together.
        if (mItem.payTime == 0) {
            tvPayType.setText(R.string.txt_mall_order_no_pay_time);
            tvPaySn.setText(R.string.txt_mall_order_no_pay_time);
            tvPayTime.setText(R.string.txt_mall_order_no_pay_time);
        } else {
            tvPayType.setText(mItem.payTypeName);
            tvPaySn.setText(mItem.paySn);
            tvPayTime.setText(TimeUtils.formatDate(mItem.payTime, "yyyy-MM-dd HH:mm"));
        }

        if (mItem.shippingTime == 0) {
            tvShippingTime.setText(R.string.txt_mall_order_no_shipping_time);
        } else {
            tvShippingTime.setText(TimeUtils.formatDate(mItem.shippingTime, "yyyy-MM-dd HH:mm"));
        }

        if (mItem.receiveTime == 0) {
            tvFinishTime.setText(R.string.txt_mall_order_no_finish_time);
        } else {
            tvFinishTime.setText(TimeUtils.formatDate(mItem.receiveTime, "yyyy-MM-dd HH:mm"));
        }
    }


    /**
     * Type 0 posts to the remove path and 1 to the receive path; any other value posts to the bare
     * root URL. Only type 1 is used in this class.
     */
    private void handleButtonClick(int type) {
        dialogWait.show();
        String url = Constants.URL_ROOT;
        switch (type) {
            case 0://删除
                url += "/app/shop/order/remove";
                break;
            case 1://确认收货
                url += "/app/shop/order/receive";
                break;
        }
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Sends mItem.orderId, whereas the reload and the screens opened from onClick use
        // mOrderId.
        params.put("orderId", String.valueOf(mItem.orderId));
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        // On success the order is reloaded quietly so the status and buttons
                        // reflect the action.
                        getDataFromService(false);
                        ToastUtils.show(R.string.toast_mall_order_list_success);
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_mall_order_list_fail);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_mall_order_list_fail);
            }
        }, VOLLEY_TAG);
    }

    /**
     * Dispatches by comparing the clicked view against the stored references, including the popup
     * rows, which share this listener.
     */
    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layMenu) {
            // Shows the popup under the title button and reveals the background layer; onDismiss()
            // hides that layer again.
            pwMenu.showAsDropDown(layMenu, 0, 0);
            layMenuBg.setVisibility(View.VISIBLE);
        } else if (v == tvMenuTop) {
            pwMenu.dismiss();
            ActivityMallHome.redirectToActivity(mActivity, mItem.storeId, mItem.storeName, mItem.storePhone);
        } else if (v == tvMenuBottom) {
            pwMenu.dismiss();
            if (mItem.status == ItemOrder.STATUS_PAYING) {
                ActivityMallOrderCancel.redirectToActivity(mActivity, mOrderId);
            } else {
                if (mItem.refundId != 0) {
                    ActivityMallOrderRefundList.redirectToActivity(mActivity, mOrderId);
                } else {
                    ActivityMallOrderRefund.redirectToActivity(mActivity, mOrderId, mItem.totalAmount);
                }
            }
        } else if (v == btnPriceDifference) {
            ActivityMallOrderPriceDifference.redirectToActivity(mActivity, mItem);
        } else if (v == btnPay) {
            // Copies just the fields the payment screen needs, then closes this screen; the order
            // reloads if it is reopened.
            ItemPay itemPay = new ItemPay();
            itemPay.storeId = mItem.storeId;
            itemPay.orderId = mItem.orderId;
            itemPay.orderAmount = mItem.totalAmount;
            itemPay.orderName = mItem.orderName;
            ActivityMallPay.redirectToActivity(mActivity, itemPay);
            finish();
        } else if (v == btnShipping) {
            // Opens the order's tracking page in the in-app browser.
            ActivityBrowser.redirectToActivity(mActivity, mItem.shippingViewUrl, "");
        } else if (v == btnFinish) {
            handleButtonClick(1);
        } else if (v == layRefund) {
            ActivityMallOrderRefundList.redirectToActivity(mActivity, mOrderId);
        } else if (v == btnContactService) {
            // ACTION_DIAL only fills the dialer with the store number; the user still has to place
            // the call.
            Intent callIntent = new Intent();
            callIntent.setAction(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + mItem.storePhone));
            startActivity(callIntent);
        }
    }

    /**
     * Called when the wait dialog is dismissed, by a reply or by the user; it cancels only tagged
     * requests.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        mQueue.cancelAll(VOLLEY_TAG);
    }

    /**
     * Swipe-to-refresh reloads without the wait dialog, since the swipe spinner already shows
     * progress and is stopped in the reply callbacks.
     */
    @Override
    public void onRefresh() {
        getDataFromService(false);
    }

    /**
     * Called when the title popup closes by a row click or an outside touch; it hides the
     * background layer shown with the menu.
     */
    @Override
    public void onDismiss() {
        layMenuBg.setVisibility(View.GONE);
    }
}
