package com.jalvidor.base.common.entity;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 当前用户, 以 json 存在全局配置 "UserBean" 里
 */
public class UserBean {

    /**
     * 从存的 json 里直接取 user_id, 没有时为空串
     */
    public static String getUserIdDirectFromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            JsonElement userId = object.get("user_id");
            return userId == null || userId.isJsonNull() ? "" : userId.getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
