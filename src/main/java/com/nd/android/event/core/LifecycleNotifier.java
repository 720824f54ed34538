/*
 * Static start and stop hooks that accept any owner object.
 */
package com.nd.android.event.core;

/**
 * activity / fragment 的 start / stop 通知
 */
public final class LifecycleNotifier {

    public static void notifyStart(Object owner) {
    }

    public static void notifyStop(Object owner) {
    }
}
