/*
 * Caches the child views of one row by id, so each findViewById runs once per row.
 */
package com.jalvidor.base.ui.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 列表行的控件缓存: 按 id 找一次, 之后复用
 */
public class ListItemHolder {

    private final View itemView;
    private final SparseArray<View> views = new SparseArray<>();

    public ListItemHolder(View itemView) {
        this.itemView = itemView;
    }

    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            // A null result is cached as well, but get returns null again, so a missing id is
            // searched on every call.
            views.put(id, view);
        }
        return view;
    }

    public TextView getTextView(int id) {
        // Throws ClassCastException if the id is not a TextView.
        return (TextView) getView(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }
}
