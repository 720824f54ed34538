package com.jalvidor.base.net;

import com.jalvidor.base.common.util.SessionInfo;
import com.jalvidor.lib.core.BusinessManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 消息 manager: 会话变化(被踢下线)通知给 SessionObserver
 */
public class MessageManager extends BusinessManager {

    private final List<SessionObserver> sessionObservers = new CopyOnWriteArrayList<>();

    public void addObserver(SessionObserver observer) {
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

    @Override
    public void onDestroy() {
        sessionObservers.clear();
    }
}
