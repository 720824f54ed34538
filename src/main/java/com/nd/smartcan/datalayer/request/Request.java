/*
 * Wraps a cache handler and a name in a request; create() fills every field and leaves the request
 * disabled with no callback. Building any Request first registers one listener with SdkRegistry,
 * and that listener is shared by all later instances.
 */
package com.nd.smartcan.datalayer.request;

import com.nd.smartcan.cache.CacheRequest;
import com.nd.smartcan.datalayer.util.SdkRegistry;
import com.nd.smartcan.datalayer.util.SdkRegistry.Listener;

public class Request {
	private CacheRequest handler;
	private String name;
	private boolean enabled;
	private CacheRequest callback;
	
	private static Listener sharedListener;
	public Request(){
		if (sharedListener == null){
			sharedListener = new Listener(){
			};
			SdkRegistry.getInstance().addListener(sharedListener);
		}
	}
	
	public static Request create(CacheRequest handler,String name){
		Request r = new Request();
		r.setHandler(handler);
		r.setName(name);
		r.setEnabled(false);
		r.setCallback(null);
		return r;
	}
	
	public void setHandler(CacheRequest handler) {
		this.handler = handler;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setCallback(CacheRequest callback) {
		this.callback = callback;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
