package com.nd.android.datacollection;

import com.nd.android.datacollection.event.CollectedEvent;

import java.util.Deque;

/**
 * <p>Title: EventSaver</p>
 * <p>Description: 对外统一的日志存储接口，默认的日志保存类也必须实现这个类</p>
 */
public interface EventSaver {
	/**
	 * <p>Description: 存储日志数据，注意：events是队列的引用,如果需要异步处理则需要对其进行复制</p>
	 * @param events 存储的日志
	 */
	public void save(Deque<CollectedEvent> events);
}
