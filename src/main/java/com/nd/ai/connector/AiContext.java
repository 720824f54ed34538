/*
 * Holds process-wide static state for the connector: the application context, a server clock
 * offset, a config payload and a composite of registered subscriptions. init keeps the application
 * context and starts syncServerTime with no delay. That fetch runs on a new RxJava thread; on a
 * non-positive result or an error it reschedules itself five seconds later, repeating until a
 * ServerTime is stored, after which further calls return at once.
 */
package com.nd.ai.connector;

import android.content.Context;
import android.os.SystemClock;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.nd.ai.connector.net.ErrorInfo;
import com.nd.ai.connector.net.ResponseCallback;
import com.nd.ai.connector.net.ServerTimeRequester;
import com.nd.ai.connector.util.AiLog;
import com.nd.ai.connector.util.AppContextProvider;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AiContext {
    private static String logTag = "c";

    public static ServerTime serverTime;

    public static Payload config;

    private static CompositeDisposable disposables;


    /**
     * Creates the composite on first use; an exception from add is printed and not rethrown.
     */
    public static void registerListener(Disposable subscription){
        if(disposables==null) {
            disposables = new CompositeDisposable();
        }
        try {
            disposables.add(subscription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Context appContext;

    public static void init(Context context) {
        AiLog.log("AiContext init");
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        // 初始化服务端时间
        syncServerTime(0);
    }

    public static void syncServerTime(long delay) {
        if (serverTime != null) { // 已经同步成功,不需要重复
            return;
        }

        Observable.timer(delay, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long t) throws Exception {
                // Checked again because serverTime may have been set while the timer was waiting.
                if (serverTime == null) {
                    ServerTimeRequester.request(getAppContext(), new ResponseCallback<Long>() {

                        @Override
                        public void onSuccess(Long data) {
                            if (data > 0) {
                                serverTime = new ServerTime(data);
                                AiLog.log("\u670d\u52a1\u7aef\u65f6\u95f4\uff1a" + new Date(AiContext.serverTime.getCurrentServerTime()));
                            } else {
                                AiLog.log("get server time failure");
                                syncServerTime(5); // 拉取时间失败,5s以后再去拉取
                            }
                        }

                        @Override
                        public void onError(ErrorInfo error) {
                            AiLog.log(error.getCode() + ";" + error.getMessage());
                            syncServerTime(5);
                        }
                    });
                }
            }
        });
    }
    /**
     * Prefers the context saved by init; if init was never given a non-null context, falls back to
     * AppContextProvider and returns null when that throws.
     */
    public static Context getAppContext(){
        if( appContext != null){
            return appContext;
        }
        try {
            return AppContextProvider.getContext();
        } catch (Exception e) {
            AiLog.log(e.getMessage());
        }
         return null;
    }

    /**
     * Anchors a server timestamp to the boot-time clock, so later readings advance with
     * elapsedRealtime, which wall-clock changes on the device do not move.
     */
    public static class ServerTime {
        private long serverTimeMillis;    // 服务器时间戳

        private long elapsedAtSync;   // 同步时间时的开机时间戳

        public ServerTime(long serverTimeMillis) {
            this.serverTimeMillis = serverTimeMillis;
            this.elapsedAtSync = SystemClock.elapsedRealtime();
        }

        /**
         * Example: synced at server time 1,000,000 ms when elapsedRealtime was 5,000; at elapsed
         * 8,000 this returns 1,003,000. A non-positive stored value yields 0.
         */
        public long getCurrentServerTime() {
            if (serverTimeMillis > 0 && elapsedAtSync > 0) {
                long elapsedTimeFromSync = SystemClock.elapsedRealtime(); // 当前的开机时间戳
                return serverTimeMillis + elapsedTimeFromSync - elapsedAtSync; // 服务器时间 + 当前开机时间戳 - 同步时的开机时间戳
            } else {
                return 0;
            }
        }
    }

}
