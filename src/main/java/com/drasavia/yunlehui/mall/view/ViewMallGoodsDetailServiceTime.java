/*
 * Draws a service-time chart: a row of hour marks across the top and, for today, tomorrow and the
 * day after, blue bars for the enabled service slots. Every position comes from one scale,
 * mWidthDay pixels per service-day window. init computes that scale and setVisibility computes it
 * again. bindDate lays out the hour marks against the first day's window, then moves the window
 * forward 24 hours for each later row, so slot times are absolute millisecond timestamps.
 */
package com.drasavia.yunlehui.mall.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.entity.ItemGoodsServiceTime;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * @describe 商品服务时间
 */

public class ViewMallGoodsDetailServiceTime extends LinearLayout {

    private Context mContext;

    private View mView;

    private TextView tvDayAfterTomorrow;

    private RelativeLayout layClocks;
    /**
     * Rows for today, tomorrow and the day after, indexed 0 to 2 in the order bindDate reads
     * dayArrays.
     */
    private RelativeLayout[] layDays;

    /**
     * Pixel width that one service-day window maps onto: screen width minus 40dp minus the natural
     * width of the day-after label.
     */
    private int mWidthDay;

    public ViewMallGoodsDetailServiceTime(Context context) {
        super(context);
        init();
    }

    public ViewMallGoodsDetailServiceTime(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewMallGoodsDetailServiceTime(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        mContext = getContext();
        mView = LayoutInflater.from(mContext).inflate(R.layout.view_mall_goods_detail_service_time, null);
        addView(mView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        tvDayAfterTomorrow = (TextView) mView.findViewById(R.id.tv_day_after_tomorrow);

        layClocks = (RelativeLayout) mView.findViewById(R.id.lay_service_time_clocks);
        layDays = new RelativeLayout[3];
        layDays[0] = (RelativeLayout) mView.findViewById(R.id.lay_service_time_today);
        layDays[1] = (RelativeLayout) mView.findViewById(R.id.lay_service_time_tomorrow);
        layDays[2] = (RelativeLayout) mView.findViewById(R.id.lay_service_time_day_ofter_tomorrow);

        // The label is measured with getViewMeasureWidth, so its width is known before any layout
        // pass has run.
        mWidthDay = ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 40) - getViewMeasureWidth(tvDayAfterTomorrow);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Computed again here each time the visibility changes.
        mWidthDay = ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 40) - getViewMeasureWidth(tvDayAfterTomorrow);
    }

    private int getViewMeasureWidth(View view) {
        // UNSPECIFIED lets the view report its natural size with no limit from a parent.
        int width = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(width, height);
        return view.getMeasuredWidth();
    }

    /**
     * dayArrays must hold at least three lists, or get(i) throws. If end equals start, the long
     * divisions in the bar loop throw ArithmeticException once any enabled slot exists.
     */
    public void bindDate(long dayServiceStartTime, long dayServiceEndTime, ArrayList<ArrayList<ItemGoodsServiceTime>> dayArrays) {
        long dayDuration = dayServiceEndTime - dayServiceStartTime;
        // Pixels per hour. With mWidthDay 900 and a window from 8:00 to 20:00 (43,200,000 ms),
        // this gives 75px.
        double widthAnHour = mWidthDay * 3600.0 * 1000.0 / dayDuration;

        // 渲染时钟
        long clockTime = TimeUtils.getDayStartTimeMillis(dayServiceStartTime);
        boolean isShowClockNumber = true;
        boolean isFirstClock = true;
        double baseLeftPadding = 0;
        int count = 0;
        layClocks.removeAllViews();
        // Walks 25 hourly marks, numbered 00 to 24 from the value getDayStartTimeMillis returns,
        // and keeps only the ones inside the inclusive window.
        for (int i = 0; i <= 24; i++) {
            if (clockTime >= dayServiceStartTime && clockTime <= dayServiceEndTime) {
                // 第一个时钟
                if (isFirstClock) {
                    // Centres each mark on its hour: the first mark is shifted left by half an
                    // hour-width and right by its offset from the window start. For a start at
                    // 8:30 and a first mark at 9:00 with 75px per hour, this is 10dp - 37.5 +
                    // 37.5, which equals 10dp.
                    baseLeftPadding = ScreenUtils.dip2px(mContext, 10) - widthAnHour / 2
                            + widthAnHour * (clockTime - dayServiceStartTime) / 3.6E06;
                    isFirstClock = false;
                }

                View view = LayoutInflater.from(mContext).inflate(R.layout.item_mall_goods_detail_service_time_clock, null);
                layClocks.addView(view, (int) widthAnHour, LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Each later mark sits one hour-width further right. The margin goes on the params
                // the parent now holds, so the next layout pass uses it.
                lp.leftMargin = (int) (count * widthAnHour + baseLeftPadding);

                TextView tvClock = (TextView) view.findViewById(R.id.tv_service_time_clock);
                tvClock.setText(new DecimalFormat("00").format(i));
                // Labels alternate between visible and hidden, beginning with the first mark. For
                // 8:00 to 20:00 that shows 08, 10, up to 20.
                tvClock.setVisibility(isShowClockNumber ? VISIBLE : INVISIBLE);

                if (!isShowClockNumber) {
                    isShowClockNumber = true;
                } else {
                    isShowClockNumber = false;
                }

                count++;
            }
            clockTime += 60 * 60 * 1000L;
        }

        // 渲染服务时间
        for (int i = 0; i < 3; i++) {
            ArrayList<ItemGoodsServiceTime> dayArray = dayArrays.get(i);
            // Clearing the clock row and each day row first lets bindDate be called again without
            // stacking old views.
            layDays[i].removeAllViews();
            for (int j = 0; j < dayArray.size(); j++) {
                ItemGoodsServiceTime item = dayArray.get(j);
                if (item.isEnable) {
                    // Width and offset are in proportion to the window. With 900px over 12 hours,
                    // a 10:00 to 12:00 slot is 150px wide at a left margin of 150px.
                    int width = (int) ((item.endTime - item.startTime) * mWidthDay / dayDuration);
                    int marginLeft = (int) ((item.startTime - dayServiceStartTime) * mWidthDay / dayDuration);
                    View view = new View(mContext);
                    view.setBackgroundColor(Color.parseColor("#8dcdff"));
                    layDays[i].addView(view, width, LayoutParams.MATCH_PARENT);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    lp.leftMargin = marginLeft;
                }
            }

            if (i == 2) {
                // By the third pass the start has moved forward 48 hours, so the label shows the
                // day-after's date.
                tvDayAfterTomorrow.setText(TimeUtils.formatDate(dayServiceStartTime, "MM-dd"));
            }

            // Moves the window to the next day so that the next row's slot times are measured
            // against their own day.
            dayServiceStartTime += 24 * 60 * 60 * 1000L;
            dayServiceEndTime += 24 * 60 * 60 * 1000L;
        }
    }
}
