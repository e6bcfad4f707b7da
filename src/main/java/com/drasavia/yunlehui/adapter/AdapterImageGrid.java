/*
 * Shows a grid of image URLs, starting empty and refilled through notifyDataSetChanged(List). Each
 * cell is a square a quarter of the screen wide, and tapping one opens the image viewer on the
 * whole list at that position. Binding requests a resized URL, sets the cell size and padding, and
 * puts the position in the cell's tag for the single shared click listener.
 */
package com.drasavia.yunlehui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityImageViewer;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterImageGrid extends RecyclerView.Adapter<AdapterImageGrid.ViewHolder> {

    // 数据列表
    private List<String> mItems;
    private Activity mActivity;
    private View.OnClickListener mOnItemClickListener;

    public AdapterImageGrid(Activity activity){
        mActivity = activity;
        mOnItemClickListener = new OnItemClickListener();
        mItems = new ArrayList<>();
    }

    @Override
    public AdapterImageGrid.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout params of the XML root are dropped;
        // onBindViewHolder sets the image size itself.
        View view = View.inflate(mActivity, R.layout.item_image_grid, null);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageUtils.loadImage(mActivity,ImageUtils.formatImageUrl(mItems.get(position),100),holder.iv, R.drawable.default_pic);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.iv.getLayoutParams();
        int d = ScreenUtils.dip2px(mActivity,5f);
        // Width and height are the same value: if d came to 8 px on a 1080 px wide screen, each
        // side is (1080 - 8) / 4 = 268 px after integer division.
        lp.width = (ScreenUtils.getScreenWidth(mActivity) - d) / 4;
        lp.height = (ScreenUtils.getScreenWidth(mActivity) - d) / 4;
        holder.iv.setPadding(d/2,d,d/2,0);

        holder.view.setTag(position);
        holder.view.setOnClickListener(mOnItemClickListener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;
        public ImageView iv;

        public ViewHolder(View v) {
            super(v);
            view = v;
            iv = (ImageView) view.findViewById(R.id.iv_image_grid);
        }
    }

    /**
     * Copies the data into the adapter's own list, so later changes to the caller's list are not
     * seen until this is called again.
     */
    public void notifyDataSetChanged(List<String> data){
        mItems.clear();
        mItems.addAll(data);
        super.notifyDataSetChanged();
    }


    class OnItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(); // 点击的position
            ActivityImageViewer.redirectToActivity(mActivity,mItems,position);
        }
    }
}
