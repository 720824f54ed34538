/*
 * Contract for a handler that dispatches a scheme with extras and reports which RouteType it
 * handles.
 */
package com.nd.sdp.router;

import android.content.Context;

import java.util.Map;

public interface SdkDispatcher {
    /**
     * 分发数据
     */
    void dispatch(Context context, String sdkScheme, Map<String, Object> extras);

    RouteType getType();
}
