/*
 * Shows one service order's details and lets the viewer act on it, with the screen's behaviour
 * split by whether a customer (User) or a staff member (Staff) opened it. The screen can start
 * from an order passed in the intent or from only its id; either way it then fetches the order
 * from the server. Replies come back through mHandler, which replaces mItem and redraws the
 * header, status and form rows. Confirming an order, and results returned from the finish and
 * comment screens, update mItem locally and call refreshStatus instead of refetching. mType picks
 * the endpoint, the visible buttons and whose phone number is dialled.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemOrderRow;
import com.drasavia.yunlehui.entity.ItemOrdered;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.OrderStatusView;
import com.drasavia.yunlehui.widget.FlowLayout;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityOrderedDetail extends BaseActivity implements View.OnClickListener, DialogInterface.OnDismissListener {

    private static final String INTENT_ORDERED_ID = "intent_ordered_id";
    private static final String INTENT_TYPE = "intent_type";
    private static final String INTENT_ITEM = "intent_item";

    private View layBack, btnCall, btnConfirm, btnFinish, btnComment;
    private ImageView ivOrder, ivStaff;
    private TextView tvOrder, tvStaff;
    private OrderStatusView layStatus;
    private LinearLayout layRows;
    private View layButton;

    private Dialog dialogWait;

    /**
     * Request codes passed to the finish and comment screens; onActivityResult matches on them to
     * know which local update to apply.
     */
    private final int REQUEST_CODE_FINISH_ORDER = 10;
    private final int REQUEST_CODE_COMMENT_ORDER = 11;

    /**
     * Current order shown on screen; it starts as the intent's copy (or null) and is replaced by
     * each successful server fetch.
     */
    private ItemOrdered mItem;
    private View.OnClickListener mOnImageClick;
    private int mOrderedId;
    private Activity mActivity;
    private RequestQueue mQueue;
    private Type mType;

    public enum Type {
        User, Staff
    }

    /**
     * Opens the screen with an order already loaded, so it can draw at once before the server
     * reply. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
     */
    public static void redirectToActivity(Context context, ItemOrdered item, Type type) {
        Intent intent = new Intent(context, ActivityOrderedDetail.class);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_TYPE, type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with only an order id; nothing is drawn until the server reply arrives.
     */
    public static void redirectToActivity(Context context, int orderedId, Type type) {
        Intent intent = new Intent(context, ActivityOrderedDetail.class);
        intent.putExtra(INTENT_ORDERED_ID, orderedId);
        intent.putExtra(INTENT_TYPE, type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply counts; a cancelled finish or comment screen leaves mItem
        // unchanged. Times are set from the device clock rather than from the server.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_FINISH_ORDER:
                    mItem.finishTime = System.currentTimeMillis();
                    mItem.status = ItemOrdered.Status.finished;
                    refreshStatus();
                    break;
                case REQUEST_CODE_COMMENT_ORDER:
                    mItem.commentTime = System.currentTimeMillis();
                    refreshStatus();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordered_detail);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mOnImageClick = new OnImageClickListener();
        mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
        // An id of 0 means the id-only entry point was not used, so the order must come from the
        // INTENT_ITEM extra and its id is taken from that.
        mOrderedId = getIntent().getIntExtra(INTENT_ORDERED_ID, 0);
        if (mOrderedId == 0) {
            mItem = (ItemOrdered) getIntent().getSerializableExtra(INTENT_ITEM);
            if (mItem == null) {
                finish();
            } else {
                mOrderedId = mItem.id;
            }
        }
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        ivOrder = (ImageView) findViewById(R.id.iv_ordered_detail);
        tvOrder = (TextView) findViewById(R.id.tv_ordered_detail_title);
        tvStaff = (TextView) findViewById(R.id.tv_ordered_detail_staff);
        ivStaff = (ImageView) findViewById(R.id.iv_ordered_detail_staff);
        layStatus = (OrderStatusView) findViewById(R.id.lay_ordered_detail_status);
        layRows = (LinearLayout) findViewById(R.id.lay_ordered_detail_rows);

        layButton = findViewById(R.id.lay_ordered_detail_button);
        btnCall = findViewById(R.id.tv_ordered_detail_call);
        btnConfirm = findViewById(R.id.tv_ordered_detail_confirm);
        btnFinish = findViewById(R.id.tv_ordered_detail_finish);
        btnComment = findViewById(R.id.tv_ordered_detail_comment);
        // The wait dialog gets this Activity as its dismiss listener, so dismissing it runs
        // onDismiss and cancels tagged requests.
        dialogWait = DialogUtils.createProgressDialog(mActivity, this);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        btnCall.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnFinish.setOnClickListener(this);
        btnComment.setOnClickListener(this);
    }

    private void bindData() {
        // With an order from the intent the page is drawn at once; the server fetch below then
        // refreshes it.
        if (mItem != null) {
            ImageUtils.loadImage(mActivity, mItem.icon, ivOrder, R.drawable.default_pic);
            tvOrder.setText(mItem.name);
            refreshStatus();
            addRows();
        }

        getDataFromService();
    }

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // When mItem was passed in, a failed fetch leaves the intent's copy on screen without
            // a toast; the error is shown only when there is nothing to display.
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    dialogWait.dismiss();
                    ImageUtils.loadImage(mActivity, mItem.icon, ivOrder, R.drawable.default_pic);
                    tvOrder.setText(mItem.name);
                    refreshStatus();
                    addRows();
                    break;
                case MSG_GET_DATA_FAIL:
                    if (mItem == null) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_ordered_detail_get_data_fail);
                    }
                    break;
            }
        }
    };
    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL = 1002;
    private final String VOLLEY_TAG_COMMIT = "tag_commit";

    /**
     * Staff and users read the same order through different endpoints, both keyed by formRecordId.
     * A reply counts as success only when it parses and its cn field is 0; any other cn value or a
     * JSONException falls through to MSG_GET_DATA_FAIL.
     */
    private void getDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("formRecordId", "" + mOrderedId);
        String url = Constants.URL_ROOT + (mType == Type.Staff ?
                "/app/user/formrecord/staff-get-order-detailed" :
                "/app/merchant/service/form/get-order-one");
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        // mItem is replaced before the message is sent, so the handler draws the
                        // freshly parsed order.
                        mItem = ItemOrdered.parserItem(base.data.getJSONObject("formRecord"));
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    /**
     * Maps the order status to the status view and to which action buttons are shown. For a User,
     * the button bar is hidden while committed, shown once confirmed, and the comment button stays
     * visible after finishing only while commentTime is 0. For Staff, committed shows call and
     * confirm, confirmed swaps confirm for finish, and finished hides finish. Visibility is only
     * changed, never reset, so each call builds on the state left by earlier calls.
     */
    private void refreshStatus() {
        if (mItem.status == ItemOrdered.Status.committed) {
            layStatus.setStatus(OrderStatusView.Status.committed, mItem.commitTime, mItem.confirmTime,
                    mItem.finishTime);
            if (mType == Type.User) {
                layButton.setVisibility(View.GONE);
            } else {
                btnCall.setVisibility(View.VISIBLE);
                btnConfirm.setVisibility(View.VISIBLE);
            }
        } else if (mItem.status == ItemOrdered.Status.confirmed) {
            layStatus.setStatus(OrderStatusView.Status.confirmed, mItem.commitTime, mItem.confirmTime,
                    mItem.finishTime);
            if (mType == Type.User) {
                layButton.setVisibility(View.VISIBLE);
            } else {
                btnConfirm.setVisibility(View.GONE);
                btnFinish.setVisibility(View.VISIBLE);
            }
        } else if (mItem.status == ItemOrdered.Status.finished) {
            layStatus.setStatus(OrderStatusView.Status.finished, mItem.commitTime, mItem.confirmTime,
                    mItem.finishTime);
            if (mType == Type.User) {
                if (mItem.commentTime == 0) {
                    btnComment.setVisibility(View.VISIBLE);
                } else {
                    btnComment.setVisibility(View.GONE);
                }
            } else {
                btnFinish.setVisibility(View.GONE);
            }
        }

        // A staffId of 0 means no staff member is assigned, so both staff views are hidden.
        if (mItem.staff.staffId == 0) {
            tvStaff.setVisibility(View.GONE);
            ivStaff.setVisibility(View.GONE);
        } else {
            tvStaff.setText(mItem.staff.realName);
            ImageUtils.loadImage(mActivity, mItem.staff.avatar, ivStaff, R.drawable.default_pic);
        }
    }

    /**
     * Rebuilds the form rows from scratch, so calling it again after a refetch does not duplicate
     * rows. Rows of any type other than the six handled here are skipped.
     */
    private void addRows() {
        layRows.removeAllViews();
        for (int i = 0; i < mItem.rows.size(); i++) {
            ItemOrderRow row = mItem.rows.get(i);
            if (row.type == ItemOrderRow.Type.Text || row.type == ItemOrderRow.Type.TextArea
                    || row.type == ItemOrderRow.Type.Radio || row.type == ItemOrderRow.Type.Check) {
                addText(row);
            } else if (row.type == ItemOrderRow.Type.Image || row.type == ItemOrderRow.Type.Images) {
                addImages(row);
            }
        }
    }

    /**
     * Text and TextArea rows show defaultValue directly; Radio and Check rows show the text built
     * by parserOptions. If parsing throws, content stays empty and the row is left out, as is any
     * row with empty content.
     */
    private void addText(ItemOrderRow row) {
        String content = "";
        if (row.type == ItemOrderRow.Type.Text || row.type == ItemOrderRow.Type.TextArea) {
            content = row.defaultValue;
        } else {
            try {
                content = ItemOrderRow.parserOptions(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(content)) {
            View view = View.inflate(mActivity, R.layout.item_ordered_detail_text, null);
            ((TextView) view.findViewById(R.id.tv_ordered_detail_item_title)).setText(row.title);
            ((TextView) view.findViewById(R.id.tv_ordered_detail_item_content)).setText(content);
            View divide = view.findViewById(R.id.lay_ordered_detail_item_divide);
            // The divider is hidden for the row whose index is 0, so no line appears above the
            // first form row.
            if (row.index == 0) {
                divide.setVisibility(View.GONE);
            } else {
                divide.setVisibility(View.VISIBLE);
            }

            layRows.addView(view);
        }
    }

    /**
     * Sends the staff's acceptance of the order. The confirm button is disabled while the request
     * runs, so it cannot be sent twice, and it is re-enabled on every outcome.
     */
    private void confirm() {
        dialogWait.show();
        btnConfirm.setEnabled(false);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("formRecordId", "" + mItem.id);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/formrecord/staff-orders", params,
                new VolleyUtils.OnResponseListener() {

                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        btnConfirm.setEnabled(true);
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0) {
                                ToastUtils.show(R.string.toast_serve_order_confirm_success);
                                // Logs the accept event with the order details and the commit time
                                // formatted as a date string.
                                YLHZhugeStatisticalTools.setReceiveOrderEvent(mActivity, mItem.icon, mItem.name,
                                        mItem.staff.realName, mItem.staff.staffId, mItem.name, TimeUtils
                                                .getStringByFormat(mItem.commitTime, "yyyy年MM月dd日 HH:mm"), mItem.id,
                                        "提交人:" + mItem.user.realName);
                                // On success the order is moved to confirmed locally, and
                                // refreshStatus swaps the confirm button for the finish button.
                                mItem.status = ItemOrdered.Status.confirmed;
                                mItem.confirmTime = System.currentTimeMillis();
                                refreshStatus();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ToastUtils.show(R.string.toast_serve_order_confirm_fail);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        btnConfirm.setEnabled(true);
                        ToastUtils.show(R.string.toast_serve_order_confirm_fail);
                    }
                }, VOLLEY_TAG_COMMIT);
    }

    /**
     * defaultValue holds a JSON array of image URLs; an empty array adds nothing, and invalid JSON
     * is logged and the row skipped.
     */
    private void addImages(ItemOrderRow row) {
        try {
            JSONArray array = new JSONArray(row.defaultValue);
            if (array.length() != 0) {
                View view = View.inflate(mActivity, R.layout.item_ordered_detail_images, null);
                ((TextView) view.findViewById(R.id.tv_ordered_detail_item_title)).setText(row.title);
                FlowLayout layImages = (FlowLayout) view.findViewById(R.id.lay_ordered_detail_item_images);
                View divide = view.findViewById(R.id.lay_ordered_detail_item_divide);

                int imageMargin = ScreenUtils.dip2px(mActivity, 10);
                // Four thumbnails fit a row: if 50dp comes to 150px on a 1080px-wide screen, each
                // side is (1080 - 150) / 4 = 232px.
                int imageLength = (ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 50)) / 4;
                for (int i = 0; i < array.length(); i++) {
                    ImageView iv = new ImageView(mActivity);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    layImages.addView(iv);
                    FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) iv.getLayoutParams();
                    lp.height = imageLength;
                    lp.width = imageLength;
                    // Columns 0 to 2 (i % 4 < 3) get a right gap and column 3 gets none; images
                    // from the fifth on (i > 3) start a new row and get a top gap. For i = 5: top
                    // gap, right gap, second row, second column.
                    lp.setMargins(0, i > 3 ? imageMargin : 0, i % 4 < 3 ? imageMargin : 0, 0);
                    ImageUtils.loadImage(mActivity, ImageUtils.formatImageUrl(array.getString(i), 100), iv,
                            R.drawable.default_pic);
                    // tag format: "<row index>&<image index>"
                    iv.setTag(row.index + "&" + i);
                    iv.setOnClickListener(mOnImageClick);
                }

                if (row.index == 0) {
                    divide.setVisibility(View.GONE);
                } else {
                    divide.setVisibility(View.VISIBLE);
                }

                layRows.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == btnCall) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in. Staff dial the order's
            // user, and users dial the assigned staff member.
            intent.setData(Uri.parse("tel:" + (mType == Type.Staff ? mItem.user.phone : mItem.staff.phone)));
            mActivity.startActivity(intent);
        } else if (v == btnConfirm) {
            confirm();
        } else if (v == btnFinish) {
            // Both screens are started for a result, and their RESULT_OK replies are handled in
            // onActivityResult.
            ActivityServeOrderFinish.redirectToActivity(mActivity, mItem.id, REQUEST_CODE_FINISH_ORDER);
        } else if (v == btnComment) {
            ActivityOrderedComment.redirectToActivity(mActivity, mItem.id, REQUEST_CODE_COMMENT_ORDER);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only requests tagged VOLLEY_TAG_COMMIT (the confirm call) are cancelled; the detail
        // fetch has no tag and keeps running.
        mQueue.cancelAll(VOLLEY_TAG_COMMIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue created in initVariable once the screen is destroyed.
        if (mQueue != null) {
            mQueue.stop();
        }
    }

    /**
     * Opens the image viewer on the tapped thumbnail, reading the row position and image index
     * from the tag set in addImages. The images are parsed again from the row each time; a parse
     * failure is logged and nothing opens.
     */
    class OnImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                String info = (String) v.getTag();
                int position = Integer.parseInt(info.split("&")[0]);
                int index = Integer.parseInt(info.split("&")[1]);

                ActivityImageViewer.redirectToActivity(mActivity, ItemOrderRow.parserImages(mItem.rows
                        .get(position)), index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
