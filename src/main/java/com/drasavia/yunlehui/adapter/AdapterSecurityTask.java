/*
 * Shows patrol tasks in a list where at most one row is expanded at a time. The adapter registers
 * itself as the list's click listener, so a tap changes mExpandedPosition and the rebind shows or
 * hides that row's start panel. notifyData resets the expansion when the data is replaced,
 * notifyMoreData keeps it when a page is appended, and foldExpandedStartTaskView closes it from
 * outside.
 */
package com.drasavia.yunlehui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemSecurityTask;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 巡检任务列表：点击任务展开它的巡检点，再次点击或滑动列表时收起
 */
public class AdapterSecurityTask extends BaseAdapter implements AdapterView.OnItemClickListener {
    private Activity mActivity;
    private List<ItemSecurityTask> mItems;
    /**
     * Position of the expanded row, or -1 when none is open. It stores a position rather than a
     * task, so it has to be cleared whenever the list contents are replaced.
     */
    private int mExpandedPosition = -1;

    public AdapterSecurityTask(Activity activity, FooterListView listView, List<ItemSecurityTask> items) {
        mActivity = activity;
        // Copies the given list, so later changes by the caller do not reach the adapter; only
        // notifyData and notifyMoreData change it.
        mItems = new ArrayList<>(items);
        // Taking over the list's click handling here makes constructing the adapter enough to
        // enable expand and collapse.
        listView.setOnItemClickListener(this);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemSecurityTask getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // The Holder caches the child views so findViewById runs only when a row is first
        // inflated.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_security_task, null);
            holder = new Holder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_security_task_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_security_task_time);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_item_security_task_status);
            holder.layStart = convertView.findViewById(R.id.lay_item_security_task_start);
            holder.tvPoints = (TextView) convertView.findViewById(R.id.tv_item_security_task_points);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemSecurityTask item = getItem(position);
        holder.tvName.setText(item.name);
        // Both times are formatted as hours and minutes only, e.g. 08:00 and 09:30, and filled
        // into the string resource.
        holder.tvTime.setText(mActivity.getString(R.string.services_security_task_time,
                TimeUtils.getStringByFormat(item.startTime, "HH:mm"), TimeUtils.getStringByFormat(item.endTime, "HH:mm")));
        // Status 2 shows done and 1 shows in progress. Any other value, including 0 or an unknown
        // code, shows waiting.
        if (item.status == 2) {
            holder.tvStatus.setText(R.string.services_security_task_status_done);
        } else if (item.status == 1) {
            holder.tvStatus.setText(R.string.services_security_task_status_doing);
        } else {
            holder.tvStatus.setText(R.string.services_security_task_status_waiting);
        }
        // Each patrol point goes on its own line.
        holder.tvPoints.setText(TextUtils.join("\n", item.points));
        // Set on every bind, not only when expanding, because a recycled row may still carry the
        // visible state of another position.
        holder.layStart.setVisibility(position == mExpandedPosition ? View.VISIBLE : View.GONE);
        return convertView;
    }

    public void notifyData(List<ItemSecurityTask> items) {
        mItems.clear();
        mItems.addAll(items);
        // Reset because the old position would point at a different task in the new data.
        mExpandedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Appending leaves existing rows at their positions, so the expanded position stays valid.
     */
    public void notifyMoreData(List<ItemSecurityTask> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * 收起已展开的任务
     */
    public void foldExpandedStartTaskView() {
        if (mExpandedPosition != -1) {
            mExpandedPosition = -1;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the open row closes it, and tapping another row moves the expansion there. For
        // example, with row 2 expanded, tapping 5 gives 5, and tapping 5 again gives -1.
        mExpandedPosition = position == mExpandedPosition ? -1 : position;
        notifyDataSetChanged();
    }

    class Holder {
        TextView tvName;
        TextView tvTime;
        TextView tvStatus;
        View layStart;
        TextView tvPoints;
    }
}
