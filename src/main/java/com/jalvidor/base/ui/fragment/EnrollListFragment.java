/*
 * One tab of the enrollment list, with its type stored in the arguments. load puts the container
 * into its loading state and asks the EnrollManager for the list, using the current keyword. The
 * answer is not returned: it arrives later through updateData, which refills the single item list
 * that the adapter holds and then picks a normal, no-data or retry state. A tap on retry and each
 * search both go back through load.
 */
package com.jalvidor.base.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.jalvidor.base.R;
import com.jalvidor.base.common.entity.EnrollItem;
import com.jalvidor.base.common.entity.EnrollListResult;
import com.jalvidor.base.net.EnrollManager;
import com.jalvidor.base.ui.adapter.BaseListAdapter;
import com.jalvidor.base.ui.adapter.ListItemHolder;
import com.jalvidor.base.ui.empty.EmptyEmbeddedContainer;
import com.jalvidor.lib.base.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 报名中心的一页: wait(待报名) 或 aready(已报名) 的列表; 结果由报名中心的 EnrollListCallback 经 updateData 送来
 */
public class EnrollListFragment extends Fragment {

    /**
     * Arguments key for the tab type; the same value is passed to getEnrollList.
     */
    private static final String TYPE = "type";

    /**
     * The adapter holds this list instance, so updateData must change it in place rather than
     * replace it.
     */
    private final List<EnrollItem> items = new ArrayList<>();
    private EmptyEmbeddedContainer emptyContainer;
    private BaseListAdapter<EnrollItem> adapter;
    /**
     * Null until search is called, and kept so that a retry repeats the last search.
     */
    private String keyword;

    public static EnrollListFragment newInstance(String type) {
        EnrollListFragment fragment = new EnrollListFragment();
        Bundle args = new Bundle();
        args.putString(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enroll_list, container, false);
        emptyContainer = view.findViewById(R.id.empty_container);
        emptyContainer.setEmptyInterface(new EmptyEmbeddedContainer.EmptyRetryCallback() {
            @Override
            public void doRetry() {
                load();
            }
        });
        adapter = new BaseListAdapter<EnrollItem>(items) {
            @Override
            protected void bindItem(ListItemHolder holder, EnrollItem item, int position) {
                holder.getTextView(R.id.enroll_name).setText(item.name);
            }

            @Override
            protected int getItemLayout() {
                return R.layout.item_enroll;
            }
        };
        ((ListView) view.findViewById(R.id.enroll_list)).setAdapter(adapter);
        // Runs each time the view is created, so a recreated view requests the list again.
        load();
        return view;
    }

    /**
     * 按关键字查; 空关键字列出全部
     */
    public void search(String keyword) {
        this.keyword = keyword;
        // Uses emptyContainer, so this must come after onCreateView.
        load();
    }

    private void load() {
        emptyContainer.setType(EmptyEmbeddedContainer.EmptyStyle.EmptyStyle_LOADING);
        // The cast assumes that the runtime's createManager returns an EnrollManager for this id.
        EnrollManager enrollManager = (EnrollManager) BaseApplication.getInstance().getAppRuntime().getManager(3);
        // An empty keyword is sent as null, so "" and null both request the full list.
        enrollManager.getEnrollList(getArguments().getString(TYPE), TextUtils.isEmpty(keyword) ? null : keyword);
    }

    /**
     * 失败时显示重试, 列表不变
     */
    public void updateData(boolean isSuccess, EnrollListResult result) {
        if (!isSuccess || result == null) {
            // The old rows stay in items but are hidden, because the retry state hides the list.
            emptyContainer.setType(EmptyEmbeddedContainer.EmptyStyle.EmptyStyle_RETRY);
            return;
        }
        // A success with a null item list clears the rows and ends in NODATA.
        items.clear();
        if (result.getItems() != null) {
            items.addAll(result.getItems());
        }
        // Notified before the list is shown again, so it does not briefly show old rows.
        adapter.notifyDataSetChanged();
        emptyContainer.setType(items.isEmpty() ? EmptyEmbeddedContainer.EmptyStyle.EmptyStyle_NODATA : EmptyEmbeddedContainer.EmptyStyle.EmptyStyle_NORMAL);
    }
}
