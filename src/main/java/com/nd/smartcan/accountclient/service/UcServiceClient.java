/*
 * Static client-side entry point to UcService. connect starts and binds the service, and once the
 * binding comes up, UcServiceConnection stores the interface in the shared static service field
 * that every other method reads. Before onServiceConnected has run, or after a disconnect,
 * refreshToken and forceRefreshToken report failure straight to the callback, and getCurrentUser
 * returns null. getCurrentUser rebuilds an Account from the JSON that UcService.userToJson
 * produces.
 */
package com.nd.smartcan.accountclient.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.nd.smartcan.accountclient.Account;
import com.nd.smartcan.accountclient.DateFormats;
import com.nd.smartcan.accountclient.core.Session;
import com.nd.smartcan.accountclient.info.model.UcInfo;
import com.nd.smartcan.log.Log2;

import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UcServiceClient {

	  /**
	   * Shared across all contexts. The latest connection to come up overwrites it, and a
	   * disconnect on any connection clears it.
	   */
	  public static UcServiceInterface service;
	  /**
	   * Keyed by the ContextWrapper that each connect call creates afresh, so every successful
	   * connect adds its own entry.
	   */
	  private static HashMap<Context, UcServiceConnection> connections = new HashMap<Context, UcServiceClient.UcServiceConnection>();
	  
	  public static class ServiceWrapper{
		  ContextWrapper context;
		  ServiceWrapper (ContextWrapper context){
			  this.context = context;
		  }
	  }
	  
	public static ServiceWrapper connect(Context context) {
		return connectWithCallback(context, null);
	}

	public static ServiceWrapper connectWithCallback(Context context,
			ServiceConnection callback) {
		
		ContextWrapper contextWrapper = new ContextWrapper(context); 
		
		Intent serviceIntent = new Intent(contextWrapper, UcService.class);
		// The service is started before it is bound, so it keeps running on its own rather than
		// only while a binding exists.
		contextWrapper.startService(serviceIntent);
		UcServiceConnection connection = new UcServiceConnection(callback);
		
		Intent intent = new Intent().setClass(contextWrapper, UcService.class);
		// Flags 0 leave out BIND_AUTO_CREATE, so the bind does not create the service by itself.
		// That is why startService is called first.
		boolean bindResult = contextWrapper.bindService(intent, connection, 0);
	
			
		// A true result only means the bind request was accepted. The service field stays null
		// until onServiceConnected is called later.
		if (bindResult) {
			connections.put(contextWrapper, connection);
			return new ServiceWrapper(contextWrapper);
		} else {
			Log.e("UcServiceClient", "Failed to bind to service");
			// On failure nothing is recorded and null is returned, so callers must check the
			// result.
			return null;
		}
	}

	private static class UcServiceConnection implements ServiceConnection {

		ServiceConnection delegate;

		UcServiceConnection(ServiceConnection delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface returns the stub itself when UcService runs in this process, and a
			// UcServiceProxy otherwise.
			UcServiceClient.service = UcServiceInterface.UcServiceStub
					.asInterface(service);
			if (this.delegate != null) {
				this.delegate.onServiceConnected(name, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (this.delegate != null) {
				this.delegate.onServiceDisconnected(name);
			}
			// The field is cleared after the delegate is notified, so the delegate can still read
			// the old value during its own callback.
			service = null;
		}

	}

	public static void refreshToken(UcCallback callback) {
		// With no bound service, failure is reported synchronously on the calling thread and no
		// binder call is made.
		if(service == null){
			try {
				callback.onFailure();
			} catch (RemoteException e1) {
				Log2.info("UcServiceClient", "refreshToken:"+e1.getMessage());
			}
			return;
		}
		
		try {
			// A RemoteException from this call is only logged, and the callback then receives
			// neither onSuccess nor onFailure.
			service.refreshToken(callback);
		} catch (RemoteException e) {
			Log2.info("UcServiceClient", "refreshToken:"+e.getMessage());
		}
	}
	
	public static void forceRefreshToken(UcCallback callback) {
		if(service == null){
			try {
				callback.onFailure();
			} catch (RemoteException e1) {
				Log2.info("UcServiceClient", "refreshToken:"+e1.getMessage());
			}
			return;
		}
		
		try {
			service.forceRefreshToken(callback);
		} catch (RemoteException e) {
			Log2.info("UcServiceClient", "refreshToken:"+e.getMessage());
		}
	}

	public static Account getCurrentUser() {
		if(service == null){
			return null;
		}
		Account result = null;
		try {
			// A blocking binder call. If it throws, the exception is logged and null is returned.
			result = parseUser(service.getCurrentUserJson());
		} catch (RemoteException e) {
			Log2.info("UcServiceClient", "refreshToken:"+e.getMessage());
		}
		return result;
	}

	/**
	 * Returns null when the text is not a JSON object, which includes the empty string that
	 * UcService sends when there is no session.
	 */
	private static Account parseUser(String json) {
		Account user = null;
		try {
			JSONObject obj = new JSONObject(json);
			String userIdStr = obj.optString("account_id");
			String accessToken = obj.optString("access_token");
			String expiresStr = obj.optString("access_token_expires_at");
			String refreshToken = obj.optString("refresh_token");
			String key = obj.optString("mac_key");
			String algorithm = obj.optString("mac_algorithm");
			String serverTimeStr = obj.optString("server_time");
			long loginTime = obj.optLong("login_time");
			String tpPlatform = obj.optString("tp_platform_type");
			String tagsJson = obj.optString("user_items");
			long userId = Long.parseLong(userIdStr);
			user = new Account(userId);
			Session session = new Session();
			session.setAccessToken(accessToken);
			
			// Both dates are parsed in one try, so an expiry that cannot be parsed also leaves the
			// server time unset.
			try {
				session.setExpiresAt(DateFormats.isoFormat.parse(expiresStr));
				session.setServerTime(DateFormats.isoFormat.parse(serverTimeStr));
			} catch (ParseException e) {
				Log2.debug("UcServiceClient", e.getMessage());
			}
			session.setRefreshToken(refreshToken);
			session.setMacKey(key);
			session.setMacAlgorithm(algorithm);
			user.setCredentials(session);
			// optLong gives 0 when "login_time" is absent.
			user.setLastSync(loginTime);
			
			// The token is rebuilt only when the platform type is present, and only its uri is
			// set.
			if(!TextUtils.isEmpty(tpPlatform)){
				user.setToken(new UcInfo.UcInfoBuilder().withUri(tpPlatform).build());
			}
			
			if(!TextUtils.isEmpty(tagsJson)){
				// Each comma-separated part is parsed on its own. For "3,x,7", tags 3 and 7 are
				// added, and "x" is logged and skipped.
				String[] tagsStr = TextUtils.split(tagsJson, ",");
				for(String tagStr : tagsStr){
					try{
						long tag = Long.parseLong(tagStr);
						user.getTags().add(tag);
					}catch(NumberFormatException e){
						Log2.debug("UcServiceClient", e.getMessage());
					}
				}
			}
			
		} catch (JSONException e) {
			Log2.debug("UcServiceClient", "getCurrentUser:"+e.getMessage());
		}

		return user;
	}

}
