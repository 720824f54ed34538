/*
 * Read-only holder for a push message's title, msg_content and PushExtras; the class has no
 * setters.
 */
package com.jalvidor.base.ui.entity;

import com.jalvidor.base.common.entity.PushExtras;

/**
 * 推送消息的内容(json): 标题, 正文, 附加字段
 */
public class PushPayload {

    private String title;
    private String msg_content;
    private PushExtras extras;

    public String getTitle() {
        return title;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public PushExtras getExtras() {
        return extras;
    }
}
