/*
 * Shows daily exercise rows in one of two layouts, chosen once by the Type given to the
 * constructor. Steps rows show steps, a healthy or sub-healthy badge, and distance with calories.
 * Heart-rate rows show a value and time, grouped by date. Rows are replaced or appended through
 * the list-taking notify methods, and getView reuses rows through a ViewHolder tag. Because mType
 * never changes, each recycled view always matches the layout that getView expects.
 */
package com.drasavia.yunlehui.health.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.health.entity.ItemHealthExercise;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter: 计步/心率
 */
public class AdapterHealthHomeExerciseList extends BaseAdapter {
    private Context mContext;
    private List<ItemHealthExercise> mItems;
    /**
     * Today's date formatted the same way as the item dates. It is fixed when the adapter is
     * built, so it does not roll over at midnight while the adapter lives.
     */
    private String mTodayDate;
    /**
     * Fixed at construction. It selects both the inflated layout and the branch in getView.
     */
    private Type mType;

    public enum Type {Steps, HeartRate}

    public AdapterHealthHomeExerciseList(Context context, Type type) {
        mContext = context;
        mType = type;
        mItems = new ArrayList<>();
        mTodayDate = TimeUtils.formatDate(System.currentTimeMillis(), "MM月dd日");
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemHealthExercise getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Not every view in the holder exists in both layouts. Each branch touches only the views
        // that its own layout uses.
        ViewHolder holder;
        if (null == convertView) {
            if (mType == Type.Steps) {
                convertView = View.inflate(mContext, R.layout.item_health_home_exercise_steps, null);
            } else {
                convertView = View.inflate(mContext, R.layout.item_health_home_exercise_heart_rate, null);
            }
            holder = new ViewHolder();
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_health_home_exercise_item_date);
            holder.layDateDivider = convertView.findViewById(R.id.lay_health_home_exercise_item_divider);
            holder.tvValue = (TextView) convertView.findViewById(R.id.tv_health_home_exercise_item_value);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_health_home_exercise_item_status);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_health_home_exercise_item_time);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_health_home_exercise_item_distance);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemHealthExercise item = getItem(position);
        if (mType == Type.Steps) {
            holder.tvDate.setText(item.date);
            holder.tvValue.setText(item.steps + mContext.getString(R.string.txt_health_home_exercise_steps_unit));
            // Hides the badge only when the first row is dated today. All other rows get a healthy
            // or sub-healthy badge and a matching background from stepsNormal.
            if (position == 0 && mTodayDate.equals(item.date)) {
                holder.tvStatus.setVisibility(View.GONE);
            } else {
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText(mContext.getString(item.stepsNormal ? R.string.txt_health_home_exercise_list_healthy : R.string.txt_health_home_exercise_list_sub_healthy));
                holder.tvStatus.setBackgroundResource(item.stepsNormal ? R.drawable.shape_health_home_exercise_steps_healthy : R.drawable.shape_health_home_exercise_steps_sub_healthy);
            }
            // distance is divided by 1000 as a double and shown with up to two decimals. For
            // example, 1234 becomes "1.23公里 | " followed by the calorie count.
            holder.tvDistance.setText(new DecimalFormat("#.##").format((double) item.distance / 1000) + "公里 | " + item.calorie + "千卡");
        } else {
            holder.tvDate.setText(item.date);
            holder.tvValue.setText(mContext.getString(R.string.txt_health_home_exercise_list_hr_value, "" + item.heartRate));
            holder.tvTime.setText(item.time);
            // Shows the date only on the first row of each run of equal dates. INVISIBLE keeps its
            // space, so rows stay aligned.
            if (position != 0 && item.date.equals(getItem(position - 1).date)) {
                holder.tvDate.setVisibility(View.INVISIBLE);
            } else {
                holder.tvDate.setVisibility(View.VISIBLE);
            }
            // Shows the divider only on the last row of each run. For example, dates A,A,B give
            // row 0 no divider, and rows 1 and 2 a visible divider.
            if (position != getCount() - 1 && item.date.equals(getItem(position + 1).date)) {
                holder.layDateDivider.setVisibility(View.INVISIBLE);
            } else {
                holder.layDateDivider.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvDate;
        View layDateDivider;
        TextView tvValue;
        TextView tvStatus;
        TextView tvTime;
        TextView tvDistance;
    }

    /**
     * The call below resolves to the no-argument BaseAdapter overload, not to this method, so it
     * does not recurse. items must not be null.
     */
    public void notifyDataSetChanged(List<ItemHealthExercise> items) {
        mItems.clear();
        mItems.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Appends items for paging. Heart-rate date labels and dividers at the join depend on whether
     * the dates match across it.
     */
    public void notifyDataSetChangedLoadMore(List<ItemHealthExercise> items) {
        mItems.addAll(items);
        this.notifyDataSetChanged();
    }
}
