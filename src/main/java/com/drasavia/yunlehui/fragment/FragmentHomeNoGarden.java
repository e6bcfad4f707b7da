/*
 * Shows a placeholder home page with a title, an image, an info text and a join button that opens
 * the garden chooser. onCreateView binds the views and registers a one-shot pre-draw listener.
 * Once the scroll view has a measured height, measureNoGardenInfoHeight sizes the outer info block
 * so the page fills the scroll view, or, if the content is taller, wraps the info with extra
 * space. setPageType swaps the title and info text and uses the views bound in onCreateView, so it
 * must be called after that.
 */
package com.drasavia.yunlehui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityChooseGarden;
import com.drasavia.yunlehui.utils.ScreenUtils;

public class FragmentHomeNoGarden extends Fragment implements View.OnClickListener {
	public static final int PAGE_SERVE = 0;
	public static final int PAGE_CIRCLE = 1;
	public static final int PAGE_EVENT = 2;

	private TextView tvTitle;
	private TextView tvInfo;

	private ScrollView svNoGarden;
	private View ivNoGarden;
	/**
	 * Measured height of the scroll view, stored in the pre-draw callback before the info block is
	 * sized.
	 */
	private int mHeightSv;

	private View layInfoOuter;
	private View layInfoInner;

	/**
	 * Limits the manual measurement to the first sizing pass.
	 */
	private boolean isFirstLoading = true;

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_no_garden, null);

		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvInfo = (TextView) view.findViewById(R.id.tv_home_no_garden_info);

		View btnJoin = view.findViewById(R.id.btn_home_no_garden_join);
		btnJoin.setOnClickListener(this);

		svNoGarden = (ScrollView) view.findViewById(R.id.sv_home_no_garden);
		ivNoGarden = view.findViewById(R.id.iv_home_no_garden);
		layInfoOuter = view.findViewById(R.id.lay_home_no_garden_info_outer);
		layInfoInner = view.findViewById(R.id.lay_home_no_garden_info_inner);

		final ViewTreeObserver vto = svNoGarden.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// Removing the listener first makes the callback run once; returning true lets
				// this frame draw.
				svNoGarden.getViewTreeObserver().removeOnPreDrawListener(this);
				mHeightSv = svNoGarden.getMeasuredHeight();
				measureNoGardenInfoHeight();
				return true;
			}
		});

		return view;
	}

	public void measureNoGardenInfoHeight() {
		if (isFirstLoading) {
			isFirstLoading = false;
			// A zero spec is UNSPECIFIED, so these views report their natural heights. The inner
			// layout is measured at its current width with unbounded height, so all three heights
			// are known here.
			tvTitle.measure(0, 0);
			ivNoGarden.measure(0, 0);
			layInfoInner.measure(View.MeasureSpec.makeMeasureSpec(layInfoInner.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		}

		int heightTitle = tvTitle.getMeasuredHeight();
		int heightIv = ivNoGarden.getMeasuredHeight();
		int heightInfoInner = layInfoInner.getMeasuredHeight();

		// Example: scroll view 1000, title 100, image 400, inner 300; 1000 > 800, so the outer
		// block gets 500 and fills the screen. If the inner height were 600, the outer block would
		// get 600 plus 30dp.
		if (mHeightSv > (heightTitle + heightIv + heightInfoInner))
			layInfoOuter.getLayoutParams().height = mHeightSv - heightTitle - heightIv;
		else
			layInfoOuter.getLayoutParams().height = heightInfoInner + ScreenUtils.dip2px(getActivity(), 30.0F);
		// Reassigning the params requests a relayout with the new height.
		layInfoOuter.setLayoutParams(layInfoOuter.getLayoutParams());
	}

	public void setPageType(int type) {
		// Any other type leaves the texts unchanged.
		switch (type) {
		case PAGE_SERVE:
			tvTitle.setText(getString(R.string.txt_home_serve));
			tvInfo.setText(getString(R.string.txt_home_no_garden_info_serve));
			break;

		case PAGE_CIRCLE:
			tvTitle.setText(getString(R.string.txt_home_circle));
			tvInfo.setText(getString(R.string.txt_home_no_garden_info_circle));
			break;

		case PAGE_EVENT:
			tvTitle.setText(getString(R.string.txt_home_nearby));
			tvInfo.setText(getString(R.string.txt_home_no_garden_info_nearby));
			break;

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home_no_garden_join:
			ActivityChooseGarden.redirectToActivity(getActivity());
			break;
		}
	}

}
