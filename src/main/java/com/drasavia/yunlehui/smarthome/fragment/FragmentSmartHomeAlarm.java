/*
 * Shows a paged list of alert messages loaded from the server, with pull-to-refresh and load-more
 * from the list footer. A return to the fragment and each pull refresh request page 0, and each
 * load-more requests the next page. The Volley callbacks store the parsed page in the shared field
 * dataBeen and post a message code to mhandler. The handler then updates the adapter, the refresh
 * spinner, the empty text and the footer state on its looper. Most result messages go through
 * sendMsgDelay, so the spinner stays up for at least 1500 ms after a pull refresh starts.
 * onCreateView must run first, because it creates the queue and adapter that the later steps use.
 */
package com.drasavia.yunlehui.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.smarthome.adapter.AdapterSmartHomeAlarm;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeAlert;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FragmentSmartHomeAlarm extends Fragment implements FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    private View Mview;
    private AdapterSmartHomeAlarm mAdapter;
    private FooterListView lvalarm;
    private RequestQueue mQueue;
    private SwipeRefreshLayout swipe;
    private Dialog dialogWait;
    private TextView tv;
    private List<ItemSmartHomeAlert> dataBeen;

    private final int MSG_LOAD_SUCCESS = 1001;
    private final int MSG_LOAD_ERROR = 1002;
    private final int MSG_LOAD_MORE_SUCCESS = 1003;
    private final int MSG_LOAD_MORE_ERROR = 1004;

    private final String VOLLEY_TAG_JOIN_GARDEN = "volley_tag_join_garden";
    /**
     * 分页
     **/
    private int mDefaultLoadCount = 10;
    private int pageIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Mview = inflater.inflate(R.layout.fragment_fragment_smart_home_alarm, container, false);
        initVariable();
        initView();
        initListener();
        lvalarm.setAdapter(mAdapter);
        return Mview;
    }

    @Override
    public void onDestroyView() {
        if (mQueue != null) {
            // Stopping the queue on view teardown stops its dispatchers, so queued requests are
            // not run against views that no longer exist.
            mQueue.stop();
        }
        super.onDestroyView();
    }

    private void initVariable() {
        // The queue and adapter are created before initView and setAdapter, which both depend on
        // them.
        mQueue = Volley.newRequestQueue(getContext());
        mAdapter = new AdapterSmartHomeAlarm(getContext());
    }

    private void initView() {
        tv = (TextView) Mview.findViewById(R.id.swipe_alart_tv);
        swipe = (SwipeRefreshLayout) Mview.findViewById(R.id.swipe_alart_list);
        swipe.setColorSchemeResources(R.color.base_blue);

        lvalarm = (FooterListView) Mview.findViewById(R.id.lv_smart_home_alarm);
        // The footer list gets the page size and the swipe layout, with this fragment passed for
        // its callbacks.
        lvalarm.initVariable(mDefaultLoadCount, 1, this, swipe);

        dialogWait = DialogUtils.createProgressDialog(getContext(), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing the wait dialog cancels every request queued under this tag.
                mQueue.cancelAll(VOLLEY_TAG_JOIN_GARDEN);
            }
        });
    }

    private void initListener() {
        swipe.setOnRefreshListener(this);
        lvalarm.setOnItemClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting defers the spinner call to the view's message queue instead of setting it during
        // view creation.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(true);
            }
        });
        // Each resume starts again from the first page, which replaces rather than appends the
        // list.
        pageIndex = 0;
        getAllnews(false, 0);
    }


    /**
     * The pageIndex parameter shadows the field of the same name, so the request uses the value
     * the caller passes. isLoadMore picks which pair of message codes reports the result.
     */
    private void getAllnews(final boolean isLoadMore, int pageIndex) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("phone", "");
        params.put("pageIndex", pageIndex + "");

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/message/getAlertMessageList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(response);
                    // Only a cn of 0 counts as success; any other code is routed to the error
                    // messages.
                    if (responseBase.cn == 0) {
                        // dataBeen holds only this page, and the handler reads it when the message
                        // arrives.
                        dataBeen = ItemSmartHomeAlert.parserAlertData(response);
                        if (isLoadMore) {
                            sendMsgDelay(MSG_LOAD_MORE_SUCCESS);
                        } else {
                            // A first-page success is sent at once instead of going through
                            // sendMsgDelay.
                            mhandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                        }
                    } else {
                        if (isLoadMore) {
                            sendMsgDelay(MSG_LOAD_MORE_ERROR);
                        } else {
                            sendMsgDelay(MSG_LOAD_ERROR);
                        }
                    }
                } catch (JSONException e) {
                    if (isLoadMore) {
                        sendMsgDelay(MSG_LOAD_MORE_ERROR);
                    } else {
                        sendMsgDelay(MSG_LOAD_ERROR);

                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (isLoadMore) {
                    sendMsgDelay(MSG_LOAD_MORE_ERROR);
                } else {

                    sendMsgDelay(MSG_LOAD_ERROR);

                }
            }
        });
    }

    @Override
    public void onLoadMore() {
        // The field is advanced before the request, so the first load-more asks for page 1.
        ++pageIndex;
        getAllnews(true, pageIndex);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        // Tapping the footer starts a load-more through the list itself.
        lvalarm.startLoadingMore();
    }

    private long mRefreshStartTime;

    @Override
    public void onRefresh() {
        // The start time recorded here is what sendMsgDelay measures its 1500 ms minimum from.
        mRefreshStartTime = System.currentTimeMillis();
        pageIndex = 0;
        getAllnews(false, pageIndex);
    }

    /**
     * The handler is bound to the looper of the thread that constructs the fragment, so adapter
     * and view updates run there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_SUCCESS:
                    swipe.setRefreshing(false);
                    tv.setVisibility(View.GONE);
                    lvalarm.setVisibility(View.VISIBLE);
                    // The adapter content is replaced with the first page.
                    mAdapter.notifyDataSetChanged(dataBeen);
                    /**
                     * 当获取一次数据 数据大于加载计数一半时表示还有更多  否则没有更新
                     */
                    if (dataBeen.size() > mDefaultLoadCount / 2) {
                        // With a page size of 10 the threshold is 10 / 2 = 5 in integer division,
                        // so a page of six items keeps load-more enabled and a page of five turns
                        // it off.
                        lvalarm.setHasMore(true);
                    } else {
                        lvalarm.setHasMore(false);
                    }
                    break;
                case MSG_LOAD_ERROR:

                    // The empty text is shown only when nothing is listed yet, so a failed refresh
                    // leaves earlier items visible.
                    if (mAdapter.getCount() == 0) {
                        tv.setVisibility(View.VISIBLE);
                        lvalarm.setVisibility(View.GONE);
                    } else {
                        tv.setVisibility(View.GONE);
                        lvalarm.setVisibility(View.VISIBLE);
                    }

                    swipe.setRefreshing(false);
                    break;

                case MSG_LOAD_MORE_SUCCESS:
                    // More-page results are appended through the adapter instead of replacing the
                    // list.
                    mAdapter.notifyDataSetChangedLoadMore(dataBeen);
                    if (dataBeen.size() > mDefaultLoadCount / 2) {
                        lvalarm.setHasMore(true);
                    } else {
                        lvalarm.setHasMore(false);
                    }
                    break;
                case MSG_LOAD_MORE_ERROR:
                    // Only the footer reports a load-more failure; the list and empty text stay as
                    // they are.
                    lvalarm.setLoadError();
                    break;

            }
        }
    };


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    // 刷新开始后至少1500毫秒再发送消息
    private void sendMsgDelay(final int msg) {
        // If a refresh started at 10000 ms and the result arrives at 10400 ms, the message waits
        // 1500 - 400 = 1100 ms. If no pull refresh has happened, mRefreshStartTime is still 0, so
        // the message is sent at once.
        if ((System.currentTimeMillis() - 1500) > mRefreshStartTime)
            mhandler.sendEmptyMessage(msg);
        else
            mhandler.sendEmptyMessageDelayed(msg, 1500 - (System.currentTimeMillis() - mRefreshStartTime));
    }


}
