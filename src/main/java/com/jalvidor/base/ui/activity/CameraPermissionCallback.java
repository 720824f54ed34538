/*
 * Implemented by code that must continue only after the camera permission is granted.
 */
package com.jalvidor.base.ui.activity;

/**
 * 相机权限已授予后的回调
 */
public interface CameraPermissionCallback {

    void afterCameraGranted();
}
