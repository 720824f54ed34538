/*
 * Gives the app's activities a shared base. onCreate applies the static night mode and records the
 * activity in a static weak-reference registry and in ActivityStack. It then fetches the app
 * runtime and fragment manager and passes either the launch intent to onResolveIntent or the saved
 * bundle to onRestoreData. setContentView makes the status bar transparent and draws content
 * beneath it, with vendor-specific handling of status-bar text colour. The lifecycle methods log,
 * keep resumed/destroyed flags, and notify AppForeground and the analytics SDKs. Static helpers
 * hide or show the keyboard, finish all registered activities and add a status-bar placeholder
 * view. change2night flips the shared night flag and restarts the activity to apply it.
 */
package com.jalvidor.base.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDelegateWrapper;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.jalvidor.base.R;
import com.jalvidor.base.base.ElnAppRuntime;
import com.jalvidor.base.common.util.AppForeground;
import com.jalvidor.base.common.util.DialogUtil;
import com.jalvidor.base.common.util.LocaleWrapper;
import com.jalvidor.base.ui.permission.PermissionUtil;
import com.jalvidor.lib.base.BaseApplication;
import com.jalvidor.lib.log.FLog;
import com.jalvidor.lib.util.StatusbarColorUtils;
import com.jalvidor.lib.util.ToastUtil;
import com.jalvidor.lib.util.device.DeviceUtil;
import com.nd.cloudatlas.CloudAtlas;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {

    protected FragmentManager fragmentManager;
    protected ElnAppRuntime appRuntime;

    protected View rootView;
    protected View statusBarView;

    /**
     * Set to this in onCreate and used as the context for permission requests, toasts and dialogs.
     */
    protected BaseActivity currentActivity;

    public static String CHANGE_THEME = "changeTheme";

    /**
     * Static, so every activity shares it, and it reverts to false when the process restarts. It
     * is read in onCreate and setContentView and changed only by change2night.
     */
    private static boolean nightMode = false;

    /**
     * Keys come from toString (class name plus hash). Values are weak, so being registered does
     * not keep an activity alive. onCreate adds entries, onDestroy removes them and finishAll
     * empties the map.
     */
    private static Map<String, WeakReference<BaseActivity>> activityRegistry = new HashMap<>();

    private AppCompatDelegateWrapper appCompatDelegate;
    @Override
    public AppCompatDelegate getDelegate()
    {
        // Each call wraps super's delegate in a new wrapper and overwrites the field, so the field holds
        // only the most recent wrapper.
        appCompatDelegate = new AppCompatDelegateWrapper(super.getDelegate());
        return appCompatDelegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the AppCompat delegate uses this mode when the activity is
        // created.
        AppCompatDelegate.setDefaultNightMode(nightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        // 生命周期日志 begin
        super.onCreate(savedInstanceState);
        activityRegistry.put(this.toString(), new WeakReference<BaseActivity>(this));
        FLog.d("BaseActivity", toString() + " onCreate()");
        if (isBanScreenshot()) {
            // FLAG_SECURE blocks screenshots and screen capture of the window for subclasses whose
            // isBanScreenshot returns true.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // 生命周期日志 end
        appRuntime = (ElnAppRuntime) ((BaseApplication) getApplication()).getAppRuntime();
        fragmentManager = getSupportFragmentManager();

        // By default this resets the font scale. A subclass that overrides it without calling
        // super keeps the system font scale.
        onRequestWindowFeature();

        currentActivity = BaseActivity.this;

        // A fresh start reads the intent, while recreation restores from the bundle. On recreation
        // onRestoreData also runs a second time from onRestoreInstanceState.
        if (savedInstanceState == null) {
            onResolveIntent(this.getIntent());
        } else {
            onRestoreData(savedInstanceState);
        }

        ActivityStack.getInstance().add(BaseActivity.this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with no parent drops the layout root's own layout params. Routing through
        // setContentView(View) makes the status-bar handling run for layout IDs too.
        View root = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(root);

    }

    @Override
    public void setContentView(View view) {
        rootView = view;
        super.setContentView(rootView);
        //android 4.4以上开启沉浸式状态栏
        if (isFixTransparentStatusBar()) {
            Window window = getWindow();
            if (Build.VERSION.SDK_INT >= 21) {
                // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content draw behind the status bar. On
                // API 23 and up in day mode, LIGHT_STATUS_BAR turns the bar's icons dark.
                int statusBarBaseFlag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                int flag = statusBarBaseFlag;
                if (Build.VERSION.SDK_INT >= 23 && !nightMode) {
                    flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | statusBarBaseFlag;
                }
                window.getDecorView().setSystemUiVisibility(flag);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                fixTransparentStatusBar(view);
                fixTransparentStatusBarWhiteTextColor(view, statusBarView);
            } else if (Build.VERSION.SDK_INT >= 19) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                fixTransparentStatusBar(view);
                fixTransparentStatusBarWhiteTextColor(view, statusBarView);
            } else {
                // Below API 19 no translucent status bar is available, so any placeholder views
                // are hidden.
                setStatusbarBackgroundGone();
            }
        } else {
            setStatusbarBackgroundGone();
        }
    }

    /**
     * Hides both the statusBarView field and any view with id status_bar_background in the current
     * content.
     */
    protected void setStatusbarBackgroundGone() {
        if (statusBarView != null) {
            if (statusBarView.getVisibility() != View.GONE) {
                statusBarView.setVisibility(View.GONE);
            }
        }
        View statusBarBackground = findViewById(R.id.status_bar_background);
        if (statusBarBackground != null) {
            if (statusBarBackground.getVisibility() != View.GONE) {
                statusBarBackground.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when it changed something. Meizu and MIUI devices get their vendor status-bar
     * fix at any API level. API 23 and up returns false, because setContentView's LIGHT_STATUS_BAR
     * flag already covers it. Below that, a visible statusBarView gets a background: a plain
     * colour on OPPO/vivo and a drawable elsewhere. The rootView parameter is not read.
     */
    public boolean fixTransparentStatusBarWhiteTextColor(View rootView, View statusBarView) {
        boolean lightMode = !nightMode;
        if (DeviceUtil.isMeizu()) {
            StatusbarColorUtils.fix(StatusbarColorUtils.TYPE_FLYME, this, lightMode);
            return true;
        }

        if (DeviceUtil.isMIUI()) {
            StatusbarColorUtils.fix(StatusbarColorUtils.TYPE_MIUI, this, lightMode);
            return true;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            return false;
        }

        if (statusBarView == null || statusBarView.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (DeviceUtil.isOppoOrVivo()) {
            statusBarView.setBackgroundResource(R.color.b_1_b);
        } else {
            statusBarView.setBackgroundResource(R.drawable.status_bar_background);
        }
        return true;
    }

    protected void fixTransparentStatusBar(View rootView) {

    }

    /**
     * A subclass returns false to keep the standard status bar; setContentView then hides the
     * placeholder views.
     */
    protected boolean isFixTransparentStatusBar() {
        return true;
    }

    protected boolean isBanScreenshot() {
        return false;
    }

    protected void onRequestWindowFeature() {
        resetFontScale();
    }

    /**
     * Final, so subclasses save state through onSaveData and restore it through onRestoreData.
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveData(outState);
        FLog.d("BaseActivity", toString() + " onSaveInstanceState()");
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        FLog.d("BaseActivity", toString() + " onRestoreInstanceState()");
        onRestoreData(savedInstanceState);
    }

    protected void onSaveData(Bundle outState) {
    }

    protected void onRestoreData(Bundle savedInstanceState) {
    }

    protected void onResolveIntent(Intent intent) {
    }

    /**
     * True between onResume and onPause; isResume exposes it.
     */
    protected boolean resumed = false;

    @Override
    protected void onResume() {
        // 生命周期日志 begin
        FLog.d("BaseActivity", toString() + " onResume()");
        // 生命周期日志 end
        super.onResume();
        resumed = true;
        // Tells the runtime which activity is now in front.
        appRuntime.setCurrentActivity(BaseActivity.this);

        MobclickAgent.onResume(this);
        // Paired with AppForeground.onActivityStopped in onStop.
        AppForeground.onActivityResumed();
        CloudAtlas.onResume(this);
    }

    @Override
    protected void onPause() {
        // 生命周期日志 begin
        FLog.d("BaseActivity", toString() + " onPause()");
        // 生命周期日志 end
        resumed = false;
        super.onPause();

        MobclickAgent.onPause(this);
        CloudAtlas.onPause(this);
    }

    @Override
    protected void onStop() {
        // 生命周期日志 begin
        FLog.d("BaseActivity", toString() + " onStop()");
        // 生命周期日志 end
        super.onStop();
        AppForeground.onActivityStopped();
    }

    @Override
    protected void onStart() {
        // 生命周期日志 begin
        FLog.d("BaseActivity", toString() + " onStart()");
        // 生命周期日志 end
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // 生命周期日志 begin
        FLog.d("BaseActivity", toString() + " onDestroy()");
        // 生命周期日志 end
        activityRegistry.remove(this.toString());
        ActivityStack.getInstance().remove(BaseActivity.this);
        destroyed = true;
        super.onDestroy();
    }

    protected boolean destroyed = false;

    /**
     * Reports this class's own flag in place of the framework's, so it is true from the start of
     * onDestroy onward.
     */
    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isResume() {
        return resumed;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 生命周期日志 begin
        FLog.d("BaseActivity", toString() + " onRestart()");
        // 生命周期日志 end
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 生命周期日志 begin
        FLog.d("BaseActivity", toString() + " onNewIntent()");
        // 生命周期日志 end
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 生命周期日志 begin
        FLog.d("BaseActivity", toString() + " onActivityResult()");
        // 生命周期日志 end
    }

    @Override
    public void onBackPressed() {
        // 生命周期日志 begin
        FLog.d("BaseActivity", toString() + " onBackPressed()");
        // 生命周期日志 end
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            FLog.e("BaseActivity",e,null);
        }
        closeInputMethod(this);
        finish();
    }

    @Override
    public String toString() {
        // Class name plus the hex hash code. It serves as the registry key and the log prefix, so
        // the registry and logs depend on this format staying stable per instance.
        return this.getClass().getName() + "@" + Integer.toHexString(this.hashCode());
    }

    private void resetFontScale() {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        // Forces font scale 1 so the system text-size setting does not resize this app's layouts.
        // The change is applied only when the scale differs.
        if (config.fontScale != 1) {
            config.fontScale = 1;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public static void closeInputMethod(BaseActivity baseActivity) {
        if (baseActivity != null && baseActivity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(baseActivity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public static void showSoftInput(BaseActivity baseActivity) {
        if (baseActivity != null) {
            InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggles the keyboard only when isActive reports false.
            if (!imm.isActive()) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Finishes each registered activity that is still alive and not already finishing or
     * destroyed. It clears each weak reference and then empties the whole registry. Any exception
     * is logged, not thrown.
     */
    public static void finishAll() {
        try {
            if (activityRegistry != null) {
                Iterator<Map.Entry<String, WeakReference<BaseActivity>>> iterator = activityRegistry.entrySet().iterator();
                while (iterator.hasNext()) {
                    WeakReference<BaseActivity> ref = iterator.next().getValue();
                    if (ref != null && ref.get() != null) {
                        BaseActivity act = ref.get();
                        if (!act.isFinishing() && !act.isDestroyed()) {
                            act.finish();
                        }
                        ref.clear();
                    }
                }
                activityRegistry.clear();
            }
        } catch (Exception e) {
            FLog.e("finishAll",e,null);
        }
    }

    protected void checkCamera() {
        // If the camera is already granted, the callback runs at once. Otherwise RxPermissions
        // asks, and the result continues in onCameraPermissionResult.
        RxPermissions rxPermissions = new RxPermissions(currentActivity);
        if (!PermissionUtil.isCameraGranted()) {
            rxPermissions.request(Manifest.permission.CAMERA).subscribe(granted -> {
                onCameraPermissionResult(granted);
            });
            return;
        }
        if (cameraCallback != null) {
            cameraCallback.afterCameraGranted();
        }
    }

    private void onCameraPermissionResult(Boolean granted) throws Throwable {
        if (granted) {
            if (cameraCallback != null) {
                cameraCallback.afterCameraGranted();
            }
        } else {
            // A denial where a rationale may still be shown gets a toast. Otherwise a dialog with
            // the camera tips text is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, Manifest.permission.CAMERA)) {
                // 用户拒绝开启相机权限
                ToastUtil.showToast(currentActivity, R.string.toast_permission_camera);
            } else {
                // 用户拒绝开启相机权限且勾选了不再提示
                DialogUtil.showDialog(currentActivity, currentActivity.getString(R.string.dlg_title), currentActivity.getString(R.string.permission_camera_tips), currentActivity.getString(R.string.okay));
            }
        }
    }

    private CameraPermissionCallback cameraCallback;

    /**
     * Holds one callback only; a later call replaces the earlier one.
     */
    protected void addCheckPermissionCallback(CameraPermissionCallback callback) {
        this.cameraCallback = callback;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Adds a full-size overlay over the content when the root is a RelativeLayout or FrameLayout.
     * For any other root, or before setContentView, the view goes onto the window's decor view.
     */
    public void addToRootView(View view) {
        boolean added = false;
        if (rootView != null) {
            if (rootView instanceof RelativeLayout) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                ((RelativeLayout) rootView).addView(view, params);
                added = true;
            } else if (rootView instanceof FrameLayout) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                ((FrameLayout) rootView).addView(view, params);
                added = true;
            }
        }
        if (!added) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
            decorView.addView(view, params);
        }
    }

    /**
     * Removes the view from both possible parents, because addToRootView may have used either.
     * ViewGroup.removeView ignores a child it does not hold.
     */
    public void removeFromRootView(View view) {
        if (rootView instanceof ViewGroup) {
            ((ViewGroup) rootView).removeView(view);
        }
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        decorView.removeView(view);
    }

    public View getTransparentStatusBarView() {
        return LayoutInflater.from(this).inflate(R.layout.transparent_status_bar_bg_view, null, false);
    }

    /**
     * In a vertical LinearLayout the placeholder is inserted at index 0, pushing content down. In
     * a RelativeLayout it is pinned to the top over the content. Both use the status_bar_height
     * dimension. For other roots nothing is added, null is returned, and the colour fix still runs
     * with a null view.
     */
    public static View addTransparentStatusBarBgView(BaseActivity activity, View rootView) {
        if (activity == null) {
            return null;
        }
        View statusBarView = null;
        if (rootView instanceof LinearLayout && ((LinearLayout) rootView).getOrientation() == LinearLayout.VERTICAL) {
            statusBarView = activity.getTransparentStatusBarView();
            ((LinearLayout) rootView).addView(statusBarView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.status_bar_height)));
        } else if (rootView instanceof RelativeLayout) {
            statusBarView = activity.getTransparentStatusBarView();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.status_bar_height));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            ((RelativeLayout) rootView).addView(statusBarView, params);
        }
        activity.fixTransparentStatusBarWhiteTextColor(rootView, statusBarView);
        return statusBarView;
    }

    public void change2night(boolean isNight) {
        nightMode = isNight;
        // On Xiaomi and OPPO (case-sensitive match) the new instance is started first in a cleared
        // task (NEW_TASK|CLEAR_TASK), which drops the back stack. Elsewhere this activity finishes
        // first and the new one joins the existing task. Both paths pass CHANGE_THEME=true, and
        // the new instance applies nightMode in its onCreate.
        if (Build.MANUFACTURER.equals("Xiaomi") || Build.MANUFACTURER.equals("OPPO")) {
            Intent intent = new Intent(this, this.getClass());
            intent.putExtra(CHANGE_THEME, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            this.finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            this.finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            Intent intent = new Intent(this, this.getClass());
            intent.putExtra(CHANGE_THEME, true);
            startActivity(intent);
        }
    }

    public static boolean isNight() {
        return nightMode;
    }

}
