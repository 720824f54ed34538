/*
 * Process-wide singleton, created lazily with double-checked locking, that holds registered
 * listeners and an optional provider of the session key.
 */
package com.nd.smartcan.datalayer.util;

import com.nd.smartcan.api2.KeyProvider;

import java.util.ArrayList;
import java.util.List;

public class SdkRegistry {
	private static SdkRegistry instance;
	private List<Listener> listeners;
	private KeyProvider session;
	
	public interface Listener {
	}

	private SdkRegistry(){}
	public static SdkRegistry getInstance(){
		if (instance == null){
			synchronized (SdkRegistry.class) {
				if (instance == null){
					instance = new SdkRegistry();
				}
			}
		}
		return instance;		
	}
	
	public void setSession(KeyProvider session) {
		this.session = session;
	}
	
	/**
	 * Returns "0" until a session provider is set; after that it asks the provider for its key.
	 */
	public String getSessionId(){
		if (this.session == null){
			return "0";
		}else{
			return session.getKey();
		}
	}
	
	/**
	 * Null is ignored. The list is created on the first add, and each add locks the listener being
	 * added.
	 */
	public void addListener(Listener listener) {
		if (listener!=null){
			synchronized(listener){
				if (this.listeners == null){
					this.listeners = new ArrayList<Listener>();
				}
				this.listeners.add(listener);
			}
		}
	}		
	
}
