/*
 * Starts the AI layer by creating PrivateContentProvider from the manifest entry it resolves, then
 * steps a TestScheduler and counts the StandInServer's requests. The Rx computation scheduler is
 * replaced by the test clock and new-thread work runs inline on the trampoline, so each clock
 * advance runs any due retry and its request before the next assertion. tearDown resets these
 * hooks and shuts the server down.
 */
package com.nd.ai.connector;

import android.content.Context;
import android.content.pm.ProviderInfo;

import com.google.gson.JsonObject;
import com.jalvidor.base.AppTestSupport;
import com.jalvidor.standin.StandInServer;
import com.nd.ai.connector.util.PrivateContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * AI start: the provider from the manifest starts AiContext, which takes the server time from the stand-in; while the
 * time service is down it tries again every 5 s (the Rx clock is a test clock) until the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AiContextTest {

    private StandInServer server;

    @After
    public void tearDown() throws Exception {
        RxJavaPlugins.reset();
        server.shutdown();
    }

    @Test
    public void providerStartSyncsServerTimeAndRetriesUntilTheServerAnswers() throws Exception {
        final TestScheduler clock = new TestScheduler();
        // The handlers are installed before the provider is created, so its start-up work uses the
        // test clock and the trampoline.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        // serverTime is static, so it is cleared first; otherwise a value left by another test
        // could satisfy the checks.
        AppTestSupport.resetStatic(AiContext.class, "serverTime", null);
        server = AppTestSupport.startServer();
        JsonObject ai = server.store().getAsJsonObject("ai");
        // With time_service_down set, the server fails the time request, so the first attempt
        // leaves serverTime null.
        ai.addProperty("time_service_down", true);

        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo info = app.getPackageManager().resolveContentProvider("com.jalvidor.base.aiconnector", 0);
        assertEquals(PrivateContentProvider.class.getName(), info.name);
        Robolectric.buildContentProvider(PrivateContentProvider.class).create(info);
        // triggerActions runs only work due at time zero, which is exactly one time request.
        clock.triggerActions();
        assertEquals(1, server.server().getRequestCount());
        assertEquals("/ai/v0.93/server/time", server.server().takeRequest().getPath());
        assertNull(AiContext.serverTime);

        // At 4 s no retry has run yet; the service comes back before the fifth second, so the
        // retry at 5 s succeeds.
        clock.advanceTimeBy(4, TimeUnit.SECONDS);
        assertEquals(1, server.server().getRequestCount());
        ai.addProperty("time_service_down", false);
        // Wall-clock readings around the advance bound the synced time: it must lie between before
        // plus the server's offset and after plus that offset.
        long before = System.currentTimeMillis();
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        long after = System.currentTimeMillis();

        assertEquals(2, server.server().getRequestCount());
        assertNotNull(AiContext.serverTime);
        long offset = ai.get("time_offset_ms").getAsLong();
        long synced = AiContext.serverTime.getCurrentServerTime();
        assertTrue(synced >= before + offset && synced <= after + offset);
        // Another 60 s on the clock brings no further request, so retries stop after the first
        // success.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertEquals(2, server.server().getRequestCount());
    }
}
