/*
 * Value object for one routed push callback: the constructor stores the context, action, SDK name,
 * content, extras and timestamp, and the getters return them unchanged.
 */
package com.nd.sdp.router;

import android.content.Context;

import java.util.Map;

public class SdkRequest {

    private Context context;
    private String action;
    private String sdkName;
    private String content;
    /**
     * The map reference is kept as passed, so later changes the caller makes to it show through
     * getExtras.
     */
    private Map<String, String> extras;
    private long timestamp;

    /**
     * 路由把厂商推送的一次回调包成请求
     */
    public SdkRequest(Context context, String action, String sdkName, String content, Map<String, String> extras, long timestamp) {
        this.context = context;
        this.action = action;
        this.sdkName = sdkName;
        this.content = content;
        this.extras = extras;
        this.timestamp = timestamp;
    }

    public String getAction() {
        return action;
    }

    public String getSdkName() {
        return sdkName;
    }

    public String getContent() {
        return content;
    }

    public Context getContext() {
        return context;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Only sdkName and content are printed; the action, extras and timestamp are left out.
        return "sdkName=" + sdkName + ",content=" + content;
    }
}
