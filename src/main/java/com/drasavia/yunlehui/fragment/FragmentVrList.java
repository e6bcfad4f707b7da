/*
 * Shows a merchant service's VR videos, either for one category or from the favorites list, as a
 * banner carousel above a recommended-item grid. When the view is created, the arguments are read
 * and the views are built. Cached JSON is then loaded from the local database, and in Category
 * mode a server request is also sent; Collected mode sends its request on every resume instead.
 * The cache and the server responses go through the same parsing and refill the two shared item
 * lists. Each then posts a message to mHandler, which updates the grid, rebuilds the banner header
 * in Category mode and stops the refresh spinner.
 */
package com.drasavia.yunlehui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityVRDetail;
import com.drasavia.yunlehui.adapter.AdapterVrListBanner;
import com.drasavia.yunlehui.adapter.AdapterVrListGrid;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemVRList;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.MeasuredGridView;
import com.drasavia.yunlehui.widget.OnTouchWithoutSwipeRefreshLayout;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.hintview.IconHintView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FragmentVrList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AdapterVrListBanner.OnVrBannerItemClickListener {
	
	/**
	 * Message codes handled by mHandler; the cache callback, network callbacks and connectivity
	 * check all report through it, so the adapters and views change only in handleMessage.
	 */
	private static final int MSG_LOAD_DATA_SUCCESS = 101;
    private static final int MSG_LOAD_DATA_FAIL = 102;
    private static final int MSG_NETWORK_BREAK = 301;
    private static final int MSG_SHOW_SWIPE = 302;

    /**
     * Bundle keys written by the two factory methods and read back in initVariable; the category
     * keys are only written and read for Type.Category.
     */
    private static final String ARG_TYPE = "arg_type";
    private static final String ARG_MERCHANT_ID = "arg_merchant_id";
    private static final String ARG_MERCHANT_SERVICE_ID = "arg_merchant_service_id";

    private static final String ARG_CATEGORY_ID = "arg_category_id";
    private static final String ARG_CATEGORY_NAME = "arg_category_name";
    
    /**
     * The category id is appended, so each category keeps its own cache entry; Collected fragments
     * never set mCategoryId, so they use the key with 0 appended.
     */
    private static final String DB_CACHE_KEY = "vr_list_fragment_cache";
	
	public static enum Type {
		Category, Collected
	}
	
	private View mView;
	private Activity mActivity;
	private RequestQueue mQueue;
    /**
     * Set only in onRefresh, so it stays 0 until the user pulls to refresh, and until then
     * sendHandlerMSGWithDelay never waits.
     */
    private long mRefreshStartTime;

    private LinearLayout layMain;
    private View layBanner;
    private SwipeRefreshLayout swipeContent;
    private MeasuredGridView gvCircle;

    private OnTouchWithoutSwipeRefreshLayout mOnTouchWithoutSwipeRefreshLayout;
    private AdapterVrListGrid mAdapterGrid;

    /**
     * Filled from the isBanner and isRecommend flags; an item with both flags lands in both lists,
     * and an item with neither is dropped.
     */
    private List<ItemVRList> mBannerItems;
    private List<ItemVRList> mGridItems;

    private Type mType;
    private int mMerchantId;
    private int mMerchantServiceId;
    private int mCategoryId;
    private String mCategoryName;
    
    /**
     * Category mode: the category id drives both the request parameter and the cache key.
     */
    public static FragmentVrList getFragmentCategory(int merchantId, int merchantServiceId, String categoryName, int categoryId) {
		FragmentVrList fragment = new FragmentVrList();
		Bundle args = new Bundle();
		args.putSerializable(ARG_TYPE, Type.Category);
		args.putInt(ARG_MERCHANT_ID, merchantId);
        args.putInt(ARG_MERCHANT_SERVICE_ID, merchantServiceId);
        args.putInt(ARG_CATEGORY_ID, categoryId);
		args.putString(ARG_CATEGORY_NAME, categoryName);
		fragment.setArguments(args);
		return fragment;
	}
    
    /**
     * Collected mode leaves the category arguments unset, so mCategoryId keeps its default of 0.
     */
    public static FragmentVrList getFragmentCollected(int merchantId, int merchantServiceId){
    	FragmentVrList fragment = new FragmentVrList();
		Bundle args = new Bundle();
		args.putSerializable(ARG_TYPE, Type.Collected);
		args.putInt(ARG_MERCHANT_ID, merchantId);
        args.putInt(ARG_MERCHANT_SERVICE_ID, merchantServiceId);
		fragment.setArguments(args);
		return fragment;
	}
    
    @SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView=inflater.inflate(R.layout.fragment_vr_list, null);
		
		// initVariable must run first, because the later steps use mActivity, mType and the item
		// lists it sets up.
		initVariable();
		initView();
		initListener();
		bindData();
		return mView;
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Collected mode reloads from the server each time the fragment resumes, on top of the
    	// cache load done in bindData.
    	if(mType==Type.Collected){
    		getDataFromService();
    	}
    }

	@Override
	public void onDestroyView() {
		// Stops the queue that initVariable creates for this view.
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroyView();
	}

    private void initVariable() {
    	mActivity=getActivity();
    	// A new queue is created each time the view is created, and onDestroyView stops it.
    	mQueue = Volley.newRequestQueue(mActivity);
    	mType=(Type)getArguments().getSerializable(ARG_TYPE);
    	mMerchantId=getArguments().getInt(ARG_MERCHANT_ID, 0);
        mMerchantServiceId = getArguments().getInt(ARG_MERCHANT_SERVICE_ID, 0);
        if(mType==Type.Category){
        	mCategoryId=getArguments().getInt(ARG_CATEGORY_ID, 0);
            mCategoryName = getArguments().getString(ARG_CATEGORY_NAME);
        }
        
        // These lists are created per view and shared by the cache callback, the network callback,
        // the grid adapter and the banner adapter.
        mBannerItems=new ArrayList<ItemVRList>();
        mGridItems=new ArrayList<ItemVRList>();
    }

    private void initView() {
    	layMain = (LinearLayout) mView.findViewById(R.id.lay_vr_list);
        swipeContent = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_vr_list);
        swipeContent.setColorSchemeResources(R.color.base_blue);
        
        mAdapterGrid = new AdapterVrListGrid(getActivity());
        gvCircle = (MeasuredGridView) mView.findViewById(R.id.gv_vr_list);
        gvCircle.setAdapter(mAdapterGrid);
        gvCircle.setFocusable(false);
    }

    private void initListener() {
        swipeContent.setOnRefreshListener(this);
        gvCircle.setOnItemClickListener(this);

        // Built around swipeContent here and attached to the banner pager's touch events in
        // initBannerView.
        mOnTouchWithoutSwipeRefreshLayout = new OnTouchWithoutSwipeRefreshLayout(swipeContent);
    }

    private void bindData() {
    	// The cache is read before the network, so saved items can show while the request is
    	// pending.
    	getDataFromCache();
    	if(mType!=Type.Collected){
    		getDataFromService();
    	}
    }
    
    @SuppressLint("InflateParams")
	private void initBannerView(){
    	// layBanner starts as null, so nothing is removed on the first call; after that the old
    	// header at index 0 is dropped, so repeated success messages do not stack banners.
    	if(layMain.getChildAt(0)==layBanner){
			layMain.removeViewAt(0);
		}
    	layBanner=mActivity.getLayoutInflater().inflate(R.layout.header_vr_list_banner, null);
        AutoViewPager vpBanner=(AutoViewPager) layBanner.findViewById(R.id.vp_vr_list_banner);
        layMain.addView(layBanner, 0);
        
        if(mBannerItems.size()>0){
        	vpBanner.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) vpBanner.getLayoutParams();
            // 16:9 banner from the screen width with integer math: 1080 px wide gives 1080*9/16 =
            // 607 px high.
            lp.height=ScreenUtils.getScreenWidth(mActivity)*9/16;
            
            vpBanner.setOnTouchListener(mOnTouchWithoutSwipeRefreshLayout);
            vpBanner.setAdapter(new AdapterVrListBanner(mActivity,vpBanner,mBannerItems,this));
            
            // Indicator icon sizes are given in dip (6 and 5) and converted to pixels for this
            // screen.
            vpBanner.setHintView(new IconHintView(mActivity,R.drawable.ic_banner_indicator_selected,R.drawable.ic_banner_indicator_normal,ScreenUtils.dip2px(mActivity, 6.0F),ScreenUtils.dip2px(mActivity, 5.0F)));
        }else{
        	// The header stays in the layout even when there are no banner items; only the pager
        	// is hidden.
        	vpBanner.setVisibility(View.GONE);
        }
    }
    
    private void getDataFromCache(){
    	DBCacheUtils.getInstance().getData(DB_CACHE_KEY+mCategoryId, new DBHelper.GetDbData() {
			
			@Override
			public void getData(String data) {
				// Empty cache data does nothing, and parse errors are only printed, so a bad cache
				// entry never shows the failure toast.
				if(!TextUtils.isEmpty(data)){
					try {
				        ItemResponseBase responseBase=ItemResponseBase.parserBaseResponse(data);
				        List<ItemVRList> mDataTemp=ItemVRList.parserList(responseBase.data, "list");
				        
				        mBannerItems.clear();
				        mGridItems.clear();
				        
				        for(ItemVRList item:mDataTemp){
				        	if(item.isBanner){
				        		mBannerItems.add(item);
				        	}
				        	if(item.isRecommend){
				        		mGridItems.add(item);
				        	}
				        }
				        
				        sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
				    } catch (Exception e) {
				        e.printStackTrace();
				    }
				}
			}
		});
    }

    private void getDataFromService() {
    	if (!NetWorkUtils.isNetworkConnected(mActivity)) {
            mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
        }else{
        	// The spinner is forced on only when nothing is shown yet; a pull-to-refresh already
        	// shows its own spinner.
        	if (mAdapterGrid.getCount() + mBannerItems.size() == 0) {
                mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
            }
        	
        	HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            params.put("merchantId", String.valueOf(mMerchantId));
            params.put("merchantServiceId", String.valueOf(mMerchantServiceId));

            // The mode picks both the extra parameter and the endpoint below: a category id for
            // get-some, or origin=movie for getFavorites.
            if(mType==Type.Category){
            	params.put("category", String.valueOf(mCategoryId));
            }else{
            	params.put("origin", "movie");
            }
        	
            VolleyUtils.post(mQueue, Constants.URL_ROOT+(mType==Type.Category?"/app/merchant/service/vrVideo/get-some":"/app/merchant/service/vrVideo/getFavorites"), params,new VolleyUtils.OnResponseListener() {
    			
    			@Override
    			public void onSuccess(String response) {
    				try {
    			        ItemResponseBase responseBase=ItemResponseBase.parserBaseResponse(response);
    			        
    			        // Only cn == 0 is treated as success; any other code leaves the current
    			        // lists untouched and shows the error toast.
    			        if (responseBase.cn==0) {
    			            List<ItemVRList> mDataTemp = ItemVRList.parserList(responseBase.data, "list");
    			            
    			            mBannerItems.clear();
    				        mGridItems.clear();
    				        
    				        for(ItemVRList item:mDataTemp){
    				        	if(item.isBanner){
    				        		mBannerItems.add(item);
    				        	}
    				        	if(item.isRecommend){
    				        		mGridItems.add(item);
    				        	}
    				        }

    			            sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
    			            // The raw response string is cached, so getDataFromCache can parse it
    			            // with the same code on the next load.
    			            DBCacheUtils.getInstance().saveData(DB_CACHE_KEY+mCategoryId, response);
    			        } else {
    			            sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
    			        }
    			    } catch (JSONException e) {
    			        e.printStackTrace();
    			        sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
    			    }
    			}
    			
    			@Override
    			public void onError(VolleyError error) {
    				sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
    			}
    		});
        }
    }

    @Override
    public void onRefresh() {
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService();
    }

    // Delays the message so that a refresh lasts at least defaultLoadTime ms
    private void sendHandlerMSGWithDelay(int msg) {
        long defaultLoadTime = 1500;
        // Example: a refresh at time T answered at T+400 ms is delivered after 1100 ms more, while
        // one answered at T+2000 ms is delivered at once.
        if ((System.currentTimeMillis() - mRefreshStartTime) > defaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
    
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    // The adapter is handed the list itself, so later changes to mGridItems reach
                    // it only through the next success message.
                    mAdapterGrid.notifyDataSetChanged(mGridItems);
                    
                    // Collected mode never builds a banner header and shows only the grid.
                    if(mType==Type.Category){
                    	initBannerView();
                    }
                    
                    // Every message except MSG_SHOW_SWIPE ends the refresh, so each outcome of a
                    // request stops the spinner.
                    swipeContent.setRefreshing(false);
                    break;
                case MSG_NETWORK_BREAK:
                    ToastUtils.show(R.string.toast_network_break);
                    swipeContent.setRefreshing(false);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    swipeContent.setRefreshing(false);
                    break;
                case MSG_SHOW_SWIPE:
                    swipeContent.setRefreshing(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes mGridItems, the same list the grid adapter was last given.
		ItemVRList item=mGridItems.get(position);
		// In Collected mode mCategoryId is 0 here, because its arguments carry no category.
		ActivityVRDetail.redirectToActivity(mActivity,mMerchantId,mMerchantServiceId, mCategoryId, item);
	}
	
	@Override
	public void onBannerItemClick(ItemVRList item) {
		ActivityVRDetail.redirectToActivity(mActivity,mMerchantId,mMerchantServiceId, mCategoryId, item);
	}
}
