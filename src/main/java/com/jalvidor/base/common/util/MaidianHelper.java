/*
 * Sends a tracking record through the application runtime's manager, but only when the JSON config
 * stored in the shared preferences under "maidianhelper_configinfo" has need_send equal to 1 and
 * lists the current tenant id. The config and the tenant id are read again on each call. Any
 * exception along the way is printed and swallowed, so callers never see a failure.
 */
package com.jalvidor.base.common.util;

import android.text.TextUtils;

import com.jalvidor.base.net.MaidianManager;
import com.jalvidor.base.ui.entity.MaidianConfig;
import com.jalvidor.lib.base.BaseApplication;
import com.jalvidor.lib.util.GsonUtil;

import java.util.Arrays;
import java.util.List;

public class MaidianHelper {

    public static void sendMaidian(int maidianType, String event, int usedTime, String exceedTime, String extraMessage) {
        try {
            String configInfo = AppPreferences.getInstance().getGlobalStringOrEmpty("maidianhelper_configinfo");
            if (!TextUtils.isEmpty(configInfo)) {
                MaidianConfig maidianConfig = GsonUtil.fromJson(configInfo, MaidianConfig.class);
                if (maidianConfig != null && maidianConfig.getNeed_send() == 1) {
                    String tenants = maidianConfig.getTenants();
                    if (!TextUtils.isEmpty(tenants)) {
                        // The match is exact: split does not trim, so with tenants "a, b" and a
                        // stored tenantId of "b", the list holds " b" and nothing is sent. With
                        // "a,b" and "b", the record is sent.
                        String[] tenantArr = tenants.split(",");
                        List<String> tenantList = Arrays.asList(tenantArr);
                        // only sent for the tenants listed in the config
                        if (tenantList != null && tenantList.size() > 0) {
                            String tenantId = AppPreferences.getInstance().getGlobalStringOrEmpty("tenantId");
                            if (tenantList.contains(tenantId)) {
                                // The manager is fetched by id from the runtime and cast. A
                                // different type under that id throws ClassCastException, which
                                // the catch below absorbs.
                                MaidianManager maidianManager = (MaidianManager) BaseApplication.getInstance().getAppRuntime().getManager(7);
                                maidianManager.sendMaidian(maidianType, event, usedTime, exceedTime, extraMessage);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
