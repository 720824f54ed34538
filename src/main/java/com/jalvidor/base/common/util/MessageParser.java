/*
 * Turns a message whose jsonObject.a() text is JSON into a MessageEntity. It reads the "type"
 * header and deserializes the "content" field into the class chosen for that type. A TextMessage
 * holding the raw text is used as the fallback.
 */
package com.jalvidor.base.common.util;

import android.text.TextUtils;

import com.jalvidor.base.ui.entity.MessageTypeHeader;
import com.jalvidor.base.ui.entity.OfflineTaskMessage;
import com.jalvidor.base.ui.entity.TextMessage;
import com.jalvidor.lib.util.GsonUtil;
import com.google.a.o;

public class MessageParser {
    /**
     * Returns null for null input or empty text. Returns a TextMessage or an OfflineTaskMessage
     * for the two known types, and null for any other type. Returns a fallback TextMessage when
     * the header has no type or parsing throws.
     */
    public static MessageEntity parse(o jsonObject) {
        if (jsonObject == null || TextUtils.isEmpty(jsonObject.a())) {
            return null;
        }
        try {
            MessageTypeHeader msgTypeHearder = GsonUtil.fromJson(jsonObject.a(), MessageTypeHeader.class);
            if (msgTypeHearder != null && !TextUtils.isEmpty(msgTypeHearder.type)) {
                String msgContent = GsonUtil.getJsonByKey(jsonObject.a(), "content");
                MessageEntity msg = null;
                switch (msgTypeHearder.type) {
                    case "TRAINING_CLASS_SIGN": {
                        msg = (MessageEntity) GsonUtil.fromJson(msgContent, TextMessage.class);
                        break;
                    }
                    case "OFFLINE_TASK": {
                        msg = (MessageEntity) GsonUtil.fromJson(msgContent, OfflineTaskMessage.class);
                        break;
                    }
                    default:
                        break;
                }
                // This returns even when msg is still null for an unknown type, so only a missing
                // type or an exception reaches the fallback below.
                return msg;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //降级处理
        TextMessage textMessage = new TextMessage();
        textMessage.rawText = jsonObject.a();
        return textMessage;
    }
}
