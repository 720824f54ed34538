package com.jalvidor.base.net;

import com.google.gson.JsonObject;
import com.jalvidor.base.base.ApiResponse;
import com.jalvidor.base.base.ElnAppRuntime;
import com.jalvidor.base.common.entity.LoginInfo;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.common.util.PasswordUtil;
import com.jalvidor.base.ui.activity.HomeActivity;
import com.jalvidor.base.ui.activity.LoginActivity;
import com.jalvidor.lib.base.BaseApplication;
import com.jalvidor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.jalvidor.base.AppTestSupport.startServer;
import static com.jalvidor.base.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    private StandInServer server;
    private ElnAppRuntime runtime;
    private LoginManager loginManager;
    /**
     * Each observer callback appends one entry, such as "login 0" or "reset false", and await
     * polls for an exact match.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = startServer();
        runtime = (ElnAppRuntime) BaseApplication.getInstance().getAppRuntime();
        // The manager at index 0 must be the LoginManager, or the cast fails during setup.
        loginManager = (LoginManager) runtime.getManager(0);
        runtime.registerCallback(new LoginObserver() {
            @Override
            public void onLoginSuccess(ApiResponse<LoginInfo> response) {
                // response.extra is turned into text as it is, so tests wait for "login 0" when
                // the extra is 0.
                results.add("login " + response.extra);
            }

            @Override
            public void onDynamicCodeResult(boolean isSuccess) {
                results.add("code " + isSuccess);
            }

            @Override
            public void onFindPwdResult(boolean isSuccess) {
                results.add("reset " + isSuccess);
            }

            @Override
            public void onChangePassResult(boolean success) {
                results.add("change " + success);
            }

            @Override
            public void onLogoutResult(boolean isSuccess) {
                results.add("logout " + isSuccess);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private JsonObject alice() {
        // Returns the first user object of the server's store. The tests depend on it being the
        // shared object: kickedOutSessionLogsOutToLogin writes to it to change what the server
        // sees.
        return server.store().getAsJsonObject("account").getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private void await(String result) throws Exception {
        // Waits for one exact entry, so a different result, such as "reset false" when true was
        // expected, ends in the timeout assert.
        waitUntil(() -> results.contains(result));
    }

    @Test
    public void loginRawWithTimeStampDigest() throws Exception {
        loginManager.loginRaw(4, "acme", "alice", "secret1", false, null);
        await("login 0");
        // A successful login stores the ticket the server holds for the user in the global
        // preferences.
        assertEquals(alice().get("ticket").getAsString(), AppPreferences.getInstance().getGlobalStringOrEmpty("ticket"));
    }

    @Test
    public void dynamicCodeResetByMobileAndChangePassword() throws Exception {
        loginManager.requestDynamicCode(1, "acme", "13800000001");
        await("code true");

        // The wrong code has to report false before the right code is tried; since results keep
        // both entries, each await checks only its own string.
        loginManager.resetPasswordByMobile("acme", "13800000001", "bad");
        await("reset false");
        loginManager.resetPasswordByMobile("acme", "13800000001", alice().get("dynamic_code").getAsString());
        await("reset true");
        assertEquals(alice().get("ticket").getAsString(), AppPreferences.getInstance().getGlobalStringOrEmpty("ticket"));

        loginManager.changePassword("secret2");
        await("change true");
        // The server keeps the encrypted form, so the stored password is compared with
        // PasswordUtil.encrypt of the new one.
        assertEquals(PasswordUtil.encrypt("secret2"), alice().get("password").getAsString());
    }

    @Test
    public void logoutClearsStateAndShowsLogin() throws Exception {
        loginManager.login(1, "acme", "alice", "secret1", false, null);
        await("login 0");

        loginManager.logout(runtime, true);
        await("logout true");
        AppPreferences prefs = AppPreferences.getInstance();
        // Reading with a default of true proves that false was actually stored for the online
        // flag.
        assertFalse(prefs.getGlobalBoolean("key_isOnline", true));
        assertEquals("", prefs.getGlobalStringOrEmpty("tenantId"));
        // The server no longer holds a ticket for the user after logout.
        assertFalse(alice().has("ticket"));
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void kickedOutSessionLogsOutToLogin() throws Exception {
        loginManager.login(1, "acme", "alice", "secret1", false, null);
        await("login 0");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the same user logs in on another device
        alice().addProperty("ticket", "other-device");

        // The request goes out with the ticket that the server no longer holds, and the test
        // expects a logout instead of a change result.
        loginManager.changePassword("secret2");
        waitUntil(() -> !ElnAppRuntime.isLoggedIn());
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The password is still the old one, so the rejected request had no effect on the server.
        assertEquals(PasswordUtil.encrypt("secret1"), alice().get("password").getAsString());
    }

    @Test
    public void passwordChangeThatFailsIsReported() throws Exception {
        // With the server down the request fails at the network level, yet the observer must still
        // receive a false result.
        server.shutdown();
        loginManager.changePassword("secret2");
        await("change false");
    }
}
