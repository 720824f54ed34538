/*
 * Static entry point for the push client. start validates a PushConfig, keeps the application
 * context and the config, and starts IMPushSdk.INSTANCE with the config's app id, key, address,
 * port and extra. Callbacks, stop, connection state and setAlias go straight to that SDK, while
 * updateAlias hands a non-empty alias to the TokenBinder set by setTokenBinder.
 */
package com.nd.sdp.android.im.push;

import android.content.Context;
import android.text.TextUtils;

import com.nd.sdp.android.im.push.binder.TokenBinder;
import com.nd.sdp.android.im.push.sdk.IMPushSdk;
import com.nd.sdp.android.im.push.sdk.callback.IIMPushCallback;
import com.nd.smartcan.log.Log2;

public class PushCompat {
    private static Context appContext;
    private static String alias = "";
    private static boolean initialized;
    private static PushConfig config;
    private static TokenBinder client;

    public static void start(Context context, PushConfig pushConfig) {
        // An invalid config returns silently, even before the null-context check.
        if (pushConfig.isInvalid()) {
            return;
        }
        if (context == null) {
            throw new IllegalArgumentException("SdpPushCompatSDK start context is null");
        }

        // Only the application context is kept, so a passed Activity is not held by this static
        // field.
        appContext = context.getApplicationContext();
        config = pushConfig;

        Log2.verbose("SdpPushCompatSDK", "SdpPushCompatSDK.config =" + pushConfig.toString());
        IMPushSdk.INSTANCE.start(context, config.getAppId(), config.getAppKey(), config.getXPushIp(), config.getXPushPort(), config.getExtra());
    }

    /**
     * The binder that updateAlias hands the token to; the app supplies it.
     */
    public static void setTokenBinder(TokenBinder binder) {
        client = binder;
    }

    public static void addCallback(IIMPushCallback callback) {
        IMPushSdk.INSTANCE.addIIMPushCallback(callback);
    }

    public static void stop() {
        IMPushSdk.INSTANCE.stop();
    }

    public static void updateAlias(String alias) throws Throwable {
        if (!TextUtils.isEmpty(alias)) {
            PushCompat.alias = alias;
            // With no binder set, the alias is still stored but nothing is bound; a null or empty
            // alias changes nothing at all.
            if (client != null) {
                client.bind(alias);
            }
        }
    }

    public static boolean isConnected() {
        return IMPushSdk.INSTANCE.isConnected();
    }

    public static PushConfig getConfig() {
        return config;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static int setAlias(String Alias) {
        return IMPushSdk.INSTANCE.setAlias(Alias);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean initialized) {
        PushCompat.initialized = initialized;
    }
}
