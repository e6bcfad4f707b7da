/*
 * Builds the home bottom bar of up to five tabs. Indices 0–3 are pages and index 4 is scan; each
 * index is a tab's "type" and selects an entry in every parallel array. refreshTabData reads the
 * tab configuration from SPUtils, or uses a fallback list when no garden id or configuration is
 * stored, then binds icons and colors. refreshView rebuilds the row in list order and picks a
 * page. Clicks are reported through OnTabClickListener, and setCheckedTab moves the highlight.
 * mCurrentCheckedIndex is the state that ties these steps together.
 */
package com.drasavia.yunlehui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemHomeTabUI;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeTabView extends LinearLayout implements View.OnClickListener {

    /**
     * Holds one normal icon per type, including scan at index 4.
     */
    private final int[] DEFAULT_NORMAL_IMG_RES = new int[]{R.drawable.selector_home_tab_serve,
            R.drawable.selector_home_tab_circle,
            R.drawable.selector_home_tab_nearby,
            R.drawable.selector_home_tab_mine,
            R.drawable.selector_home_tab_scan};
    /**
     * Has only four entries. Type 4 is never bound as checked, because setCheckedTab ignores types
     * of 4 and above, so mCurrentCheckedIndex never reaches 4.
     */
    private final int[] DEFAULT_CHECKED_IMG_RES = new int[]{R.drawable.ic_home_tab_serve_press,
            R.drawable.ic_home_tab_circle_press,
            R.drawable.ic_home_tab_nearby_press,
            R.drawable.ic_home_tab_mine_press};
    private final int[] DEFAULT_TITLE_RES = new int[]{R.string.txt_home_serve, R.string.txt_home_circle,
            R.string.txt_home_nearby, R.string.txt_home_mine,
            R.string.app_name};
    private Context mContext;
    private LinearLayout mView;
    private View[] tabs;
    private ImageView[] images;
    private TextView[] titles;
    private View ivMineUnreadFlag;//“我的”未读标记

    private OnTabClickListener mListener;

    /**
     * Is −1 until a tab is checked, and otherwise in 0–3.
     */
    private int mCurrentCheckedIndex = -1;

    public static final String SP_HOME_TAB_UI = "sp_home_tab_ui";
    /**
     * These keys hold millisecond timestamps that isOverdue compares with
     * System.currentTimeMillis.
     */
    public static final String SP_HOME_TAB_UI_START_TIME = "sp_home_tab_ui_start_time";
    public static final String SP_HOME_TAB_UI_END_TIME = "sp_home_tab_ui_end_time";
    public static final String SP_HOME_TAB_BG_COLOR = "sp_home_tab_bg_color";

    /**
     * Stays null until refreshTabData runs. Its order is the display order, and every item's type
     * must be 0–4 because it indexes the arrays.
     */
    private List<ItemHomeTabUI> mItems;

    /**
     * Every constructor keeps this order: initVariable sets mContext for initView, and initView
     * fills tabs for initListener.
     */
    public HomeTabView(Context context) {
        super(context);
        initVariable();
        initView();
        initListener();
    }

    public HomeTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVariable();
        initView();
        initListener();
    }

    public HomeTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVariable();
        initView();
        initListener();
    }

    private void initVariable() {
        mContext = getContext();
    }

    private void initView() {
        // The layout is inflated without a parent, so the layout params are given explicitly to
        // addView.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_home_tab, null);
        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mView = (LinearLayout) view.findViewById(R.id.lay_home_tabs);
        tabs = new View[]{mView.findViewById(R.id.lay_home_tab_serve),
                mView.findViewById(R.id.lay_home_tab_circle),
                mView.findViewById(R.id.lay_home_tab_nearby),
                mView.findViewById(R.id.lay_home_tab_mine),
                mView.findViewById(R.id.lay_home_tab_scan)};
        images = new ImageView[]{(ImageView) mView.findViewById(R.id.iv_home_tab_serve),
                (ImageView) mView.findViewById(R.id.iv_home_tab_circle),
                (ImageView) mView.findViewById(R.id.iv_home_tab_nearby),
                (ImageView) mView.findViewById(R.id.iv_home_tab_mine),
                (ImageView) mView.findViewById(R.id.iv_home_tab_scan)};
        titles = new TextView[]{(TextView) mView.findViewById(R.id.tv_home_tab_serve),
                (TextView) mView.findViewById(R.id.tv_home_tab_circle),
                (TextView) mView.findViewById(R.id.tv_home_tab_nearby),
                (TextView) mView.findViewById(R.id.tv_home_tab_mine),
                new TextView(mContext)};
        ivMineUnreadFlag = mView.findViewById(R.id.iv_home_tab_mine_unread_flag);
    }

    private void initListener() {
        for (int i = 0; i < tabs.length; i++) {
            // The tag is the tab's index, which onClick reports as the tab type.
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(this);
        }
    }

    public void setTabClickListener(OnTabClickListener listener) {
        this.mListener = listener;
    }

    /**
     * 刷新tab数据
     *
     * @param isShowFirstPage 加载完数据后是否设置默认页面为列表中的第一项
     */
    public void refreshTabData(boolean isShowFirstPage) {

        try {
            // Without a garden id or a stored configuration, the fixed no-garden list and the
            // default background are used.
            if (SPUtils.getInstance().getInt("garden_id", 0) == 0
                    || TextUtils.isEmpty(SPUtils.getInstance().getString(SP_HOME_TAB_UI, ""))) {
                mItems = ItemHomeTabUI.makeNoGardenList();
                mView.setBackgroundColor(Color.parseColor("#fafafa"));
                for (int i = 0; i < tabs.length; i++) {
                    // Binds all five tabs with no item, so default icons and colors apply, and
                    // only the current tab is checked.
                    bindTabData(i, mCurrentCheckedIndex == i, null);
                }
            } else {
                // An overdue configuration is still parsed, with the flag passed to the parser,
                // and it forces the default background.
                boolean isOverdue = isOverdue();
                JSONArray json = new JSONArray(SPUtils.getInstance().getString(SP_HOME_TAB_UI, ""));
                mItems = ItemHomeTabUI.parserList(json, isOverdue);
                String color = SPUtils.getInstance().getString(SP_HOME_TAB_BG_COLOR, "#fafafa");
                // An empty stored color also falls back to #fafafa. Color.parseColor throws
                // IllegalArgumentException for malformed strings, and this catch does not handle
                // that.
                mView.setBackgroundColor(Color.parseColor(isOverdue || TextUtils.isEmpty(color) ? "#fafafa" : color));
                for (ItemHomeTabUI item : mItems) {
                    bindTabData(item.type, mCurrentCheckedIndex == item.type, item);
                }
            }
            refreshView(isShowFirstPage);
        } catch (JSONException e) {
            // If the JSON fails to parse, refreshView is skipped and the previous items and layout
            // stay.
            e.printStackTrace();
        }
    }

    /**
     * 主tab UI是否过期失效了
     */
    public boolean isOverdue() {
        // Both defaults are 0, so with no end time stored, end < now and the configuration counts
        // as overdue.
        long currentTime = System.currentTimeMillis();
        return SPUtils.getInstance().getLong(SP_HOME_TAB_UI_START_TIME, 0) > currentTime//开始时间在现在的时间之后
                || SPUtils.getInstance().getLong(SP_HOME_TAB_UI_END_TIME, 0) < currentTime;//结束时间在现在的时间之前
    }

    /**
     * 刷新tab UI
     *
     * @param isShowFirstPage 加载完数据后是否设置默认页面为列表中的第一项
     */
    private void refreshView(boolean isShowFirstPage) {
        // The same tab views are detached and re-added in mItems order, so tabs absent from the
        // list disappear from the row.
        mView.removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            ItemHomeTabUI item = mItems.get(i);
            mView.addView(tabs[item.type]);
            if (!TextUtils.isEmpty(item.title)) {
                titles[item.type].setText(item.title);
            } else {
                titles[item.type].setText(DEFAULT_TITLE_RES[item.type]);
            }
        }

        //如果列表中有当前选中的tab，则保持选中
        //否则选中第一个页面，如果第一个是“扫一扫”，则选中第2个页面
        if (!hasCurrentPage() || isShowFirstPage) {
            // For types [4, 0, 2] the first item is scan, so the page is 0. For [2, 4] it is 2.
            // For [4] alone or an empty list it stays 3.
            int pageType = 3;//默认加载的页面
            if (mItems.size() > 0 && mItems.get(0).type != 4) {
                pageType = mItems.get(0).type;
            } else if (mItems.size() > 1) {
                pageType = mItems.get(1).type;
            }
            // When a listener exists and the page changes, the highlight is not moved here and is
            // left to the listener. Otherwise the tab is checked directly.
            if (pageType != mCurrentCheckedIndex && mListener != null) {
                mListener.onTabClick(pageType);
            } else {
                setCheckedTab(pageType);
            }
        }
    }

    /**
     * 列表中是否有当前选中的tab
     */
    private boolean hasCurrentPage() {
        // Returns false while the index is −1, so the first refresh always picks a page.
        boolean hasCurrent = false;
        for (ItemHomeTabUI item : mItems) {
            if (item.type == mCurrentCheckedIndex) {
                hasCurrent = true;
                break;
            }
        }
        return hasCurrent;
    }

    public void setCheckedTab(int pageType) {
        // Scan opens a page without changing which tab looks checked.
        if (pageType < 4) {//扫一扫跳转页面前不需要改变之前选中的tab样式
            if (mItems != null && pageType != mCurrentCheckedIndex) {
                for (ItemHomeTabUI item : mItems) {
                    // Only the newly checked tab and the previously checked one are rebound, and
                    // the others keep their look.
                    if (item.type != pageType && item.type != mCurrentCheckedIndex) {
                        continue;
                    }
                    // Passing the item keeps remote icons and colors in use for the new state.
                    bindTabData(item.type, item.type == pageType, item);
                }
            }
            mCurrentCheckedIndex = pageType;
        }
    }

    /**
     * Each state prefers the item's remote image URL and color, loaded through ImageUtils with the
     * default resource passed along, and otherwise uses the bundled resource and color.
     */
    private void bindTabData(int pageType, boolean isChecked, ItemHomeTabUI tabItem) {
        if (isChecked) {
            if (tabItem != null && !TextUtils.isEmpty(tabItem.checkedImg)) {
                ImageUtils.loadImage(mContext, tabItem.checkedImg, images[pageType], DEFAULT_CHECKED_IMG_RES[pageType], false, null);
            } else {
                images[pageType].setImageResource(DEFAULT_CHECKED_IMG_RES[pageType]);
            }
            if (tabItem != null && !TextUtils.isEmpty(tabItem.checkedTextColor)) {
                titles[pageType].setTextColor(Color.parseColor(tabItem.checkedTextColor));
            } else {
                titles[pageType].setTextColor(ContextCompat.getColor(mContext, R.color.txt_tab_press));
            }
        } else {
            if (tabItem != null && !TextUtils.isEmpty(tabItem.normalImg)) {
                ImageUtils.loadImage(mContext, tabItem.normalImg, images[pageType], DEFAULT_NORMAL_IMG_RES[pageType], false, null);
            } else {
                images[pageType].setImageResource(DEFAULT_NORMAL_IMG_RES[pageType]);
            }
            if (tabItem != null && !TextUtils.isEmpty(tabItem.normalTextColor)) {
                titles[pageType].setTextColor(Color.parseColor(tabItem.normalTextColor));
            } else {
                titles[pageType].setTextColor(ContextCompat.getColor(mContext, R.color.txt_tab_normal));
            }
        }
    }

    /**
     * 设置“我的”未读标记是否显示
     */
    public void setUnreadFlagVisible(boolean showFlag) {
        // GONE also frees the flag's layout space.
        ivMineUnreadFlag.setVisibility(showFlag ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // The tag set in initListener is unboxed as the tab type.
            mListener.onTabClick((Integer) v.getTag());
        }
    }

    /**
     * Receives types 0–4 from clicks and from refreshView's automatic page choice.
     */
    public interface OnTabClickListener {
        /**
         * tab 点击事件
         *
         * @param tabType  点击的tab类型
         */
        void onTabClick(int tabType);
    }
}
