/*
 * Builds JSON log entries and passes them to DataCollector. getSystemInfo keeps one static map of
 * app and device fields, and record merges it under sysInfo with the caller's parameters and
 * serializes the result. recordError first gathers response, stack trace and request details from
 * an exception and a ClientResource, then calls record.
 */
package com.nd.android.datacollection;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nd.android.http.error.HttpException;
import com.nd.smartcan.date.DeviceInfo;
import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.storage.AppInfo;
import com.nd.smartcan.net.core.ApiException;
import com.nd.smartcan.net.core.ClientResource;
import com.nd.smartcan.net.core.ServerErrorInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * <p>Title: EventUtil</p>
 * <p>Description: 日志记录工具类</p>
 */
public class EventUtil {
	/** 
	 * <p>Description:系统信息缓存</p>
	 */
	private static Map<String,Object> sysInfoCache;
	
	/**
	 * 数据收集
	 * <p>Description:获取系统信息 </p>
	 * @param context
	 * @return
	 */
	public static Map<String,Object> getSystemInfo(Context context){

		// App and device fields are filled only when the cache is first created; if that first
		// call has a null context they are never added later.
		if(sysInfoCache == null){
			sysInfoCache = new HashMap<String, Object>();
		
			if(context != null){
				// 应用和系统信息
				sysInfoCache.put("appName", AppInfo.getAppName(context));// 应用名称
				sysInfoCache.put("model", AppInfo.getModel());// 手机型号
				sysInfoCache.put("deviceId", DeviceInfo.getDeviceId(context));// 设备唯一标识
				sysInfoCache.put("versionName", AppInfo.getVersionName(context));
				sysInfoCache.put("versionCode",
						AppInfo.getVersionCode(context));
			}

		}
		
		// These fields are refreshed on every call, changing the same shared map that earlier
		// callers received.
		sysInfoCache.put("defaultLanguage", AppInfo.getDefaultLanguage());// 当前语种
		// 网络环境信息
		sysInfoCache.put("ip", DeviceInfo.getIp());
		if(context != null){
			sysInfoCache.put("network", AppInfo.getNetworkType(context));
			sysInfoCache.put("isNetworkAvailable", DeviceInfo.isNetworkAvailable(context));
		}

		return sysInfoCache;
	}
	
	/**
	 * Description：记录日志 <br/>
	 *
	 * @param context
	 * @param key 监测业务
	 * @param TAG 监测阶段
	 * @param params 监测内容
	 */
	
	public static void record(Context context,String key, String TAG,Map<String,Object> params) {
		// A null params map records nothing.
		if(params != null){
			HashMap<String,Object> info = new HashMap<String,Object>();
			info.put("sysInfo", getSystemInfo(context));
			// Caller parameters are added after sysInfo, so a sysInfo key in params replaces the
			// system info.
			info.putAll(params);
			String str = serialize(info);
			DataCollector.collect(context,key, TAG,str);
			// Every entry is also written to logcat at error level, tagged with the stage.
			Log.e(TAG, str);
		}
		
	}
	
	/**
	 * Description：报错时记录 <br/>
	 *
	 * @param context
	 * @param key 监测业务
	 * @param stage 监测阶段
	 * @param requestInfo http请求相关上下文信息
	 * @param e 开发者catch的异常
	 * @param cr 异常相关的请求资源
	 */
	public static void recordError(Context context, String key, String stage,
			Map<String, Object> requestInfo, Exception e, ClientResource cr) {
		Map<String, Object> otherInfo = new HashMap<String, Object>();
		// 根据Exception的类型记录信息
		if (e != null) {
			if (e instanceof ApiException) {
				Map<String, Object> tmp = new HashMap<String, Object>();
				if (e.getCause() != null
						&& (e.getCause() instanceof HttpException)) {
					HttpResponse response = ((HttpException) e.getCause())
							.getResponse();
					if (response != null) {
						// Headers and status are recorded only when the ApiException wraps an
						// HttpException that carries a response.
						tmp.put("header",
								Arrays.asList(response.getAllHeaders()));
						tmp.put("status", response.getStatusLine());
					}
				}
				ServerErrorInfo erroInfo = ((ApiException) e).getErrorInfo();
				
				if(erroInfo != null){
					tmp.put("body", erroInfo.getRawBody());
				}
				
				otherInfo.put("response", tmp);
			}
			// The stack trace is stored for every exception type, not only ApiException.
			String error = Log.getStackTraceString(e);
			otherInfo.put("error", error);
		}

		// 记录cr的信息;
		if(cr != null){
			Map<String, Object> tmp = new HashMap<String, Object>();
			tmp.put("url", cr.getResolvedUri());
			tmp.put("headers", cr.getHeaders());
			otherInfo.put("request", tmp);
		}
		// 记录上下文信息
		if(requestInfo != null){
			// Added last, so requestInfo entries named error, request or response override the
			// collected ones.
			otherInfo.putAll(requestInfo);
		}
	
		// 用统一的格式记录信息
		record(context, key, stage, otherInfo);
	}
	
    /**
     * 
     * Description：序列化,失败时返回空字符串<br/>
     * 
     * @param params
     * @return
     */
	private static String serialize(Map<String, Object> params){
		String json = "";
		try {
			json = JsonDocument.getInstance().toJson(params);
		} catch (JsonProcessingException e) {

			Log.e("EventUtil", e.getMessage());
		}
		return json;
	}
}
