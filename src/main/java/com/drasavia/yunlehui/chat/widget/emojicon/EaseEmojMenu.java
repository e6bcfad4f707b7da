/*
 * Builds a two-page emoji picker: it inflates a layout holding a ViewPager and two indicator
 * images, fills each page with a grid of expression strings from EaseExpressionUtil, and swaps the
 * indicator images as pages are selected. Grid taps go to the registered EaseEmojiconMenuListener,
 * either as an expression string or as a delete request. Every constructor runs init, so the pages
 * exist before a listener is set.
 */
package com.drasavia.yunlehui.chat.widget.emojicon;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.adapter.AdapterChatExpression;
import com.drasavia.yunlehui.chat.adapter.AdapterChatExpressionPager;
import com.drasavia.yunlehui.chat.utils.EaseExpressionUtil;
import com.drasavia.yunlehui.widget.MeasuredGridView;

import java.util.ArrayList;
import java.util.List;

public class EaseEmojMenu extends LinearLayout implements ViewPager.OnPageChangeListener {

	private ViewPager pagerView;
	private ImageView indicator1;
	private ImageView indicator2;

	public EaseEmojMenu(Context context) {
		super(context);
		init(context);
	}

	public EaseEmojMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EaseEmojMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.ease_widget_emojicon, this);
		pagerView = (ViewPager) findViewById(R.id.vp_emoj);
		indicator1 = (ImageView) findViewById(R.id.indicator_emoj_1);
		indicator2 = (ImageView) findViewById(R.id.indicator_emoj_2);
		pagerView.addOnPageChangeListener(this);

		List<View> views = new ArrayList<>();
		View gv1 = getGridChildView(1);
		View gv2 = getGridChildView(2);
		views.add(gv1);
		views.add(gv2);
		pagerView.setAdapter(new AdapterChatExpressionPager(views));
	}

	private View getGridChildView(int index) {
		View view = View.inflate(getContext(), R.layout.view_chat_expression_gridview, null);
		MeasuredGridView gv = (MeasuredGridView) view.findViewById(R.id.gridview);

		// Each page fetches the same first 35 strings; page 1 keeps indices 0–19 and page 2 keeps
		// 20–34, which is 15 items, while any other index leaves the page empty.
		final List<String> expressionList = getExpressionString(35);
		List<String> singlePagerList = new ArrayList<>();
		if(index == 1){
			singlePagerList.addAll(expressionList.subList(0,20));
		}else if(index == 2){
			singlePagerList.addAll(expressionList.subList(20,expressionList.size()));
		}

		final AdapterChatExpression expressionAdapter = new AdapterChatExpression(getContext(), 1, singlePagerList);
		gv.setAdapter(expressionAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last adapter position acts as the delete key and every earlier position
				// reports its string; with a count of 21, positions 0–19 send expressions and 20
				// sends delete.
				if(position < expressionAdapter.getCount()-1) {
					if(mListener != null)
						mListener.onExpressionClicked(expressionAdapter.getItem(position));
				}else{
					if(mListener != null)
						mListener.onDeleteImageClicked();
				}
			}
		});
		return view;
	}


	/**
	 * Read at click time, so taps made before a listener is set, or after it is set to null, are
	 * dropped.
	 */
	protected EaseEmojiconMenuListener mListener;

	/**
	 * 获取前 getSum 个表情字符串
	 */
	public List<String> getExpressionString(int getSum){
		// Indices 0 to getSum-1 are looked up in order, so the list follows the utility's
		// ordering; zero or a negative sum gives an empty list.
		List<String> resList =new ArrayList<>();
		for(int x=0;x<getSum;x++) {

			String emojString =EaseExpressionUtil.getItemString(x);
			resList.add(emojString);
		}
		return resList;
	}
	public void setEmojiconMenuListener(EaseEmojiconMenuListener listener){
		mListener = listener;
	}

	public interface EaseEmojiconMenuListener{
		void onExpressionClicked(String expression);
		void onDeleteImageClicked();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Init sets no indicator state, so both images keep their layout values until the first
		// page change.
		if(position == 0){
			indicator1.setImageResource(R.drawable.ic_banner_indicator_selected);
			indicator2.setImageResource(R.drawable.ic_banner_indicator_normal);
		}else if(position == 1){
			indicator1.setImageResource(R.drawable.ic_banner_indicator_normal);
			indicator2.setImageResource(R.drawable.ic_banner_indicator_selected);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
