/*
 * Gson-filled push extras. toString yields the same JSON form, so a logged value can be parsed
 * back. message_id is 0 when the field is absent.
 */
package com.jalvidor.base.common.entity;

import com.jalvidor.lib.util.GsonUtil;

/**
 * 推送消息的附加字段: 类型决定点开通知后打开的界面, id 是该界面的对象, message_id 是消息中心里这条消息
 */
public class PushExtras {

    private String type;
    private String id;
    private int message_id;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public int getMessage_id() {
        return message_id;
    }

    @Override
    public String toString() {
        // Serialises this object itself, so the output contains all three fields.
        return GsonUtil.fromObject2Json(this);
    }
}
