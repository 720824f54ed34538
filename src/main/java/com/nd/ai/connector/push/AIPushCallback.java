/*
 * Turns IM push events into AI requests. Each payload is parsed as a JSON map, and its "message"
 * entry becomes the content of an AiRequest marked as push, which goes to the shared
 * AiManagerImpl. The device token from the push channel is kept in a field and passed to
 * AiManagerImpl.log whenever the channel reports it is connected. That logs the latest token, or
 * null if the connection came first.
 */
package com.nd.ai.connector.push;

import android.util.Log;

import com.google.gson.Gson;
import com.nd.ai.connector.AiManagerImpl;
import com.nd.ai.connector.model.request.AiRequest;
import com.nd.sdp.android.im.push.sdk.callback.IIMPushCallback;
import com.nd.sdp.android.im.push.sdk.callback.IMPushMessage;

import java.util.Map;

public class AIPushCallback implements IIMPushCallback {

    private String deviceToken=null;

    @SuppressWarnings("unchecked")
    @Override
    public void onPushMessage(IMPushMessage msg) {
        if (msg != null && msg.content != null) {
            try {
                // Gson yields a raw map, so a non-string "message" value only fails when it is
                // read as a String; that error and any parse error end in the outer catch.
                Map<String, String> content = new Gson().fromJson(msg.content, Map.class);
                String mMessage = content.get("message");
                Log.d("PushCallback", "content:" + mMessage);
                try {
                    AiRequest request = new AiRequest();
                    request.setPush(true);
                    request.setContent(mMessage);
                    AiManagerImpl.getInstance().process(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onPushDeviceToken(String deviceToken) {
        Log.d("PushCallback", "onPushDeviceToken:"+deviceToken);
        this.deviceToken=deviceToken;
    }

    @Override
    public void onPushStatus(boolean isConnect) {
        Log.d("PushCallback", "onPushStatus isConnected:" + isConnect);
        if(isConnect){
            AiManagerImpl.getInstance().log(deviceToken);
        }
    }

    @Override
    public void onPushShutdown() {
        Log.d("PushCallback", "onPushShutdown");
    }

}
