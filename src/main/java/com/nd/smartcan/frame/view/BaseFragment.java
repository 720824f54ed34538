/*
 * Base fragment that inflates the layout a subclass chooses and passes the inflated root to
 * initViews once the host activity exists. It reports start and stop to LifecycleNotifier through
 * a LifecycleDelegate bound to this fragment, and commands posted here go through the same
 * delegate.
 */
package com.nd.smartcan.frame.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.nd.smartcan.frame.command.Callback;
import com.nd.smartcan.frame.command.Command;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment {

    protected LayoutInflater inflater;
    protected View rootView;
    /**
     * Created with the fragment itself as owner, so start and stop notices are keyed to this
     * instance.
     */
    private LifecycleDelegate lifecycle = new LifecycleDelegate(this);
    /**
     * 返回需要加载的布局
     */
    protected abstract int getLayoutId();

    /**
     * 初始化布局
     */
    protected abstract void initViews(View parent, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated without a parent, so layout_* attributes on the layout's root view are not
        // resolved against the container.
        rootView = inflater.inflate(getLayoutId(), null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView is set by onCreateView, which runs before this callback, so subclasses receive
        // the inflated root here.
        initViews(rootView, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycle.notifyStart();
    }

    /**
     * 发布Command
     */
    public <T> void postCommand(Command<T> command, Callback<T> callback) {
        lifecycle.postCommand(command, callback);
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycle.notifyStop();
    }

}
