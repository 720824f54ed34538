/*
 * Runs call() on an executor and hands its outcome to the main thread. A result goes to onResult,
 * and any Exception from call() or from onResult goes to onFailure. The executor defaults to one
 * cached thread pool shared by all tasks and can be replaced with setExecutor before execute().
 */
package com.nd.smartcan.frame.init;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步命令任务: call() 在执行器上运行, 结果或异常回到主线程交给 onResult / onFailure
 */
public abstract class CommandTask<T> implements Callable<T> {

    /** 没有指定执行器时使用 */
    private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper, so every posted callback runs on the main thread whichever thread
     * ran call().
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Executor executor = DEFAULT_EXECUTOR;

    @Override
    public abstract T call() throws Exception;

    protected void onResult(T t) throws Exception {
    }

    /**
     * onFailure may throw only unchecked exceptions; one thrown here escapes the posted Runnable
     * on the main thread.
     */
    protected void onFailure(Exception exception) throws RuntimeException {
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * 在执行器上运行任务
     */
    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An Error from call() is not an Exception and is not caught, so neither
                    // callback runs for it.
                    final T result = call();
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onResult(result);
                            } catch (Exception e) {
                                // An exception from onResult also goes to onFailure, so onFailure
                                // can follow onResult for the same run.
                                onFailure(e);
                            }
                        }
                    });
                } catch (final Exception e) {
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            onFailure(e);
                        }
                    });
                }
            }
        });
    }
}
