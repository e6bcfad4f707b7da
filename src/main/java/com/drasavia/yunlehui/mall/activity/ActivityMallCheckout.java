/*
 * Shows the checkout screen for a mall order built from an ItemCheckout passed in the launching
 * Intent, and places that order. onCreate reads the item, finds the views, wires the clicks and
 * renders everything through bindData. The address, card, coupon and service-time rows open
 * chooser screens whose results come back through onActivityResult. A new address or a card or
 * coupon change re-posts the stored stepOne parameters, replaces mItem with the parsed reply and
 * re-renders, while the pay button posts stepTwo and moves on to the payment screen. mItem, mCard,
 * mCoupon and mSelectedServiceTime are the state these paths share.
 */
package com.drasavia.yunlehui.mall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemCard;
import com.drasavia.yunlehui.entity.ItemCoupon;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.entity.ItemAddress;
import com.drasavia.yunlehui.mall.entity.ItemCart;
import com.drasavia.yunlehui.mall.entity.ItemCheckout;
import com.drasavia.yunlehui.mall.entity.ItemGoodsServiceTime;
import com.drasavia.yunlehui.mall.entity.ItemPay;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;

public class ActivityMallCheckout extends BaseActivity implements View.OnClickListener
{
    /**
     * Extra key used both to pass the ItemCheckout in and to read every chooser screen's result
     * back out.
     */
    private final static String INTENT_ITEM = "intent_item";

