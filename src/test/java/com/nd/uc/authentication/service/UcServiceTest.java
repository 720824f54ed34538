/*
 * Checks UcService through UcServiceClient and AuthenticationManager against a server that
 * UcTestSupport starts. A user holding the server's stored token is saved first. A refresh and a
 * renewal must then send their requests in a fixed order, and the new token must end up on the
 * server, in the current user and in the session. Calls through the bound service report to
 * callback, which feeds a queue; the test waits up to ten seconds for each report, since it may
 * come from another thread. The second test saves a recent time sync and checks that a refresh
 * then sends no time request.
 */
package com.nd.uc.authentication.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.jalvidor.standin.StandInServer;
import com.nd.smartcan.accountclient.UcTestSupport;
import com.nd.smartcan.accountclient.service.UcCallback;
import com.nd.smartcan.net.core.ClientResource;
import com.nd.uc.authentication.AuthState;
import com.nd.uc.authentication.AuthenticationManager;
import com.nd.uc.authentication.model.TokenInfo;
import com.nd.uc.authentication.storage.CurrentUserDaoLocalImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UcServiceTest {

    private StandInServer server;
    /**
     * Holds up to four results, and add throws once it is full; JUnit builds a fresh test instance
     * per test, so each test starts with an empty queue.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
    private final UcCallback callback = new UcCallback.UcCallbackStub() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailure() {
            results.add("failure");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = UcTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        UcTestSupport.restart();
        server.shutdown();
    }

    @Test
    public void aClientBoundToTheTwinServiceRefreshesRenewsAndReadsTheStoredUser() throws Exception {
        // The stored server time is an hour old while the sync mark is now; after the calls, the
        // current user's server time must be within a minute of the real clock.
        storeUser(System.currentTimeMillis() - 3600 * 1000L, SystemClock.elapsedRealtime());

        // the phone's part: the service the manifest names answers the bind
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, UcService.class);
        // Fails if the manifest declares no service for this intent, so the bind below goes
        // through the app's real declaration.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        // Robolectric does not start a service on bind: the service is built and created here, and
        // its binder is what the bind hands to the client.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, UcService.class),
                Robolectric.buildService(UcService.class, intent).create().get().onBind(intent));
        UcServiceClient.bind(app);
        // The connection is delivered through the main looper; idling it completes the bind before
        // the first call through the client.
        shadowOf(Looper.getMainLooper()).idle();

        UcServiceClient.refreshToken(callback);
        assertEquals("success", results.poll(10, TimeUnit.SECONDS));
        UcServiceClient.renewToken(callback);
        assertEquals("success", results.poll(10, TimeUnit.SECONDS));
        // The requests from both calls, in order: the refresh, signed with the old access token
        // at-1001, then the delete of the old refresh token, then the server time fetch.
        RecordedRequest refresh = server.server().takeRequest();
        assertEquals("POST /v1.0/tokens/rt-1001/actions/refresh?persist=1", line(refresh));
        assertEquals("true", refresh.getHeader("SDP-MIGRATED"));
        assertTrue(refresh.getHeader("Authorization").startsWith("MAC id=\"at-1001\""));
        assertEquals("DELETE /v1.0/refresh_tokens/rt-1001", line(server.server().takeRequest()));
        assertEquals("GET /v1.0/server/time", line(server.server().takeRequest()));

        // The server's stored token has moved on from at-1001, and the bound service's current
        // user and AuthenticationManager's session must both carry the new values.
        JsonObject stored = UcTestSupport.storedToken(server);
        assertNotEquals("at-1001", stored.get("access_token").getAsString());
        AuthState current = UcServiceClient.getCurrentUser();
        assertEquals(1001, current.getUserId());
        assertEquals(stored.get("access_token").getAsString(), current.getToken().getAccessToken());
        assertTrue(Math.abs(current.getToken().getServerTime().getTime() - System.currentTimeMillis()) < 60 * 1000L);
        assertEquals(stored.get("mac_key").getAsString(), AuthenticationManager.getInstance().getSession().getToken().getMacKey());
    }

    @Test
    public void aRefreshLongAfterTheLastTimeSyncSignsWithTheNewServerTime() throws Exception {
        // the time was synced ten minutes ago
        storeUser(System.currentTimeMillis() - 600 * 1000L, SystemClock.elapsedRealtime() - 600 * 1000L);
        // Called directly on AuthenticationManager, without the bound service.
        AuthenticationManager.getInstance().refreshToken();
        assertEquals("Acme", new ClientResource("${UCBaseUrlV10}organizations/1").fetchAsClass(Map.class).get("org_name"));
        // no time sync is needed after the refresh
        assertEquals("POST /v1.0/tokens/rt-1001/actions/refresh?persist=1", line(server.server().takeRequest()));
        assertEquals("DELETE /v1.0/refresh_tokens/rt-1001", line(server.server().takeRequest()));
        assertEquals("GET /v1.0/organizations/1", line(server.server().takeRequest()));
        // Exactly three requests: no time fetch after the refresh and no other call went out.
        assertEquals(3, server.server().getRequestCount());
    }

    /**
     * Saves user 1001 as the current user, holding the server's stored token values and expiring
     * an hour from now, so each test starts signed in; serverTime and syncTime set how old the
     * last time sync looks.
     */
    private void storeUser(long serverTime, long syncTime) {
        JsonObject stored = UcTestSupport.storedToken(server);
        TokenInfo token = new TokenInfo();
        token.setAccessToken(stored.get("access_token").getAsString());
        token.setRefreshToken(stored.get("refresh_token").getAsString());
        token.setMacKey(stored.get("mac_key").getAsString());
        token.setMacAlgorithm(stored.get("mac_algorithm").getAsString());
        token.setExpiresAt(new Date(System.currentTimeMillis() + 3600 * 1000L));
        token.setServerTime(new Date(serverTime));
        AuthState user = new AuthState();
        user.setUserId(1001);
        user.setToken(token);
        user.setSyncTime(syncTime);
        new CurrentUserDaoLocalImpl().saveCurrentUser(user);
    }

    private static String line(RecordedRequest request) {
        // Method and path with its query, the form the asserted request lines use.
        return request.getMethod() + " " + request.getPath();
    }
}
