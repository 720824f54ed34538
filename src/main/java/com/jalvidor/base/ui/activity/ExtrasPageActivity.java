/*
 * Base for pages that only show their launch arguments. onCreate lists every intent extra as a
 * "key: value" line in page_extras, in whatever order the Bundle's key set gives.
 */
package com.jalvidor.base.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.jalvidor.base.R;

/**
 * 内容不在这份代码里的界面的共同部分: 标题栏显示界面标题(清单里的 label), 下面列出打开它的参数
 */
public abstract class ExtrasPageActivity extends TitlebarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extras_page);
        StringBuilder text = new StringBuilder();
        Bundle extras = getIntent().getExtras();
        // With no extras, the text is left empty.
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(key).append(": ").append(extras.get(key)).append('\n');
            }
        }
        ((TextView) findViewById(R.id.page_extras)).setText(text);
    }
}
