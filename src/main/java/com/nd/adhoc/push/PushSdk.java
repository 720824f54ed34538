/*
 * Exposes the push client through one shared object whose every public method is synchronized and
 * forwards its arguments unchanged to the PushSdkModule singleton, returning the module's result
 * where there is one. Because the lock is the receiving PushSdk object, calls made through
 * getInstance run one at a time. A slow module call such as startPushSdk therefore holds back
 * isConnected or getDeviceid on other threads until it returns. Configuration, messaging, topic
 * subscription, tags, alias, shadow state and connection control all reach the module by this same
 * path.
 */
package com.nd.adhoc.push;

import android.content.Context;

import com.nd.adhoc.push.module.PushSdkModule;
import com.nd.sdp.adhoc.push.PushSdkCallback;

import java.util.Map;

public class PushSdk {

	/**
	 * Created eagerly when the class loads and returned by getInstance; the class still has the
	 * implicit public constructor, and a separately constructed object would lock on itself rather
	 * than on this one.
	 */
	private static PushSdk instance = new PushSdk();
	
	/**
	 * Application context
	 */
	private Context context = null;
	
	public static PushSdk getInstance() {
		return instance;
	}
	
	public synchronized void initCacheDir(String cacheDir) {
		PushSdkModule.getInstance().initCacheDir(cacheDir);
	}
	
	public synchronized void injectDeviceUUID(String deviceUUID) {
		PushSdkModule.getInstance().injectDeviceUUID(deviceUUID);
	}
	
	public synchronized void setMFChannel(String appId, String channel, String ver) {
		PushSdkModule.getInstance().setMFChannel(appId, channel, ver);
	}
	
	public synchronized void setServerOption(int serverHeartbeat, int connectTimeout,
			int lbTimeout, int maxRetry) {
		PushSdkModule.getInstance().setServerOption(serverHeartbeat, connectTimeout, lbTimeout, maxRetry);
	}
	
	public synchronized void setLoadBalancer(String url) {
		PushSdkModule.getInstance().setLoadBalancer(url);
	}
	
	public synchronized void setDefaultServerAddr(String ip, int port) {
		PushSdkModule.getInstance().setDefaultServerAddr(ip, port);
	}
	
	public synchronized void startPushSdk(Context context, String appId, String channel, String product, PushSdkCallback callback) {
		PushSdkModule.getInstance().startPushSdk(context, appId, channel, product, callback);
	}
	
	/**
	 * Forwards an empty sender id to the module; the overload that takes senderId passes the
	 * caller's value instead.
	 */
	public synchronized int sendUpStreamMsg(String targetId, long msgCreateTime, 
			  String callback, String msgMeta) {
		return PushSdkModule.getInstance().sendUpStreamMsg("", targetId, msgCreateTime, callback, msgMeta);
	}
	
	/**
	 * The int result is returned unchanged from the module.
	 */
	public synchronized int publish(String topic, String msgMeta, PushQoS pushQos, String callback) {
		return PushSdkModule.getInstance().publish(topic, msgMeta, pushQos, callback);
	}
	
	/**
	 * Each map entry pairs a topic name with the PushQoS to subscribe it at.
	 */
	public synchronized void subscribe(Map<String, PushQoS> topic) {
		PushSdkModule.getInstance().subscribe(topic);
	}
	
	public synchronized void unsubscribe(String[] topics) {
		PushSdkModule.getInstance().unsubscribe(topics);
	}
	
	public synchronized void unsubscribeAll() {
		PushSdkModule.getInstance().unsubscribeAll();
	}
	
	public synchronized void addTags(Map<String, String> tags) {
		PushSdkModule.getInstance().addTags(tags);
	}
	
	public synchronized void removeTags(String[] tags) {
		PushSdkModule.getInstance().removeTags(tags);
	}
	
	public synchronized void removeAllTags() {
		PushSdkModule.getInstance().removeAllTags();
	}
	
	public synchronized int setAlias(String alias) {
		return PushSdkModule.getInstance().setAlias(alias);
	}
	
	public synchronized int reportShadow(PushShadowMode shadowMode, String shadowProperties) {
		return PushSdkModule.getInstance().reportShadow(shadowMode, shadowProperties);
	}
	
	
	public synchronized void getShadow(PushShadowMode shadowMode, int timeout) {
		PushSdkModule.getInstance().getShadow(shadowMode, timeout);
	}
	
	public synchronized void deleteShadow(PushShadowMode shadowMode) {
		PushSdkModule.getInstance().deleteShadow(shadowMode);
	}
	
	public synchronized int sendUpStreamMsg(String senderId, String targetId, long msgCreateTime, 
									  String callback, String msgMeta) {
		return PushSdkModule.getInstance().sendUpStreamMsg(senderId, targetId, msgCreateTime, callback, msgMeta);
	}
	
	public synchronized void triggetReconnect() {
		PushSdkModule.getInstance().triggetReconnect();
	}

	public synchronized void stop() {
		PushSdkModule.getInstance().stop();
	}
	
	public synchronized boolean isConnected() {
		return PushSdkModule.getInstance().isConnected();
	}	
	
	public synchronized String getDeviceid() {
		return PushSdkModule.getInstance().getDeviceid();
	}
	
}
