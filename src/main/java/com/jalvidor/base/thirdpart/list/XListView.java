/*
 * A ListView whose extra header row grows as the user drags down at the top of the list. Releasing
 * past the refresh height calls onRefresh and holds the header open until stopRefresh collapses
 * it. onTouchEvent drives all of this, and setHeaderHeight keeps pullHeight equal to the header
 * text's layout height.
 */
package com.jalvidor.base.thirdpart.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvidor.base.R;

/**
 * 下拉刷新的列表: 构造时加上自己的下拉头(列表的第 0 行), 在顶部下拉超过一定距离松手即刷新
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();

        void onStartPullDown();
    }

    /**
     * 手指移动距离折算成下拉头高度的比例
     */
    private static final float PULL_RATIO = 1.8f;

    /**
     * 下拉头里的提示, 它的高度就是下拉的距离
     */
    private final TextView pullHeader;
    /**
     * Release threshold: 60dp in pixels, e.g. 180px at density 3.
     */
    private final int refreshHeight;
    private IXListViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean refreshing;
    /**
     * Raw Y of the previous touch event; -1 between gestures.
     */
    private float lastY = -1;
    /**
     * Current header height in pixels. A value above 0 means a pull is in progress.
     */
    private int pullHeight;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View header = LayoutInflater.from(context).inflate(R.layout.xlistview_header, this, false);
        pullHeader = header.findViewById(R.id.xlistview_header_text);
        refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
        // Added as a non-selectable header, it is list position 0, so getFirstVisiblePosition() ==
        // 0 means the top is showing.
        addHeaderView(header, null, false);
        setHeaderHeight(0);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        // 没有上拉加载更多
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /**
     * 刷新结束, 收起下拉头
     */
    public void stopRefresh(boolean success) {
        refreshing = false;
        pullHeader.setText(R.string.xlistview_header_normal);
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Once the header is open, the pull continues even if the finger moves up, so the
                // header can shrink. A pull only starts on a downward move at the top.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (pullHeight > 0 || dy > 0)) {
                    if (pullHeight == 0 && listener != null) {
                        listener.onStartPullDown();
                    }
                    // With PULL_RATIO 1.8, a 90px finger move adds 50px, so at density 3 the
                    // finger must travel more than 324px to pass refreshHeight. The height is
                    // clamped at 0 when pushing back up.
                    setHeaderHeight(Math.max(0, (int) (pullHeight + dy / PULL_RATIO)));
                    pullHeader.setText(pullHeight > refreshHeight ? R.string.xlistview_header_ready : R.string.xlistview_header_normal);
                    // Consuming the move keeps the list itself from scrolling while the header is
                    // being pulled.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pullHeight > 0 && !refreshing) {
                    // Without a listener, a release never starts a refresh, and the header simply
                    // collapses.
                    if (pullHeight > refreshHeight && listener != null) {
                        refreshing = true;
                        pullHeader.setText(R.string.xlistview_header_loading);
                        setHeaderHeight(refreshHeight);
                        listener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        pullHeight = height;
        ViewGroup.LayoutParams params = pullHeader.getLayoutParams();
        params.height = height;
        pullHeader.setLayoutParams(params);
    }
}
