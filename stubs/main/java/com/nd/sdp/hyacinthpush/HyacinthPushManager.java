package com.nd.sdp.hyacinthpush;

import android.content.Context;
import android.os.Build;

import com.nd.sdp.android.im.push.sdk.HyacinthPushReceiver;
import com.nd.sdp.router.SdkRequest;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the manufacturer-push aggregator (hyacinthpush, not served by any registry here): only the members the
 * push SDK calls, plus what the phone's vendor service would do. register gets a vendor token at once and hands it to
 * the SDK's HyacinthPushReceiver, as the aggregator's router does; a caller (the start or a test) hands a vendor
 * message or a tap on a vendor notification to the receiver with deliverMessage and clickNotification.
 */
public class HyacinthPushManager {

    private static Context context;
    private static String token;

    public static synchronized void register(Context ctx) {
        context = ctx.getApplicationContext();
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        new HyacinthPushReceiver().onAliasCallback(context, token, 0, 0);
    }

    public static synchronized void unregister(Context ctx) {
        context = null;
    }

    /**
     * The vendor of this phone, whose push service is used.
     */
    public static String getManufacturerChannel() {
        return Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    }

    public static synchronized void deliverMessage(String content, Map<String, String> extras) {
        if (context == null) {
            return;
        }
        new HyacinthPushReceiver().onCustomMessageReceive(context,
                new SdkRequest(context, null, getManufacturerChannel(), content, extras, System.currentTimeMillis()));
    }

    public static synchronized void clickNotification(String content) {
        if (context == null) {
            return;
        }
        new HyacinthPushReceiver().onNotifyMessageClick(context,
                new SdkRequest(context, null, getManufacturerChannel(), content, null, System.currentTimeMillis()));
    }

    public static synchronized String getToken() {
        return token;
    }
}
