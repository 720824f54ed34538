/*
 * A dialog with title, message, a positive button and an optional negative button. It is built
 * through static factories that fill fields before show. Because onCreate reads those fields on
 * the first show, the negative text must be set before show, while listeners are read at click
 * time.
 */
package com.jalvidor.base.common.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalvidor.base.R;

/**
 * 应用的提示对话框: 标题, 内容, 确定按钮(和可选的取消按钮)
 */
public class DialogUtil extends Dialog {

    private final String title;
    private final String message;
    private final String positive;
    /**
     * May be null, in which case the button only closes the dialog.
     */
    private DialogClickListener positiveListener;
    /**
     * Null means the negative button is never set up in onCreate and stays as the layout defines
     * it.
     */
    private String negative;
    private DialogClickListener negativeListener;

    /**
     * 按钮点击: 对话框先关闭, 再回调
     */
    public interface DialogClickListener {
        void onClick(DialogUtil dialog, View view);
    }

    private DialogUtil(Context context, String title, String message, String positive) {
        super(context);
        this.title = title;
        this.message = message;
        this.positive = positive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        TextView positiveView = findViewById(R.id.dialog_positive);
        positiveView.setText(positive);
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs, so a listener that opens another
                // dialog does not stack it on this one.
                dismiss();
                if (positiveListener != null) {
                    positiveListener.onClick(DialogUtil.this, v);
                }
            }
        });
        // Checked only once, in onCreate. Setting negative after the first show has no effect.
        if (negative != null) {
            TextView negativeView = findViewById(R.id.dialog_negative);
            negativeView.setVisibility(View.VISIBLE);
            negativeView.setText(negative);
            negativeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (negativeListener != null) {
                        negativeListener.onClick(DialogUtil.this, v);
                    }
                }
            });
        }
    }

    /**
     * 建好两个按钮的对话框, 由调用方 show
     */
    public static DialogUtil createDialog(Context context, String title, String message, String positive, DialogClickListener positiveListener,
                                          String negative, DialogClickListener negativeListener) {
        // The fields are assigned before the caller calls show, so onCreate sees the negative
        // text.
        DialogUtil dialog = new DialogUtil(context, title, message, positive);
        dialog.positiveListener = positiveListener;
        dialog.negative = negative;
        dialog.negativeListener = negativeListener;
        return dialog;
    }

    /**
     * 内容的 TextView, show 之后才有
     */
    public TextView getMessageView() {
        return findViewById(R.id.dialog_message);
    }

    public static DialogUtil showDialog(Context context, String title, String message, String positive) {
        DialogUtil dialog = new DialogUtil(context, title, message, positive);
        dialog.show();
        return dialog;
    }

    public static DialogUtil showDialog(Context context, String title, String message, String positive, DialogClickListener listener) {
        DialogUtil dialog = new DialogUtil(context, title, message, positive);
        // The listener is set before show, but it is read only when the button is clicked.
        dialog.positiveListener = listener;
        dialog.show();
        return dialog;
    }

    /**
     * 只有确定按钮的提示
     */
    public static DialogUtil showMessageDialog(Context context, String title, String message, String positive) {
        // Same as showDialog without a listener: tapping the button only dismisses.
        return showDialog(context, title, message, positive);
    }
}
