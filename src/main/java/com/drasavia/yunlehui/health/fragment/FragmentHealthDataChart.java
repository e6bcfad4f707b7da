/*
 * Shows a health chart as a web page inside a child FragmentBrowser, with a four-tab strip for
 * choosing the period. The type from the arguments (0 to 3) indexes every TYPE_ array, which sets
 * the strip colour, tab labels, page URL and the value each tab adds to the URL. switchPage
 * highlights the selected tab and builds the URL. The first call adds the browser fragment; later
 * tab clicks only make it load a new URL. For blood sugar the strip is hidden and a single page is
 * shown.
 */
package com.drasavia.yunlehui.health.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.fragment.FragmentBrowser;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;

public class FragmentHealthDataChart extends Fragment implements android.view.View.OnClickListener {

    public static final int TYPE_BLOOD_PRESSURE = 0;
    public static final int TYPE_BLOOD_SUGAR = 1;
    public static final int TYPE_BLOOD_HEART_RATE = 2;
    public static final int TYPE_BLOOD_STEPS = 3;

    private View mView;
    private int mType;
    private ItemHealthPerson mItem;
    private View layTabs;
    private TextView[] tvTabs;
    private ProgressBar pbChart;
    private FragmentBrowser mFragment;

    /**
     * Parallel arrays indexed by mType. Their order must match the TYPE_ constants, and each inner
     * tab array has four entries to match tvTabs.
     */
    public final String[] TYPE_COLORS = new String[]{"#3dc95d", "#3dc95d", "#ffae21", "#41acff"};
    public final String[] TYPE_URL = new String[]{Constants.URL_ROOT + "/app/page/user/health/blood-pressure-page",
            Constants.URL_ROOT + "/app/page/user/health/blood-sugar-page",
            Constants.URL_ROOT + "/app/page/user/health/heart-rate-page",
            Constants.URL_ROOT + "/app/page/user/health/step-page"};
    public final String[][] TYPE_TABS = new String[][]{{"1", "7", "15", "30"}, {"1", "7", "15", "30"},
            {"0", "1", "2", "3"}, {"0", "1", "2", "3"}};
    public final String[][] TYPE_TAB_NAMES = new String[][]{{"1天", "7天", "15天", "30天"}, {"1天", "7天", "15天", "30天"},
            {"日", "周", "月", "年"}, {"日", "周", "月", "年"}};

    private static final String ARGS_TYPE = "args_type";
    private static final String ARGS_ITEM = "args_item";

    /**
     * The item may be null, but switchPage reads mItem.id for blood pressure and blood sugar, so
     * those two types need a person.
     */
    public static FragmentHealthDataChart getFragment(int type, ItemHealthPerson item) {
        FragmentHealthDataChart fragment = new FragmentHealthDataChart();
        Bundle data = new Bundle();
        data.putInt(ARGS_TYPE, type);
        if (item != null) {
            data.putSerializable(ARGS_ITEM, item);
        }
        fragment.setArguments(data);
        return fragment;

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_health_data_chart, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mType = getArguments().getInt(ARGS_TYPE);
        if (getArguments().containsKey(ARGS_ITEM)) {
            mItem = (ItemHealthPerson) getArguments().getSerializable(ARGS_ITEM);
        }
    }

    private void initView() {
        layTabs = mView.findViewById(R.id.lay_health_data_chart_tab);
        tvTabs = new TextView[4];
        tvTabs[0] = (TextView) mView.findViewById(R.id.tv_health_data_chart_tab0);
        tvTabs[1] = (TextView) mView.findViewById(R.id.tv_health_data_chart_tab1);
        tvTabs[2] = (TextView) mView.findViewById(R.id.tv_health_data_chart_tab2);
        tvTabs[3] = (TextView) mView.findViewById(R.id.tv_health_data_chart_tab3);
        pbChart = (ProgressBar) mView.findViewById(R.id.pb_health_data_chart_progress);

        if (mType == TYPE_BLOOD_SUGAR) {
            layTabs.setVisibility(View.GONE);
        }
    }

    private void initListener() {
        for (TextView tvTab : tvTabs) {
            tvTab.setOnClickListener(this);
        }
    }

    private void bindData() {

        // mType must be 0 to 3 because it indexes these arrays directly. The strip takes the
        // type's hex colour.
        layTabs.setBackgroundColor(Color.parseColor(TYPE_COLORS[mType]));

        for (int i = 0; i < tvTabs.length; i++) {
            tvTabs[i].setText(TYPE_TAB_NAMES[mType][i]);
        }
        // Tab 0 is selected first, and this first call also creates the browser fragment.
        switchPage(0);
    }

    private void switchPage(int index) {
        // 显示Tab
        for (int i = 0; i < tvTabs.length; i++) {
            if (index == i) {
                tvTabs[i].setTextColor(Color.parseColor(TYPE_COLORS[mType]));
                tvTabs[i].setBackgroundResource(R.drawable.shape_health_data_chart_tab_selected);
            } else {
                tvTabs[i].setTextColor(Color.WHITE);
                tvTabs[i].setBackgroundResource(0);
            }
        }

        // 加载Fragment
        String url = TYPE_URL[mType];
        // Pressure and sugar append the person id, and every type except sugar appends the tab
        // value. Pressure for person 5 on tab 1 gives ".../blood-pressure-page/5/7". Heart rate on
        // tab 2 gives ".../heart-rate-page/2". Sugar gives ".../blood-sugar-page/5" whatever the
        // tab.
        url += (mType == TYPE_BLOOD_PRESSURE || mType == TYPE_BLOOD_SUGAR ? "/" + mItem.id : "")
                + (mType != TYPE_BLOOD_SUGAR ? "/" + TYPE_TABS[mType][index] : "");
        // The browser fragment is created once with the first URL and added to the content layout.
        // After that, the same instance is reused through loadUrl.
        if (mFragment == null) {
            mFragment = FragmentBrowser.getFragment(url, null, false, null, FragmentBrowser.PageType.NoTitle);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.lay_health_data_chart_content, mFragment).commitAllowingStateLoss();
            mFragment.setOnProgress(new FragmentBrowser.OnLoadProgressChangeListener() {
                @Override
                public void onProgressChange(int progress) {
                    pbChart.setProgress(progress);
                    // The bar stays visible for any progress below 100 and hides once the page
                    // reports 100.
                    if (progress != 100) {
                        pbChart.setVisibility(View.VISIBLE);
                    } else {
                        pbChart.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            mFragment.loadUrl(url);
        }

    }

    @Override
    public void onClick(View v) {
        // Compares by identity to find which tab was clicked and switches to its index.
        for (int i = 0; i < tvTabs.length; i++) {
            if (v == tvTabs[i]) {
                switchPage(i);
            }
        }
    }
}
