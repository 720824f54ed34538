package com.jalvidor.base.ui.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvidor.base.R;

/**
 * 带标题栏的界面: setContentView 把布局放在标题栏(返回按钮, 标题)下面
 */
public abstract class TitlebarActivity extends BaseActivity {

    private TextView titleView;

    @Override
    public void setContentView(int layoutResID) {
        View root = LayoutInflater.from(this).inflate(R.layout.layout_titlebar, null);
        titleView = root.findViewById(R.id.title);
        titleView.setText(getTitle());
        root.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        LayoutInflater.from(this).inflate(layoutResID, (ViewGroup) root.findViewById(R.id.titlebar_content), true);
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
