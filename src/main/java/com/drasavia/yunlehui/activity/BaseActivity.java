/*
 * Base for the app's pages. It registers each page in ActivitiesContainer while it exists, reports
 * resume and pause to Umeng analytics, and forwards Activity results to the page's support
 * Fragments.
 */
package com.drasavia.yunlehui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.drasavia.yunlehui.ActivitiesContainer;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 页面基类：加入页面栈、友盟页面统计
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with `removeActivity` in `onDestroy`, so the container lists only pages that have
        // not been destroyed.
        ActivitiesContainer.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivitiesContainer.getInstance().removeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fragment 通过页面发起的请求（支付、扫码等）的结果也交给 Fragment；Fragment 自己发起的已由父类分发
        if ((requestCode >> 16) == 0) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // `getFragments` may return null or contain null slots, so both are checked.
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }
}
