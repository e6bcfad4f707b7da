/*
 * A RecyclerView adapter base that adds one footer item after the subclass's items when
 * mShowFooter is set, and moves it through the MORE, LOADING, NO_MORE and ERROR states. setHasMore
 * sets the state and rebinds every item. setFooterLoading moves MORE, or ERROR on a retry, to
 * LOADING and calls onLoadMore. setFooterError marks a failure, and showFooter pushes the state
 * onto the last bound footer holder.
 */
package com.drasavia.yunlehui.widget.recyvlerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.widget.circularprogressview.CircularProgressView;

/**
 * 带“加载更多”底部的 RecyclerView 适配器：子类给出真实的条目，最后一项是底部
 * （加载中… / 没有更多了 / 加载失败，点击重试）
 */
public abstract class AdapterFooterRecyclerView extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** 底部的 viewType */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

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

    private final Context mContext;
    private final OnLoadMoreListener mListener;
    /**
     * Starts as NO_MORE with the footer hidden until setHasMore is called.
     */
    private FooterStatus mStatus = FooterStatus.NO_MORE;
    private boolean mShowFooter;
    /**
     * The last footer holder bound. A state change made before any bind appears when the footer is
     * first bound, since onBindViewHolder calls showFooter.
     */
    private FooterHolder mFooterHolder;

    public AdapterFooterRecyclerView(Context context, OnLoadMoreListener listener) {
        mContext = context;
        mListener = listener;
    }

    /** 真实条目数 */
    public abstract int getRealItemCount();

    /** 真实条目的 viewType */
    public abstract int getRealItemViewType(int position);

    @Override
    public int getItemCount() {
        // Example: 10 real items with the footer shown give 11, with the footer at position 10.
        return getRealItemCount() + (mShowFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Subclass view types must differ from Integer.MIN_VALUE, which marks the footer.
        return position < getRealItemCount() ? getRealItemViewType(position) : TYPE_FOOTER;
    }

    /** 子类创建自己的条目，其余交给这里（底部） */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so layout params are set by hand to make the footer span the
        // list width.
        View view = View.inflate(mContext, R.layout.widget_footer_list, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new FooterHolder(view);
    }

    /** 子类绑定自己的条目后调用 super，这里绑定底部 */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Other holders are left untouched; only the footer is bound here.
        if (holder instanceof FooterHolder) {
            mFooterHolder = (FooterHolder) holder;
            showFooter();
        }
    }

    /**
     * @param hasMore    是否还有下一页
     * @param showFooter 是否显示底部（数据不足一页时不显示）
     */
    public void setHasMore(boolean hasMore, boolean showFooter) {
        mStatus = hasMore ? FooterStatus.MORE : FooterStatus.NO_MORE;
        mShowFooter = showFooter;
        // Rebinds every item, which runs showFooter again through the footer's bind.
        notifyDataSetChanged();
    }

    /**
     * 开始加载下一页
     *
     * @param retry 为 true 时加载失败后也重新加载（点击底部），false 时只在还有下一页时加载（滑到底部）
     */
    public void setFooterLoading(boolean retry) {
        // Prevents duplicate loads: in LOADING or NO_MORE, a scroll or click does nothing, and
        // ERROR reloads only on a retry.
        if (mStatus == FooterStatus.MORE || (retry && mStatus == FooterStatus.ERROR)) {
            mStatus = FooterStatus.LOADING;
            showFooter();
            // The state is already LOADING when onLoadMore runs, so a call back into this method
            // from the listener is ignored.
            if (mListener != null) {
                mListener.onLoadMore();
            }
        }
    }

    /** 加载下一页失败 */
    public void setFooterError() {
        mStatus = FooterStatus.ERROR;
        showFooter();
    }

    private void showFooter() {
        if (mFooterHolder == null) {
            return;
        }
        // MORE also shows the spinner, so the footer already reads as loading before the next page
        // is requested.
        boolean loading = mStatus == FooterStatus.MORE || mStatus == FooterStatus.LOADING;
        mFooterHolder.cpvFooter.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            mFooterHolder.cpvFooter.startAnimation();
        }
        if (mStatus == FooterStatus.NO_MORE) {
            mFooterHolder.tvFooter.setText(R.string.widget_footer_no_more);
        } else if (mStatus == FooterStatus.ERROR) {
            mFooterHolder.tvFooter.setText(R.string.widget_footer_error);
        } else {
            mFooterHolder.tvFooter.setText(R.string.widget_footer_loading);
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final CircularProgressView cpvFooter;
        final TextView tvFooter;

        FooterHolder(View itemView) {
            super(itemView);
            cpvFooter = (CircularProgressView) itemView.findViewById(R.id.widget_footer_progress);
            cpvFooter.setCapRound(true);
            tvFooter = (TextView) itemView.findViewById(R.id.widget_footer_text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the state at the time of the click; for ERROR, calling setFooterLoading(true)
            // reloads.
            if (mListener != null) {
                mListener.onClickFooter(mStatus);
            }
        }
    }
}
