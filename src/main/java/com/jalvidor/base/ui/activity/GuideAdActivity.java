/*
 * Launch screen that triggers the data-point configuration fetch, then opens Home or Login
 * depending on login state and finishes itself.
 */
package com.jalvidor.base.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jalvidor.base.base.ElnAppRuntime;
import com.jalvidor.base.net.BigDataManager;

/**
 * 启动页: 取埋点配置, 已登录进首页, 否则进登录
 */
public class GuideAdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BigDataManager) appRuntime.getManager(8)).fetchBigData();
        startActivity(new Intent(this, ElnAppRuntime.isLoggedIn() ? HomeActivity.class : LoginActivity.class));
        // Finishing removes this screen, so Back does not return to it.
        finish();
    }
}
