package com.nd.adhoc.push.module;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.nd.adhoc.push.PushQoS;
import com.nd.adhoc.push.PushShadowMode;
import com.nd.sdp.adhoc.push.PushSdkCallback;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the long-connection push module (xPush, not served by any registry here): only the
 * members PushSdk calls. No socket is opened: startPushSdk keeps the callback it is given and
 * reports a device token and "connected" through it; alias, tags, topics and shadows are kept here;
 * stop reports "disconnected" and the shutdown. A caller (the start or a test) hands a message to the
 * app with deliver, as the server would.
 */
public class PushSdkModule {

    private static final String TAG = "PushSdkModule";
    private static final PushSdkModule instance = new PushSdkModule();

    private PushSdkCallback callback;
    private String appId;
    private String deviceId;
    private String serverAddr;
    private String mfChannel;
    private String alias;
    private boolean connected;
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final Map<String, PushQoS> topics = new LinkedHashMap<>();
    private final Map<PushShadowMode, String> shadows = new HashMap<>();

    public static PushSdkModule getInstance() {
        return instance;
    }

    public synchronized void initCacheDir(String cacheDir) {
    }

    public synchronized void injectDeviceUUID(String deviceUUID) {
        deviceId = deviceUUID;
    }

    public synchronized void setMFChannel(String appId, String channel, String ver) {
        mfChannel = channel + ":" + ver;
    }

    public synchronized void setServerOption(int serverHeartbeat, int connectTimeout, int lbTimeout, int maxRetry) {
    }

    public synchronized void setLoadBalancer(String url) {
    }

    public synchronized void setDefaultServerAddr(String ip, int port) {
        serverAddr = ip + ":" + port;
    }

    public synchronized void startPushSdk(Context context, String appId, String channel, String product, PushSdkCallback callback) {
        Log.i(TAG, "start " + appId + " on " + serverAddr);
        this.appId = appId;
        this.callback = callback;
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        }
        connected = true;
        try {
            callback.onPushDeviceToken(deviceId);
            callback.onPushStatus(true);
        } catch (RemoteException e) {
            Log.w(TAG, "start", e);
        }
    }

    /**
     * A message from the server: handed to the callback as the module does (content and content
     * type as UTF-8 bytes, the extras as key and value arrays). Ignored while not connected.
     */
    public synchronized void deliver(long messageId, int messageType, String content, Map<String, String> extras) {
        if (!connected) {
            return;
        }
        String[] keys = extras.keySet().toArray(new String[0]);
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = extras.get(keys[i]);
        }
        try {
            callback.onPushMessage(appId, messageType, "application/json".getBytes(StandardCharsets.UTF_8), messageId,
                    System.currentTimeMillis(), "", content.getBytes(StandardCharsets.UTF_8), keys, values);
        } catch (RemoteException e) {
            Log.w(TAG, "deliver", e);
        }
    }

    public synchronized int sendUpStreamMsg(String senderId, String targetId, long msgCreateTime, String callback, String msgMeta) {
        try {
            this.callback.onPushUpstreamSent(callback, 0);
        } catch (RemoteException e) {
            Log.w(TAG, "upstream", e);
        }
        return 0;
    }

    public synchronized int publish(String topic, String msgMeta, PushQoS pushQos, String callback) {
        return 0;
    }

    public synchronized void subscribe(Map<String, PushQoS> topic) {
        topics.putAll(topic);
    }

    public synchronized void unsubscribe(String[] topicNames) {
        for (String topic : topicNames) {
            topics.remove(topic);
        }
    }

    public synchronized void unsubscribeAll() {
        topics.clear();
    }

    public synchronized void addTags(Map<String, String> tags) {
        this.tags.putAll(tags);
    }

    public synchronized void removeTags(String[] tagNames) {
        for (String tag : tagNames) {
            tags.remove(tag);
        }
    }

    public synchronized void removeAllTags() {
        tags.clear();
    }

    public synchronized int setAlias(String alias) {
        this.alias = alias;
        return 0;
    }

    public synchronized int reportShadow(PushShadowMode shadowMode, String shadowProperties) {
        shadows.put(shadowMode, shadowProperties);
        return 0;
    }

    public synchronized void getShadow(PushShadowMode shadowMode, int timeout) {
        try {
            callback.onPushShadowUpdated(0, shadows.get(shadowMode));
        } catch (RemoteException e) {
            Log.w(TAG, "shadow", e);
        }
    }

    public synchronized void deleteShadow(PushShadowMode shadowMode) {
        shadows.remove(shadowMode);
    }

    public synchronized void triggetReconnect() {
        if (callback == null) {
            return;
        }
        connected = true;
        try {
            callback.onPushStatus(true);
        } catch (RemoteException e) {
            Log.w(TAG, "reconnect", e);
        }
    }

    public synchronized void stop() {
        if (callback == null) {
            return;
        }
        connected = false;
        try {
            callback.onPushStatus(false);
            callback.onPushShutdown();
        } catch (RemoteException e) {
            Log.w(TAG, "stop", e);
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized String getDeviceid() {
        return deviceId;
    }

    public synchronized String getAlias() {
        return alias;
    }

    public synchronized Map<String, String> getTags() {
        return new LinkedHashMap<>(tags);
    }

    public synchronized Map<String, PushQoS> getTopics() {
        return new LinkedHashMap<>(topics);
    }

    public synchronized String getMFChannel() {
        return mfChannel;
    }
}
