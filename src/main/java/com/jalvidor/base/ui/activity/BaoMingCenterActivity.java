/*
 * Shows a two-tab sign-up screen: tab 0 lists entries still waiting and tab 1 lists those already
 * signed up, each an EnrollListFragment. onCreate registers an EnrollListCallback with the app
 * runtime, and onDestroy removes it. The callback sends the wait-list response to fragment 0 and
 * the signed-up response to fragment 1, then rewrites the count in that tab's title. Search text
 * goes only to fragment 0. It is sent from the keyboard's send/done action, the Enter key or the
 * clear button. initTabs builds the titles and fragments, and the parent class reads them back
 * through getTabTitles and getFragments.
 */
package com.jalvidor.base.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalvidor.base.R;
import com.jalvidor.base.common.entity.Classification;
import com.jalvidor.base.common.entity.EnrollEntry;
import com.jalvidor.base.common.entity.EnrollItem;
import com.jalvidor.base.common.entity.EnrollListResult;
import com.jalvidor.base.net.EnrollListCallback;
import com.jalvidor.base.net.EnrollManager;
import com.jalvidor.base.thirdpart.pager.TabPageIndicator;
import com.jalvidor.base.ui.fragment.EnrollListFragment;
import com.jalvidor.lib.util.EnvironmentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 报名中心为tab页面
 *
 */

public class BaoMingCenterActivity extends TabPageBaseActivity {

    /**
     * Intent extra keys that the launch helpers write.
     */
    public static final String CLASSIFICATION = "classification";
    public static final String IS_FIRST_LEVEL = "is_first_level";

    public static void launch(Context cxt) {
        Intent intent = new Intent(cxt, BaoMingCenterActivity.class);
        cxt.startActivity(intent);
    }

    public static void launch(Context cxt, Classification classification) {
        Intent intent = new Intent(cxt, BaoMingCenterActivity.class);
        intent.putExtra(CLASSIFICATION, classification);
        cxt.startActivity(intent);
    }

    public static void launch(Context cxt, Classification classification, boolean isFirstLevel) {
        Intent intent = new Intent(cxt, BaoMingCenterActivity.class);
        intent.putExtra(CLASSIFICATION, classification);
        intent.putExtra(IS_FIRST_LEVEL, isFirstLevel);
        cxt.startActivity(intent);
    }

    /**
     * Carries the same extras as the three-argument launch. CLEAR_TOP plus SINGLE_TOP means that
     * if an instance is already in the task, the activities above it are finished and that
     * instance gets the intent through onNewIntent instead of being recreated.
     */
    public static void launch_top_one(Context cxt, Classification classification, boolean isFirstLevel) {
        Intent intent = new Intent(cxt, BaoMingCenterActivity.class);
        intent.putExtra(CLASSIFICATION, classification);
        intent.putExtra(IS_FIRST_LEVEL, isFirstLevel);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cxt.startActivity(intent);
    }

    private TabPageIndicator tabIndicator;
    private ViewPager tabPager;
    private String[] tabTitles;

    /**
     * Index 0 is the wait list and index 1 the signed-up list. The callbacks and every search
     * handler rely on this order, which initTabs sets.
     */
    private List<EnrollListFragment> fragments = new ArrayList<>(2);

    private List<EnrollItem> waitEnrollItems = new ArrayList<>();
    private List<EnrollItem> enroledItems = new ArrayList<>();
    private List<EnrollEntry> waitEnrollEntries = new ArrayList<>();
    private List<EnrollEntry> enroledEntries = new ArrayList<>();
    private List<EnrollItem> pendingItems = new ArrayList<>();

    // 下列控件为activity中的公共控件
    private TextView noDataView;
    private EditText searchEdit;
    private ImageView clearButton;
    private RelativeLayout tabTopLayout;
    private RelativeLayout searchLayout;

