/*
 * Wraps every page layout set through setContentView(int) under a shared title bar with a back
 * button and a title. The title follows the activity title, first when the layout is built and
 * again on every later title change. Pages that draw their own bar call setContentViewNoTitlebar
 * instead. The class also gives a double-tap guard and pads the status bar area with a background
 * view of its height.
 */
package com.jalvidor.base.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvidor.base.R;

/**
 * 带标题栏的界面: setContentView 把布局放在标题栏(返回按钮, 标题)下面
 */
public abstract class TitlebarActivity extends BaseActivity {

    /**
     * Null until setContentView(int) builds the bar, which is why onTitleChanged checks it first.
     */
    private TextView titleView;

    /**
     * Assigned before super.onCreate, so it is already set for anything that the superclass's
     * onCreate ends up calling.
     */
    protected Context context;

    /**
     * Zero means no click has been recorded yet, so the first call can never count as fast.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
    }

    /**
     * 不带标题栏的布局(布局自己画标题)
     */
    protected void setContentViewNoTitlebar(int layoutResID) {
        // Calls the superclass directly, which skips this class's override and so adds no title
        // bar.
        super.setContentView(layoutResID);
    }

    /**
     * 两次点击相隔不到 500ms 时为 true, 防止重复打开
     */
    protected boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        // Every call moves the timestamp, even a fast one; for example, taps at 1000, 1300 and
        // 1900 ms give false, true (300 < 500), then false (600).
        boolean fast = lastClickTime > 0 && now - lastClickTime < 500;
        lastClickTime = now;
        return fast;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent because it becomes the whole content view.
        View root = LayoutInflater.from(this).inflate(R.layout.layout_titlebar, null);
        titleView = root.findViewById(R.id.title);
        // Starts from the current activity title, so a setTitle made before this call is kept.
        titleView.setText(getTitle());
        root.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Attaching with true puts the page layout inside titlebar_content, below the bar.
        LayoutInflater.from(this).inflate(layoutResID, (ViewGroup) root.findViewById(R.id.titlebar_content), true);
        // This resolves to the View overload, not this int override, so it does not recurse.
        setContentView(root);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * 内容画到状态栏下面, 标题栏上方垫一块状态栏高度的背景
     */
    @Override
    protected void fixTransparentStatusBar(View rootView) {
        statusBarView = addTransparentStatusBarBgView(this, rootView);
    }
}
