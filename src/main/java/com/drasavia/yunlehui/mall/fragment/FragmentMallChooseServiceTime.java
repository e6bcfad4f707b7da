/*
 * Shows one day's service time slots as tags in a flow layout. The tab position picks that day's
 * slot list from the hosting ActivityMallChooseServiceTime, which also supplies the slot selected
 * so far. Each slot becomes a tag labelled "HH:mm-HH:mm". A tag whose start time matches the
 * selected slot is checked and reports this day's position back to the activity. Only enabled tags
 * respond to taps, and a tap hands the slot to the activity through selectTimeSuccess.
 */
package com.drasavia.yunlehui.mall.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallChooseServiceTime;
import com.drasavia.yunlehui.mall.entity.ItemGoodsServiceTime;
import com.drasavia.yunlehui.mall.view.TagMallChooseServiceTime;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.view.EmptyPage;
import com.drasavia.yunlehui.widget.FlowLayout;

import java.util.List;

public class FragmentMallChooseServiceTime extends Fragment implements View.OnClickListener {
    private static final String ARGS_POSITION = "args_position";
    private ActivityMallChooseServiceTime mActivity;
    private List<ItemGoodsServiceTime> mItems;
    private ItemGoodsServiceTime mSelectedItem;
    private View mView;
    private int mPosition;
    //VIEW
    private FlowLayout flTimes;
    private EmptyPage layEmpty;

    /**
     * The day index goes into the arguments bundle so initVariable can pick this day's slot list.
     */
    public static FragmentMallChooseServiceTime getFragment(int position) {
        FragmentMallChooseServiceTime fragment = new FragmentMallChooseServiceTime();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_choose_service_time, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityMallChooseServiceTime) getActivity();
        // Read without a default, so missing arguments give 0, the first day.
        mPosition = getArguments().getInt(ARGS_POSITION);
        // The list comes straight from the activity, so the activity must already have that day's
        // slots when the view is created.
        mItems = mActivity.getDayTimeList(mPosition);
        mSelectedItem = mActivity.getSelectedItem();
    }

    private void initView() {
        flTimes = (FlowLayout) mView.findViewById(R.id.fl_mall_choose_service_time_day);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_empty);
    }

    private void initListener() {

    }

    private void bindData() {
        // Clearing first keeps a second bind from adding duplicate tags.
        flTimes.removeAllViews();
        if (mItems.size() == 0) {
            layEmpty.setVisibility(View.VISIBLE);
            flTimes.setVisibility(View.GONE);
        } else {
            layEmpty.setVisibility(View.GONE);
            flTimes.setVisibility(View.VISIBLE);
            for (int i = 0; i < mItems.size(); i++) {
                ItemGoodsServiceTime item = mItems.get(i);
                TagMallChooseServiceTime layTag = new TagMallChooseServiceTime(mActivity);
                flTimes.addView(layTag);
                // Start and end are both formatted as hours and minutes, so a slot from 9:00 to
                // 10:30 shows as "09:00-10:30".
                layTag.initTag(TimeUtils.formatDate(item.startTime, "HH:mm") + "-" + TimeUtils.formatDate(item.endTime, "HH:mm"));
                layTag.setTagEnable(item.isEnable);
                // Selection is matched on start time alone; end time and enabled state are not
                // compared. The day holding the match reports its position so the activity knows
                // which day the selection is on.
                if (mSelectedItem != null && item.startTime == mSelectedItem.startTime) {
                    layTag.setChecked(true);
                    mActivity.setSelectedItemPosition(mPosition);
                } else {
                    layTag.setChecked(false);
                }
                if (item.isEnable) {
                    // Only enabled tags get the index tag and the listener, so onClick never sees
                    // a disabled slot and its Integer cast always finds a tag.
                    layTag.setTag(i);
                    layTag.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the slot's index in mItems as set in bindData.
        int position = (Integer) v.getTag();
        ItemGoodsServiceTime item = mItems.get(position);
        mActivity.selectTimeSuccess(item);
    }
}
