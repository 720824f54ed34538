/*
 * Builds the default User-Agent string from the package name, the installed version name, the
 * Android release and the device model.
 */
package com.nd.smartcan.net.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * The defaults ClientResource takes at start: the User-Agent of this app and device.
 */
public final class ClientResourceDefaults {

    private ClientResourceDefaults() {
    }

    /**
     * "&lt;package&gt;/&lt;versionName&gt; (Android &lt;release&gt;; &lt;model&gt;)".
     */
    public static String buildDefaults(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName or a failed lookup leaves version empty, so the result reads like
            // "pkg/ (Android 12; X)" and never contains the text "null".
            version = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            Logger.error("ClientResourceDefaults", "versionName: " + e.getMessage());
        }
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
