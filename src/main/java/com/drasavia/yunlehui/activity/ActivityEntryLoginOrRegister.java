/*
 * Entry screen that offers a choice between logging in and registering. onCreate inflates the
 * layout, finds the two clickable areas, routes their clicks to this activity's onClick, and then
 * calls bindData, which either goes straight to login in test mode or checks the app version.
 * Whichever area is tapped, this screen finishes, so Back never returns to it.
 */
package com.drasavia.yunlehui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.tools.VersionUtils;

public class ActivityEntryLoginOrRegister extends BaseActivity implements View.OnClickListener {
    private View layLogin;
    private View layRegister;
    //--------------------------------------------------------------------------------------------
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityEntryLoginOrRegister.class);
        // A new-task flag lets a Context that is not an Activity start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_login_or_register);
        initView();
        initListener();
        bindData();
    }
    //--------------------------------------------------------------------------------------------
    private void initView() {
        layLogin = findViewById(R.id.lay_login_or_register_login);
        layRegister = findViewById(R.id.lay_login_or_register_register);
    }
    //--------------------------------------------------------------------------------------------
    private void initListener() {
        layLogin.setOnClickListener(this);
        layRegister.setOnClickListener(this);
    }
    //--------------------------------------------------------------------------------------------
    private void bindData() {
        // In test mode the choice and the version check are skipped entirely.
        if (Constants.isTestIn()) {
            ActivityEntryLogin.redirectToActivity(this);
            finish();
        } else VersionUtils.checkVersion(this, false);
    }
    //--------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Views are matched by identity against those found in initView.
        if (v == layLogin) {
            ActivityEntryLogin.redirectToActivity(this);
            finish();
        } else if (v == layRegister) {
            // Login is started before registration so registration sits on top, and leaving it
            // with Back lands on the login screen.
            ActivityEntryLogin.redirectToActivity(this);
            ActivityEntryRegister.redirectToActivity(this, ActivityEntryRegister.PageType.Register,0);
            finish();
        }
    }
    //--------------------------------------------------------------------------------------------
}
