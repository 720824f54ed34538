/*
 * Callback through which MessageManager reports a session change and the related SessionInfo.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.common.util.SessionInfo;

/**
 * 会话变化(被踢下线)的监听, 注册在 MessageManager
 */
public interface SessionObserver {

    void onSessionChanged(boolean isKickout, SessionInfo sessionInfo);
}
