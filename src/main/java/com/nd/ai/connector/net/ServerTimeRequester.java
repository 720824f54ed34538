/*
 * Subscribes to the server time source and turns its outcome into callback calls.
 */
package com.nd.ai.connector.net;

import android.content.Context;

import com.nd.ai.connector.AiError;
import com.nd.ai.connector.util.ContextSource;

import io.reactivex.functions.Consumer;

/**
 * 拉取服务端时间(毫秒): 结果或错误交给回调, 在调用的线程上完成
 */
public class ServerTimeRequester {

    public static void request(Context context, final ResponseCallback<Long> callback) {
        ContextSource.getServerTimeMillis().subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long time) {
                callback.onSuccess(time);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                // Every failure gets the unknown-error code, and String.valueOf keeps a null
                // exception message from being null.
                callback.onError(new ErrorInfo(AiError.AI_UNKNOWN_ERROR.getCode(), String.valueOf(e.getMessage())));
            }
        });
    }
}
