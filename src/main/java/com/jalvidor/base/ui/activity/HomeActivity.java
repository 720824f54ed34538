/*
 * Home screen shown after login. onCreate sets the layout and title, then starts session
 * observation and opens any pending push target, in that order.
 */
package com.jalvidor.base.ui.activity;

import android.os.Bundle;

import com.jalvidor.base.R;
import com.jalvidor.base.net.LoginManager;
import com.jalvidor.base.net.PushMessageManager;

/**
 * 首页(登录后)
 */
public class HomeActivity extends TitlebarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setTitle(R.string.home);
        // 登录期间监听会话被踢
        ((LoginManager) appRuntime.getManager(0)).registerObserver();
        // 点了推送通知、应用没在首页时记下的目标界面, 首页出来后打开
        ((PushMessageManager) appRuntime.getManager(11)).flushPendingAction(this);
    }
}
