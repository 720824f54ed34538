/*
 * Sends one error report per call, built from device, app, request and response details. Each
 * public method fills a new map with the same common fields: time, ip, platform, app name and
 * version, device id, network, failover count, status, request and error. Each then adds its own
 * fields and passes the map and msg to sendReport. reportWithSession adds the session,
 * reportWithToken adds token, policy and expiry when present, and reportRequest adds an empty
 * session.
 */
package com.nd.smartcan.content.transfer.report;

import com.nd.android.exception.ExceptionReport;
import com.nd.android.exception.ExceptionReporter;
import com.nd.android.exception.ExceptionReporterUtils;
import com.nd.android.exception.ReportLevel;
import com.nd.smartcan.date.DateUtils;
import com.nd.smartcan.date.DeviceInfo;
import com.nd.smartcan.frame.init.AppContext;
import com.nd.smartcan.storage.AppInfo;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Description: 上报数日志
 */
public class ReportLogger {
	/**
	 * Timestamp pattern with milliseconds after a comma, for the time field; one instance serves
	 * all calls.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss,SSS");
	
	/**
	 * Every report goes out at ERROR level under the same fixed tag pair; the subtag is the error
	 * message, so reports group by message. A report without message text (a summary, or an
	 * error whose stack trace text is empty, as for a host that does not resolve) takes its status
	 * instead, which a report must have. The reporter's result is not used by the callers here.
	 */
	private static boolean sendReport(Map<String, Object> extra, String subtag) {
		ExceptionReport report = new ExceptionReport("cs-object-sdk", "100001",
				ExceptionReporterUtils.isBlank(subtag) ? String.valueOf(extra.get("status")) : subtag);
		report.setLevel(ReportLevel.ERROR);
		report.setExtras(extra);
		return ExceptionReporter.report(report);
	}

	/**
	 * 携带session信息上报错误信息
	 */
	public static void reportWithSession(String url, Object requestBody,
			Map<String, Object> requestHeader,
			Map<String, String> responseBody, int failover_times,
			List failoverHosts, String status, String msg, UUID session) {
		// A new map for each call, so no two reports share field values.
		Map<String, Object> extra = new HashMap<String, Object>();
		extra.put("time",
				DateUtils.formatNow(timeFormat));
		extra.put("ip", DeviceInfo.getIp());
		// uid, service_name and elapsed_time are sent as empty strings by all three methods.
		extra.put("uid", "");
		extra.put("platform", AppInfo.getPlatform());
		extra.put("app_name", AppInfo.getAppName(AppContext.getContext()));
		extra.put("app_version", AppInfo.getVersionName(AppContext.getContext()));
		extra.put("service_name", "");
		extra.put("elapsed_time", "");
		extra.put("deviceId",
				DeviceInfo.getDeviceId(AppContext.getContext()));
		extra.put("network", AppInfo.getNetworkType(AppContext.getContext()));
		// Stored as the UUID object itself, not as text.
		extra.put("session", session);
		// failover_times is always present, even at zero, while failover_hosts appears only for a
		// non-null list.
		extra.put("failover_times", failover_times);
		if (failoverHosts != null)
			extra.put("failover_hosts", failoverHosts);
		extra.put("status", status);
		// Request details are nested under one key: the url, the header map as given, and the body
		// as text; String.valueOf turns a null body into the text null.
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("url", url);
		request.put("header", requestHeader);
		request.put("body", String.valueOf(requestBody));
		extra.put("request", request);
		// A null response body leaves the response key out entirely.
		if (responseBody != null)
			extra.put("response", responseBody);
		extra.put("error", msg);
		// msg is both the error field and the subtag; when it is blank, sendReport uses the status
		// instead, and a null status becomes the text null.
		sendReport(extra, msg);
	}

	/**
	 * 携带token等信息上报错误信息
	 */
	public static void reportWithToken(String url, Object requestBody,
			Map<String, Object> requestHeader,
			Map<String, String> responseBody, int failover_times,
			List failoverHosts, String status, String msg, String token,
			String policy, String expireed) {
		Map<String, Object> extra = new HashMap<String, Object>();
		extra.put("time",
				DateUtils.formatNow(timeFormat));

		extra.put("ip", DeviceInfo.getIp());
		extra.put("uid", "");
		extra.put("platform", AppInfo.getPlatform());
		extra.put("app_name", AppInfo.getAppName(AppContext.getContext()));
		extra.put("app_version", AppInfo.getVersionName(AppContext.getContext()));
		extra.put("service_name", "");
		extra.put("elapsed_time", "");
		extra.put("deviceId",
				DeviceInfo.getDeviceId(AppContext.getContext()));
		extra.put("network", AppInfo.getNetworkType(AppContext.getContext()));
		// Token, policy and expiry are each added only when non-null; this variant writes no
		// session key.
		if (token != null)
			extra.put("token", token);
		if (policy != null)
			extra.put("policy", policy);
		// The expireed argument goes under the key expire_at.
		if (expireed != null)
			extra.put("expire_at", expireed);
		extra.put("failover_times", failover_times);
		if (failoverHosts != null)
			extra.put("failover_hosts", failoverHosts);
		extra.put("status", status);
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("url", url);
		request.put("header", requestHeader);
		request.put("body", String.valueOf(requestBody));
		extra.put("request", request);
		if (responseBody != null)
			extra.put("response", responseBody);
		extra.put("error", msg);
		sendReport(extra, msg);
	}

	/**
	 * 请求时上报信息
	 */
	public static void reportRequest(String url, Object requestBody,
			Map<String, Object> requestHeader,
			Map<String, String> responseBody, int failover_times,
			List failoverHosts, String status, String msg) {
		Map<String, Object> extra = new HashMap<String, Object>();
		extra.put("time",
				DateUtils.formatNow(timeFormat));

		extra.put("ip", DeviceInfo.getIp());
		extra.put("uid", "");
		extra.put("platform", AppInfo.getPlatform());
		extra.put("app_name", AppInfo.getAppName(AppContext.getContext()));
		extra.put("app_version", AppInfo.getVersionName(AppContext.getContext()));
		extra.put("service_name", "");
		extra.put("elapsed_time", "");
		extra.put("deviceId",
				DeviceInfo.getDeviceId(AppContext.getContext()));
		extra.put("network", AppInfo.getNetworkType(AppContext.getContext()));
		// An empty session keeps the key present, in the same shape as reportWithSession reports.
		extra.put("session", "");
		extra.put("failover_times", failover_times);
		if (failoverHosts != null)
			extra.put("failover_hosts", failoverHosts);
		extra.put("status", status);
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("url", url);
		request.put("header", requestHeader);
		request.put("body", String.valueOf(requestBody));
		extra.put("request", request);
		if (responseBody != null)
			extra.put("response", responseBody);
		extra.put("error", msg);
		sendReport(extra, msg);
	}
}
