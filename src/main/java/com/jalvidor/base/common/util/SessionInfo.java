package com.jalvidor.base.common.util;

/**
 * 会话变化的信息
 */
public class SessionInfo {
}
