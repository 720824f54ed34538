package com.jalvidor.base.common.util;

import cn.jpush.android.api.TagAliasCallback;

import com.nd.sdp.android.im.push.b_2;

public class PushAliasHelper {
    /**
     * Hands the alias to b_2.b unchanged; null or empty values are not filtered here.
     */
    public static void setAlias(String str) {
        b_2.b(str);
    }

    public static void setAliasWithCallback(String str, TagAliasCallback tagAliasCallback) {
    }

    public static void clearAlias() {
        if (b_2.b()) {
            b_2.a();
        }
    }

    public static void setTagsWithCallback(String[] strArr, TagAliasCallback tagAliasCallback) {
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
