/*
 * Runs the checkout screen for either a normal mall order or a price-difference top-up, chosen by
 * a Type extra that one of the two static entry points puts in the intent. The card path asks the
 * server whether a payment password exists, collects six digits in a custom dialog and posts their
 * MD5 hash. The WeChat and Alipay paths post for charge data and hand it to Pingpp.createPayment,
 * whose result returns in onActivityResult. Handled outcomes open ActivityMallPayResult as success
 * or failure and finish this screen. mType decides whether mItem or mItemOrder, mAmount and
 * mReason are filled and read, and the wait dialog brackets each server call.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.entity.ItemOrder;
import com.drasavia.yunlehui.mall.entity.ItemPay;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.StringUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.pingplusplus.android.Pingpp;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 商城--订单支付页面
 */
public class ActivityMallPay extends BaseActivity implements View.OnClickListener, DialogInterface.OnDismissListener, TextWatcher
{
    // region Variables Of Class
    private enum Type {Order, PriceDifference}

    /**
     * Extra keys shared by both entry points; INTENT_ITEM carries an ItemPay for Order and an
     * ItemOrder for PriceDifference, so the reader must cast by the INTENT_TYPE value.
     */
    private static String INTENT_TYPE = "intent_type";
    private static String INTENT_ITEM = "intent_item";
    private static String INTENT_AMOUNT = "intent_amount";
    private static String INTENT_REASON = "intent_reason";

    /**
     * Only the WeChat/Alipay charge request carries this tag, so onDismiss cancels just that one;
     * the password check and card payment requests are posted untagged.
     */
    private final String VOLLEY_TAG_GET_PAY_DATA = "volley_tag_get_pay_data";
    /**
     * Request code whose results are read as a plain success on RESULT_OK and a failure on
     * RESULT_CANCELED, with no pay_result extra.
     */
    private static final int REQUEST_CODE_PAYMENT_CARD = 1002;

    /**
     * Same object as this; kept so the anonymous listeners can pass a Context to redirects and
     * utilities.
     */
    private Activity mActivity;
    private RequestQueue mQueue;

    /**
     * mItem is set only for Order; mItemOrder, mAmount and mReason only for PriceDifference, so
     * the unused group stays null or zero.
     */
    private ItemPay mItem;
    private ItemOrder mItemOrder;
    private Type mType;
    private double mAmount;
    private String mReason;

    // endregion

    // region Variables Of View
    private View layBack, layCardPay, layWechat, layAlipay, layCharts;
    private TextView tvOrderName, tvOrderPrice;
    private Dialog dialogWait, dialogPassword, dialogQuit;

    /**
     * Views of the password dialog stay null until showPasswordDialog builds it for the first
     * time.
     */
    private View layDPClose;
    private TextView tvDPAmount;
    private ImageView[] ivDPChars; // 六个密码字符
    private EditText etPassword;

    // endregion

