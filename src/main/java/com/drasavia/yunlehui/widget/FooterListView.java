/*
 * A ListView with a fixed footer that drives page-by-page loading. The caller sets the page size,
 * preload distance, listener and an optional SwipeRefreshLayout through initVariable, then reports
 * results with setHasMore or setLoadError. The list registers itself as its own scroll listener.
 * When the status is MORE, the last visible row is within the preload distance of the end and no
 * refresh is running, it switches to LOADING and calls onLoadMore. Footer taps pass the current
 * status to the listener, and an outside scroll listener still receives each callback.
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
 * 带“加载更多”底部的ListView：滑到底部时自动加载下一页，底部显示 加载中… / 没有更多了 / 加载失败，点击重试
 */
public class FooterListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

    /** 底部状态 */
    public enum FooterStatus {
        /** 还有下一页，等待滑到底部 */
        MORE,
        /** 正在加载 */
        LOADING,
        /** 没有更多了 */
        NO_MORE,
        /** 加载失败 */
        ERROR
    }

    /** 加载更多的监听 */
    public interface OnLoadMoreListener {
        /** 加载下一页 */
        void onLoadMore();

        /** 点击了底部 */
        void onClickFooter(FooterStatus status);
    }

    private View viewFooter;
    private View layFooterContent;
    private CircularProgressView cpvFooter;
    private TextView tvFooter;

    /** 每页条数 */
    private int mLimit;
    /** 距离底部还剩几条时开始加载 */
    private int mPreloadCount;
    private OnLoadMoreListener mListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private OnScrollListener mOnScrollListener;
    /**
     * Starts as NO_MORE, so nothing loads until setHasMore(true).
     */
    private FooterStatus mStatus = FooterStatus.NO_MORE;

    public FooterListView(Context context) {
        super(context);
        init(context);
    }

    public FooterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FooterListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        viewFooter = View.inflate(context, R.layout.widget_footer_list, null);
        layFooterContent = viewFooter.findViewById(R.id.widget_footer_content);
        cpvFooter = (CircularProgressView) viewFooter.findViewById(R.id.widget_footer_progress);
        cpvFooter.setCapRound(true);
        tvFooter = (TextView) viewFooter.findViewById(R.id.widget_footer_text);
        viewFooter.setOnClickListener(this);
        // Added as a non-selectable footer with no data object attached.
        addFooterView(viewFooter, null, false);
        showFooter();
        // The call goes to super because this class's setOnScrollListener only stores an outside
        // listener.
        super.setOnScrollListener(this);
    }

    /**
     * @param limit        每页条数，不足一页时不显示“没有更多了”
     * @param preloadCount 距离底部还剩几条时开始加载
     * @param listener     加载更多的监听
     * @param swipe        下拉刷新控件，刷新时不加载更多；列表不在顶部时禁用下拉
     */
    public void initVariable(int limit, int preloadCount, OnLoadMoreListener listener, SwipeRefreshLayout swipe) {
        mLimit = limit;
        mPreloadCount = preloadCount;
        mListener = listener;
        mSwipeRefreshLayout = swipe;
    }

    /** 设置是否还有下一页 */
    public void setHasMore(boolean hasMore) {
        // Call after each page result. It also recomputes the footer's visibility from the current
        // data count.
        mStatus = hasMore ? FooterStatus.MORE : FooterStatus.NO_MORE;
        showFooter();
    }

    /** 加载下一页失败 */
    public void setLoadError() {
        mStatus = FooterStatus.ERROR;
        showFooter();
    }

    /** 开始加载下一页 */
    public void startLoadingMore() {
        // Switching to LOADING first means later scroll callbacks cannot start a second load while
        // this one runs.
        mStatus = FooterStatus.LOADING;
        showFooter();
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private int getDataCount() {
        // The adapter count includes headers and footers, so they are subtracted to leave only
        // data rows.
        return getAdapter() == null ? 0 : getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private void showFooter() {
        // The no-more text shows only when the data exceeds one page. With limit 20, a list of 15
        // or of exactly 20 hides the footer content, while 25 shows it. Every other status always
        // shows it.
        boolean visible = mStatus != FooterStatus.NO_MORE || getDataCount() > mLimit;
        layFooterContent.setVisibility(visible ? VISIBLE : GONE);
        // MORE and LOADING both show the spinner and the loading text.
        boolean loading = mStatus == FooterStatus.MORE || mStatus == FooterStatus.LOADING;
        cpvFooter.setVisibility(loading ? VISIBLE : GONE);
        if (loading) {
            cpvFooter.startAnimation();
        }
        if (mStatus == FooterStatus.NO_MORE) {
            tvFooter.setText(R.string.widget_footer_no_more);
        } else if (mStatus == FooterStatus.ERROR) {
            tvFooter.setText(R.string.widget_footer_error);
        } else {
            tvFooter.setText(R.string.widget_footer_loading);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onClickFooter(mStatus);
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stored rather than registered, so this list stays the real scroll listener and forwards
        // each callback.
        mOnScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mSwipeRefreshLayout != null) {
            View firstView = getChildAt(0);
            // Pull-to-refresh is enabled only when the first row is at the top and not scrolled
            // above the padding, so a downward swipe mid-list scrolls instead of refreshing.
            mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && (firstView == null || firstView.getTop() >= getPaddingTop()));
        }
        // totalItemCount includes the footer. For example, with preloadCount 3 and 30 total rows,
        // loading starts once the first visible index plus the visible count reaches 27.
        if (mStatus == FooterStatus.MORE && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount - mPreloadCount
                && (mSwipeRefreshLayout == null || !mSwipeRefreshLayout.isRefreshing())) {
            startLoadingMore();
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
