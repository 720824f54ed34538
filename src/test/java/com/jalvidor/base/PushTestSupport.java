/*
 * newProcess replaces the push SDK's callback list with a fresh SpiLoader result, so callbacks
 * registered by earlier tests in the shared process are dropped before the next test adds its own.
 */
package com.jalvidor.base;

import com.nd.sdp.android.im.push.sdk.IMPushSdk;
import com.nd.sdp.android.im.push.sdk.callback.IIMPushCallback;
import com.nd.sdp.hyacinthpush.util.SpiLoader;

import java.lang.reflect.Field;

/**
 * The push SDK keeps its callbacks in a singleton that the tests' one process shares: a new process has only the
 * ones META-INF/services names (a stop leaves only them, a test adds its own).
 */
public class PushTestSupport {

    public static void newProcess() throws Exception {
        Field callbacks = IMPushSdk.class.getDeclaredField("mIMPushCallbacks");
        callbacks.setAccessible(true);
        callbacks.set(IMPushSdk.INSTANCE, SpiLoader.load(IIMPushCallback.class));
    }
}