    /**
     * 跳转入口1
     *
     * @param context 上下文
     * @param item    订单数据
     */
    public static void redirectToActivity(Context context, ItemPay item)
    {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen; the enum travels
        // as a Serializable extra.
        Intent intent = new Intent(context, ActivityMallPay.class);
        intent.putExtra(INTENT_TYPE, Type.Order);
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 跳转入口2
     *
     * @param context 上下文
     * @param item    订单数据
     * @param amount  补差价金额
     * @param reason  原因
     */
    public static void redirectToActivityPriceDifference(Context context, ItemOrder item, double amount, String reason)
    {
        // Unlike the order entry, this one also passes the top-up amount and the reason, which are
        // later sent to the server as amount and remark.
        Intent intent = new Intent(context, ActivityMallPay.class);
        intent.putExtra(INTENT_TYPE, Type.PriceDifference);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_AMOUNT, amount);
        intent.putExtra(INTENT_REASON, reason);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // region Override Function
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        //支付页面返回处理
        dialogWait.dismiss();
        // Ping++ reports every outcome, cancellation included, as RESULT_OK with a pay_result
        // string, so RESULT_CANCELED is handled only for the card request code.
        switch (resultCode)
        {
            case RESULT_OK:
                /**
                 * 成功返回值：
                 * resultCode=RESULT_OK
                 * String result = data.getExtras().getString("pay_result");
                 * 返回成功    success
                 * 返回失败    fail
                 * 返回取消    cancel
                 * 未知结果    invalid(或者其它错误字符串)
                 */
                if (requestCode == Pingpp.REQUEST_CODE_PAYMENT)
                {
                    // A missing pay_result is treated the same as a failure.
                    String result = data.getExtras().getString("pay_result");
                    if (result == null)
                    {
                        if (mType == Type.Order)
                            ActivityMallPayResult.redirectToActivityFail(mActivity, mItem);
                        else if (mType == Type.PriceDifference)
                            ActivityMallPayResult.redirectToActivityFail(mActivity, mItemOrder, mAmount, mReason);
                        finish();
                    } else
                    {
                        // cancel, fail and invalid all lead to the failure screen; any other
                        // string matches no case, so the activity stays open with the wait dialog
                        // already closed.
                        switch (result)
                        {
                            case "success":
                                if (mType == Type.Order)
                                    ActivityMallPayResult.redirectToActivitySuccess(mActivity, mItem);
                                else if (mType == Type.PriceDifference)
                                    ActivityMallPayResult.redirectToActivitySuccess(mActivity, mItemOrder, mAmount, mReason);
                                finish();
                                break;
                            case "cancel":
                            case "fail":
                            case "invalid":
                                if (mType == Type.Order)
                                    ActivityMallPayResult.redirectToActivityFail(mActivity, mItem);
                                else if (mType == Type.PriceDifference)
                                    ActivityMallPayResult.redirectToActivityFail(mActivity, mItemOrder, mAmount, mReason);
                                finish();
                                break;
                        }
                    }
                }
                // 银行卡支付宝
                else if (requestCode == REQUEST_CODE_PAYMENT_CARD)
                {
                    // RESULT_OK from the card request is reported as success without further
                    // checks.
                    if (mType == Type.Order)
                        ActivityMallPayResult.redirectToActivitySuccess(mActivity, mItem);
                    else if (mType == Type.PriceDifference)
                        ActivityMallPayResult.redirectToActivitySuccess(mActivity, mItemOrder, mAmount, mReason);
                    finish();
                }
                break;
            case RESULT_CANCELED:
                // 银行卡支付宝
                if (requestCode == REQUEST_CODE_PAYMENT_CARD)
                {
                    if (mType == Type.Order)
                        ActivityMallPayResult.redirectToActivityFail(mActivity, mItem);
                    else if (mType == Type.PriceDifference)
                        ActivityMallPayResult.redirectToActivityFail(mActivity, mItemOrder, mAmount, mReason);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The order matters: initVariable fills mType and the order data that bindData reads, and
        // initView finds the views that initListener attaches to.
        setContentView(R.layout.activity_mall_pay);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy()
    {
        // Stopping the queue halts its dispatchers, so requests still queued are not sent once the
        // activity is gone.
        if (mQueue != null)
        {
            mQueue.stop();
        }
        super.onDestroy();
    }

    // endregion

    // region Internal Function

    private void initVariable()
    {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        // When no type extra is present mType is null, none of the order fields are filled, and
        // bindData sets no text.
        mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
        if (mType == Type.Order)
        {
            mItem = (ItemPay) getIntent().getSerializableExtra(INTENT_ITEM);
        } else if (mType == Type.PriceDifference)
        {
            mItemOrder = (ItemOrder) getIntent().getSerializableExtra(INTENT_ITEM);
            mAmount = getIntent().getDoubleExtra(INTENT_AMOUNT, 0);
            mReason = getIntent().getStringExtra(INTENT_REASON);
        }
    }

    private void initView()
    {

        layBack = findViewById(R.id.lay_title_back);

        tvOrderPrice = (TextView) findViewById(R.id.tv_mall_pay_order_price);
        tvOrderName = (TextView) findViewById(R.id.tv_mall_pay_order_name);

        layCardPay = findViewById(R.id.lay_mall_pay_card);
        layWechat = findViewById(R.id.lay_mall_pay_wechat);
        layAlipay = findViewById(R.id.lay_mall_pay_alipay);

        // region 初始化 Dialog
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, this);
        // onConfirm closes the screen without opening a result page; onCancel does nothing,
        // leaving the user on the payment page.
        dialogQuit = DialogUtils.createConfirmDialogWithTitle(mActivity, "退出支付", "确认要放弃付款吗？", "继续支付", "确认离开", new DialogUtils.OnDialogButtonClickListener()
        {
            @Override
            public void onConfirm()
            {
                finish();
            }

            @Override
            public void onCancel()
            {
            }
        });
        // endregion

    }

    private void initListener()
    {
        // Password dialog views get their listeners in showPasswordDialog, because they do not
        // exist yet here.
        layBack.setOnClickListener(this);
        layCardPay.setOnClickListener(this);
        layWechat.setOnClickListener(this);
        layAlipay.setOnClickListener(this);
    }

    private void bindData()
    {
        if (mType == Type.Order)
        {
            // The #.## pattern shows at most two decimals and drops trailing zeros, e.g. 12.0
            // shows as ￥12, 12.5 as ￥12.5 and 12.346 as ￥12.35.
            tvOrderPrice.setText(String.format("￥%s", new DecimalFormat("#.##").format(mItem.orderAmount)));
            tvOrderName.setText(mItem.orderName);
        } else if (mType == Type.PriceDifference)
        {
            tvOrderPrice.setText(String.format("￥%s", new DecimalFormat("#.##").format(mAmount)));
            // A top-up shows a fixed label instead of an order name.
            tvOrderName.setText("补差价");
        }
    }
    // endregion

    // region Support Function
    // 显示输入密码的对话框
    private void showPasswordDialog()
    {
        // The dialog is built once and reused; later calls only show it, so the amount text set
        // here is never refreshed.
        if (dialogPassword == null)
        {
            dialogPassword = new Dialog(this, R.style.CustomDialog);
            View view = View.inflate(mActivity, R.layout.dialog_mall_pay_password, null);
            dialogPassword.setContentView(view);

            layDPClose = view.findViewById(R.id.iv_mall_pay_password_dialog_close);
            tvDPAmount = (TextView) view.findViewById(R.id.tv_mall_pay_password_dialog_amount);
            layCharts = view.findViewById(R.id.lay_mall_pay_password_dialog_chars);
            // One image per password digit; afterTextChanged switches each between the filled and
            // empty look.
            ivDPChars = new ImageView[6];
            ivDPChars[0] = (ImageView) view.findViewById(R.id.iv_mall_pay_password_dialog_char0);
            ivDPChars[1] = (ImageView) view.findViewById(R.id.iv_mall_pay_password_dialog_char1);
            ivDPChars[2] = (ImageView) view.findViewById(R.id.iv_mall_pay_password_dialog_char2);
            ivDPChars[3] = (ImageView) view.findViewById(R.id.iv_mall_pay_password_dialog_char3);
            ivDPChars[4] = (ImageView) view.findViewById(R.id.iv_mall_pay_password_dialog_char4);
            ivDPChars[5] = (ImageView) view.findViewById(R.id.iv_mall_pay_password_dialog_char5);
            etPassword = (EditText) view.findViewById(R.id.et_mall_pay_password_dialog);

            if (mType == Type.Order)
            {
                tvDPAmount.setText(String.format("￥%s", new DecimalFormat("#.##").format(mItem.orderAmount)));
            } else if (mType == Type.PriceDifference)
            {
                tvDPAmount.setText(String.format("￥%s", new DecimalFormat("#.##").format(mAmount)));
            }

            // Tapping outside cannot close it; only the close view or a complete six-digit entry
            // does.
            dialogPassword.setCanceledOnTouchOutside(false);
            layDPClose.setOnClickListener(this);
            // This activity is the TextWatcher, so every edit redraws the six slots and the sixth
            // digit submits the payment.
            etPassword.addTextChangedListener(this);
            layCharts.setOnClickListener(this);
            // Clearing on every dismissal means the next opening starts empty; setText("") also
            // runs afterTextChanged, which resets all six slots to empty.
            dialogPassword.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    etPassword.setText("");
                }
            });
            // Clearing these window flags lets the hidden EditText take focus and receive keyboard
            // input, and the soft input mode asks for the keyboard to open with the dialog.
            dialogPassword.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialogPassword.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        }

