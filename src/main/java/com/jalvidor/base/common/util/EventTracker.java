/*
 * Static wrappers that report events through CloudAtlas.onEvent. onEventWithTenant always attaches
 * the same fixed tenant string as the parameter.
 */
package com.jalvidor.base.common.util;

import com.nd.cloudatlas.CloudAtlas;

public class EventTracker {

    public static void onEvent(String eventName) {
        CloudAtlas.onEvent(eventName);
    }

    public static void onEventWithParam(String eventName, String tenantId) {
        CloudAtlas.onEvent(eventName, tenantId);
    }

    public static void onEventWithTenant(String eventName) {
        onEventWithParam(eventName, "geely");
    }
}
