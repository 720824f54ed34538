/*
 * Binds UcServiceClient to UcService inside one Robolectric process and checks refresh, forced
 * refresh and reading the account over that binding. The binder comes from a created service and
 * is registered with the shadow application, so the client's bind gets it. Idling the main looper
 * then delivers the connection. Each client call reports through the shared callback, which queues
 * "success" or "failure". The test waits on that queue before reading the server's recorded
 * requests.
 */
package com.nd.smartcan.accountclient.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.jalvidor.standin.StandInServer;
import com.nd.smartcan.accountclient.Account;
import com.nd.smartcan.accountclient.AccountManager;
import com.nd.smartcan.accountclient.UcTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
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
     * Capacity 4 exceeds the two results the test waits for; add would throw if the queue were
     * ever full.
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
    public void aClientBoundToTheServiceRefreshesSyncsAndReadsTheAccount() throws Exception {
        Account alice = UcTestSupport.alice(server);
        // The server time is moved an hour into the past; the last assertion shows it is back
        // within a minute of now after the service syncs.
        alice.getCredentials().setServerTime(new Date(System.currentTimeMillis() - 3600 * 1000L));
        AccountManager.getInstance().setSession(alice);
        // the phone's part: the service the manifest names answers the bind
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, UcService.class);
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, UcService.class),
                Robolectric.buildService(UcService.class, intent).create().get().onBind(intent));
        UcServiceClient.connect(app);
        // Runs the queued connection callback so the client holds the binder before its first
        // call.
        shadowOf(Looper.getMainLooper()).idle();

        UcServiceClient.refreshToken(callback);
        // poll returns null after 10 seconds without a result, which fails the comparison.
        assertEquals("success", results.poll(10, TimeUnit.SECONDS));
        JsonObject token = UcTestSupport.storedToken(server);
        // The store now holds a different access token, so the refresh replaced the old one on the
        // server.
        assertNotEquals("at-1001", token.get("access_token").getAsString());

        UcServiceClient.forceRefreshToken(callback);
        assertEquals("success", results.poll(10, TimeUnit.SECONDS));
        // takeRequest returns the earliest requests first, so these are the first three the server
        // received. They are the refresh with rt-1001, the deletion of that old refresh token,
        // then a server time read.
        assertEquals("POST /v0.93/tokens/rt-1001/actions/refresh?persist=1", line(server.server().takeRequest()));
        assertEquals("DELETE /v0.93/refresh_tokens/rt-1001", line(server.server().takeRequest()));
        assertEquals("GET /v0.93/server/time", line(server.server().takeRequest()));

        Account current = UcServiceClient.getCurrentUser();
        assertEquals(1001, current.getAccountId());
        assertEquals(token.get("access_token").getAsString(), current.getCredentials().getAccessToken());
        assertEquals(token.get("mac_key").getAsString(), current.getCredentials().getMacKey());
        // The stored server time is within a minute of now, replacing the hour-old value set at
        // the start.
        assertTrue(Math.abs(current.getCredentials().getServerTime().getTime() - System.currentTimeMillis()) < 60 * 1000L);
    }

    private static String line(RecordedRequest request) {
        return request.getMethod() + " " + request.getPath();
    }
}