        dialogPassword.show();

    }

    /* 从服务器获取支付数据并调起ping++支付
     * channel  wx: 微信
     *          alipay: 支付宝
     */
    private void getDataFromService(final String channel)
    {
        // The wait dialog stays up through the Ping++ screen and is closed by onActivityResult on
        // success, or here on failure.
        dialogWait.show();
        String url = "";
        // Both types send orderId and channel on top of the base parameters; a top-up also sends
        // amount and remark and uses the createDif endpoint.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (mType == Type.Order)
        {
            params.put("orderId", mItem.orderId + "");
            params.put("channel", channel);
            url = "/app/shop/pay/create";
        } else if (mType == Type.PriceDifference)
        {
            params.put("orderId", mItemOrder.orderId + "");
            params.put("channel", channel);
            // String.valueOf gives the raw double text, e.g. 5.0 becomes 5.0, not the #.## display
            // form.
            params.put("amount", String.valueOf(mAmount));
            params.put("remark", mReason);
            url = "/app/shop/pay/createDif";
        }

        VolleyUtils.post(mQueue, Constants.URL_ROOT + url, params, new VolleyUtils.OnResponseListener()
        {
            @Override
            public void onSuccess(String response)
            {
                try
                {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // cn of 0 means the server built a charge; its data object is passed to Ping++
                    // as a string, and the return skips the dismiss below so the wait dialog stays
                    // up.
                    if (base.cn == 0)
                    {
                        //调起ping++支付，等待框在支付返回后关闭
                        Pingpp.createPayment(ActivityMallPay.this, base.data.toString());
                        return;
                    } else
                    {
                        // Any other cn shows the server message and goes to the failure screen.
                        ToastUtils.show(base.message);
                        if (mType == Type.Order)
                            ActivityMallPayResult.redirectToActivityFail(mActivity, mItem);
                        else if (mType == Type.PriceDifference)
                            ActivityMallPayResult.redirectToActivityFail(mActivity, mItemOrder, mAmount, mReason);
                        finish();
                    }
                } catch (JSONException e)
                {
                    // A response that cannot be parsed only shows a toast, leaving the user on
                    // this page to try again.
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
                }
                dialogWait.dismiss();
            }

            @Override
            public void onError(VolleyError error)
            {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
            }
        }, VOLLEY_TAG_GET_PAY_DATA);

    }

    // 检测是否已设置过密码
    private void checkHasPassword()
    {
        dialogWait.show();
        // This check sends no parameters; the server's answer alone decides which dialog comes
        // next.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/pay/checkPassword", null, new VolleyUtils.OnResponseListener()
        {
            @Override
            public void onSuccess(String response)
            {
                dialogWait.dismiss();
                try
                {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0)
                    {
                        // isSet equal to 1 opens the password dialog; any other value prompts the
                        // user to set a password first.
                        if (JsonParserBase.getInt(base.data, "isSet") == 1)
                        {
                            showPasswordDialog();
                        } else
                        {
                            showSetPasswordDialog();
                        }
                    } else
                    {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
                }
            }

            @Override
            public void onError(VolleyError error)
            {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
            }
        });
    }

    // 弹出设置密码的对话框
    private void showSetPasswordDialog()
    {
        // Confirming opens phone validation to set a password and leaves this screen open;
        // cancelling counts as a failed payment and closes it.
        DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_mall_pay_dialog_set_password_title), getString(R.string.txt_mall_pay_dialog_set_password_content), new DialogUtils.OnDialogButtonClickListener()
        {
            @Override
            public void onConfirm()
            {
                ActivityMallSafeValidatePhone.redirectToActivity(mActivity);
            }

            @Override
            public void onCancel()
            {
                if (mType == Type.Order)
                    ActivityMallPayResult.redirectToActivityFail(mActivity, mItem);
                else if (mType == Type.PriceDifference)
                    ActivityMallPayResult.redirectToActivityFail(mActivity, mItemOrder, mAmount, mReason);
                finish();
            }
        }).show();
    }

    // 保存预付卡支付信息，获取成功或者失败
    private void commitPayInfoUsePrepaidCard(String password)
    {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

        // The six typed digits are sent only as their StringUtils.md5 hash, never as typed.
        params.put("password", StringUtils.md5(password));

        String url = null;
        if (mType == Type.Order)
        {
            params.put("orderId", mItem.orderId + "");
            url = "/app/shop/pay/recharge";
        } else if (mType == Type.PriceDifference)
        {
            params.put("orderId", mItemOrder.orderId + "");
            // As with the charge request, a top-up adds amount and remark and posts to the
            // rechargeDif endpoint.
            params.put("amount", String.valueOf(mAmount));
            params.put("remark", mReason);
            url = "/app/shop/pay/rechargeDif";
        }

        VolleyUtils.post(mQueue, Constants.URL_ROOT + url, params, new VolleyUtils.OnResponseListener()
        {
            @Override
            public void onSuccess(String response)
            {
                dialogWait.dismiss();
                try
                {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // cn 0 means the card payment succeeded; cn 3 means no password is set, which
                    // reopens the set-password prompt; any other code shows the message and goes
                    // to the failure screen.
                    if (base.cn == 0)
                    {
                        if (mType == Type.Order)
                            ActivityMallPayResult.redirectToActivitySuccess(mActivity, mItem);
                        else if (mType == Type.PriceDifference)
                            ActivityMallPayResult.redirectToActivitySuccess(mActivity, mItemOrder, mAmount, mReason);
                        finish();
                    } else if (base.cn == 3)
                    {
                        // 未设置支付密码
                        showSetPasswordDialog();
                    } else
                    {
                        ToastUtils.show(base.message);
                        if (mType == Type.Order)
                            ActivityMallPayResult.redirectToActivityFail(mActivity, mItem);
                        else if (mType == Type.PriceDifference)
                            ActivityMallPayResult.redirectToActivityFail(mActivity, mItemOrder, mAmount, mReason);
                        finish();
                    }
                } catch (JSONException e)
                {
                    // The wait dialog was already dismissed when the response arrived, so a parse
                    // error only adds a toast.
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
                }
            }

            @Override
            public void onError(VolleyError error)
            {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
            }
        });
    }

    // endregion

    // region Override Listener
    @Override
    public void onClick(View v)
    {
        // Views are matched by reference; the password dialog views are null until that dialog is
        // built, so those branches cannot match earlier. Tapping the digit slots toggles the soft
        // keyboard.
        if (v == layBack)
        {
            dialogQuit.show();
        } else if (v == layCardPay)
        {
            checkHasPassword();
        } else if (v == layWechat)
        {
            getDataFromService("wx");
        } else if (v == layAlipay)
        {
            getDataFromService("alipay");
        } else if (v == layDPClose)
        {
            // Dismissing also clears the field through the dialog's own dismiss listener, which
            // redraws the slots as empty.
            dialogPassword.dismiss();
            etPassword.setText("");
        } else if (v == layCharts)
        {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Only the tagged charge request is cancelled; any pending password check or card payment
        // request keeps running.
        mQueue.cancelAll(VOLLEY_TAG_GET_PAY_DATA);
    }

    @Override
    public void onBackPressed()
    {
        // Back never leaves directly; it toggles the quit dialog, and only that dialog's confirm
        // finishes the activity.
        if (!dialogQuit.isShowing())
        {
            dialogQuit.show();
        } else
        {
            dialogQuit.dismiss();
        }
    }

    // 监听密码输入
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // All six slots are redrawn on every change: those below the text length become 15dp
        // circles and the rest 18 by 2.5dp bars, e.g. two digits fill slots 0 and 1 and leave 2 to
        // 5 as bars.
        for (int i = 0; i < 6; i++)
        {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivDPChars[i].getLayoutParams();
            if (i < s.length())
            {
                ivDPChars[i].setImageResource(R.drawable.shape_mall_safe_password_hint_circle);
                lp.width = ScreenUtils.dip2px(mActivity, 15);
                lp.height = ScreenUtils.dip2px(mActivity, 15);
            } else
            {
                ivDPChars[i].setImageResource(R.drawable.shape_mall_safe_password_hint_empty);
                lp.width = ScreenUtils.dip2px(mActivity, 18);
                lp.height = ScreenUtils.dip2px(mActivity, 2.5f);
            }
            ivDPChars[i].setLayoutParams(lp);
        }

        // Submission fires only when the length is exactly six; the clear that follows runs this
        // method again with length 0, which resets the slots.
        if (s.length() == 6)
        {
            // The password string is taken here, before the dismissal and the setText call empty
            // the field.
            commitPayInfoUsePrepaidCard(s.toString());
            dialogPassword.dismiss();
            etPassword.setText("");
        }
    }

    // endregion
}
