/*
 * Process-wide registry of request hooks, reached through getInstance. It offers four hook points.
 * applyInterceptors lets each RequestInterceptor edit a Request, runHandlers lets enabled
 * Interceptors veto a request, runFinalSendHandler passes the finished HttpRequest to one handler,
 * and handleError offers a failure to the error handlers. Interceptor and error-handler lists are
 * guarded by their own list locks, and the handler maps by the instance lock.
 */
package com.nd.smartcan.net.handler;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.net.core.ApiException;
import com.nd.smartcan.net.core.Logger;
import com.nd.smartcan.net.core.ResultCode;
import com.nd.smartcan.net.core.ServerErrorInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SecurityDelegate {
	
	private List<RequestInterceptor> interceptors;
	private FinalSendHandler finalSendHandler;
	private volatile Callback callback;
	private Map<String,Boolean> enabledFlags;
	private Map<String,Interceptor> handlers;
	private List<ErrorHandler> errorHandlers;
	
	private static volatile SecurityDelegate instance;
	
	private SecurityDelegate(){
		interceptors = Collections.synchronizedList(new ArrayList<RequestInterceptor>());
		finalSendHandler = null;
		enabledFlags = new HashMap<String, Boolean>();
		handlers = new HashMap<String, Interceptor>();
		errorHandlers = Collections.synchronizedList(new ArrayList<ErrorHandler>());
	}
	
	/**
	 * Double-checked locking; the volatile field makes the constructed instance visible to threads
	 * that skip the lock.
	 */
	public static SecurityDelegate getInstance(){
		if(instance == null){
			synchronized (SecurityDelegate.class) {
				if(instance == null){
					instance = new SecurityDelegate();
				}
			}
		}
		return instance;
	}

	public void applyInterceptors(Request request) throws ApiException {
		// Holding the list lock while iterating stops concurrent adds from breaking the loop. An
		// ApiException from one interceptor skips the rest and reaches the caller.
		synchronized (interceptors) {
			for (RequestInterceptor requestInterceptor : interceptors) {
				requestInterceptor.intercept(request);	
			}
		}
	}

	public void runFinalSendHandler(HttpRequest request) throws ApiException{
		if (finalSendHandler != null) {
			finalSendHandler.process(request);
		}
	}

	public void runHandlers() throws ApiException{
		synchronized (this){
			Interceptor sendInterceptor = null;
			boolean intercept = false;
			if(!enabledFlags.isEmpty() && !handlers.isEmpty()){
				// Only names that are both flagged true and registered are checked. HashMap order
				// decides which one runs first, and the first true result ends the loop by
				// throwing.
				for(String name:enabledFlags.keySet()){
					if (enabledFlags.get(name)&& handlers.containsKey(name)) {
						sendInterceptor = handlers.get(name);
						if (sendInterceptor != null) {					
							intercept = false;
							try {
								intercept = sendInterceptor.shouldIntercept();
							} catch (Exception e) {
								Logger.error("SecurityDelegate","handleBeforeSend:" + e.getMessage());
							}
							if (intercept) {
								Logger.error("SecurityDelegate","sendInterceptor:" + sendInterceptor.getClass().getName() + " intercept the request!");
								ApiException intercurpException = new ApiException(ResultCode.INTERCEPTED);                                                          
								// Because the error info is set, getMessage on the thrown
								// exception returns the INTERCEPTED text followed by ":" and the
								// interceptor's class name.
								intercurpException.setErrorInfo(new ServerErrorInfo("CUSTOMIZE_CANCLE_BY_INTERCEPTOR", ResultCode.INTERCEPTED.getMessage() + ":" + sendInterceptor.getClass().getName(), "", "", "", null));
								throw intercurpException;
							}
						}					
					}
				}
			}
		}
	}
	
	public int handleError(Request request, ApiException error) {
		synchronized (errorHandlers) {
			// Runs the newest handler first. The first handler to return 1 stops the chain and 1
			// is returned; otherwise the result is 0.
			for (int i=errorHandlers.size()-1; i>= 0; i--) {
				int result = errorHandlers.get(i).handle(request, error);
				if (result == 1) {
					return 1;
				}
			}
		}
		return 0;
	}

	public void setFinalSendHandler(FinalSendHandler finalSendHandler) {
		Log2.error("SecurityDelegate", "setFinalBeforeSendHandler  " + (finalSendHandler != null ? finalSendHandler.getClass().getName() : "设置进来的是null"));
		this.finalSendHandler = finalSendHandler;
	}
	
	public void addErrorHandler(ErrorHandler errorHandler) {
		if (errorHandler != null) {
			Log2.debug("SecurityDelegate", "addErrorHandler:" + errorHandler.getClass().getName());
			// Duplicates by equals are ignored, so a handler added twice runs once.
			if (!errorHandlers.contains(errorHandler)) {
				errorHandlers.add(errorHandler);
			}
		}
	}
	
	public void setCallback(Callback callback) {
		Log2.debug("SecurityDelegate", "deleteErrorHandler:" + (callback != null ? callback.getClass().getName() : "null"));
		this.callback = callback;
	}
}
