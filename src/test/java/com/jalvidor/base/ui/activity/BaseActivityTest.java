package com.jalvidor.base.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalvidor.base.R;
import com.jalvidor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.jalvidor.base.AppTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private StandInServer server;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void statusBarIsTransparentWithBackgroundViewOnTop() {
        int flags = home.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(Color.TRANSPARENT, home.getWindow().getStatusBarColor());
        // The status bar background view is the root view's first child, so the content draws
        // above it.
        assertEquals(R.id.status_bar_background, ((ViewGroup) home.getRootView()).getChildAt(0).getId());
        assertEquals(home.getString(R.string.home), ((TextView) home.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void change2nightRestartsScreenInNightMode() {
        home.change2night(true);

        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        // The old screen is destroyed before the restart intent is built into a new one, as the
        // system would after finish.
        controller.pause().stop().destroy();
        assertTrue(restart.getBooleanExtra(BaseActivity.CHANGE_THEME, false));
        HomeActivity night = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        // The night mode is set as the process-wide default, and the restarted screen's
        // configuration reports night. The light status-bar flag is cleared for the dark bar.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(0, night.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void finishAllFinishesEveryScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // finishAll finishes every live BaseActivity, whatever its type.
        BaseActivity.finishAll();
        assertTrue(home.isFinishing());
        assertTrue(login.isFinishing());
    }

    @Test
    public void checkCameraRunsCallbackWhenGrantedAndExplainsWhenDenied() {
        int[] granted = new int[1];
        home.addCheckPermissionCallback(() -> granted[0]++);

        // Without the permission, checkCamera shows the explanation dialog and skips the callback;
        // after granting, the same call runs it once.
        home.checkCamera();
        assertEquals(0, granted[0]);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(home.getString(R.string.permission_camera_tips), message.getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.checkCamera();
        assertEquals(1, granted[0]);
    }

    @Test
    public void addToRootViewAndRemoveFromRootView() {
        View overlay = new View(home);
        home.addToRootView(overlay);
        // The view is attached straight to the decor view, and removeFromRootView detaches it
        // again.
        assertSame(home.getWindow().getDecorView(), overlay.getParent());
        home.removeFromRootView(overlay);
        assertNull(overlay.getParent());
    }
}
