/*
 * A ListView that keeps one footer view showing a loading spinner, a "no more" label or an error
 * label, and asks an OnLoadMoreListener for the next page when scrolling nears the end. The caller
 * passes an optional SwipeRefreshLayout, the page size and the listener through setVariable, then
 * reports results back through setHasMore, setLoadError and setFooterLoading. Each scroll turns
 * pull-to-refresh on only at the very top, then runs refreshFooter. Tapping the error label shows
 * the spinner again and calls onReLoadMore.
 */
package com.drasavia.yunlehui.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.widget.circularprogressview.CircularProgressView;

/**
 * <实现加载更多的ListView widget>
 */
public class LoadMoreListView extends ListView implements View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * FOOTER_GONE matches no branch in showFooter, so passing it only removes the footer.
	 */
	private int FOOTER_GONE = 0;
	private int FOOTER_LOADING = 1;
	private int FOOTER_NO_MORE = 2;
	private int FOOTER_ERROR = 3;
	/** 是否还有下一页 */
	private boolean hasMore;
	/** 是否正在加载底部 */
	private boolean isFooterLoading;
	/** 是否加载出错 */
	private boolean isLoadError;
	private TextView tvLoadMoreError;
	private TextView tvLoadNoMore;
	private CircularProgressView cpvLoading;
	/** Footer view */
	private View viewFooter;

	public LoadMoreListView(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * The footer is inflated once and reused; only showFooter adds it to or removes it from the
	 * list.
	 */
	private void init(Context context) {
		viewFooter = View.inflate(context, R.layout.view_listview_footer, null);
		cpvLoading = (CircularProgressView) viewFooter.findViewById(R.id.cpv_footer_load);
		cpvLoading.setCapRound(true);
		tvLoadNoMore = (TextView) viewFooter.findViewById(R.id.tv_footer_nodata);
		tvLoadMoreError = (TextView) viewFooter.findViewById(R.id.tv_footer_error);
		tvLoadMoreError.setOnClickListener(this);
		setOnScrollListener(this);
	}

	private SwipeRefreshLayout swipeContent;
	/**
	 * A list with this many rows or fewer counts as one page and gets no "no more" footer.
	 */
	private int limitNum;
	private OnLoadMoreListener listener;

	/** 监听滑动切换数据 */
	public interface OnLoadMoreListener {

		/** 加载更多数据 */
		void onLoadMore();

		/** 重新加载数据 */
		void onReLoadMore();

		/**
		 * 滑动状态
		 *
		 * @param state SCROLL_STATE_FLING 比较快的速度
		 * 				SCROLL_STATE_IDLE 停止
		 * 				SCROLL_STATE_TOUCH_SCROLL 拖动
		 */
		void onScrollStateListener(int state);
	}

	/**
	 * Must run before any scrolling, because onScrollStateChanged and showFooter call the listener
	 * without a null check.
	 */
	public void setVariable(SwipeRefreshLayout swipeContent, int limitNum, OnLoadMoreListener listener) {
		this.swipeContent = swipeContent;
		this.limitNum = limitNum;
		this.listener = listener;
	}

	/**
	 * 设置是否还有下一页
	 *
	 * @param hasMore 是否还有下一页
	 */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		// Example with limitNum 10: 8 rows and hasMore false shows nothing, while 25 rows shows
		// the "no more" footer. With no adapter the footer is always shown.
		if (!this.hasMore && (getAdapter() == null || getAdapter().getCount() > limitNum)) {//没有更多时, 数据超过一页才显示底部
			showFooter(FOOTER_NO_MORE);
		}
	}

	/**
	 * 设置是否加载错误
	 *
	 * @param loadError 是否加载错误
	 */
	public void setLoadError(boolean loadError) {
		isLoadError = loadError;
		if (isLoadError) {
			showFooter(FOOTER_ERROR);
		}
	}

	/**
	 * 设置是否正在加载底部
	 *
	 * @param footerLoading 是否正在加载底部
	 */
	public void setFooterLoading(boolean footerLoading) {
		// While this stays true, refreshFooter never starts another load, so the caller must clear
		// it once a page arrives.
		isFooterLoading = footerLoading;
	}

	@Override
	public void onClick(View v) {//加载出错时点击重新加载数据
		// If isLoadError is still true, this takes the onReLoadMore path in showFooter.
		showFooter(FOOTER_LOADING);
	}

	/** 显示底部内容 */
	private void showFooter(int msg) {
		// Removing first keeps at most one copy of the footer attached. Any exception from the
		// removal is printed and ignored.
		try {
			removeFooterView(viewFooter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (msg == FOOTER_LOADING) {
			// Set before calling the listener, so scroll events during the load do not request the
			// page again.
			isFooterLoading = true;
			addFooterView(viewFooter);
			cpvLoading.setVisibility(VISIBLE);
			cpvLoading.startAnimation();
			tvLoadNoMore.setVisibility(GONE);
			tvLoadMoreError.setVisibility(GONE);
			if (isLoadError) {//重新加载之前的数据
				isLoadError = false;
				listener.onReLoadMore();
			} else {
				listener.onLoadMore();
			}
		} else if (msg == FOOTER_NO_MORE) {
			addFooterView(viewFooter);
			cpvLoading.setVisibility(GONE);
			cpvLoading.setIndeterminate(true);
			tvLoadNoMore.setVisibility(VISIBLE);
			tvLoadMoreError.setVisibility(GONE);
		} else if (msg == FOOTER_ERROR) {
			addFooterView(viewFooter);
			cpvLoading.setVisibility(GONE);
			cpvLoading.setIndeterminate(true);
			tvLoadNoMore.setVisibility(GONE);
			tvLoadMoreError.setVisibility(VISIBLE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		listener.onScrollStateListener(scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		View firstView = view.getChildAt(firstVisibleItem);
		// When firstVisibleItem is 0, child index 0 is the top row. Refresh is enabled only if
		// that row sits exactly at the top or no row exists.
		if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
			if (swipeContent != null) swipeContent.setEnabled(true);
		} else {
			if (swipeContent != null) swipeContent.setEnabled(false);
		}
		refreshFooter();
	}

	/** 设置底部界面的显示与隐藏 */
	private void refreshFooter() {
		if (getAdapter() != null) {//适配器不为空
			// Example: with 20 rows, a last visible position of 17 or more counts as reaching the
			// bottom, since 17 >= 20 - 3.
			if (getLastVisiblePosition() >= getAdapter().getCount() - 3) {//先判断是不是滑到底部
				if (!hasMore) {//设置没有更多了
					if (getAdapter().getCount() <= limitNum) {//无数据时不显示任何
						showFooter(FOOTER_GONE);
					}
				} else if (!isFooterLoading && (swipeContent == null || !swipeContent.isRefreshing())) {//没有在加载数据
					showFooter(FOOTER_LOADING);
				}
			}
		}
	}

}
