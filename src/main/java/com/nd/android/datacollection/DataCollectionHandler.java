/*
 * Buffers collected events on a looper thread and hands them to EventSaver implementations in
 * batches. A message with what 12345, the code MessageSender uses, appends its event to the
 * receive queue. After any message, a receive queue that has reached batch size is swapped into
 * the ready queue and saved, and what 12300 drains everything. With no per-key savers a batch goes
 * whole to the default saver; otherwise it is grouped by key into lasting per-key queues, each
 * saved by its key's saver or by the default one.
 */
package com.nd.android.datacollection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.nd.android.datacollection.event.CollectedEvent;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * <p>
 * Title: DataCollectionHandler
 * </p>
 * <p>
 * Description: 日志收集处理类,对接收的日志进行处理与存储
 * </p>
 */
public class DataCollectionHandler extends Handler {

	/**
	 * 创建一个新的实例 DataCollectionHandler.
	 * 
	 * @param looper
	 * @param batchCount 批量存储的数量,只有大于默认值时才生效
	 */
	public DataCollectionHandler(Looper looper, int batchCount) {
		super(looper);
		// Field initializers run before this body, so the comparison is against the default 20:
		// DataCollector's 60 raises it to 60, while 10 would leave it at 20.
		if (batchCount > BATCH_COUNT) {
			this.BATCH_COUNT = batchCount;
		}
		mEventsQueue = new LinkedList<CollectedEvent>();
		mIsSendingEventsQueue = new LinkedList<CollectedEvent>();
	}

	/**
	 * sEventSaver
	 * <p>
	 * Description: 默认的日志存储
	 * </p>
	 */
	static EventSaver sEventSaver = null;
	
	/**
	 * BATCH_COUNT:
	 * <p>
	 * Description: 收集日志数量的最小值,默认值为20,当收集日志的数量大于等于该值的时候进行存储
	 * </p>
	 */
    private int BATCH_COUNT =20;
	/**
	 * <p>
	 * Description:待存储的队列
	 * </p>
	 */
	private Deque<CollectedEvent> mIsSendingEventsQueue;
	/**
	 * 接收数据的队列
	 */
	private Deque<CollectedEvent> mEventsQueue;
	
	private String key=null;
	/**
	 * mEventSaveMap:一个key对应一个EventSaver，key不在map中时，使用默认sEventSaver
	 */
	static Map<String,EventSaver> mEventSaveMap=new HashMap<String,EventSaver>();
	/**
	 * mQueueMap：多key的情况下，接收到的数据，先按key放到map中的队列中
	 */
	private HashMap<String,Deque<CollectedEvent>> mQueueMap = new HashMap<String,Deque<CollectedEvent>>();
	private String defaultKey ="defaultKey";
    
	
	@Override
	public void handleMessage(Message msg) {
		if (msg == null)
			return;
		try {// 接收到事件
			if (12345 == msg.what) {// 将事件加入队列
				if (msg.obj != null && msg.obj instanceof CollectedEvent) {
					enqueueEvent((CollectedEvent) msg.obj);
				}
			}
			// 进行事件批量处理,先将队列交换再处理
			if (isBatchFull(BATCH_COUNT)) {
				// 交换成功
				if (prepareReadyQueue()) {
					// 存储到db
					saveDataToDb(mIsSendingEventsQueue);
				}
			}
			// 强制进行批量处理,处理完所有缓存的事件
			if (12300 == msg.what) {
				// Repeats until both queues are empty, so a flush message drains every cached
				// event, not just one batch. With no saver the ready queue keeps its events and
				// the loop stops.
				while (prepareReadyQueue()) {
					saveDataToDb(mIsSendingEventsQueue);
					if (!mIsSendingEventsQueue.isEmpty()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			// Exceptions thrown by the default saver in the no-map path end up here and are only
			// logged.
			Log.w("DataCollectionHandler", "处理日志存储失败" + e.getMessage());
		}

	}
	/**
	 * Description：判断当前接收队列的数据是否大于等于要求的最低值
	 * @param size
	 * @return
	 */
	private boolean isBatchFull(int size) {
		return mEventsQueue.size() >= size;
	}
	/**
	 * 
	 * Description：存数据到数据库<br/>
	 * 
	 * @param events
	 */ 
	private void saveDataToDb(Deque<CollectedEvent> events) {
		Log.d("DataCollectionHandler",	"-----------------saveDataToDb--------------");
		if (events == null || events.isEmpty()) {
			return ;
		}
		// Here the deque is cleared only after save returns; with no saver at all it stays intact,
		// which keeps the ready queue non-empty.
		if (mEventSaveMap == null || mEventSaveMap.isEmpty()) {
			if (sEventSaver != null) {
				sEventSaver.save(events);
				events.clear();
			} else {
				Log.w("DataCollectionHandler", "mEventSave is null");
			}
			return;
		}
		for(CollectedEvent item:events){
			if(item!=null){
				String eventKey = item.getKey();
				// Keys with no registered saver are grouped under defaultKey, which resolves to
				// sEventSaver below.
				if(mEventSaveMap.get(eventKey)==null){
					//使用默认的存储方式
					eventKey=defaultKey;
				}
				Deque<CollectedEvent> dequeue = mQueueMap.get(eventKey);
				if(dequeue==null){
					dequeue = new LinkedList<CollectedEvent>();
					mQueueMap.put(eventKey, dequeue);
				}
				dequeue.add(item);
			}
		}
		// Null items are dropped at this point along with the grouped ones.
		events.clear();
       for(String currentKey:mQueueMap.keySet()){
    	   EventSaver eventSave = mEventSaveMap.get(currentKey);
    	   if(eventSave==null){
    		   eventSave = sEventSaver;
    	   }
			if (eventSave != null) {
				try {
					eventSave.save(mQueueMap.get(currentKey));
					// A group is cleared only after its save succeeds; if save throws, its events
					// stay in mQueueMap and go out again with the next batch for that key.
					mQueueMap.get(currentKey).clear();
				} catch (Exception e) {
					Log.w("DataCollectionHandler", "save exception--"+currentKey+"--"+e.getMessage());
				}
				
			}else{
				Log.w("DataCollectionHandler", "mEventSave is null");
			}
       }
       return;
	}

	/**
	 * 入队
	 * 
	 * @param event
	 * @return
	 */
	private boolean enqueueEvent(CollectedEvent event) {
		synchronized (DataCollectionHandler.class) {
			mEventsQueue.addLast(event);
		}
		return true;
	}
	
	/**
	 * 
	 * <p>
	 * Description: 待存储队列为空时与接收日志队列进行交换
	 * </p>
	 * 
	 * @return 待存储队列是否有数据
	 */
	private boolean prepareReadyQueue() {
		// Swaps only when the ready queue is empty, so leftovers from an unsaved batch go first.
		// Example: ready empty and receive holding 60 events, the receive list becomes the ready
		// queue and a new empty list replaces it.
		if (mIsSendingEventsQueue.isEmpty()) {
			synchronized (DataCollectionHandler.class) {
				if (mEventsQueue.isEmpty()) {
					return false;
				}
				mIsSendingEventsQueue = mEventsQueue;
				mEventsQueue = new LinkedList<CollectedEvent>();
			}

		}
		return !mIsSendingEventsQueue.isEmpty();
	}
}
