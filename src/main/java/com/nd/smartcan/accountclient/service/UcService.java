/*
 * Bound Android service that carries out token work for clients in other processes and reports the
 * outcome through UcCallback. onBind hands every client the same UcServiceStubImpl. refreshToken
 * and forceRefreshToken queue their work on one background thread, so their tasks run one at a
 * time in arrival order, and the binder call itself returns before the work is done.
 * getCurrentUserJson runs on the calling binder thread and flattens the AccountManager session
 * into a JSON string that UcServiceClient.parseUser reads back.
 */
package com.nd.smartcan.accountclient.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nd.smartcan.accountclient.Account;
import com.nd.smartcan.accountclient.AccountManager;
import com.nd.smartcan.accountclient.DateFormats;
import com.nd.smartcan.accountclient.core.ApiException;
import com.nd.smartcan.log.Log2;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UcService extends Service {

	/**
	 * With a single thread, the tasks queued by the two refresh methods never overlap each other.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();

	private final IBinder binder;

	public UcService() {
		// Built once for each service object, so every client that binds receives this same stub.
		binder = new UcServiceStubImpl(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public class UcServiceStubImpl extends UcServiceInterface.UcServiceStub {

		WeakReference<UcService> serviceRef;

		public UcServiceStubImpl(UcService service) {
			serviceRef = new WeakReference<UcService>(service);
		}

		@Override
		public void refreshToken(final UcCallback callback)
				throws RemoteException {
			// The binder caller is released as soon as the task is queued. The outcome reaches the
			// client only later, through callback.
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					try{
						// Only an ApiException from this call leads to onFailure.
						AccountManager.getInstance().refreshAccessToken();
						try {
							// A RemoteException here means the result could not be delivered to
							// the client's callback. It is logged and the task ends.
							callback.onSuccess();
						} catch (RemoteException e) {
							Log2.info("UcService", "refreshToken, ucCallback.onSuccess():"+e.getMessage());
						}
					}catch(ApiException e){
						try {
							callback.onFailure();
						} catch (RemoteException e1) {
							Log2.info("UcService", "refreshToken, ucCallback.onSuccess():"+e1.getMessage());
						}
					}
					
				}
			});
			
		}

		@Override
		public String getCurrentUserJson() throws RemoteException {
			// Runs synchronously on the binder thread. With no session, the client receives an
			// empty string.
			return userToJson(AccountManager.getInstance().getSession());
		}

		@Override
		public void forceRefreshToken(final UcCallback callback) throws RemoteException {
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					try{
						// The work queued here is AccountManager.updateServerTime. Its outcome is
						// reported to the callback the same way as in refreshToken.
						AccountManager.getInstance().updateServerTime();
						try {
							callback.onSuccess();
						} catch (RemoteException e) {
							Log2.info("UcService", "refreshToken, ucCallback.onSuccess():"+e.getMessage());
						}
					}catch(ApiException e){
						try {
							callback.onFailure();
						} catch (RemoteException e1) {
							Log2.info("UcService", "refreshToken, ucCallback.onSuccess():"+e1.getMessage());
						}
					}
					
				}
			});
			
		}

	}

	private static String userToJson(Account user) {
		if (user == null) {
			// An empty string, rather than null or "{}", marks the absence of a session. The
			// JSONObject constructor in parseUser fails on it, so the client ends up with a null
			// Account.
			return "";
		}
		
		Date expiresAt = user.getCredentials().getExpiresAt();
		
		JSONObject json = new JSONObject();
		try {
			json.put("account_id", String.valueOf(user.getAccountId()));
			json.put("access_token", user.getCredentials().getAccessToken());
			// Dates are written with DateFormats.isoFormat so that parseUser can read them back
			// with the same formatter.
			json.put("access_token_expires_at", DateFormats.isoFormat.format(expiresAt));
			json.put("refresh_token", user.getCredentials().getRefreshToken());
			json.put("mac_key", user.getCredentials().getMacKey());
			json.put("mac_algorithm", user.getCredentials().getMacAlgorithm());
			Date serverTime = user.getCredentials().getServerTime();
			// A missing server time is replaced by the device clock, so the "server_time" key is
			// always written.
			if (serverTime == null) {
				serverTime = new Date();
				serverTime.setTime(System.currentTimeMillis());
			}
			json.put("server_time", DateFormats.isoFormat.format(serverTime));
			json.put("login_time", user.getLastSync());
			// These two keys are optional: "tp_platform_type" is written only when a token exists,
			// and "user_items" only for a non-empty tag list, which is joined with commas, so tags
			// 3 and 7 become "3,7".
			if(user.getToken() != null){
				json.put("tp_platform_type", user.getToken().getUri());
			}
			if(user.getTags() != null && !user.getTags().isEmpty()){
				json.put("user_items", TextUtils.join(",", user.getTags()));
			}
			
		} catch (JSONException e) {
			// The object is still returned on error, holding whatever keys were added before the
			// failure.
			Log2.debug("UcService", "getCurrentUserJson:"+e.getMessage());
		}
		return json.toString();
	}
}
