/*
 * Runs on the IntentService worker thread to start a background sync of the signed-in user's
 * organization. onHandleIntent loads the profile from the current session, reads org_id from its
 * org extension info and builds an OrgInfo marked for auto sync. OrgInfo.save starts the sync, and
 * it is called only when validate returns true or the active network is Wi-Fi. Every failure (no
 * session, profile error, missing org id, save error) is logged and the intent ends quietly.
 */
package com.nd.smartcan.accountclient.extend;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nd.smartcan.accountclient.AccountManager;
import com.nd.smartcan.accountclient.core.ApiException;
import com.nd.smartcan.accountclient.core.OrgInfo;
import com.nd.smartcan.accountclient.core.RealmInfo;
import com.nd.smartcan.json.MapHelper;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.frame.exception.DataException;

/**
 * 组织同步Service
 */
public class OrgSyncService extends IntentService {

    public OrgSyncService() {
        super("OrgSyncService");
        Log2.warn("OrgSyncService", "OrgSyncService create");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log2.error("OrgSyncService", "onHandleIntent start");
        if(AccountManager.getInstance().getSession() != null) {

            RealmInfo user = null;
            try {
                // An ApiException leaves user null, which leads to the "user is null" branch
                // below.
                user = AccountManager.getInstance().getSession().loadProfile();
            } catch (ApiException e) {
                Log2.debug("OrgSyncService", "onHandleIntent:" + e.getMessage());
            }
            if (user != null) {
                // A missing org_id defaults to 0, and only positive ids go on to sync.
                long orgId = MapHelper.getLong(user.getOrgExinfo(), "org_id", 0L);
                Log2.warn("OrgSyncService", "orgId=" + orgId);
                if(orgId > 0L) {
                    OrgInfo organization = new OrgInfo();
                    organization.setOrgId(orgId);
                    organization.setAutoSync(true);
                    Log2.warn("OrgSyncService", "organization.setLocal(true);");
                    boolean hadSynchronize = organization.validate();
                    Log2.warn("OrgSyncService", "hadSynchronize:" + hadSynchronize);
                    // When validate returns true the Wi-Fi check is skipped; when it returns false
                    // on mobile data, save is never called.
                    if (hadSynchronize || isWifiActive(getApplicationContext())) {
                        try {
                            Log2.error("OrgSyncService", "triggerSynchronize");
                            // A DataException from save is only logged.
                            organization.save();
                        } catch (DataException e) {
                            Log2.debug("OrgSyncService", "onHandleIntent:" + e.getMessage());
                        }
                    }
                }
            } else {
                Log2.error("OrgSyncService", "user is null");
            }
        } else {
            Log2.error("OrgSyncService", "no login:getCurrentUser is null");
        }
    }


    /**
     * 是否Wifi连接
     */
    private static boolean isWifiActive(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            // With no active network the info is null and the result stays false; any non-Wi-Fi
            // type, such as mobile, also gives false.
            if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                result = true;
            }
        }
        Log2.error("OrgSyncService", "isWifiActive:" + result);
        return result;
    }
}
