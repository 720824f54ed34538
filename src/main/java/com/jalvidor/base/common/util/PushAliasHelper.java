/*
 * Forwards push alias calls to PushCompat: setAlias passes the alias through, and clearAlias stops
 * the push connection.
 */
package com.jalvidor.base.common.util;

import cn.jpush.android.api.TagAliasCallback;

import com.nd.sdp.android.im.push.PushCompat;

public class PushAliasHelper {
    /**
     * Hands the alias to PushCompat.setAlias unchanged; null or empty values are not filtered here.
     */
    public static void setAlias(String alias) {
        PushCompat.setAlias(alias);
    }

    public static void setAliasWithCallback(String alias, TagAliasCallback tagAliasCallback) {
    }

    /**
     * Clearing works by stopping the connection, and only when PushCompat reports it as connected.
     * It does not set a different alias.
     */
    public static void clearAlias() {
        if (PushCompat.isConnected()) {
            PushCompat.stop();
        }
    }

    public static void setTagsWithCallback(String[] tags, TagAliasCallback tagAliasCallback) {
    }

    public static void resetAlias() {
    }

    public static void clearAliasCallback(TagAliasCallback tagAliasCallback) {
    }

    public static void setAliasCallback(TagAliasCallback tagAliasCallback) {
        setAliasWithCallback("", tagAliasCallback);
    }

    public static void resetTags() {
    }
}
