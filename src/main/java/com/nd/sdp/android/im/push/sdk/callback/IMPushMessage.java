/*
 * Value object for one pushed message that can cross processes as a Parcelable. writeToParcel
 * writes the fields in a fixed order, and the Parcel constructor reads them back in that same
 * order, ending with an extras count followed by key/value pairs, so the two must always change
 * together. A null extras map is written as an empty one, so a message rebuilt from a parcel
 * always has a non-null map.
 */
package com.nd.sdp.android.im.push.sdk.callback;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

/**
 * 向用户推送的消息。
 */
@Keep
public class IMPushMessage implements Parcelable {
    /**
     * appid
     */
    public final String appId;

    /**
     * 消息类型标识
     */
    public final int messageType;

    /**
     * 内容类型
     */
    public final String contentType;

    /**
     * 消息内容
     */
    public final String content;

    /**
     * 消息id
     */
    public final long messageId;

    /**
     * 消息时间戳
     */
    public final long messageTime;

    /**
     * 消息的topic
     */
    public final String topic;

    /**
     * 扩展数据
     */
    public final Map<String, String> extraData;

    /**
     * Stores the given extras map itself rather than a copy, so later changes by the caller show
     * through.
     */
    public IMPushMessage(String appId, int messageType, String contentType, String content, long messageId, long messageTime, String topic, Map<String, String> extraData) {
        this.appId = appId;
        this.messageType = messageType;
        this.contentType = contentType;
        this.content = content;
        this.messageId = messageId;
        this.messageTime = messageTime;
        this.extraData = extraData;
        this.topic = topic;
    }

    /**
     * Omits the topic, which is then stored as an empty string instead of null.
     */
    public IMPushMessage(String appId, int messageType, String contentType, String content, long messageId, long messageTime, Map<String, String> extraData) {
        this.appId = appId;
        this.messageType = messageType;
        this.contentType = contentType;
        this.content = content;
        this.messageId = messageId;
        this.topic = "";
        this.messageTime = messageTime;
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        return "IMPushMessage{" +
            "appId='" + appId + '\'' +
            ", messageType=" + messageType +
            ", contentType='" + contentType + '\'' +
            ", content='" + content + '\'' +
            ", messageId=" + messageId +
            ", messageTime=" + messageTime +
            ", topic='"+topic+'\''+
            ", extraData=" + extraData +
            '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here must match the read order in the Parcel constructor exactly; a mismatch
        // shifts every later field.
        dest.writeString(this.appId);
        dest.writeInt(this.messageType);
        dest.writeString(this.contentType);
        dest.writeString(this.content);
        dest.writeLong(this.messageId);
        dest.writeLong(this.messageTime);
        dest.writeString(this.topic);

        // A vendor message may carry no extras: it is written as an empty map.
        Map<String, String> extras = extraData == null ? new HashMap<String, String>() : extraData;
        // Example: extras {a=1, b=2} write the count 2, then a, 1, b, 2; pair order follows
        // HashMap iteration, not insertion order.
        dest.writeInt(extras.size());
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    /**
     * Parcelable requires this static CREATOR to unmarshal instances; it delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<IMPushMessage> CREATOR = new Parcelable.Creator<IMPushMessage>() {
        @Override
        public IMPushMessage createFromParcel(Parcel source) {
            return new IMPushMessage(source);
        }

        @Override
        public IMPushMessage[] newArray(int size) {
            return new IMPushMessage[size];
        }
    };

    protected IMPushMessage(Parcel in) {
        this.appId = in.readString();
        this.messageType = in.readInt();
        this.contentType = in.readString();
        this.content = in.readString();
        this.messageId = in.readLong();
        this.messageTime = in.readLong();
        this.topic = in.readString();
        // The count sizes the new HashMap; a count of 0 yields an empty map and the loop reads no
        // pairs.
        int size = in.readInt();
        this.extraData = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            this.extraData.put(key, value);
        }
    }
}
