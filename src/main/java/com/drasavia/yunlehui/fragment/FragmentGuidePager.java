/*
 * Shows one page of the entry guide: a picture and a text picture from resource ids given as
 * arguments, an optional enter button and an optional next-page hint. Tapping the enter button
 * asks the host ActivityEntryGuide to go to the next page.
 */
package com.drasavia.yunlehui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityEntryGuide;

public class FragmentGuidePager extends Fragment implements View.OnClickListener {

	private static final String ARGS_IMAGE_RESOURCE = "args_image_resource";
	private static final String ARGS_TEXT_RESOURCE = "args_text_resource";
	private static final String ARGS_IS_SHOW_ENTER_BUTTON = "args_is_show_enter_button";
	private static final String ARGS_IS_SHOW_NEXT_PAGE = "args_is_show_next_page";

	private int mImageResource;
	private int mTextResource;
	private boolean mIsShowEnterBtn;
	private boolean mIsShowNextPage;

	private View mView;
	private ImageView iv;
	private ImageView text;
	private View btnEnter;
	private View layNextPage;

	/**
	 * All four values go into the arguments and are read back in initVariable, so a recreated
	 * fragment shows the same page.
	 */
	public static FragmentGuidePager getFragment(int imageResource,
			int textResource, boolean isShowEnterBtn, boolean isShowNextPage) {

		FragmentGuidePager fragment = new FragmentGuidePager();

		Bundle args = new Bundle();
		args.putInt(ARGS_IMAGE_RESOURCE, imageResource);
		args.putInt(ARGS_TEXT_RESOURCE, textResource);
		args.putBoolean(ARGS_IS_SHOW_ENTER_BUTTON, isShowEnterBtn);
		args.putBoolean(ARGS_IS_SHOW_NEXT_PAGE, isShowNextPage);

		fragment.setArguments(args);

		return fragment;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_guide_page, null);

		// Must run before initView, which reads the resource ids and flags it sets.
		initVariable();

		initView();

		return mView;
	}

	private void initVariable() {

		mImageResource = getArguments().getInt(ARGS_IMAGE_RESOURCE);
		mTextResource = getArguments().getInt(ARGS_TEXT_RESOURCE);
		mIsShowEnterBtn = getArguments().getBoolean(ARGS_IS_SHOW_ENTER_BUTTON);
		mIsShowNextPage = getArguments().getBoolean(ARGS_IS_SHOW_NEXT_PAGE);
	}

	private void initView() {

		iv = (ImageView) mView.findViewById(R.id.iv_guide_page);
		iv.setImageResource(mImageResource);

		// The text is drawn as an image, so mTextResource must be a drawable id.
		text = (ImageView) mView.findViewById(R.id.iv_guide_text);
		text.setImageResource(mTextResource);

		btnEnter = mView.findViewById(R.id.btn_guide_enter);

		if (mIsShowEnterBtn) {

			btnEnter.setVisibility(View.VISIBLE);

		} else {

			btnEnter.setVisibility(View.GONE);
		}

		// The listener is set even when the button is hidden; a GONE view gets no clicks.
		btnEnter.setOnClickListener(this);

		layNextPage = mView.findViewById(R.id.lay_guide_next_page);

		if (mIsShowNextPage) {

			layNextPage.setVisibility(View.VISIBLE);

		} else {

			layNextPage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		// Only the enter button is handled, and the host must be ActivityEntryGuide, or the cast
		// throws.
		if (v == btnEnter) {

			((ActivityEntryGuide) getActivity()).goToNextPage();
		}
	}
}
