/*
 * Tracks activities in creation order through weak references, so an entry never keeps an activity
 * alive. All methods synchronize on the single instance.
 */
package com.jalvidor.base.ui.activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 已创建、未销毁的界面, 按创建顺序
 */
public class ActivityStack {

    private static final ActivityStack instance = new ActivityStack();

    private final List<WeakReference<BaseActivity>> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void add(BaseActivity activity) {
        activities.add(new WeakReference<>(activity));
    }

    public synchronized void remove(BaseActivity activity) {
        Iterator<WeakReference<BaseActivity>> it = activities.iterator();
        while (it.hasNext()) {
            BaseActivity item = it.next().get();
            // Entries whose activity has been collected are pruned here too, so the list shrinks
            // on each removal.
            if (item == null || item == activity) {
                it.remove();
            }
        }
    }

    /**
     * 是否还有界面处于 resumed
     */
    public synchronized boolean hasResumed() {
        for (WeakReference<BaseActivity> ref : activities) {
            BaseActivity item = ref.get();
            // Cleared references are skipped, and an empty list gives false.
            if (item != null && item.isResume()) {
                return true;
            }
        }
        return false;
    }
}
