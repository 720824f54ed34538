/*
 * Holds the error details a server returns in its response body. parse reads the body as a JSON
 * object and copies the code, message, request_id, host_id and server_time keys into string
 * fields. It puts every other key into an extras map and keeps the raw text in all cases. Only
 * parse and the full constructor can set the fields, because the setters are private.
 */
package com.nd.smartcan.net.core;

import android.annotation.TargetApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerErrorInfo {

	private String rawBody = "";
	
	public String getRawBody() {
		return rawBody;
	}

	public void setRawBody(String rawBody) {
		this.rawBody = rawBody;
	}

	/**
	 * Each defaults to "", so a key missing from the body leaves its getter returning "" rather
	 * than null.
	 */
	private String code = "";
	private String requestId = "";
	private String hostId = "";
	private String serverTime = "";
	private String message = "";
	
	/**
	 * Stays null until parse meets an unlisted key, unless the full constructor supplies it.
	 */
	private Map<String, Object> extras;
	
	
	public ServerErrorInfo() {
	}

	public ServerErrorInfo(String code, String message, String requestId, String hostId, String serverTime, Map<String, Object> extras) {
		this.code = code;
		this.message = message;
		this.requestId = requestId;
		this.hostId = hostId;
		this.serverTime = serverTime;
		this.extras = extras;
	}
	
	@TargetApi(9)
	public static ServerErrorInfo parse(String rawBody) {
		ServerErrorInfo errorInfo = new ServerErrorInfo();
		// Stored before parsing, so the body survives even when it is not JSON.
		errorInfo.setRawBody(rawBody);
		
		try {
			JSONObject json = new JSONObject(rawBody);
			Iterator<String> iter = json.keys();
			while (iter.hasNext()) {
				String k = iter.next();
				if (k.equals("code")) {
					errorInfo.setCode(json.getString(k));
				} else if (k.equals("message")) {
					errorInfo.setMessage(json.getString(k));
				} else if (k.equals("request_id")) {
					errorInfo.setRequestId(json.getString(k));
				} else if (k.equals("host_id")) {
					errorInfo.setHostId(json.getString(k));
				} else if (k.equals("server_time")) {
					errorInfo.setServerTime(json.getString(k));
				} else {
					errorInfo.putExtra(k, json.get(k));
				}
			}
		} catch (JSONException e) {
			// A parse failure is only logged. Fields filled before the exception keep their
			// values, and the object is still returned.
			Logger.error("ExtraErrorInfo", "服务端返回错误信息非JSON格式:" + rawBody);
		}
		return errorInfo;
	}

	
	private void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	private void setCode(String code) {
		this.code = code;
	}
	
	public final String getCode() {
		return this.code;
	}

	private void setMessage(String message) {
		this.message = message;
	}
	
	public final String getMessage() {
		return this.message;
	}

	private void setHostId(String hostId) {
		this.hostId = hostId;
	}

	private void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}

	private void putExtra(String key, Object val) {
		if (extras == null) {
			extras = new HashMap<String, Object>();
		}
		extras.put(key, val);
	}
	
}
