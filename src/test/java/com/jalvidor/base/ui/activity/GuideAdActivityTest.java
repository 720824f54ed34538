package com.jalvidor.base.ui.activity;

import com.google.gson.JsonArray;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.common.util.MaidianHelper;
import com.jalvidor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.jalvidor.base.AppTestSupport.startServer;
import static com.jalvidor.base.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideAdActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a fresh launcher each call and returns the class name of the screen it started.
     */
    private String launch() {
        GuideAdActivity guide = Robolectric.buildActivity(GuideAdActivity.class).setup().get();
        return shadowOf(guide).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherOpensLoginWhenLoggedOutAndHomeWhenLoggedIn() {
        assertEquals(LoginActivity.class.getName(), launch());
        AppPreferences.getInstance().putGlobalBoolean("key_isOnline", true).commit();
        assertEquals(HomeActivity.class.getName(), launch());
    }

    @Test
    public void bigDataConfigFetchedAtStartGatesMaidianByTenant() throws Exception {
        launch();
        // Events sent before the config is stored would skip the gate, so the test waits for it
        // first.
        waitUntil(() -> !AppPreferences.getInstance().getGlobalStringOrEmpty("maidianhelper_configinfo").isEmpty());

        AppPreferences.getInstance().putGlobalString("tenantId", "1003").commit();
        MaidianHelper.sendMaidian(1, "线上课", 0, "", "");
        AppPreferences.getInstance().putGlobalString("tenantId", "1001").commit();
        MaidianHelper.sendMaidian(3, "选修", 0, "", "");

        waitUntil(() -> server.store().has("datapoint"));
        // The pause gives a second, unwanted post time to arrive, so a single entry proves the
        // tenant 1003 event was held back.
        Thread.sleep(200);
        JsonArray sent = server.store().getAsJsonArray("datapoint");
        assertEquals(1, sent.size());
        assertEquals("1001", sent.get(0).getAsJsonObject().get("tenant_id").getAsString());
    }
}
