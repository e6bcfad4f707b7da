/*
 * Shows one or more images full screen, paged by swiping, with a "current/total" counter. The
 * launchers put the address list and the starting index into the Intent. onCreate reads and
 * normalizes them, attaches AdapterPagerImageViewer to the HackyViewPager, jumps to the starting
 * page and sets the counter. It then registers itself so that onPageSelected keeps the counter in
 * step. Fade animations are applied when the screen opens and again in finish.
 */
package com.drasavia.yunlehui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterPagerImageViewer;
import com.drasavia.yunlehui.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

public class ActivityImageViewer extends BaseActivity implements ViewPager.OnPageChangeListener {

    public static final String INTENT_IMAGE_URLS = "INTENT_IMAGE_URLS";
    public static final String INTENT_FIRST_INDEX = "INTENT_FIRST_INDEX";
    private HackyViewPager mViewPager;
    private TextView tvIndex;
    private List<String> mUrls;
    private int mFirstIndex;
    public static final String PREFIX_URI = "uri:";

    /**
     * @param imageUrls  图片list
     * @param firstIndex 初始位置
     */
    public static void redirectToActivity(Context context, List<String> imageUrls, int firstIndex) {
        Intent intent = new Intent(context, ActivityImageViewer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_IMAGE_URLS, new ArrayList<>(imageUrls));
        intent.putExtra(INTENT_FIRST_INDEX, firstIndex);
        context.startActivity(intent);
    }

    /**
     * 仅查看一张图
     *
     * @param imageUrl 图片地址
     */
    public static void redirectToActivity(Context context, String imageUrl) {
        List<String> imageUrls = new ArrayList<>();
        imageUrls.add(imageUrl);
        // A single image becomes a one-element list shown from index 0.
        redirectToActivity(context, imageUrls, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        // Fades this screen in instead of using the default opening transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        initVariable();
        initView();
        if (mUrls != null) {
            mViewPager.setAdapter(new AdapterPagerImageViewer(this, mUrls));
            mViewPager.setCurrentItem(mFirstIndex);
            // The counter is 1-based; for example, index 2 of 3 images shows "3/3".
            tvIndex.setText(String.format("%d/%d", mFirstIndex + 1, mUrls.size()));
        }
        mViewPager.addOnPageChangeListener(this);
    }

    private void initView() {
        mViewPager = (HackyViewPager) findViewById(R.id.vp_image_viewer);
        tvIndex = (TextView) findViewById(R.id.tv_image_viewer_index);
    }

    private void initVariable() {
        mUrls = getIntent().getStringArrayListExtra(INTENT_IMAGE_URLS);
        // The requested index wraps by the list size; for example, index 5 with 3 images gives 5 %
        // 3 = 2, the third image. A null or empty list gives 0.
        mFirstIndex = mUrls != null && mUrls.size() != 0 ? (getIntent().getIntExtra(INTENT_FIRST_INDEX, 0) % mUrls.size()) : 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // 更新页码
        tvIndex.setText(String.format("%d/%d", position + 1, mUrls.size()));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the fade applies to the closing transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
