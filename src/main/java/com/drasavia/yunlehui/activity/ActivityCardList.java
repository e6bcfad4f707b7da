/*
 * Two-tab list of membership cards built on a ViewPager whose pages come from
 * AdapterCardListPager. Tapping tvEnable or tvDisable moves the pager to page 0 or 1, and page
 * changes restyle the tabs through switchTabStatus. The screen owns a Volley queue, exposes it
 * through getRequestQueue and stops it in onDestroy.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterCardListPager;

/**
 * 会员卡列表界面
 */
public class ActivityCardList extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener
{
	private Activity mActivity;
	private RequestQueue mQueue;

	private View layBack;
	private TextView tvEnable;
	private TextView tvDisable;
	private ViewPager vpCardList;

	private AdapterCardListPager mAdapter;

	/**
	 * Selected page, starting at 0; onPageSelected restyles only when it changes, so the first
	 * page's tab style comes from the layout.
	 */
	private int mCurrentIndex = 0;

	/**
	 * 跳转到当前界面
	 *
	 * @param activity
	 *            当前activity
	 */
	public static void redirectToActivity(Context activity)
	{
		Intent intent = new Intent(activity, ActivityCardList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_list);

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
			mQueue.stop();
		}
		super.onDestroy();
	}

	/**
	 * 初始化变量
	 */
	private void initVariable()
	{
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mAdapter = new AdapterCardListPager(getSupportFragmentManager());
	}

	/**
	 * 初始化视图
	 */
	private void initView()
	{
		layBack = findViewById(R.id.lay_title_back);
		tvEnable = (TextView) findViewById(R.id.tv_card_list_tab_enable);
		tvDisable = (TextView) findViewById(R.id.tv_card_list_tab_disable);
		vpCardList = (ViewPager) findViewById(R.id.vp_card_list);
		// A limit this large keeps every created page alive, so switching tabs does not rebuild
		// pages.
		vpCardList.setOffscreenPageLimit(999);
	}

	/**
	 * 初始化多监听事件
	 */
	private void initListener()
	{
		layBack.setOnClickListener(this);
		tvEnable.setOnClickListener(this);
		tvDisable.setOnClickListener(this);
		vpCardList.addOnPageChangeListener(this);
	}

	/**
	 * 绑定数据
	 */
	private void bindData()
	{
		vpCardList.setAdapter(mAdapter);
		vpCardList.setCurrentItem(mCurrentIndex);
	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// Skips restyling when the page that is already current is reported again.
		if (mCurrentIndex != position)
		{
			mCurrentIndex = position;
			switchTabStatus(position);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == layBack)
		{
			finish();
		} else if (v == tvEnable)
		{
			vpCardList.setCurrentItem(0);
		} else if (v == tvDisable)
		{
			vpCardList.setCurrentItem(1);
		}
	}

	/**
	 * 切换tab状态
	 *
	 * @param currentIndex
	 *            当前被选择项
	 */
	private void switchTabStatus(int currentIndex)
	{
		// Index 0 selects tvEnable and unselects tvDisable; index 1 does the reverse.
		TextView tvSelected = currentIndex == 0 ? tvEnable : tvDisable;
		TextView tvUnselected = currentIndex == 1 ? tvEnable : tvDisable;

		// The selected tab is drawn bold in the highlight colour, the other in plain grey.
		tvSelected.setTextColor(Color.parseColor("#288eff"));
		tvSelected.setTypeface(Typeface.DEFAULT_BOLD);
		tvUnselected.setTextColor(Color.parseColor("#4d4d4d"));
		tvUnselected.setTypeface(Typeface.DEFAULT);
	}

	/**
	 * 获取Request queue
	 *
	 * @return RequestQueue
	 */
	public RequestQueue getRequestQueue()
	{
		// Returns the same queue for the whole life of the screen; it is stopped in onDestroy.
		return mQueue;
	}
}
