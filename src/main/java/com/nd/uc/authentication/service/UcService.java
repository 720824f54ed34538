/*
 * Exposes the signed-in session to other components through a bound service. Clients get the
 * binder from onBind. Its two refresh calls are queued on one background thread per service, so
 * they run one at a time in arrival order and report back through the UcCallback.
 * getCurrentUserJson instead answers immediately on the calling binder thread by turning the
 * AuthenticationManager session into JSON with toUserJson. UcServiceClient parses that JSON back
 * into an AuthState.
 */
package com.nd.uc.authentication.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.net.core.ApiException;
import com.nd.uc.authentication.AuthFacade;
import com.nd.uc.authentication.AuthState;
import com.nd.uc.authentication.AuthenticationManager;
import com.nd.smartcan.accountclient.DateFormats;
import com.nd.smartcan.accountclient.service.UcCallback;
import com.nd.smartcan.accountclient.service.UcServiceInterface;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UcService extends Service {

    /**
     * Single worker thread: refresh requests from every client are serialized, and the binder call
     * returns before the network work finishes.
     */
    private Executor executor  = Executors.newSingleThreadExecutor();

    /**
     * One binder per service instance, handed to every client that binds.
     */
    private final IBinder binder = new UcServiceBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the platform's default start behaviour; UcServiceClient starts the service before
        // binding so it stays alive between bindings.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Binder stub whose methods use the enclosing service's executor, so it can only be created
     * from a UcService instance.
     */
    public class UcServiceBinder extends UcServiceInterface.UcServiceStub {

        WeakReference<UcService> serviceRef;

        public UcServiceBinder(UcService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void refreshToken(final UcCallback callback) throws RemoteException {

            // Runs off the binder thread. An ApiException from the refresh selects onFailure;
            // otherwise onSuccess is sent. A RemoteException from the callback means the caller is
            // gone and is only logged.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AuthFacade.getInstance().refreshToken();
                        try {
                            callback.onSuccess();
                        } catch (RemoteException e) {
                            Log2.info("UcService", "refreshToken, ucCallback.onSuccess():" + e.getMessage());
                        }
                    } catch (ApiException apiException) {
                        try {
                            callback.onFailure();
                        } catch (RemoteException authException) {
                            Log2.info("UcService", "refreshToken, ucCallback.onSuccess():" + authException.getMessage());
                        }
                    }
                }
            });
        }

        @Override
        public void forceRefreshToken(final UcCallback callback) throws RemoteException {

            // Same success and failure flow as refreshToken, but the work done here is
            // AuthFacade.refreshServerTime.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AuthFacade.getInstance().refreshServerTime();
                        try {
                            callback.onSuccess();
                        } catch (RemoteException e) {
                            Log2.info("UcService", "refreshToken, ucCallback.onSuccess():" + e.getMessage());
                        }
                    } catch (ApiException apiException) {
                        try {
                            callback.onFailure();
                        } catch (RemoteException authException) {
                            Log2.info("UcService", "refreshToken, ucCallback.onSuccess():" + authException.getMessage());
                        }
                    }
                }
            });
        }

        @Override
        public String getCurrentUserJson() throws RemoteException {

            // Runs synchronously. A null session yields an empty string, which the client's parser
            // rejects, so the client ends up with a null AuthState.
            return toUserJson(AuthenticationManager.getInstance().getSession());
        }
    }

    /**
     * 转换AuthState 为Json
     */
    private static String toUserJson(AuthState authState) {

        if (authState == null) return "";

        // The expiry is formatted with the shared ISO format that UcServiceClient.parseUser parses
        // back.
        Date tokenExpiredDate = authState.getToken().getExpiresAt();

        JSONObject object = new JSONObject();
        try {
            object.put("account_id", String.valueOf(authState.getUserId()));
            object.put("access_token", authState.getToken().getAccessToken());
            object.put("access_token_expires_at", DateFormats.isoFormat.format(tokenExpiredDate));
            object.put("refresh_token", authState.getToken().getRefreshToken());
            object.put("mac_key", authState.getToken().getMacKey());
            object.put("mac_algorithm", authState.getToken().getMacAlgorithm());
            Date serverTime = authState.getToken().getServerTime();
            // Falls back to the device clock so server_time is always present for the client to
            // parse.
            if(serverTime == null) {
                serverTime = new Date();
                serverTime.setTime(System.currentTimeMillis());
            }
            object.put("server_time", DateFormats.isoFormat.format(serverTime));
            // Written as the raw sync time value and read back on the client with optLong.
            object.put("login_time", authState.getSyncTime());
            // user_items is omitted for a null or empty list; ids are comma-joined, so [12, 34]
            // becomes "12,34".
            if (authState.getItems() != null && !authState.getItems().isEmpty()) {
                object.put("user_items", TextUtils.join(",", authState.getItems()));
            }
        } catch (JSONException e) {
            // On a JSON error the fields put so far are still returned as a partial object.
            Log2.debug("UcService", "getCurrentUserJson:" + e.getMessage());
        }
        return object.toString();
    }

}
