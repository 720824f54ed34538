/*
 * Reports whether the camera permission is granted, checked against the application instance. It
 * needs BaseApplication.getInstance() to be set, which happens in preInit.
 */
package com.jalvidor.base.ui.permission;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.jalvidor.lib.base.BaseApplication;

public class PermissionUtil {

    public static boolean isCameraGranted() {
        return ContextCompat.checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
