/*
 * Shows the health tab: a pager of health-record persons, up to nine indicator dots, and a
 * background tinted green or orange by whether the shown person is healthy. Cached persons are
 * painted when the view is created, and the full list is requested from the server on every resume
 * and on pull-to-refresh. Results reach the views through a Handler, delayed so a pulled refresh
 * spinner stays up at least 1500 ms. While the pager is dragged, a page transformer blends the
 * tint between the two neighboring pages; when a page settles, onPageSelected sets its color and
 * the active dot.
 */
package com.drasavia.yunlehui.health.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.health.activity.ActivityHealthHome;
import com.drasavia.yunlehui.health.activity.ActivityHealthPersonList;
import com.drasavia.yunlehui.health.adapter.AdapterHealthHomeHealthPager;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 健康主页 - 健康
 */
public class FragmentHealthHomeHealth extends Fragment implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private ActivityHealthHome mActivity;
    private RequestQueue mQueue;

    private View mView;

    private View layBack, layManagement;

    private SwipeRefreshLayout swipeHealth;
    private ViewPager vpHealth;
    /**
     * Filled from the first nine children of the indicator layout; the layout must hold at least
     * nine, or a null entry fails in initListener.
     */
    private ImageView[] ivIndicators;

    private List<ItemHealthPerson> mItems;
    private AdapterHealthHomeHealthPager mAdapter;

    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_SHOW_SWIPE = 1003;

    private long mRefreshStartTime;

    public static FragmentHealthHomeHealth getFragment() {
        return new FragmentHealthHomeHealth();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_health_home_health, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, including the first, so the server list reloads whenever the tab
        // returns.
        getDataFromService();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initVariable() {
        mActivity = (ActivityHealthHome) getActivity();
        mQueue = mActivity.getRequestQueue();
        mAdapter = new AdapterHealthHomeHealthPager(getChildFragmentManager());
        mItems = new ArrayList<>();
    }

    private void initView() {
        layBack = mView.findViewById(R.id.lay_title_back);
        layManagement = mView.findViewById(R.id.lay_title_health_management);
        swipeHealth = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_health_home_health);
        swipeHealth.setColorSchemeResources(R.color.health_base_green);
        vpHealth = (ViewPager) mView.findViewById(R.id.vp_health_home_health);
        // Keeps up to nine neighboring pages alive, matching the nine dots, so the transformer can
        // query any page's fragment.
        vpHealth.setOffscreenPageLimit(9);
        ivIndicators = new ImageView[9];
        LinearLayout layIndicator = (LinearLayout) mView.findViewById(R.id.lay_health_home_health_indicator);
        for (int i = 0; i < ivIndicators.length; i++) {
            ivIndicators[i] = (ImageView) layIndicator.getChildAt(i);
        }
        vpHealth.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layManagement.setOnClickListener(this);
        swipeHealth.setOnRefreshListener(this);
        vpHealth.addOnPageChangeListener(this);
        // The transformer only tints the background while swiping; it does not move pages.
        vpHealth.setPageTransformer(true, new PagerIndicatorTransformer());
        for (int i = 0; i < 9; i++) {
            ivIndicators[i].setOnClickListener(this);
        }
    }

    private void bindData() {
        // Only the cache is read here; the server request comes from onResume.
        getDataFromCache();
    }

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData("health_person_list_db_cache" + SPUtils.getInstance().getCurrentUserId(), new DBHelper.GetDbData() {
            @Override
            public void getData(String content) {
                // An empty entry is skipped and a parse error is only printed, leaving the pager
                // as it was.
                if (!TextUtils.isEmpty(content)) {
                    try {
                        ItemResponseBase item = ItemResponseBase.parserBaseResponse(content);
                        mItems = ItemHealthPerson.parserList(item.data);
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromService() {
        // The spinner is forced on only when nothing is on screen yet; with cached persons the
        // reload runs silently.
        if (mItems.size() == 0) {
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
        }
        HashMap<String, String> mParams = VolleyUtils.getBaseHttpParams();
        mParams.put("start", "0");
        // Start 0 and count 1000 fetch the whole list in one request; this screen has no paging.
        mParams.put("count", "1000");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/health/get-archives-user-record-list", mParams, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    ItemResponseBase item = ItemResponseBase.parserBaseResponse(data);
                    if (item.cn == 0) {
                        mItems = ItemHealthPerson.parserList(item.data);
                        sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        DBCacheUtils.getInstance().saveData("health_person_list_db_cache" + SPUtils.getInstance().getCurrentUserId(), data);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                // Network errors bypass the Handler, so the spinner stops at once rather than
                // after the refresh delay.
                ToastUtils.show(R.string.toast_network_error);
                swipeHealth.setRefreshing(false);
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Pull-to-refresh is off while a page sits between positions, so a horizontal drag is not
        // taken as a vertical pull.
        swipeHealth.setEnabled(positionOffset == 0);
    }

    @Override
    public void onPageSelected(int position) {
        // Recolors for the selected page and disables its dot while enabling the dots of the other
        // existing pages; pages past the ninth have no dot.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (position == i) {
                changeHealthTabColor(mAdapter.getFragment(position).isHealthy());
            }
            if (i < ivIndicators.length) {
                ivIndicators[i].setEnabled(position != i);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onRefresh() {
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService();
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            mActivity.finish();
        } else if (v == layManagement) {
            ActivityHealthPersonList.redirectToActivity(mActivity);
        }
        // Tapping dot i jumps to page i with animation; the loop runs on every click but matches
        // at most one dot.
        for (int i = 0; i < 9; i++) {
            if (v == ivIndicators[i]) {
                vpHealth.setCurrentItem(i, true);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    swipeHealth.setRefreshing(false);
                    // Shows one dot per person up to nine and hides the rest, e.g. three persons
                    // leave dots 0 to 2 visible.
                    for (int i = 0; i < 9; i++) {
                        if (i < mAdapter.getCount()) {
                            ivIndicators[i].setVisibility(View.VISIBLE);
                        } else {
                            ivIndicators[i].setVisibility(View.GONE);
                        }
                    }
                    // Each successful load returns to the first page and paints its color, since
                    // the previous selection may no longer exist.
                    vpHealth.setCurrentItem(0);
                    ivIndicators[0].setEnabled(false);
                    changeHealthTabColor(mAdapter.getFragment(0).isHealthy());
                    break;
                case MSG_GET_DATA_FAIL:
                    swipeHealth.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_SHOW_SWIPE:
                    swipeHealth.setRefreshing(true);
                    break;
            }
        }
    };

    private void sendHandlerMSGWithDelay(int what) {
        final int defaultLoadTime = 1500;
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

    public void changeHealthTabColor(boolean isHealthy) {
        // Healthy maps to the green resource and anything else to orange; the activity is told too
        // so its tab follows the same state.
        changeThemeColor(ContextCompat.getColor(mActivity, isHealthy ? R.color.health_base_green : R.color.health_base_orange));
        mActivity.changeHealthTabColor(isHealthy);
    }

    public void changeThemeColor(int color) {
        Log.e("devuser", "changeThemeColor: color: " + color);
        swipeHealth.setColorSchemeColors(color);
        // Tints both the refresh spinner and the whole fragment background with the same color.
        mView.setBackgroundColor(color);
    }

    /**
     * Blends the background between the colors of the two pages being swiped across, interpolating
     * each RGB channel by the scroll offset.
     */
    public class PagerIndicatorTransformer implements ViewPager.PageTransformer {

        private int[] greenRgb = new int[]{48, 191, 81};//30BF51
        private int[] orangeRgb = new int[]{255, 154, 38};//FF9A26

        public PagerIndicatorTransformer() {
        }

        @Override
        public void transformPage(View page, float position) {
            // Each page's holder view must carry its page index as an Integer tag, or this cast
            // fails.
            int index = (int) page.findViewById(R.id.lay_health_tag_holder).getTag();
            // Only odd-indexed pages compute the color; any two neighboring indices include
            // exactly one odd one, so each swipe is tinted by a single page rather than two.
            boolean canDo = index % 2 == 1;
            float offsetPosition;
            if (canDo) {
                boolean isCurrentHealthy, isNextHealthy;
                // An odd page right of center covers the move from page index-1 to index: at
                // position 1 the color is wholly page index-1's, at 0 wholly page index's.
                if (position > 0.0f && position < 1.0f) {
                    offsetPosition = position;
                    isCurrentHealthy = mAdapter.getFragment(index - 1).isHealthy();
                    isNextHealthy = mAdapter.getFragment(index).isHealthy();
                } else if (index < mItems.size() - 1 && position < 0.0f && position > -1.0f) {
                    offsetPosition = position + 1.0f;
                    isCurrentHealthy = mAdapter.getFragment(index).isHealthy();
                    isNextHealthy = mAdapter.getFragment(index + 1).isHealthy();
                } else {
                    return;
                }
                int red, green, blue;
                // Example: from a healthy page to an unhealthy one at offset 0.25, red is
                // 48×0.25+255×0.75=203, green 191×0.25+154×0.75=163, blue 81×0.25+38×0.75=48 after
                // truncation.
                red = (int) ((isCurrentHealthy ? greenRgb[0] : orangeRgb[0]) * offsetPosition + (isNextHealthy ? greenRgb[0] : orangeRgb[0]) * (1.0f - offsetPosition));
                green = (int) ((isCurrentHealthy ? greenRgb[1] : orangeRgb[1]) * offsetPosition + (isNextHealthy ? greenRgb[1] : orangeRgb[1]) * (1.0f - offsetPosition));
                blue = (int) ((isCurrentHealthy ? greenRgb[2] : orangeRgb[2]) * offsetPosition + (isNextHealthy ? greenRgb[2] : orangeRgb[2]) * (1.0f - offsetPosition));
                changeThemeColor(Color.rgb(red, green, blue));
            }
        }
    }

}