    /**
     * Last search text sent to fragment 0; the clear button resets it to an empty string.
     */
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy, so responses reach this screen only while it
        // exists.
        appRuntime.addEnrollListCallback(enrollListCallback);
    }

    @Override
    protected void initContentView() {
        setContentViewNoTitlebar(R.layout.layout_baomingcenter_tab_page);
        initViews();
        initTitleBar();
    }

    private void initViews() {
        LinearLayout ll_top = (LinearLayout) findViewById(R.id.ll_top);
        // BaseActivity lays content under a transparent status bar on API 19 and up, so the top
        // bar is pushed down by the status-bar height. The cast requires ll_top's parent in the
        // layout to be a RelativeLayout.
        int stateHeight = EnvironmentUtils.getStatusBarHeight();

        RelativeLayout.LayoutParams ll_top_params = (RelativeLayout.LayoutParams) ll_top.getLayoutParams();
        ll_top_params.setMargins(0, stateHeight, 0, 0);
        ll_top.setLayoutParams(ll_top_params);

        noDataView = (TextView) findViewById(R.id.tv_no_data);
        tabTopLayout = (RelativeLayout) findViewById(R.id.rl_tab_top);
        tabIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_search);
        searchEdit = (EditText) findViewById(R.id.search_edittext);
        clearButton = (ImageView) findViewById(R.id.imgDeleteEdit);
        tabPager = (ViewPager) findViewById(R.id.tab_pager);
        searchEdit.addTextChangedListener(new SearchTextWatcher());
        tabPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The search bar shows only on tab 0. Moving to tab 1 also hides the keyboard,
                // since nothing there takes input.
                searchLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                if (position == 1) {
                    closeInputMethod(BaoMingCenterActivity.this);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Handles the keyboard's send/done key. It returns true, consuming the action,
                // even on tab 1, where no search runs.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    keyword = searchEdit.getText().toString();
                    if (tabPager.getCurrentItem() == 0) {
                        fragments.get(0).search(keyword);
                        closeInputMethod(BaoMingCenterActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });

        // Covers the Enter key. Checking ACTION_DOWN makes one press search once, not again on
        // key-up. Unlike the editor action, this path leaves the keyboard open.
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    keyword = searchEdit.getText().toString();
                    if (tabPager.getCurrentItem() == 0) {
                        fragments.get(0).search(keyword);
                    }
                    return true;
                }
                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searches tab 0 with an empty keyword. setText("") also fires SearchTextWatcher,
                // which hides the clear button.
                keyword = "";
                searchEdit.setText("");
                if (tabPager.getCurrentItem() == 0) {
                    fragments.get(0).search(keyword);
                }
            }
        });
    }

    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.signup_center));
        findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appRuntime.removeEnrollListCallback(enrollListCallback);
    }

    @Override
    protected void initTabs() {
        // Each title starts with "(0)" so that updateTabCount has digits to replace once a total
        // arrives.
        tabTitles = new String[]{
                getString(R.string.wait_signup) + "(0)",        // 待报名
                getString(R.string.aready_signup) + "(0)",     // 已报名
        };
        fragments.add(EnrollListFragment.newInstance("wait"));
        fragments.add(EnrollListFragment.newInstance("aready"));

        EnrollManager enrollManager = (EnrollManager) appRuntime.getManager(3);
    }

    private void updateTabCount(int tabIndex, int totalNum) {
        // replaceAll swaps every run of digits in the current title. For example, "Wait(0)" with a
        // total of 12 becomes "Wait(12)"; digits inside the title text itself would be replaced
        // too. tabTitleStore and pageAdapter belong to the parent class.
        String title = tabTitleStore.getTabTitle(tabIndex).replaceAll("\\d+", Integer.toString(totalNum));
        tabTitleStore.setTabTitle(tabIndex, title);
        pageAdapter.notifyDataSetChanged();
    }

    @Override
    protected String[] getTabTitles() {
        return tabTitles;
    }

    @Override
    protected List<? extends Fragment> getFragments() {
        return fragments;
    }

    private EnrollListCallback enrollListCallback = new EnrollListCallback() {
        @Override
        public void respGetWaitEnrollList(boolean isSuccess, EnrollListResult result) {
            // The size check in both handlers means neither fragment is touched until both exist.
            // The fragment is updated even on failure, but the tab count changes only when a
            // result is present.
            if (fragments != null && fragments.size() > 1) {
                EnrollListFragment fragment = fragments.get(0);
                fragment.updateData(isSuccess, result);
                if (result != null)
                    updateTabCount(0, result.getTotal());
            }
        }

        @Override
        public void respGetEnroledlList(boolean isSuccess, EnrollListResult result) {
            if (fragments != null && fragments.size() > 1) {
                EnrollListFragment fragment = fragments.get(1);
                fragment.updateData(isSuccess, result);
                if (result != null)
                    updateTabCount(1, result.getTotal());
            }
        }
    };

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is hidden only for an empty, non-null Editable; in every other case
            // it is shown.
            if (clearButton != null)
                if (s != null && s.length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
        }
    }

}
