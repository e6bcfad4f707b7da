/*
 * Shows a form for creating or editing a shipping address and saves it to the server. The
 * launching method picks one of three modes: plain create, edit of a passed ItemAddress, or create
 * during checkout with a passed ItemCheckout. Tapping the area field runs the province, city and
 * area chooser, whose result fills the region of mItemAddress. Saving checks that every text field
 * is filled, posts the form, and on success closes the screen; in checkout mode it first reopens
 * checkout with the new address. mItemAddress is the shared state that the chooser, the default
 * toggle and the save request all read or write.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.entity.ItemAddress;
import com.drasavia.yunlehui.mall.entity.ItemAddressArea;
import com.drasavia.yunlehui.mall.entity.ItemCheckout;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityMallAddressDetail extends BaseActivity implements
		View.OnClickListener {

	enum Type {
		/**
		 * Edit sends the existing addressId so the same endpoint updates rather than creates.
		 * CreateForCheckout also passes the saved address on to checkout.
		 */
		Create, CreateForCheckout, Edit,
	}

	// params
	private static final String INTENT_TYPE = "intent_type";
	private static final String INTENT_ITEM = "intent_item";

	// consts
	private final int REQUEST_CODE_CHOOSE_ADDRESS = 1001;

	// variables
	private Type mType;
	private ItemAddress mItemAddress;
	/**
	 * Set only in CreateForCheckout mode. Its type field, fixed by the launching method, decides
	 * which checkout screen is reopened after saving.
	 */
	private ItemCheckout mItemCheckout;
	private Activity mActivity;
	private Dialog dialogWait;
	private RequestQueue mQueue;

	// views
	private View layBack;
	private View laySave;
	private View laySetDefault;
	private TextView tvTitle;
	private EditText etName;
	private EditText etNumber;
	private EditText etArea;
	private EditText etDetail;
	private ImageView ivDefault;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets each redirect method start the screen from a Context that is not
	 * an Activity.
	 */
	public static void redirectToActivityCreate(Context context) {
		Intent intent = new Intent(context, ActivityMallAddressDetail.class);
		intent.putExtra(INTENT_TYPE, Type.Create);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);

	}

	public static void redirectToActivityEdit(Context context,
			ItemAddress item) {
		Intent intent = new Intent(context, ActivityMallAddressDetail.class);
		intent.putExtra(INTENT_TYPE, Type.Edit);
		intent.putExtra(INTENT_ITEM, item);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** this activity is used to create a address from checkout */
	public static void redirectToActivityCreateForCheckoutFromCart(
			Context context, ItemCheckout item) {
		Intent intent = new Intent(context, ActivityMallAddressDetail.class);
		intent.putExtra(INTENT_TYPE, Type.CreateForCheckout);
		// Marks the passed item before it is serialized into the Intent, so the save step later
		// reopens checkout in cart mode.
		item.type = ActivityMallCheckout.Type.Cart;
		intent.putExtra(INTENT_ITEM, item);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	/** this activity is used to create a address from checkout */
	public static void redirectToActivityCreateForCheckoutFromOneClick(
			Context context, ItemCheckout item) {
		Intent intent = new Intent(context, ActivityMallAddressDetail.class);
		intent.putExtra(INTENT_TYPE, Type.CreateForCheckout);
		item.type = ActivityMallCheckout.Type.OneClickBuy;
		intent.putExtra(INTENT_ITEM, item);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK
				&& requestCode == REQUEST_CODE_CHOOSE_ADDRESS) {
			// All three levels come from one Intent, because the chooser adds each level's item as
			// the result passes back up.
			mItemAddress.province = (ItemAddressArea) data
					.getSerializableExtra(ActivityMallAddressChoose.INTENT_PROVINCE);
			mItemAddress.city = (ItemAddressArea) data
					.getSerializableExtra(ActivityMallAddressChoose.INTENT_CITY);
			mItemAddress.area = (ItemAddressArea) data
					.getSerializableExtra(ActivityMallAddressChoose.INTENT_AREA);
			// The area field shows the string form of each level joined by spaces. The text itself
			// is only used by the empty check; the saved ids come from mItemAddress.
			etArea.setText(mItemAddress.province + " " + mItemAddress.city
					+ " " + mItemAddress.area);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_address_detail);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);

		mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
		if (mType == Type.Edit) {
			mItemAddress = (ItemAddress) getIntent().getSerializableExtra(
					INTENT_ITEM);
		} else if (mType == Type.CreateForCheckout) {
			mItemCheckout = (ItemCheckout) getIntent().getSerializableExtra(
					INTENT_ITEM);
			// Both create modes start from an empty ItemAddress that the form and the chooser fill
			// in.
			mItemAddress = new ItemAddress();
		} else if (mType == Type.Create) {
			mItemAddress = new ItemAddress();
		}
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		laySave = findViewById(R.id.tv_title_save);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etName = (EditText) findViewById(R.id.et_mall_address_detail_name);
		etNumber = (EditText) findViewById(R.id.et_mall_address_detail_number);
		etArea = (EditText) findViewById(R.id.et_mall_address_detail_area);
		etDetail = (EditText) findViewById(R.id.et_mall_address_detail_address);
		laySetDefault = findViewById(R.id.lay_mall_address_detail_set_default);
		ivDefault = (ImageView) findViewById(R.id.iv_mall_address_detail_set_default);

		// Built once and reused: shown when saving starts and dismissed in both network callbacks.
		dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		laySave.setOnClickListener(this);
		etArea.setOnClickListener(this);
		laySetDefault.setOnClickListener(this);
	}

	private void bindData() {
		if (mType == Type.Create || mType == Type.CreateForCheckout) {
			tvTitle.setText(R.string.txt_mall_address_detail_title_create);

		} else if (mType == Type.Edit) {
			tvTitle.setText(R.string.txt_mall_address_detail_title_edit);
			etName.setText(mItemAddress.name);
			etNumber.setText(mItemAddress.phone);
			// Edit mode pre-fills every field from the passed address, including the default mark.
			etArea.setText(mItemAddress.province + " " + mItemAddress.city
					+ " " + mItemAddress.area);
			etDetail.setText(mItemAddress.detail);
			ivDefault
					.setImageResource(mItemAddress.isDefault ? R.drawable.ic_mall_cart_item_checked
							: R.drawable.ic_mall_cart_item_not_checked);
		}
	}

	private void saveAddressToService() {
		dialogWait.show();

		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// Without addressId the request is sent as a new address.
		if (mType == Type.Edit) {
			params.put("addressId", "" + mItemAddress.id);
		}
		// Region ids come from the chooser result or the edited address, not from the area text.
		params.put("proviceId", "" + mItemAddress.province.id);
		params.put("cityId", "" + mItemAddress.city.id);
		params.put("countyId", "" + mItemAddress.area.id);
		params.put("detail", etDetail.getText().toString());
		params.put("userName", etName.getText().toString());
		params.put("phone", etNumber.getText().toString());
		params.put("isDefault", mItemAddress.isDefault ? "1" : "0");

		VolleyUtils.post(mQueue, Constants.URL_ROOT
				+ "/app/shop/address/addEdit", params,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						dialogWait.dismiss();
						try {
							ItemResponseBase base = ItemResponseBase
									.parserBaseResponse(response);
							if (base.cn == 0) {
								// when created from checkout, go back to checkout with the new address
								if (mType == Type.CreateForCheckout) {
									// The address is re-read from the response so that checkout
									// receives the server's id for the newly created address.
									mItemAddress = ItemAddress.parserSingle(base.data
											.getJSONObject("address"));
									mItemCheckout.userName = mItemAddress.name;
									mItemCheckout.userPhone = mItemAddress.phone;
									mItemCheckout.address = mItemAddress.province
											+ " "
											+ mItemAddress.city
											+ " "
											+ mItemAddress.area
											+ " "
											+ mItemAddress.detail;
									mItemCheckout.addressId = mItemAddress.id;
									mItemCheckout.isDefault =  mItemAddress.isDefault ;
									// Any type other than Cart, such as OneClickBuy, reopens
									// checkout in one-click mode.
									if (mItemCheckout.type == ActivityMallCheckout.Type.Cart ) {
										//结算购物车 扫描创建订单
										ActivityMallCheckout.redirectToActivityCart(
												mActivity, mItemCheckout);
									} else {
										//一键购买 创建新订单
										ActivityMallCheckout.redirectToActivityOneClick(
												mActivity, mItemCheckout);
									}

								}
								// Reached in every mode after a successful save; in checkout mode
								// the checkout screen has already been started by this point.
								ToastUtils
										.show(R.string.toast_mall_address_detail_save_success);
								finish();
							} else {
								// A non-zero cn shows the server's message and keeps the form open
								// for another try.
								ToastUtils.show(base.message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils
									.show(R.string.toast_mall_address_detail_save_fail);
						}
					}

					@Override
					public void onError(VolleyError error) {
						dialogWait.dismiss();
						ToastUtils
								.show(R.string.toast_mall_address_detail_save_fail);
					}
				});
	}

	/**
	 * Checks the fields in the order name, phone, area, detail and reports only the first empty
	 * one; only emptiness is tested, not the phone number's format.
	 */
	private boolean checkTheFormat() {
		boolean result = false;
		if (etName.getText().toString().isEmpty()) {
			ToastUtils.show(R.string.toast_mall_address_detail_empty_name);
		} else if (etNumber.getText().toString().isEmpty()) {
			ToastUtils.show(R.string.toast_mall_address_detail_empty_number);
		} else if (etArea.getText().toString().isEmpty()) {
			ToastUtils.show(R.string.toast_mall_address_detail_empty_area);
		} else if (etDetail.getText().toString().isEmpty()) {
			ToastUtils.show(R.string.toast_mall_address_detail_empty_detail);
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == laySave) {
			// The request is sent only when every field is non-empty.
			if (checkTheFormat()) {
				saveAddressToService();
			}
		} else if (v == etArea) {
			ActivityMallAddressChoose.redirectToActivityProvince(mActivity,REQUEST_CODE_CHOOSE_ADDRESS);
		} else if(v == laySetDefault) {
			// Flips the flag on mItemAddress and the icon together, so the value sent as 1 or 0 on
			// save matches what is shown.
			mItemAddress.isDefault = !mItemAddress.isDefault;
			ivDefault.setImageResource(mItemAddress.isDefault ? R.drawable.ic_mall_cart_item_checked
					: R.drawable.ic_mall_cart_item_not_checked);
		}
	}

}
