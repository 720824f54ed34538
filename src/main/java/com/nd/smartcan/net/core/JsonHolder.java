/*
 * Carries a JSONObject request body as a RequestBase; getJson returns the reference given to the
 * constructor.
 */
package com.nd.smartcan.net.core;

import org.json.JSONObject;

/**
 * Description: 用 JSON 对象表示的请求体
 */
public class JsonHolder implements RequestBase {
    private static final String TAG = "d";

    private JSONObject json;

    public JsonHolder(JSONObject object) {
        super();
        json = object;
    }

    public JSONObject getJson() {
        return json;
    }

}
