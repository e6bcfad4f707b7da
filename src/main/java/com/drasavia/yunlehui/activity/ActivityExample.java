/*
 * Defines a screen that callers open through a static launcher, and whose creation runs base
 * setup, then variable, view, listener and data steps in that order.
 */
package com.drasavia.yunlehui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActivityExample extends BaseActivity {

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityExample.class);
        // The new-task flag lets this start from a non-Activity Context, such as the application
        // context, which Android otherwise rejects.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires the superclass call; skipping it throws when the activity is created.
        super.onCreate(savedInstanceState);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {

    }

    private void initView() {

    }

    private void initListener() {

    }

    private void bindData() {

    }

}
