/*
 * Handles each connectivity broadcast by reading the active network from ConnectivityManager,
 * logging its state, and passing the result to the NetworkNotifier singleton. When connected, it
 * stores the network type and then notifies a connection. When the service is missing, there is no
 * active network, or the network is not connected, it notifies a disconnection.
 */
package com.nd.smartcan.frame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.nd.smartcan.frame.init.NetworkNotifier;

public final class NetworkChangerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (cm != null)
        {
            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            {
                if (activeNetInfo != null)
                {
                	boolean connected = activeNetInfo.isConnected();
                	Log.i("scj", "网络连接状态测试 isConnected="+connected+" isAvailable="+activeNetInfo.isAvailable()+" getType="+activeNetInfo.getType()+" getTypeName="+activeNetInfo.getTypeName());
                }
            }            
            
            // The type is stored before notifyConnected is called. The return keeps the
            // disconnected notice below from also firing.
            if(activeNetInfo != null && activeNetInfo.isConnected())
            {            	            
            	NetworkNotifier.getInstance().setState(activeNetInfo.getType());
            	NetworkNotifier.getInstance().notifyConnected();
            	return;
            } 
        }
	
        // This is reached when ConnectivityManager is null, there is no active network, or the
        // active network is not connected.
        NetworkNotifier.getInstance().notifyDisconnected();
    }
}
