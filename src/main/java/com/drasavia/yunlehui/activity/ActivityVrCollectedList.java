/*
 * Shows a merchant's collected VR list by hosting a FragmentVrList in a content container, with a
 * back control that finishes the screen. The merchant and merchant-service IDs travel in as intent
 * extras. onCreate reads them, wires the back view, then adds the fragment.
 */
package com.drasavia.yunlehui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.fragment.FragmentVrList;

public class ActivityVrCollectedList extends BaseActivity implements View.OnClickListener {

	private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
	private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";
	private View layBack;
	private int mMerchantId, mMerchantServiceId;

	/**
	 * NEW_TASK lets callers start this screen from a non-Activity context such as an application
	 * context.
	 */
	public static void redirectToActivity(Context context, int merchantId, int merchantServiceId) {
		Intent intent = new Intent(context, ActivityVrCollectedList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_MERCHANT_ID, merchantId);
		intent.putExtra(INTENT_MERCHANT_SERVICE_ID, merchantServiceId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vr_collected_list);
		// Must run before bindData, which builds the fragment from these IDs.
		initVariable();
		initView();
		bindData();
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		layBack.setOnClickListener(this);
	}

	private void initVariable() {
		// A missing extra yields 0 for either ID.
		mMerchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
		mMerchantServiceId = getIntent().getIntExtra(INTENT_MERCHANT_SERVICE_ID, 0);
	}

	private void bindData() {
		// After recreation the fragment manager restores the earlier fragment, so adding another
		// would stack a duplicate.
		if (getSupportFragmentManager().findFragmentById(R.id.lay_vr_collected_list_content) != null) {
			return;
		}
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.lay_vr_collected_list_content,
						FragmentVrList.getFragmentCollected(mMerchantId, mMerchantServiceId)).commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		}
	}

}
