package com.nd.android.datacollection;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.nd.android.datacollection.event.CollectedEvent;

/**
 * <p>Title: DataCollector</p>
 * <p>Description: 数据收集,供外部的类使用,进行数据的收集 </p>
 */
public final class DataCollector {
	private DataCollector() {
	}

	/**
	 * mHandler:
	 * <p>Description:用于对日志收集handler的引用,只会被初始化一次 </p>
	 */
	private static Handler mHandler = null;

	/**
	 * mBatchSize:
	 * <p>Description:批量提交的数据的默认数量 </p>
	 */
	private static int mBatchSize = 60;

   /**
    * <p>Description:此方法为数据收集的入口方法,采用handler 的方式进行数据处理与缓存 </p>
    * @param appContext 应用上下文
    * @param key 收集的数据的key
    * @param tag 收集的数据的tag
    * @param value 收集的数据内容
    */
	public static void collect(Context appContext,  String key, String tag,String value) {
		// 初始化
		initHandler();
		// 发送消息
		MessageSender.send(mHandler,
				new CollectedEvent(appContext, key, tag,  "middle", value));
	}

	/**
	 * <p>Description:设置默认的日志存储,key没有对应的存储时使用 </p>
	 * @param saver 日志存储
	 */
	public static void setEventSaver(EventSaver saver) {
		DataCollectionHandler.sEventSaver = saver;
	}

	/**
	 * <p>Description:设置某个key的日志存储 </p>
	 * @param key 收集的数据的key
	 * @param saver 该key的日志存储
	 */
	public static void setEventSaver(String key, EventSaver saver) {
		DataCollectionHandler.mEventSaveMap.put(key, saver);
	}

	/**
	 * <p>Description:初始化handler能够保证handler只会被初始化一次 </p>
	 */
	private static void initHandler() {
		// 初始化
		if (mHandler == null) {
			// Double-checked locking: the outer test skips the lock once the handler exists, and
			// the inner test keeps two racing callers from each starting a worker thread.
			synchronized (DataCollector.class) {
				if (mHandler == null) {
					HandlerThread workThread = new HandlerThread(
							"SmartcanDataCollection");
					workThread.start();
					// mBatchSize (60) is passed on, but the handler adopts it only when it exceeds
					// its own default of 20.
					mHandler = new DataCollectionHandler(
							workThread.getLooper(), mBatchSize);
				}

			}
		}

	}
}
