/*
 * Client side of UcService: binds to it, keeps the resulting interface in a static field, and
 * forwards token refreshes and current-user queries to it. ConnectionWrapper fills that field when
 * the connection comes up and clears it when it drops. Every static call therefore checks it first
 * and fails fast, with onFailure or null, until binding completes. The current user travels as
 * JSON and is rebuilt into an AuthState by parseUser.
 */
package com.nd.uc.authentication.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.nd.smartcan.log.Log2;
import com.nd.uc.authentication.AuthState;
import com.nd.smartcan.accountclient.DateFormats;
import com.nd.smartcan.accountclient.service.UcCallback;
import com.nd.smartcan.accountclient.service.UcServiceInterface;
import com.nd.uc.authentication.model.TokenInfo;

import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UcServiceClient {

    /**
     * Shared by all callers; null until onServiceConnected runs and null again after a disconnect.
     */
    public static UcServiceInterface service;

    /**
     * Keyed by the ContextWrapper created in each bindService call, so every call adds a new
     * entry.
     */
    private static HashMap<Context, ConnectionWrapper> bindings = new HashMap<>();

    public static ClientHandle bind(Context context) {
        return bindService(context, null);
    }

    public static ClientHandle bindService(Context context, ServiceConnection callback) {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        // The binding below passes flags 0, without BIND_AUTO_CREATE, so this explicit start is
        // what creates the service.
        contextWrapper.startService(new Intent(contextWrapper, UcService.class));
        ConnectionWrapper binder = new ConnectionWrapper(callback);
        int flags = 0;
        if (contextWrapper.bindService((new Intent()).setClass(contextWrapper, UcService.class), binder, flags)) {
            bindings.put(contextWrapper, binder);
        } else {
            Log.e("UcServiceClient", "Failed to bind to service");
            // Returns null on failure, so callers must check the handle.
            return null;
        }
        // The service field may still be null here; it is set asynchronously when the connection
        // arrives.
        return new ClientHandle(contextWrapper);
    }

    /**
     * 刷新token
     */
    public static void refreshToken(UcCallback callback) {
        // Not yet connected: the callback fails immediately on the caller's thread instead of
        // waiting.
        if(service == null) {
            try {
                callback.onFailure();
            } catch (RemoteException authException) {
                Log2.info("UcServiceClient", "refreshToken:" + authException.getMessage());
            }
            return;
        }
        try {
            // Returns at once; the result arrives later on the callback from the service's worker
            // thread.
            service.refreshToken(callback);
        } catch (RemoteException e) {
            Log2.info("UcServiceClient", "refreshToken:" + e.getMessage());
        }
    }

    public static void renewToken(UcCallback callback) {
        if(service == null) {
            try {
                callback.onFailure();
            } catch (RemoteException authException) {
                Log2.info("UcServiceClient", "refreshToken:" + authException.getMessage());
            }
            return;
        }
        try {
            // Routed to the service's forceRefreshToken.
            service.forceRefreshToken(callback);
        } catch (RemoteException e) {
            Log2.info("UcServiceClient", "refreshToken:" + e.getMessage());
        }
    }

    /**
     * 获取当前用户信息
     */
    public static AuthState getCurrentUser() {
        if(service == null) {
            return null;
        }
        try {
            // Null comes back when there is no connection, a remote error, or JSON that cannot be
            // parsed.
            return parseUser(service.getCurrentUserJson());
        } catch (RemoteException e) {
            Log2.info("UcServiceClient", "refreshToken:" + e.getMessage());
        }
        return null;
    }

    private static AuthState parseUser(String userJson) {
        AuthState authState = null;
        try {
            // An empty string from the service (no session) throws here, leaving authState null.
            JSONObject jsonObject = new JSONObject(userJson);
            // optString and optLong return "" and 0 for missing keys rather than throwing.
            String account_id = jsonObject.optString("account_id");
            String access_token = jsonObject.optString("access_token");
            String access_token_expires_at = jsonObject.optString("access_token_expires_at");
            String refresh_token = jsonObject.optString("refresh_token");
            String mac_key = jsonObject.optString("mac_key");
            String mac_algorithm = jsonObject.optString("mac_algorithm");
            String server_time = jsonObject.optString("server_time");
            long login_time = jsonObject.optLong("login_time");
            String user_items = jsonObject.optString("user_items");
            authState = new AuthState();
            long userId = Long.valueOf(account_id);

            TokenInfo tokenInfo = new TokenInfo();
            tokenInfo.setAccessToken(access_token);
            // Both dates share one try block, so an unparseable expiry also leaves the server time
            // unset. The failure is only logged.
            try {
                tokenInfo.setExpiresAt(DateFormats.isoFormat.parse(access_token_expires_at));
                tokenInfo.setServerTime(DateFormats.isoFormat.parse(server_time));
            } catch (ParseException e) {
                Log2.debug("UcServiceClient", e.getMessage());
            }
            tokenInfo.setRefreshToken(refresh_token);
            tokenInfo.setMacKey(mac_key);
            tokenInfo.setMacAlgorithm(mac_algorithm);
            authState.setUserId(userId);
            authState.setToken(tokenInfo);
            authState.setSyncTime(login_time);
            if (!TextUtils.isEmpty(user_items)) {
                // Each comma-separated id is parsed on its own: for "12,x,34" the ids 12 and 34
                // are added, and x is logged and skipped.
                String[] itemIds = TextUtils.split(user_items, ",");
                for (String item : itemIds) {
                    try {
                        long id = Long.parseLong(item);
                        authState.getItems().add(id);
                    } catch (NumberFormatException e) {
                        Log2.debug("UcServiceClient", e.getMessage());
                    }
                }
            }
        } catch (JSONException e) {
            Log2.debug("UcServiceClient", "getCurrentUser:" + e.getMessage());
        }
        return authState;
    }

    public static class ClientHandle {
        ContextWrapper wrapper;

        ClientHandle(ContextWrapper wrapper) {
            this.wrapper = wrapper;
        }
    }

    private static class ConnectionWrapper implements ServiceConnection {

        ServiceConnection delegate;

        ConnectionWrapper(ServiceConnection connection) {
            this.delegate = connection;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Publishes the interface for all static calls before notifying the optional delegate.
            UcServiceClient.service = UcServiceInterface.UcServiceStub.asInterface(service);
            if (this.delegate != null) {
                this.delegate.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (this.delegate != null) {
                this.delegate.onServiceDisconnected(className);
            }
            // Cleared after the delegate runs, so calls made from the delegate still see the old
            // interface.
            UcServiceClient.service = null;
        }
    }
}