    /**
     * Tags the item as Cart before it is put into the Intent, so the new screen reads its type
     * from the item itself; the caller's object keeps the tag too. FLAG_ACTIVITY_NEW_TASK lets a
     * context that is not an Activity start the screen.
     */
    public static void redirectToActivityCart(Context context, ItemCheckout item)
    {
        Intent intent = new Intent(context, ActivityMallCheckout.class);
        item.type = Type.Cart;
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Same as the cart launcher but tags the item OneClickBuy, which makes getPayDataFromService
     * send the first goods line's id, attribute and count instead of the cart id list.
     */
    public static void redirectToActivityOneClick(Context context, ItemCheckout item)
    {
        Intent intent = new Intent(context, ActivityMallCheckout.class);
        item.type = Type.OneClickBuy;
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private Activity mActivity;
    private RequestQueue mQueue;
    /**
     * Taken from mItem at start-up and set again on every item built from a stepOne reply, so the
     * type survives each refresh.
     */
    private Type mType;
    private ItemCheckout mItem;
    /**
     * A choice sets at most one of card and coupon, because picking one clears the other. Null
     * means nothing chosen and is sent to the server as id 0.
     */
    private ItemCard mCard;
    private ItemCoupon mCoupon;
    /**
     * Null until the user picks a slot. Placing an order is refused while the item needs a service
     * time and this is still null.
     */
    private ItemGoodsServiceTime mSelectedServiceTime;

    private Dialog dialogWait;

    private View layBack;
    private View layAddress;
    private TextView tvAddressDefault;
    private TextView tvAddressName;
    private TextView tvAddressPhone;
    private TextView tvAddressDetail;
    private View layServiceTime;
    private TextView tvServiceTime;
    private View layDiscount;
    private TextView tvDiscount;
    private ImageView ivDiscountCheck;
    private View layCoupon;
    private View tvCouponEnable;
    private TextView tvCouponTitle;
    private View layCard;
    private View tvCardEnable;
    private TextView tvCardTitle;
    private TextView tvShipping;
    private EditText etCustomerMsg;
    private LinearLayout layCart;
    private TextView tvPrice;
    private TextView tvPay;

    /**
     * Request codes run from 1001 to 1004, each one chained from the previous one so they stay
     * distinct.
     */
    private final int REQUEST_CODE_CHOOSE_ADDRESS = 1001;
    private final int REQUEST_CODE_CHOOSE_CARD = REQUEST_CODE_CHOOSE_ADDRESS + 1;
    private final int REQUEST_CODE_CHOOSE_COUPON = REQUEST_CODE_CHOOSE_CARD + 1;
    private final int REQUEST_CODE_CHOOSE_SERVICE_TIME = REQUEST_CODE_CHOOSE_COUPON + 1;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, so a cancelled chooser leaves all current selections
        // unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_CODE_CHOOSE_ADDRESS)
            {
                // The chosen address is not shown directly. Only its id is used to fetch fresh
                // checkout data, and the address rows are redrawn from the server reply.
                ItemAddress item = (ItemAddress)data.getSerializableExtra(INTENT_ITEM);
                getCheckoutDataFromService(item.id);
            }
            else if (requestCode == REQUEST_CODE_CHOOSE_CARD)
            {
                // A null extra means the user cleared the card. Only the card is reset, and the
                // coupon stays as it was.
                if (data.getSerializableExtra(INTENT_ITEM) == null)
                {
                    // 不选择
                    mCard = null;
                }
                else
                {
                    // Card and coupon exclude each other: choosing a card drops any coupon before
                    // the totals are requested again.
                    mCoupon = null;
                    mCard = (ItemCard)data.getSerializableExtra(INTENT_ITEM);
                }
                // 刷新卡券页面
                refreshCardAndCoupon();
                // 重新获取结算数据
                getCheckoutDataFromServiceByCardOrCoupon();
            }
            else if (requestCode == REQUEST_CODE_CHOOSE_COUPON)
            {
                if (data.getSerializableExtra(INTENT_ITEM) == null)
                {
                    // 不选择
                    mCoupon = null;
                }
                else
                {
                    // Choosing a coupon likewise drops any card, so the stepOne request carries at
                    // most one non-zero id.
                    mCard = null;
                    mCoupon = (ItemCoupon)data.getSerializableExtra(INTENT_ITEM);
                }
                // 刷新卡券页面
                refreshCardAndCoupon();
                // 重新获取结算数据
                getCheckoutDataFromServiceByCardOrCoupon();
            }
            else if (requestCode == REQUEST_CODE_CHOOSE_SERVICE_TIME)
            {
                mSelectedServiceTime = (ItemGoodsServiceTime)data.getSerializableExtra(INTENT_ITEM);
                // The start is shown with date and time, and the end with only its time after a
                // dash, so a slot reads as one range on a single line.
                tvServiceTime.setText(TimeUtils.formatDate(mSelectedServiceTime.startTime, "yyyy-MM-dd HH:mm")
                        + TimeUtils.formatDate(mSelectedServiceTime.endTime, "-HH:mm"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle arg0)
    {
        super.onCreate(arg0);
        setContentView(R.layout.activity_mall_checkout);

        // Order matters: initVariable must load mItem and the queue before initView creates the
        // wait dialog and bindData reads mItem.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy()
    {
        if (mQueue != null)
        {
            // Stops the dispatchers of this screen's own Volley queue, which was created in
            // initVariable.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable()
    {
        mActivity = this;
        // Each checkout screen owns its own request queue, and onDestroy stops it.
        mQueue = Volley.newRequestQueue(mActivity);
        mItem = (ItemCheckout)getIntent().getSerializableExtra(INTENT_ITEM);
        // The type comes from the item, which both launch helpers tag before starting the screen.
        mType = mItem.type;
    }

    private void initView()
    {
        layBack = findViewById(R.id.lay_title_back);
        layAddress = findViewById(R.id.lay_mall_checkout_address);
        tvAddressDefault = findViewById(R.id.tv_mall_checkout_address_default);
        tvAddressName = findViewById(R.id.tv_mall_checkout_address_name);
        tvAddressPhone = findViewById(R.id.tv_mall_checkout_address_phone);
        tvAddressDetail = findViewById(R.id.tv_mall_checkout_address_detail);
        layServiceTime = findViewById(R.id.lay_mall_checkout_service_time);
        tvServiceTime = findViewById(R.id.tv_mall_checkout_service_time);
        layDiscount = findViewById(R.id.lay_mall_checkout_discount);
        tvDiscount = findViewById(R.id.tv_mall_checkout_discount);
        ivDiscountCheck = findViewById(R.id.iv_mall_checkout_discount_check);
        layCoupon = findViewById(R.id.lay_mall_checkout_coupon);
        tvCouponEnable = findViewById(R.id.tv_mall_checkout_coupon_enable);
        tvCouponTitle = findViewById(R.id.tv_mall_checkout_coupon_title);
        layCard = findViewById(R.id.lay_mall_checkout_card);
        tvCardEnable = findViewById(R.id.tv_mall_checkout_card_enable);
        tvCardTitle = findViewById(R.id.tv_mall_checkout_card_title);
        tvShipping = findViewById(R.id.tv_mall_checkout_shipping);
        etCustomerMsg = findViewById(R.id.et_mall_checkout_customer_msg);
        layCart = findViewById(R.id.lay_mall_checkout_cart);
        tvPrice = findViewById(R.id.tv_mall_checkout_price);
        tvPay = findViewById(R.id.tv_mall_checkout_pay);

        // One wait dialog is shared by all three network calls, and each of their success and
        // error paths dismisses it.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener()
    {
        layBack.setOnClickListener(this);
        layAddress.setOnClickListener(this);
        layServiceTime.setOnClickListener(this);
        ivDiscountCheck.setOnClickListener(this);
        layCoupon.setOnClickListener(this);
        layCard.setOnClickListener(this);
        tvPay.setOnClickListener(this);
    }

    /**
     * Renders the whole screen from mItem and runs again after every successful stepOne reply, so
     * it must be safe to repeat; refreshCart clears old rows for that reason. Prices use
     * DecimalFormat "#.##", which drops trailing zeros and keeps at most two decimals: 12.0 shows
     * as ￥12 and 3.456 as ￥3.46.
     */
    @SuppressLint("SetTextI18n")
    private void bindData()
    {
        refreshAddress();
        // Nothing in this screen ever shows the discount row, so it is always hidden.
        layDiscount.setVisibility(View.GONE);
        refreshCardAndCoupon();
        tvShipping.setText(String.format("￥%s", new DecimalFormat("#.##").format(mItem.shipping)));
        tvPrice.setText(getString(R.string.txt_mall_checkout_total,
                new DecimalFormat("#.##").format(mItem.amount)));
        refreshCart();

        if (mItem.isShowServiceTime)
        {
            layServiceTime.setVisibility(View.VISIBLE);
            // A slot chosen before a refresh is kept and redrawn, because mSelectedServiceTime is
            // not part of mItem and survives its replacement.
            if (mSelectedServiceTime != null)
                tvServiceTime.setText(TimeUtils.formatDate(mSelectedServiceTime.startTime, "yyyy-MM-dd HH:mm")
                    + TimeUtils.formatDate(mSelectedServiceTime.endTime, "-HH:mm"));
            else
                tvServiceTime.setText(R.string.txt_mall_checkout_service_time_choose);
        }
        else
        {
            layServiceTime.setVisibility(View.GONE);
        }
    }

    /**
     * The address rows come from mItem, so after an address change they show whatever the stepOne
     * reply returned. INVISIBLE keeps the default marker's space in the layout.
     */
    private void refreshAddress()
    {
        tvAddressName.setText(mItem.userName);
        tvAddressPhone.setText(mItem.userPhone);
        tvAddressDetail.setText(mItem.address);
        tvAddressDefault.setVisibility(mItem.isDefault ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Each row shows one of three texts: disabled when mItem says none is usable, not chosen when
     * the selection is null or has id 0, and otherwise the chosen name or title. The enable marker
     * is hidden with INVISIBLE so the title does not shift.
     */
    private void refreshCardAndCoupon()
    {
        // 卡
        if (mItem.hasEnableCard)
        {
            tvCardEnable.setVisibility(View.VISIBLE);
            if (mCard == null || mCard.id == 0)
                tvCardTitle.setText(R.string.txt_mall_checkout_card_not_choose);
            else
                tvCardTitle.setText(mCard.name);
        }
        else
        {
            tvCardEnable.setVisibility(View.INVISIBLE);
            tvCardTitle.setText(R.string.txt_mall_checkout_card_disable);
        }
        
        // 券
        if (mItem.hasEnableCoupon)
        {
            tvCouponEnable.setVisibility(View.VISIBLE);
            if (mCoupon == null || mCoupon.couponId == 0)
                tvCouponTitle.setText(R.string.txt_mall_checkout_coupon_not_choose);
            else
                tvCouponTitle.setText(mCoupon.title);
        }
        else
        {
            tvCouponEnable.setVisibility(View.INVISIBLE);
            tvCouponTitle.setText(R.string.txt_mall_checkout_coupon_disable);
        }
    }

    /**
     * Builds one inflated row per goods line. Removing the old views first keeps repeated bindData
     * calls from doubling the list.
     */
    private void refreshCart()
    {
        layCart.removeAllViews();
        for (int i = 0; i < mItem.goodsItems.size(); i++)
        {
            // Row price is unit price times count, so 9.9 with a count of 3 gives 29.7, shown as
            // ￥29.7.
            ItemCart item = mItem.goodsItems.get(i);
            View view = View.inflate(mActivity, R.layout.item_mall_checkout_cart, null);
            ImageUtils.loadImage(mActivity, item.goodsImage, (ImageView)view
                    .findViewById(R.id.iv_mall_checkout_cart_item), R.drawable.default_img, true, null);
            ((TextView)view.findViewById(R.id.tv_mall_checkout_cart_item_name)).setText(item.goodsName);
            ((TextView)view.findViewById(R.id.tv_mall_checkout_cart_item_count)).setText(String.format("x %s",
                    item.goodsCount));
            ((TextView)view.findViewById(R.id.tv_mall_checkout_cart_item_attribute)).setText(item.attributeName);
            ((TextView)view.findViewById(R.id.tv_mall_checkout_cart_item_price)).setText(String.format("￥%s",
                    new DecimalFormat("#.##").format(item.goodsPrice * item.goodsCount)));
            // The divider is hidden only under the last row, so a single-item cart shows no
            // divider.
            view.findViewById(R.id.lay_mall_checkout_cart_item_divider).setVisibility(
                    i == mItem.goodsItems.size() - 1 ? View.GONE : View.VISIBLE);

            layCart.addView(view);
        }
    }

    /**
     * Posts the order to stepTwo with either the cart id list or the first goods line, plus store,
     * address, message, card, coupon and the optional service window. On code 0 it parses the
     * payment data, opens the pay screen and finishes this one, and other codes show the server
     * message.
     */
    private void getPayDataFromService()
    {
        // Checked before the wait dialog is shown, so a missing slot never leaves the dialog open.
        if (mItem.isShowServiceTime && mSelectedServiceTime == null)
        {
            // 未选择服务时间
            ToastUtils.show(R.string.toast_mall_checkout_service_time_not_choose);
            return;
        }
        
        // 下单
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (mType == Type.Cart)
        {
            params.put("type", "cart");
            params.put("cartIdList", mItem.goodsCartIds);
        }
        else
        {
            // One-click orders are sent from the first goods line only, which requires goodsItems
            // to be non-empty; otherwise get(0) throws.
            params.put("goodsId", "" + mItem.goodsItems.get(0).goodsId);
            params.put("attributeId", "" + mItem.goodsItems.get(0).attributeId);
            params.put("goodsNum", "" + mItem.goodsItems.get(0).goodsCount);
        }
        params.put("storeId", "" + mItem.storeId);
        params.put("addressId", "" + mItem.addressId);
        params.put("message", etCustomerMsg.getText().toString());
        // A card or coupon that was never chosen is sent as 0.
        params.put("userCardId", String.valueOf(mCard == null ? 0 : mCard.id));
        params.put("userCouponId", String.valueOf(mCoupon == null ? 0 : mCoupon.id));
        
        // 增值服务时间
        if (mItem.isShowServiceTime)
        {
            // Times are held in milliseconds and sent in seconds, so 1700000000000 becomes
            // 1700000000. The early check guarantees a selected slot whenever this branch runs.
            params.put("serviceStartTime", String.valueOf(mSelectedServiceTime.startTime / 1000L));
            params.put("serviceEndTime", String.valueOf(mSelectedServiceTime.endTime / 1000L));
        }
        
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/buy/stepTwo", params,
                new VolleyUtils.OnResponseListener()
                {
                    @Override
                    public void onSuccess(String response)
                    {
                        dialogWait.dismiss();
                        try
                        {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            // cn 0 marks success. Any other value shows the server's message and
                            // keeps the screen open for another try.
                            if (base.cn == 0)
                            {
                                ItemPay item = ItemPay.parser(base.data, mItem.storeId);
                                ActivityMallPay.redirectToActivity(mActivity, item);
                                finish();
                            }
                            else
                            {
                                ToastUtils.show(base.message);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_mall_address_detail_save_fail);
                        }
                    }

                    @Override
                    public void onError(VolleyError error)
                    {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_mall_address_detail_save_fail);
                    }
                });
    }

    /**
     * Re-runs stepOne with the new address id written into the stored parameter map. That map is
     * the same object as mItem.stepOneParams and is handed on to the new item, so every change,
     * including card and coupon ids, carries over to later requests.
     */
    private void getCheckoutDataFromService(int addressId)
    {
        // 按新地址重新获取结算数据
        dialogWait.show();
        final HashMap<String, String> params = mItem.stepOneParams;
        params.put("addressId", String.valueOf(addressId));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/buy/stepOne", params,
                new VolleyUtils.OnResponseListener()
                {
                    @Override
                    public void onSuccess(String response)
                    {
                        try
                        {
                            dialogWait.dismiss();
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0)
                            {
                                ItemCheckout item = ItemCheckout.parser(base.data, mItem.storeId);
                                // Carries the accumulated parameters forward so the next address,
                                // card or coupon request starts from them.
                                item.stepOneParams = params;
                                item.type = mType;
                                // Replacing mItem leaves mCard, mCoupon and the chosen service
                                // time alone, because they live in their own fields; bindData then
                                // redraws them against the new flags.
                                mItem = item;
                                bindData();
                            }
                            else
                            {
                                ToastUtils.show(base.message);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_mall_network_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError e)
                    {
                        dialogWait.dismiss();
                        e.printStackTrace();
                        ToastUtils.show(R.string.toast_mall_network_error);
                    }
                });
    }
    
    /**
     * Same stepOne round trip as the address refresh, but it writes the current card and coupon
     * ids into the shared map, using 0 for whichever is unset.
     */
    private void getCheckoutDataFromServiceByCardOrCoupon()
    {
        // 按所选卡券重新获取结算数据
        dialogWait.show();
        final HashMap<String, String> params = mItem.stepOneParams;
        params.put("userCardId", String.valueOf(mCard == null ? 0 : mCard.id));
        params.put("userCouponId", String.valueOf(mCoupon == null ? 0 : mCoupon.id));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/buy/stepOne", params,
                new VolleyUtils.OnResponseListener()
                {
                    @Override
                    public void onSuccess(String response)
                    {
                        try
                        {
                            dialogWait.dismiss();
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0)
                            {
                                ItemCheckout item = ItemCheckout.parser(base.data, mItem.storeId);
                                item.stepOneParams = params;
                                item.type = mType;
                                mItem = item;
                                bindData();
                            }
                            else
                            {
                                ToastUtils.show(base.message);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_mall_network_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError e)
                    {
                        dialogWait.dismiss();
                        e.printStackTrace();
                        ToastUtils.show(R.string.toast_mall_network_error);
                    }
                });
    }

    /**
     * Picks the action by comparing view identity. Each chooser is started for a result that comes
     * back through onActivityResult with its matching request code.
     */
    @Override
    public void onClick(View v)
    {
        if (v == layBack)
        {
            finish();
        }
        else if (v == layAddress)
        {
            // The address list gets the current addressId. Its result only triggers a stepOne
            // refresh and never edits mItem directly.
            ActivityMallAddressList.redirectToActivityCheckout(mActivity, mItem.addressId, REQUEST_CODE_CHOOSE_ADDRESS);
        }
        else if (v == layServiceTime)
        {
            // The chooser receives the slots offered by the current item and the slot already
            // picked, which may be null.
            ActivityMallChooseServiceTime.redirectToActivityForResult(mActivity, mItem.serviceTimes,
                    mSelectedServiceTime, REQUEST_CODE_CHOOSE_SERVICE_TIME);
        }
        else if (v == layCard)
        {
            ActivityMallChooseCard.redirectToActivityForResult(mActivity, mItem, REQUEST_CODE_CHOOSE_CARD);
        }
        else if (v == layCoupon)
        {
            // The coupon chooser also receives the current coupon, while the card chooser gets
            // only the item.
            ActivityMallChooseCoupon.redirectToActivityForResult(mActivity, mItem, mCoupon,
                    REQUEST_CODE_CHOOSE_COUPON);
        }
        else if (v == tvPay)
        {
            // The pay button only submits. The service-time check happens inside
            // getPayDataFromService.
            getPayDataFromService();
        }
    }

    /**
     * Where the checkout came from. It decides which goods fields the order request sends and is
     * carried across every refresh.
     */
    public enum Type
    {
        Cart, // 来自购物车
        OneClickBuy; // 来自一键下单
    }
}
