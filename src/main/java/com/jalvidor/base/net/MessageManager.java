/*
 * Keeps a list of SessionObserver listeners, tells each of them when the session is invalidated,
 * and sends read marks for messages. Each observer is added once, and the list is cleared in
 * onDestroy. onSessionInvalid always reports the change as a kick-out.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.common.ServerUrls;
import com.jalvidor.base.common.util.SessionInfo;
import com.jalvidor.base.http.ApiCallback;
import com.jalvidor.base.http.RetrofitFactory;
import com.jalvidor.base.ui.home.entity.HomeMessageEn;
import com.jalvidor.lib.core.BusinessManager;
import com.jalvidor.lib.log.FLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 消息 manager: 会话变化(被踢下线)通知给 SessionObserver; 消息标已读
 */
public class MessageManager extends BusinessManager {

    /**
     * Copy-on-write, so an observer can remove itself inside onSessionChanged without breaking the
     * loop in onSessionInvalid.
     */
    private final List<SessionObserver> sessionObservers = new CopyOnWriteArrayList<>();

    public void addObserver(SessionObserver observer) {
        // Duplicates are ignored, so an observer registered twice is still notified once per
        // event.
        if (!sessionObservers.contains(observer)) {
            sessionObservers.add(observer);
        }
    }

    public void removeObserver(SessionObserver observer) {
        sessionObservers.remove(observer);
    }

    /**
     * 服务端不再认当前票据: 会话被踢
     */
    public void onSessionInvalid(SessionInfo sessionInfo) {
        for (SessionObserver observer : sessionObservers) {
            observer.onSessionChanged(true, sessionInfo);
        }
    }

    /**
     * 把消息标成已读(服务端)
     */
    public void markRead(List<HomeMessageEn> messages) {
        // A Retrofit service is created on each call. The result is only logged, and nothing is
        // reported back to the caller.
        RetrofitFactory.create(ServerUrls.trainingUrl).create(MessageApi.class).markRead(messages).enqueue(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Call<Void> call, Response<Void> response, int httpCode) {
                FLog.d("MessageManager", "marked read: " + messages.size());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t, Response<Void> errResponse, int httpCode) {
                FLog.d("MessageManager", "mark read failed: " + httpCode);
            }
        });
    }

    @Override
    public void onDestroy() {
        sessionObservers.clear();
    }
}
