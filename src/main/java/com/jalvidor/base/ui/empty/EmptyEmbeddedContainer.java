/*
 * Puts a full-size status TextView above the content that was inflated from XML. setType switches
 * between showing that content and showing a loading, retry or no-data message. Tapping the
 * message in the retry state moves to loading and calls the registered callback. setType reads
 * stateView, so it must not run before onFinishInflate has created that view.
 */
package com.jalvidor.base.ui.empty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvidor.base.R;

/**
 * 内容的容器: NORMAL 显示内容, 其余状态(加载中, 失败重试, 无数据)用一行提示盖住内容; 失败时点提示重试
 */
public class EmptyEmbeddedContainer extends FrameLayout {

    /**
     * NORMAL shows the real children; each other value hides them and shows the status text.
     */
    public enum EmptyStyle {
        EmptyStyle_NORMAL, EmptyStyle_RETRY, EmptyStyle_NODATA, EmptyStyle_LOADING
    }

    public interface EmptyRetryCallback {
        void doRetry();
    }

    private TextView stateView;
    /**
     * Starts as NORMAL, so the content is visible after inflation until a caller changes it.
     */
    private EmptyStyle type = EmptyStyle.EmptyStyle_NORMAL;
    private EmptyRetryCallback retryCallback;

    public EmptyEmbeddedContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Built here, after the XML children exist, and added last so that it sits above them in
        // the FrameLayout.
        stateView = new TextView(getContext());
        stateView.setId(R.id.empty_state);
        stateView.setGravity(Gravity.CENTER);
        stateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps in any other state, or with no callback set, do nothing.
                if (type == EmptyStyle.EmptyStyle_RETRY && retryCallback != null) {
                    // Switching to LOADING first means a second tap during the retry cannot start
                    // another retry.
                    setType(EmptyStyle.EmptyStyle_LOADING);
                    retryCallback.doRetry();
                }
            }
        });
        addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Applies the starting state, which for NORMAL hides the new status view.
        setType(type);
    }

    public void setEmptyInterface(EmptyRetryCallback callback) {
        retryCallback = callback;
    }

    public void setType(EmptyStyle style) {
        type = style;
        // Only children present at this moment are shown or hidden; views added later keep their
        // own visibility until the next setType.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != stateView) {
                child.setVisibility(style == EmptyStyle.EmptyStyle_NORMAL ? VISIBLE : GONE);
            }
        }
        switch (style) {
            case EmptyStyle_LOADING:
                stateView.setText(R.string.empty_loading);
                break;
            case EmptyStyle_RETRY:
                stateView.setText(R.string.empty_retry);
                break;
            case EmptyStyle_NODATA:
                stateView.setText(R.string.empty_nodata);
                break;
            // NORMAL leaves the old text in place because the status view is hidden anyway.
            default:
                break;
        }
        stateView.setVisibility(style == EmptyStyle.EmptyStyle_NORMAL ? GONE : VISIBLE);
    }
}
