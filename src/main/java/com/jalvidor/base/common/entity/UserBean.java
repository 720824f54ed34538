/*
 * Loads the current user from the global preferences JSON and pulls user_id from a raw JSON
 * string. Both paths avoid throwing: a missing entry gives an empty bean, and bad JSON gives an
 * empty string.
 */
package com.jalvidor.base.common.entity;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.lib.util.GsonUtil;

/**
 * 当前用户, 以 json 存在全局配置 "UserBean" 里
 */
public class UserBean {

    public String user_id;

    /**
     * 存着的当前用户; 没有存时各字段为空
     */
    public static UserBean getInstance(Context context) {
        // The context argument is unused, because the stored JSON comes from the global
        // preferences singleton.
        UserBean bean = GsonUtil.fromJson(AppPreferences.getInstance().getGlobalStringOrEmpty("UserBean"), UserBean.class);
        return bean == null ? new UserBean() : bean;
    }

    /**
     * 从存的 json 里直接取 user_id, 没有时为空串
     */
    public static String getUserIdDirectFromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        try {
            // Throws on malformed JSON or a non-object root. The catch below turns that into an
            // empty string.
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            JsonElement userId = object.get("user_id");
            // A number is returned as its text, for example 42 becomes "42". A missing or
            // JSON-null field gives "".
            return userId == null || userId.isJsonNull() ? "" : userId.getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
