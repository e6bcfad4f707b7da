/*
 * Shows a titled grid of images whose addresses arrive in the launching Intent. The static
 * launcher copies the list into an ArrayList extra, adds the title and starts the screen in a new
 * task. onCreate then reads the extras, puts AdapterImageGrid in a four-column vertical
 * RecyclerView, wires the back view and passes the title and list on. The init steps must run in
 * this order, because bindData reads fields that initVariable and initView set.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterImageGrid;

import java.util.ArrayList;
import java.util.List;

public class ActivityImageGridViewer extends BaseActivity implements View.OnClickListener {

    private static final String INTENT_IMAGE_URLS = "intent_image_urls";
    private static final String INTENT_TITLE = "intent_title";

    private Activity mActivity;
    private View layBack;
    private TextView tvTitle;
    private AdapterImageGrid mAdapter;
    private List<String> mImageUrls;
    private String mTitle;

    /**
     * @param imageUrls 图片地址列表
     * @param title     标题
     */
    public static void redirectToActivity(Context context, List<String> imageUrls, String title) {
        Intent intent = new Intent(context, ActivityImageGridViewer.class);
        // NEW_TASK lets callers start this screen from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Copying into an ArrayList lets any List be stored as an extra, which initVariable reads
        // back with getStringArrayListExtra.
        intent.putExtra(INTENT_IMAGE_URLS, new ArrayList<>(imageUrls));
        intent.putExtra(INTENT_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid_viewer);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mAdapter = new AdapterImageGrid(mActivity);
        // This is null when the extra is missing, and it is handed to the adapter as it is.
        mImageUrls = getIntent().getStringArrayListExtra(INTENT_IMAGE_URLS);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        RecyclerView rvImages = (RecyclerView) findViewById(R.id.rv_images);

        rvImages.setAdapter(mAdapter);
        // Four columns, scrolling vertically, not reversed.
        rvImages.setLayoutManager(new GridLayoutManager(mActivity, 4, GridLayoutManager.VERTICAL, false));
    }

    private void initListener() {
        layBack.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText(mTitle);
        mAdapter.notifyDataSetChanged(mImageUrls);
    }

    @Override
    public void onClick(View v) {
        // Only the back view is registered, so only it closes the screen.
        if (v == layBack) {
            finish();
        }
    }
}
