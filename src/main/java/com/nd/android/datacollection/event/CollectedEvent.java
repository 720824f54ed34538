/*
 * Holds one collected log record: the application context, key, tag, stage, payload and creation
 * time, of which only the key is readable, for grouping events by saver.
 */
package com.nd.android.datacollection.event;

import android.content.Context;

import java.io.Serializable;

/**
 * <p>
 * Title: CollectedEvent
 * </p>
 * <p>
 * Description: 收集的日志记录数据
 * </p>
 */
public class CollectedEvent implements Serializable {
	/**
	 * <p>
	 * Description: 保存ApplicationContext,防止持有其他context导致的内存泄露问题
	 * </p>
	 */
	private Context appContext;
	private String key ;
	private String tag;
	private String stage;
	private String payload;
	private long timestamp;

	/**
	 * 构造方法
	 */
	public CollectedEvent(Context context, String key,
			String tag, String stage,String payload) {
		// 防止持有其他context导致的内存泄露问题,使用ApplicationContext
		this.appContext = (context != null) ? context.getApplicationContext()
				: context;
		this.key = key;
		this.tag = tag;
		this.stage = stage;
		this.payload = payload;
		// Stamped when the event is built on the caller's thread, before it is queued to the
		// handler.
		this.timestamp = System.currentTimeMillis();
	}
	public String getKey() {
		return key;
	}	

}
