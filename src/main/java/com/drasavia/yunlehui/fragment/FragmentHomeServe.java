/*
 * Builds the home service screen: it shows the cached service groups for the current garden, then
 * fetches a fresh list from the server and renders each group as a row in a vertical layout. Data
 * from the database cache or the network is parsed into mGroups plus a header color and a top
 * image, and the result is passed to mHandler. The handler rebuilds the screen by posting one
 * message per group, so rows are added one at a time on the main thread. sendHandlerMSGWithDelay
 * holds each result until mDefaultLoadTime has passed since mRefreshStartTime. Item clicks are
 * decoded from view tags, and the top bar is driven by a three-character preference string.
 */
package com.drasavia.yunlehui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.YLHServeManager;
import com.drasavia.yunlehui.activity.ActivityChooseGarden;
import com.drasavia.yunlehui.activity.ActivityEventList;
import com.drasavia.yunlehui.activity.ActivityHome;
import com.drasavia.yunlehui.activity.ActivityKeys;
import com.drasavia.yunlehui.activity.ActivityScanner;
import com.drasavia.yunlehui.adapter.AdapterHomeServeGroupBanner;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemHomeServeGroup;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.ObservableHorizontalScrollView;
import com.drasavia.yunlehui.widget.ObservableScrollView;
import com.drasavia.yunlehui.widget.OnTouchWithoutSwipeRefreshLayout;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.hintview.IconHintView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FragmentHomeServe extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollView.OnScrollListener {
	private ActivityHome mActivity;
	private RequestQueue mQueue;
	private OnItemClickListener mOnItemClickListener;

	/**
	 * Prefix of the cache key. The garden id is appended, so each garden keeps its own cached
	 * response.
	 */
	private static final String DB_CACHE_KEY = "home_serve";

	/**
	 * Group type codes compared with each parsed group's homeType in addOneGroup. A homeType
	 * matching none of them adds no row.
	 */
	private final int TYPE_GROUP_LIST = 0;			//品牌图标列表
	private final int TYPE_GROUP_BANNER = 1;		//banner（全宽）
	private final int TYPE_GROUP_2_IMAGE = 2;		//图片列表，2张图一行
	private final int TYPE_GROUP_3_IMAGE = 3;		//图片列表，3张图一行
	private final int TYPE_GROUP_4_IMAGE = 4;		//图片列表，4张图一行
	private final int TYPE_GROUP_TITLE = 5;			//标题

	private List<ItemHomeServeGroup> mGroups;

	/**
	 * Message codes handled by mHandler. Load results reach it through sendHandlerMSGWithDelay,
	 * and row building uses MSG_ADD_GROUP.
	 */
	private static final int MSG_LOAD_DATA_SUCCESS = 101;
	private static final int MSG_LOAD_DATA_FAIL = 102;
	private static final int MSG_ADD_GROUP = 103;
	private static final int MSG_NETWORK_BREAK = 3;

	/**
	 * Minimum time in milliseconds between mRefreshStartTime and the delivery of a load result.
	 */
	private long mDefaultLoadTime = 1500;
	/**
	 * Start of the current refresh. It stays zero until onRefresh runs, so the first results are
	 * sent at once.
	 */
	private long mRefreshStartTime;
	/**
	 * Number of group-list items that fit across the screen. Each item gets a quarter of the
	 * screen width, and longer lists get scroll arrows.
	 */
	private final int mDefaultListCountOfRow = 4;

	private View mView;
	private String mGardenName;

	private View btnScan;
	private View btnKeys;
	private View btnChangeGarden;
	private View btnEvent;

	private ImageView ivTop;
	private SwipeRefreshLayout swipeContent;
	private ObservableScrollView svContent;
	private View layTop;
	private View layTitleBg;
	private LinearLayout layContent;
	private TextView tvTitle;
	private TextView tvUnReadActivitiesCount;

	private String mTitleColor;
	private String mTopImage;
	/**
	 * Value is a string of at least three characters. '0' at index 0, 1 or 2 hides the scan, keys
	 * or event button. "000" hides the whole top area.
	 */
	public static final String SP_HOME_TOP_HIDE = "sp_home_top_hide";

	/**
	 * Set by refreshTop. When true, onScroll fades the title background in as the content scrolls.
	 */
	private boolean mIsShowTop;

	/**
	 * Setup runs in this order: fields, then views, then listeners, then data. bindData writes to
	 * tvTitle and starts loads that touch swipeContent, so it must follow initView.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_home_serve, null);
		initVariable();
		initView();
		initListener();
		bindData();
		return mView;
	}

	private void initVariable() {
		// The host must be an ActivityHome, or this cast throws ClassCastException. The fragment
		// shares that activity's request queue.
		mActivity = (ActivityHome) getActivity();
		mQueue = mActivity.getQueue();
		mOnItemClickListener = new OnItemClickListener();
		mGroups = new ArrayList<>();
	}

	private void initView() {
		layTitleBg = mView.findViewById(R.id.lay_home_serve_title_bg);
		tvTitle = (TextView) mView.findViewById(R.id.tv_home_serve_title);
		btnChangeGarden = mView.findViewById(R.id.btn_home_serve_change_garden);
		svContent = (ObservableScrollView) mView.findViewById(R.id.sv_home_serve_content);
		layTop = mView.findViewById(R.id.lay_home_serve_top);
		ivTop = (ImageView) mView.findViewById(R.id.iv_home_serve_top);
		btnScan = mView.findViewById(R.id.lay_home_serve_top_scan);
		btnKeys = mView.findViewById(R.id.lay_home_serve_top_keys);
		btnEvent = mView.findViewById(R.id.lay_home_serve_top_event);
		tvUnReadActivitiesCount = (TextView) mView.findViewById(R.id.tv_activities_unread);
		layContent = (LinearLayout) mView.findViewById(R.id.lay_home_serve_content);
		swipeContent = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_home_serve_content);
		swipeContent.setColorSchemeResources(R.color.base_blue);
		// Pull-to-refresh starts disabled, so a swipe does not reach onRefresh while it stays off.
		swipeContent.setEnabled(false);

		// Shows a label when the saved settings point at the development server.
		if (SPUtils.getInstance().getIsDevServer ()){
			mView.findViewById(R.id.tv_home_serve_dev_server).setVisibility (View.VISIBLE);
		}else{
			mView.findViewById(R.id.tv_home_serve_dev_server).setVisibility (View.GONE);
		}
	}

	private void initListener() {
		swipeContent.setOnRefreshListener(this);
		svContent.setOnScrollListener(this);
		btnChangeGarden.setOnClickListener(this);
		btnScan.setOnClickListener(this);
		btnKeys.setOnClickListener(this);
		btnEvent.setOnClickListener(this);
	}

	/**
	 * Shows the saved garden name, then starts the cache load. The cache callback in turn starts
	 * the network request, so cached content appears first and server data replaces it.
	 */
	private void bindData() {
		//初始化小区信息
		mGardenName = SPUtils.getInstance().getString ("garden_name", "");
		tvTitle.setText(mGardenName);
		getDataFromCache();
	}

	/*获取首页缓存数据*/
	private void getDataFromCache() {
		// The callback receives the cached JSON for this garden. Empty content skips parsing, and
		// a parse error is only printed. Either way the network fetch follows, so a missing or
		// broken cache never stops loading.
		DBCacheUtils.getInstance().getData(DB_CACHE_KEY + mActivity.getGardenId(), new DBHelper.GetDbData() {
			@Override
			public void getData(String content) {
				if(!TextUtils.isEmpty(content)){
					try {
						ItemResponseBase base = ItemResponseBase.parserBaseResponse(content);
						mGroups = ItemHomeServeGroup.parserHomeServe(base.data, "list");

						JSONObject json = JsonParserBase.getJSONObject(base.data, "headData");
						mTitleColor = JsonParserBase.getString(json, "headColor");
						mTopImage = JsonParserBase.getString(json, "backgroundImage");
						// Cached data goes through the same delayed path as network data.
						sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				getDataFromService();
			}
		});
	}

	private void getDataFromService() {
		// Without a connection, only a toast is shown and the spinner stopped, and whatever rows
		// are on screen stay.
		if(! NetWorkUtils.isNetworkConnected(mActivity)){
			mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
			return;
		}

		final String url = Constants.URL_ROOT + "/app/community/service/get-lists";
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams ();
		// Asks the server for up to 200 entries, starting at index 0.
		params.put("start", "0");
		params.put("count", "200");

		VolleyUtils.post (mQueue, url, params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse (response);
                    // A cn of 0 means success. Any other code, or an exception while parsing,
                    // falls through to the failure message below.
                    if(base.cn == 0){
                        mGroups = ItemHomeServeGroup.parserHomeServe(base.data, "list");
                        JSONObject json = JsonParserBase.getJSONObject(base.data, "headData");

                        mTitleColor = JsonParserBase.getString(json, "headColor");
                        mTopImage = JsonParserBase.getString(json, "backgroundImage");
                        // Drops row-building messages still queued from an earlier render. Those
                        // positions referred to the old list and would otherwise build rows from
                        // the new one.
                        mHandler.removeMessages(MSG_ADD_GROUP);
                        sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                        // The raw response is cached only after it parsed, so getDataFromCache can
                        // parse it the same way next time.
                        DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + mActivity.getGardenId(), response);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
            }
        });
	}

    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA_SUCCESS:
				refreshList();
				swipeContent.setRefreshing(false);
				break;

			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show (R.string.toast_network_error);
				swipeContent.setRefreshing(false);
				break;

			case MSG_ADD_GROUP:
				addOneGroup(msg.arg1);
				// After each row is added, the refresh start is set 1300 ms in the past (1500 -
				// 200). A load result arriving right after a row then waits about 200 ms, not
				// zero.
				mRefreshStartTime = System.currentTimeMillis() - mDefaultLoadTime + 200;
				break;

            case MSG_NETWORK_BREAK:
                ToastUtils.show (R.string.toast_network_break);
				swipeContent.setRefreshing(false);
                break;

            default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Updates the header, clears the old rows and queues one MSG_ADD_GROUP per group index, in
	 * order. Each row is therefore built in its own handler message, in list order.
	 */
	private void refreshList(){
		refreshTop();

		layContent.removeAllViews();
		for (int i = 0; i < mGroups.size(); i++) {
			Message msg = new Message();
			msg.what = MSG_ADD_GROUP;
			msg.arg1 = i;
			mHandler.sendMessage(msg);
		}
		swipeContent.setRefreshing(false);
	}

	private void addOneGroup(int position) {
		// Picks the builder by homeType. Each builder reads the group again by position, so
		// mGroups must still hold this list when the message runs.
		ItemHomeServeGroup group = mGroups.get(position);
		switch (group.homeType) {
		case TYPE_GROUP_LIST:
			addGroupList(position);
			break;

		case TYPE_GROUP_BANNER:
			addBanner(position);
			break;

		case TYPE_GROUP_2_IMAGE:
			add2Image(position);
			break;

		case TYPE_GROUP_3_IMAGE:
			add3Image(position);
			break;

		case TYPE_GROUP_4_IMAGE:
			add4Image(position);
			break;

		case TYPE_GROUP_TITLE:
			addTitle(position);
			break;

		default:
			break;
		}
	}

	/*add title*/
	private void addTitle(int position) {
		ItemHomeServeGroup group = mGroups.get(position);

		// Like every builder, this adds the view to layContent before setViewLayoutParams. The
		// view was inflated without a parent, so it has no LinearLayout.LayoutParams until it is
		// added.
		View view = View.inflate(mActivity, R.layout.item_home_serve_group_title, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_home_serve_group_title);
		tvTitle.setText(group.name);

		layContent.addView(view);
		setViewLayoutParams(position, view);
	}

	/*add group list*/
	private void addGroupList(int position) {
		ItemHomeServeGroup group = mGroups.get(position);
		View view = View.inflate(mActivity, R.layout.item_home_serve_group_list, null);
		LinearLayout layGroup = (LinearLayout) view.findViewById(R.id.lay_home_serve_group_list);
		ObservableHorizontalScrollView scrollView = (ObservableHorizontalScrollView) view.findViewById(R.id.scroll_home_serve_group_list);
		ImageView ivLeft = (ImageView) view.findViewById(R.id.iv_home_serve_group_list_left);
		ImageView ivRight = (ImageView) view.findViewById(R.id.iv_home_serve_group_list_right);

		// With more than four items the scroll listener drives the arrows. The left arrow starts
		// hidden, because the list starts at its left end.
		if(group.list.size() > mDefaultListCountOfRow){
			OnGroupListScrollListener listener = new OnGroupListScrollListener(ivLeft, ivRight, group.list.size());
			scrollView.setScrollViewListener(listener);
			ivLeft.setVisibility(View.GONE);
		}else{
			ivLeft.setVisibility(View.GONE);
			ivRight.setVisibility(View.GONE);
		}

		for (int j = 0; j < group.list.size(); j++) {
			ItemServe item = group.list.get(j);
			View itemView = View.inflate(mActivity, R.layout.item_list_home_serve_group, null);
			TextView tv = (TextView) itemView.findViewById(R.id.tv_item_home_group_list);
			ImageView iv = (ImageView) itemView.findViewById(R.id.iv_item_home_group_list);
			tv.setText(item.name);
			VolleyUtils.loadImage(mQueue, item.logo, iv, R.drawable.default_home_serve_group);

			layGroup.addView(itemView);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemView.getLayoutParams();
			// Each item is a quarter of the screen wide and 27% of the screen width tall. On a
			// 1080 px screen that is 270 x 291 px.
			lp.width = ScreenUtils.getScreenWidth(mActivity) / mDefaultListCountOfRow;
			lp.height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.27);
			itemView.setLayoutParams(lp);
			// The tag is group index * 100 + item index, so group 3, item 5 gives 305, which
			// OnItemClickListener splits back. This holds only while a group has fewer than 100
			// items.
			itemView.setTag (position * 100 + j);
			itemView.setOnClickListener(mOnItemClickListener);
		}

		view.setOnTouchListener(mOnTouchWithoutSwipeRefreshLayout);
		layContent.addView(view);
		setViewLayoutParams(position, view);
	}

	/*add banner*/
	private void addBanner(int position) {
		ItemHomeServeGroup group = mGroups.get(position);

		View view = View.inflate(mActivity, R.layout.item_home_serve_group_banner, null);
		AutoViewPager viewPager = (AutoViewPager) view.findViewById(R.id.vp_home_serve_list_banner);
		AdapterHomeServeGroupBanner adapterBanner =
				new AdapterHomeServeGroupBanner(mActivity, mQueue, viewPager, group.list);
		viewPager.setAdapter(adapterBanner);

		// Indicator dots appear only when there is more than one page to swipe through. The two
		// sizes are 6 dp and 5 dp.
		if(group.list.size() > 1){
			viewPager.setHintView(new IconHintView(mActivity, R.drawable.ic_banner_indicator_selected,
					R.drawable.ic_banner_indicator_normal, ScreenUtils.dip2px(mActivity, 6), ScreenUtils.dip2px(mActivity, 5)));
		}else{
			viewPager.setHintView(null);
		}

		viewPager.setOnTouchListener(mOnTouchWithoutSwipeRefreshLayout);
		layContent.addView(view);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
		// Banner height is 3/10 of the screen width less 20 dp. At 1080 px and density 3: (1080 -
		// 60) * 3 / 10 = 306 px.
		lp.height = (ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 20 )) * 3/10;
		viewPager.setLayoutParams(lp);
		setViewLayoutParams(position, view);
	}

	/*add 2 images*/
	private void add2Image(int position) {
		ItemHomeServeGroup group = mGroups.get(position);
		View view = View.inflate(mActivity, R.layout.item_home_serve_group_2_image, null);
		ImageView[] imageViews = {(ImageView) view.findViewById(R.id.iv_home_serve_group_item_0),
				(ImageView) view.findViewById(R.id.iv_home_serve_group_item_1)};

		for (int j = 0; j < imageViews.length; j++) {
			ImageView iv = imageViews[j];
			// Slots past the end of the list are INVISIBLE, so the filled slots keep their place.
			// When the group is empty, all slots are GONE.
			if(j < group.list.size()){
				ItemServe item = group.list.get(j);
				iv.setVisibility(View.VISIBLE);
				VolleyUtils.loadImage(mQueue, item.logo, iv, R.drawable.default_pic);
				iv.setTag(position * 100 + j);
				iv.setOnClickListener(mOnItemClickListener);
			}else {
				if(group.list.size() == 0){
					iv.setVisibility(View.GONE);
				}else{
					iv.setVisibility(View.INVISIBLE);
				}
			}
		}

		layContent.addView(view);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		// Row height is the width of one of two images (screen less 30 dp, halved) times 0.61. At
		// 1080 px and density 3: (1080 - 90) / 2 * 0.61 = 301 px.
		lp.height = (int) (((ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 30)) / 2) * 0.61);
		setViewLayoutParams(position, view);
	}

	/*add 3 images*/
	private void add3Image(int position) {
		ItemHomeServeGroup group = mGroups.get(position);
		View view = View.inflate(mActivity, R.layout.item_home_serve_group_3_image, null);
		ImageView[] imageViews = {(ImageView) view.findViewById(R.id.iv_home_serve_group_item_0),
				(ImageView) view.findViewById(R.id.iv_home_serve_group_item_1),
				(ImageView) view.findViewById(R.id.iv_home_serve_group_item_2)};

		for (int j = 0; j < imageViews.length; j++) {
			ImageView iv = imageViews[j];
			if(j < group.list.size()){
				ItemServe item = group.list.get(j);
				iv.setVisibility(View.VISIBLE);
				VolleyUtils.loadImage(mQueue, item.logo, iv, R.drawable.default_pic);
				iv.setTag(position * 100 + j);
				iv.setOnClickListener(mOnItemClickListener);
			}else{
				if(group.list.size() == 0){
					iv.setVisibility(View.GONE);
				}else{
					iv.setVisibility(View.INVISIBLE);
				}
			}
		}

		layContent.addView(view);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		// Row height is one third of the width less 40 dp, times 1.1. At 1080 px and density 3:
		// (1080 - 120) / 3 * 1.1 = 352 px.
		lp.height = (int) (((ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 40)) / 3) * 1.1);
		setViewLayoutParams(position, view);
	}

	/*add 4 images*/
	private void add4Image(int position) {
		ItemHomeServeGroup group = mGroups.get(position);
		View view = View.inflate(mActivity, R.layout.item_home_serve_group_4_image, null);
		ImageView[] imageViews = {(ImageView) view.findViewById(R.id.iv_home_serve_group_item_0),
				(ImageView) view.findViewById(R.id.iv_home_serve_group_item_1),
				(ImageView) view.findViewById(R.id.iv_home_serve_group_item_2),
				(ImageView) view.findViewById(R.id.iv_home_serve_group_item_3)};

		for (int j = 0; j < imageViews.length; j++) {
			ImageView iv = imageViews[j];
			if(j < group.list.size()){
				ItemServe item = group.list.get(j);
				iv.setVisibility(View.VISIBLE);
				VolleyUtils.loadImage(mQueue, item.logo, iv, R.drawable.default_pic);
				iv.setTag(position * 100 + j);
				iv.setOnClickListener(mOnItemClickListener);
			}else{
				if(group.list.size() == 0){
					iv.setVisibility(View.GONE);
				}else{
					iv.setVisibility(View.INVISIBLE);
				}
			}
		}

		layContent.addView(view);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		// Row height equals the width of one of four square images. At 1080 px and density 3:
		// (1080 - 150) / 4 = 232 px.
		lp.height = (int) ((ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 50)) / 4);
		setViewLayoutParams(position, view);
	}

	/*设置视图的间距*/
	private void setViewLayoutParams(int position, View view){
		if(view != null){
			ItemHomeServeGroup group = mGroups.get(position);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
			if(position == 0){
				lp.topMargin = ScreenUtils.dip2px (mActivity, ((group.homeType == TYPE_GROUP_TITLE) ? 15 : 13));
			}

			if(position == mGroups.size() - 1){
				lp.bottomMargin = ScreenUtils.dip2px(mActivity, 10);
			}else if(mGroups.get(position + 1).homeType == TYPE_GROUP_BANNER ||
					mGroups.get(position + 1).homeType == TYPE_GROUP_TITLE){
				lp.bottomMargin = ScreenUtils.dip2px(mActivity, (group.homeType == TYPE_GROUP_TITLE) ||
						(mGroups.get(position + 1).homeType == TYPE_GROUP_TITLE) ? 13 : 15);
			}else{
				lp.bottomMargin = ScreenUtils.dip2px(mActivity, ((group.homeType == TYPE_GROUP_TITLE) ? 8 : 10));
			}
		}
	}

	private void refreshTop() {
		// Uses the bitmap header when the custom tab is overdue, when no color came back, or when
		// Color.parseColor rejects the string with IllegalArgumentException.
		if (mActivity.isCustomTabOverdue() || TextUtils.isEmpty(mTitleColor)) {
			layTitleBg.setBackgroundResource(R.drawable.bitmap_home_serve_top);
		} else {
			try {
				layTitleBg.setBackgroundColor (Color.parseColor (mTitleColor));
			} catch (IllegalArgumentException e) {
				layTitleBg.setBackgroundResource(R.drawable.bitmap_home_serve_top);
			}
		}

		// The default "000" hides the top area. A stored string shorter than three characters
		// leaves the top area as it is.
		String topShow = SPUtils.getInstance().getString(SP_HOME_TOP_HIDE, "000");
		if (topShow.length() >= 3){
			if (topShow.equals("000")){
				mIsShowTop = false;
				layTitleBg.setAlpha(1f);
				svContent.setPadding(0, getResources().getDimensionPixelSize(R.dimen.height_title), 0, 0);
				layTop.setVisibility(View.GONE);
			}else{
				mIsShowTop = true;
				// With the top area shown, the title background starts transparent and the scroll
				// view loses its top padding, so content starts under the top image.
				layTitleBg.setAlpha(0f);

				if (mActivity.isCustomTabOverdue() || TextUtils.isEmpty(mTopImage)) {
					ivTop.setImageResource (R.drawable.transparent);
				} else {
					ImageUtils.loadImage(mActivity, mTopImage, ivTop, R.drawable.transparent);
				}
				svContent.setPadding(0, 0, 0, 0);
				layTop.setVisibility(View.VISIBLE);

				if (topShow.charAt(0) == '0') {
					btnScan.setVisibility(View.GONE);
				} else {
					btnScan.setVisibility(View.VISIBLE);
				}
				if (topShow.charAt(1) == '0'){
					btnKeys.setVisibility(View.GONE);
					// Records in the statistics profile whether this user has a key bag.
					YLHZhugeStatisticalTools.updateIdentifyUser(mActivity, "是否有钥匙包", "否");
				}else{
					btnKeys.setVisibility(View.VISIBLE);
					YLHZhugeStatisticalTools.updateIdentifyUser(mActivity, "是否有钥匙包", "是");
				}
				if (topShow.charAt(2) == '0') {
					btnEvent.setVisibility(View.GONE);
				} else {
					btnEvent.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_home_serve_top_scan:
			ActivityScanner.redirectToActivity (mActivity);
			break;

		case R.id.lay_home_serve_top_keys:
			ActivityKeys.redirectToActivity (mActivity);
			YLHZhugeStatisticalTools.setUserClickKeyBags (mActivity);
			break;
		case R.id.lay_home_serve_top_event:
			ActivityEventList.redirectToActivity(mActivity);
			break;
		case R.id.btn_home_serve_change_garden:
			ActivityChooseGarden.redirectToActivity(mActivity);
			break;
		}
	}

	@Override
	public void onScroll(int scrollY) {
		if(mIsShowTop){
			// Alpha grows with scroll distance: 50 px gives 0.5 and 100 px gives full opacity.
			layTitleBg.setAlpha(scrollY * 1.0f / 100);
		}else{
			layTitleBg.setAlpha(1f);
		}
	}

	@Override
	public void onRefresh() {
		// Marks the start, so this refresh's result is held back until mDefaultLoadTime has
		// passed.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService();
	}



	/**
	 * Shows or hides the left and right arrows of a horizontal group list as it scrolls.
	 */
	private class OnGroupListScrollListener implements ObservableHorizontalScrollView.ScrollViewListener{
		private ImageView ivLeft;
		private ImageView ivRight;
		private int mSize;

		OnGroupListScrollListener(ImageView ivLeft, ImageView ivRight, int size) {
			this.ivLeft = ivLeft;
			this.ivRight = ivRight;
			mSize = size;
		}

		@Override
		public void onScrollChanged(ObservableHorizontalScrollView scrollView,
				int x, int y, int oldx, int oldy) {
			// A list that fits on screen never shows arrows.
			if(mSize <= mDefaultListCountOfRow){
				ivLeft.setVisibility(View.GONE);
				ivRight.setVisibility(View.GONE);
			} else {
				// The right arrow shows only within 40 px of the left end, where more items lie to
				// the right.
				if (x < 40) {
					ivRight.setVisibility(View.VISIBLE);
				} else {
					ivRight.setVisibility(View.GONE);
				}
				// Width is the hidden overflow: item width times the items beyond four. For 6
				// items on a 1080 px screen that is 270 * 2 = 540. From x = 501 onward the left
				// arrow shows.
				int width = (ScreenUtils.getScreenWidth(mActivity) / mDefaultListCountOfRow) * (mSize - mDefaultListCountOfRow);
				if (width - x < 40) {
					ivLeft.setVisibility(View.VISIBLE);
				} else {
					ivLeft.setVisibility(View.GONE);
				}
			}
		}
	}

	private class OnItemClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Splits the tag written by the row builders. For example, 305 gives group 3, item 5.
			int position = ((int) v.getTag()) / 100;
			int subPosition = ((int) v.getTag()) % 100;
			ItemServe item = mGroups.get(position).list.get(subPosition);
			YLHServeManager.openActivity(mActivity, mQueue, item);

			YLHZhugeStatisticalTools.setUserClickServiceEvent(mActivity, item);

		}
	}

	private OnTouchWithoutSwipeRefreshLayout mOnTouchWithoutSwipeRefreshLayout;


	private void sendHandlerMSGWithDelay(int msg){
		// The remaining wait tops up the time since the refresh started to mDefaultLoadTime. A
		// result 600 ms after the start waits 900 ms more; after 1500 ms it is sent at once.
		long elapsedTime = System.currentTimeMillis() - mRefreshStartTime;
		if (elapsedTime > mDefaultLoadTime){
			mHandler.sendEmptyMessage(msg);
		}else{
			mHandler.sendEmptyMessageDelayed(msg, mDefaultLoadTime - elapsedTime);
		}
	}

	public void changedGarden(){
		// Clears the rows and reloads through bindData, which reads the garden name again and
		// builds a new cache key from the activity's garden id.
		layContent.removeAllViewsInLayout ();
		mGroups = null;
		bindData();
	}

	public void refreshGardenName(){
		mGardenName = SPUtils.getInstance().getString ("garden_name", "");
		// Guards against calls made before initView has found the title view.
		if(tvTitle != null){
			tvTitle.setText (mGardenName);
		}
	}

	public void refreshUnReadActivitiesCount(int unReadActivitiesCount){
		// The badge is hidden when the count is zero or less, but the text is still set.
		tvUnReadActivitiesCount.setVisibility(unReadActivitiesCount > 0 ? View.VISIBLE : View.GONE);
		tvUnReadActivitiesCount.setText(String.valueOf(unReadActivitiesCount));
	}
}
