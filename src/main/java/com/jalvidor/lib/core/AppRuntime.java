/*
 * getManager creates each manager once per id through the subclass's createManager and attaches
 * it. A manager's results come back through dispatch, which always moves to the main thread. There
 * it calls onResponse on every registered observer whose deliveryByManager list contains that
 * manager's id. onDestroy tears down all cached managers.
 */
package com.jalvidor.lib.core;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 运行时: 按 id 懒创建并缓存各业务 manager, 把 manager 的结果在主线程分发给注册的监听者
 */
public abstract class AppRuntime {

    /**
     * Read and written only under a lock on itself.
     */
    private final SparseArray<BusinessManager> managers = new SparseArray<>();
    /**
     * Copy-on-write lets dispatch loop over observers while callbacks register or unregister, with
     * no ConcurrentModificationException.
     */
    private final List<BusinessObserver> observers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract BusinessManager createManager(int id);

    public BusinessManager getManager(int id) {
        // The lock makes sure two threads asking for a new id create just one manager.
        synchronized (managers) {
            BusinessManager manager = managers.get(id);
            if (manager == null) {
                manager = createManager(id);
                // A null from createManager is not cached, so the next call tries again.
                if (manager != null) {
                    // Attached before caching, so the manager already knows its id when it is
                    // first handed out.
                    manager.attach(this, id);
                    managers.put(id, manager);
                }
            }
            return manager;
        }
    }

    public void registerCallback(BusinessObserver observer) {
        // Null and duplicate registrations are ignored, so an observer never gets the same result
        // twice.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterCallback(BusinessObserver observer) {
        observers.remove(observer);
    }

    void dispatch(final int managerId, final boolean isSuccess, final String tag, final Object data) {
        // A call from another thread is posted to the main looper and re-enters here, then takes
        // the delivery path.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(managerId, isSuccess, tag, data);
                }
            });
            return;
        }
        for (BusinessObserver observer : observers) {
            int[] types = observer.deliveryByManager();
            // An observer that returns null for its list receives nothing.
            if (types == null) {
                continue;
            }
            for (int type : types) {
                if (type == managerId) {
                    observer.onResponse(isSuccess, tag, data);
                    // The break means an observer that lists the same id twice is still called
                    // only once.
                    break;
                }
            }
        }
    }

    /**
     * 销毁所有 manager; 之后 getManager 重新创建
     */
    public void onDestroy() {
        synchronized (managers) {
            for (int i = 0; i < managers.size(); i++) {
                // Each manager is destroyed and then the cache is cleared, so the next getManager
                // builds a new one.
                managers.valueAt(i).onDestroy();
            }
            managers.clear();
        }
    }
}
