/*
 * Base for tabbed screens. onCreate clears restored fragments, calls initContentView, initTabs and
 * getTabTitles in that order, then wires a FragmentPagerAdapter to tab_pager and the
 * TabPageIndicator. The adapter asks getFragments and tabTitleStore on each call, so both must
 * stay consistent after initTabs.
 */
package com.jalvidor.base.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.jalvidor.base.R;
import com.jalvidor.base.thirdpart.pager.TabPageIndicator;

import java.util.List;

/**
 * 分页(tab)界面: 子类给出布局(含 tab_indicator 和 tab_pager)、各页标题和 Fragment, 这里把它们接成可滑动的分页
 */
public abstract class TabPageBaseActivity extends TitlebarActivity {

    protected TabTitleStore tabTitleStore;
    protected FragmentPagerAdapter pageAdapter;

    protected abstract void initContentView();

    protected abstract void initTabs();

    protected abstract String[] getTabTitles();

    protected abstract List<? extends Fragment> getFragments();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 重建时 FragmentManager 恢复的旧页去掉, 由 initTabs 新建的页(收结果的那些)接上
        FragmentTransaction stale = getSupportFragmentManager().beginTransaction();
        // The removal is committed synchronously so it is done before the adapter looks up pages.
        // A restored fragment left in place would be reused instead of the one from getItem.
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            stale.remove(page);
        }
        stale.commitNow();
        initContentView();
        initTabs();
        tabTitleStore = new TabTitleStore(getTabTitles());
        pageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getFragments must return the same list each time, sized to match the titles. If
                // there are fewer titles than fragments, getTabTitle fails with an index error.
                return getFragments().get(position);
            }

            @Override
            public int getCount() {
                return getFragments().size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitleStore.getTabTitle(position);
            }
        };
        ViewPager pager = findViewById(R.id.tab_pager);
        pager.setAdapter(pageAdapter);
        ((TabPageIndicator) findViewById(R.id.tab_indicator)).setViewPager(pager);
    }

    /**
     * 各页的标题; 改了之后 pageAdapter.notifyDataSetChanged() 让 tab 显示新标题
     */
    public static class TabTitleStore {
        private final String[] titles;

        public TabTitleStore(String[] titles) {
            // Keeps the given array itself, so setTabTitle writes into the array that getTabTitles
            // returned.
            this.titles = titles;
        }

        public String getTabTitle(int index) {
            return titles[index];
        }

        public void setTabTitle(int index, String title) {
            titles[index] = title;
        }
    }
}
