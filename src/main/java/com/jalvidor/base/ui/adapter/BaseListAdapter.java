/*
 * A subclass supplies a row layout and a bind step, and each row view keeps a ListItemHolder in
 * its tag so that recycled rows skip the view lookups. The count and the items come straight from
 * the list given to the constructor.
 */
package com.jalvidor.base.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器: 子类给出行布局和绑定, 行和它的 ListItemHolder 被复用
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    /**
     * Stored by reference, so a caller that changes this same list and then calls
     * notifyDataSetChanged sees its rows update.
     */
    private final List<T> data;

    public BaseListAdapter(List<T> data) {
        this.data = data;
    }

    protected abstract void bindItem(ListItemHolder holder, T item, int position);

    protected abstract int getItemLayout();

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list never asks getItem for a row.
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay with an item when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemHolder holder;
        if (convertView == null) {
            // The parent is passed only for layout params; with false, the ListView attaches the
            // row itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
            holder = new ListItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Assumes that every recycled row came from this adapter and so carries a
            // ListItemHolder tag.
            holder = (ListItemHolder) convertView.getTag();
        }
        bindItem(holder, getItem(position), position);
        return convertView;
    }
}
