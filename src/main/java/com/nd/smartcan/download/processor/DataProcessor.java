/*
 * Contract for handlers that turn a DownloadTask's data into a result, with getResult and
 * passThrough as extra hooks.
 */
package com.nd.smartcan.download.processor;

import com.nd.smartcan.download.callback.DownloadTask;

import java.util.Map;

public interface DataProcessor {

    Object process(String key, String destPath,DownloadTask task, Object extra,Map<String,Object> header ,Object internal) throws Exception;

    Object getResult();

    Object passThrough(Object in);
}
