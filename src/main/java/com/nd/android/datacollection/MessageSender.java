package com.nd.android.datacollection;

import android.os.Handler;
import android.os.Message;

import com.nd.android.datacollection.event.CollectedEvent;

/**
 * <p>
 * Title: MessageSender
 * </p>
 * <p>
 * Description:数据发送类,将收集的数据发送给handler
 * </p>
 */
public final class MessageSender {

	/**
	 * <p>
	 * Description:向handler发送消息,handler或event为空时不发送
	 * <p>
	 *  @param handler
	 * @param event
	 */
	public static void send(Handler handler, CollectedEvent event) {
       // A null handler or event drops the data without any message.
       if(handler ==null||event==null){
    	   return;
       }
		Message msg = new Message();
		// DataCollectionHandler enqueues only messages with this code.
		msg.what = 12345;
		msg.obj = event;
		handler.sendMessage(msg);
	}

}
