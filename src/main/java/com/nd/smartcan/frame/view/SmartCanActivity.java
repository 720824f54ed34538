/*
 * Activity base that fixes the creation order (super, start notice, initView, initData) and pairs
 * LifecycleNotifier start and stop notices with the activity lifecycle. onCreate is final, so
 * subclasses set themselves up only through the two abstract hooks and post commands through the
 * shared delegate.
 */
package com.nd.smartcan.frame.view;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.nd.smartcan.frame.command.Callback;
import com.nd.smartcan.frame.command.Command;
import com.nd.smartcan.frame.command.ListenerCommand;

import java.util.Map;

/**
 * Activity 基类
 *
 */
public abstract class SmartCanActivity extends FragmentActivity {

    private LifecycleDelegate lifecycle = new LifecycleDelegate(this);

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start is sent here and in onRestart rather than in onStart. Every onStart follows one of
        // those two, so each onStop notice has a matching start.
        lifecycle.notifyStart();
        // initView runs before initData, so data setup can rely on the views already existing.
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    /**
     * 初始化布局
     */
    protected abstract void initView(Bundle savedInstanceState);

    /**
     * 数据初始化
     */
    protected abstract void initData(Bundle savedInstanceState);

    @Override
    protected void onRestart() {
        super.onRestart();
        lifecycle.notifyStart();
    }

    /**
     * 发布Command
     */
    public <T> void postCommand(Command<T> command, Callback<T> callback) {
        lifecycle.postCommand(command, callback);
    }

    /**
     * 发布ListenerCommand
     */
    public <T> void postCommand(ListenerCommand<T> command, T listener,
                                Map<String, Object> param, boolean isOnce) {
        lifecycle.postCommand(command, listener, param, isOnce);
    }


    @Override
    protected void onStop() {
        super.onStop();
        lifecycle.notifyStop();
    }
}
