package com.jalvidor.base.common.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalvidor.base.R;

/**
 * 应用的提示对话框: 标题, 内容, 一个确定按钮
 */
public class DialogUtil extends Dialog {

    private final String title;
    private final String message;
    private final String positive;

    private DialogUtil(Context context, String title, String message, String positive) {
        super(context);
        this.title = title;
        this.message = message;
        this.positive = positive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        TextView positiveView = findViewById(R.id.dialog_positive);
        positiveView.setText(positive);
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static DialogUtil showDialog(Context context, String title, String message, String positive) {
        DialogUtil dialog = new DialogUtil(context, title, message, positive);
        dialog.show();
        return dialog;
    }
}
