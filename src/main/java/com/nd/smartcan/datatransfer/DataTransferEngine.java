/*
 * Keeps the running tasks by id, hands them to the configured executor, and gives out one lock per
 * key so tasks for the same key run one at a time. The manager calls submitTask, stopTask and
 * getLock, and each task removes itself through removeTask when its run ends.
 */
package com.nd.smartcan.datatransfer;

import android.text.TextUtils;

import com.nd.smartcan.log.Log2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

public class DataTransferEngine {

    final DataTransferConfiguration configuration;
    private Executor executor;
    /**
     * With weak keys, an entry can disappear once its key string is no longer strongly referenced
     * elsewhere; a request holds its lock directly, so a running task keeps its lock.
     */
    private final Map<String, ReentrantLock> lockMap = new WeakHashMap<String, ReentrantLock>();
    private final Map<String, DataTransferTask> taskMap = Collections
            .synchronizedMap(new HashMap<String, DataTransferTask>());

    DataTransferEngine(DataTransferConfiguration configuration) {
        this.configuration = configuration;

        executor = configuration.executor;

    }

    boolean containsTask(String key) {
        return taskMap.containsKey(key);
    }


    /**
     * The task is registered before execution so containsTask sees it as soon as it is queued.
     */
    void submitTask(DataTransferTask task) {
        taskMap.put(task.getTaskId(), task);
        executor.execute(task);
    }

    /**
     * 移除任务
     */
    boolean removeTask(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            taskMap.remove(key);
        } catch (Exception exception) {
            Log2.debug("DataTransferEngine", "removeByKey task exception key is " + key);
        }
        // Returns true for any non-empty key, whether or not a task was stored under it.
        return true;
    }

    /**
     * 停止下载
     */
    boolean stopTask(String key, boolean isDeleteTempFile) {
        try {

            // An unknown key leaves nothing to stop and still yields true; cancel and pause only
            // set flags that the task exposes through isCancelled and isPaused.
            DataTransferTask task = taskMap.get(key);
            if (task != null) {
                if (isDeleteTempFile) {
                    task.cancel();
                } else {
                    task.pause();
                }
            }

        } catch (Exception exception) {
            Log2.debug("DataTransferEngine", "stop task exception key is "
                    + key + " isDeleteTempFile " + isDeleteTempFile);
            return false;
        }
        return true;
    }

    /**
     * Returns the same lock for the same key while its entry remains, creating one on first use.
     */
    ReentrantLock getLock(String uri) {
        ReentrantLock lock = lockMap.get(uri);
        if (lock == null) {
            lock = new ReentrantLock();
            lockMap.put(uri, lock);
        }
        return lock;
    }


}
