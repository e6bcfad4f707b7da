/*
 * Lets the user pick a city, storing the choice under "user_city" in SPUtils and closing the
 * screen. The city list is shown from a fixed cache entry and then replaced by the server list,
 * which is cached again on success; a header row shows the current city, seeded from the stored
 * "location_city" value and updated by a location fix. Typing in the search box filters the list
 * by substring, and the side index bar scrolls the list to a letter's section. List positions
 * count the header row while adapter indexes do not, so click and scroll handlers convert between
 * them.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterListCity;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemListCity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.location.LocationUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.SystemBarUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.sidebar.SideBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ActivityChooseCity extends BaseActivity implements View.OnClickListener, LocationUtils.OnLocationReceived,
        AdapterView.OnItemClickListener, SideBar.OnTouchingLetterChangedListener, TextWatcher,
        View.OnFocusChangeListener {

    /**
     * One fixed key, not tied to any user or region, so every launch reads the same last cached
     * server response.
     */
    private final String DB_CACHE_KEY = "choose_city_list";

    private Activity mActivity;
    private RequestQueue mQueue;
    /**
     * Empty until the stored "location_city" value or a location fix supplies a name; while empty,
     * tapping the header row does nothing.
     */
    private String mCurrentCity;
    /**
     * Starts as an empty list so filtering before any data arrives finds nothing; each parse
     * replaces the list rather than filling it in place.
     */
    private List<ItemListCity> mCities;
    private AdapterListCity mAdapter;
    private View layBack;
    private TextView tvCurrentCity;
    private View tvCurrentCityGPS;
    private ImageView ivCancel;
    private ListView lvCities;
    private EditText etSearch;
    private TextView tvIndex;
    private SideBar sbIndex;
    private View layCurrentCity;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityChooseCity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemBarUtils.setSystemBarColor(this, R.color.base_blue);
        setContentView(R.layout.activity_choose_city);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(this);
        mCities = new ArrayList<>();
        mAdapter = new AdapterListCity(this, mCities);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        etSearch = (EditText) findViewById(R.id.et_choose_city_search);
        ivCancel = (ImageView) findViewById(R.id.iv_choose_city_search_cancel);
        lvCities = (ListView) findViewById(R.id.lv_choose_city);
        sbIndex = (SideBar) findViewById(R.id.sb_choose_city);
        tvIndex = (TextView) findViewById(R.id.tv_choose_city_index);
        // Inflated without a parent and added as a list header, so it takes list position 0 and
        // shifts every city down by one position.
        View layHeader = View.inflate(mActivity, R.layout.view_choose_city_header, null);
        layCurrentCity = layHeader.findViewById(R.id.lay_item_current_city_name);
        tvCurrentCity = (TextView) layHeader.findViewById(R.id.tv_item_current_city_name);
        tvCurrentCityGPS = layHeader.findViewById(R.id.tv_item_current_city_gps);
        lvCities.addHeaderView(layHeader);
        // Seeds the header from the last stored location; onReceived overwrites the text when a
        // fix with a city arrives but does not store it back.
        mCurrentCity = SPUtils.getInstance().getString("location_city", "");
        tvCurrentCity.setText(mCurrentCity);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        ivCancel.setOnClickListener(this);
        etSearch.addTextChangedListener(this);
        etSearch.setOnFocusChangeListener(this);
        lvCities.setOnItemClickListener(this);
        layCurrentCity.setOnClickListener(this);
        sbIndex.setOnTouchingLetterChangedListener(this);
    }

    private void bindData() {
        // Asks for a location fix; the result arrives later through onReceived.
        LocationUtils.getInstance().updateLocation(this);
        // The adapter is attached before both loads so their notifyDataSetChanged calls update a
        // visible list: the cached list appears first and the server list replaces it.
        lvCities.setAdapter(mAdapter);
        getDataFromCache();
        getDataFromService();
    }

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (data!=null && !data.isEmpty()) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        if (base.cn == 0) {
                            mCities = ItemListCity.parserData(base.data);
                            mAdapter.notifyDataSetChanged(mCities);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromService() {
        // Sent without parameters. A nonzero cn shows the server's message, while a JSON parse
        // error or request error shows the generic network toast; in those cases the list on
        // screen is kept.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/communitys/get-some-city", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        mCities = ItemListCity.parserData(base.data);
                        mAdapter.notifyDataSetChanged(mCities);
                        // Only a successful response is cached, as raw text, so a failed request
                        // never overwrites the last good list.
                        DBCacheUtils.getInstance().saveData(DB_CACHE_KEY, response);
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layCurrentCity) {
            // A blank current city is ignored, so an empty name is never saved as the choice.
            if (!TextUtils.isEmpty(mCurrentCity)) {
                SPUtils.getInstance().putString("user_city", mCurrentCity);
                finish();
            }
        } else if (v == ivCancel) {
            // Clearing the text fires onTextChanged, which restores the full list and hides the
            // cancel icon; dropping focus and closing the keyboard follow.
            etSearch.setText("");
            etSearch.clearFocus();
            ScreenUtils.closeEdit(this);
        }
    }

    @Override
    public void onReceived(BDLocation location) {
        // A fix without a city leaves the shown name and the hidden GPS marker unchanged.
        if (!TextUtils.isEmpty(location.getCity())) {
            mCurrentCity = location.getCity();
            tvCurrentCity.setText(mCurrentCity);
            tvCurrentCityGPS.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Turns a list position into an adapter index: with one header, position 3 is item 2, and
        // a tap on the header gives -1, which is ignored.
        int i = position - lvCities.getHeaderViewsCount();
        if ( i >= 0 ) {
            // The item comes from the adapter, which after a search was last given the filtered
            // list rather than mCities.
            SPUtils.getInstance().putString("user_city", mAdapter.getItem(i).name);
            finish();
        }
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // -1 means no city under that letter; otherwise the index is shifted past the header, e.g.
        // a section at adapter index 10 selects list position 11.
        int position = mAdapter.getPositionForSection(s.charAt(0));
        if (position != -1) {
            lvCities.setSelection(lvCities.getHeaderViewsCount() + position);
        } else {
            String star = "\u2606";
            // The star entry scrolls to position 0, the header with the current city.
            if (s.equals(star)) {
                lvCities.setSelection(0);
            }
        }
        tvIndex.setVisibility(View.VISIBLE);
        // Shows the touched letter in an overlay until onTouchingLetterStop hides it.
        tvIndex.setText(String.format("%s", s.charAt(0)));
    }

    @Override
    public void onTouchingLetterStop() {
        tvIndex.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filtering runs on every keystroke, not after editing ends.
        filterData(s.toString());
    }

    private void filterData(String filterStr) {
        List<ItemListCity> filterDateList = new ArrayList<>();
        // An empty query hands the adapter mCities itself, not a copy, and hides the cancel icon.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = mCities;
            ivCancel.setVisibility(View.INVISIBLE);
        } else {
            filterDateList.clear();
            for (ItemListCity city : mCities) {
                String name = city.name;
                // String.contains is case-sensitive and matches the query as a contiguous run of
                // characters anywhere in the name.
                if (name.contains(filterStr)) {
                    filterDateList.add(city);
                }
            }
            ivCancel.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged(filterDateList);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The cancel icon follows focus as well as text: it shows on a focused empty box and hides
        // on losing focus even when text remains.
        if (hasFocus) {
            ivCancel.setVisibility(View.VISIBLE);
        } else {
            ivCancel.setVisibility(View.INVISIBLE);
        }
    }

}
