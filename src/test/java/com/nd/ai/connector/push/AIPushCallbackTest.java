/*
 * Drives a push through PushSdkModule.deliver and checks its effects once the main looper is
 * drained. The push callback logs the content, and AiManager loads its behaviours, warning once
 * for the one it cannot find. ThreeDBehaviour is handed the application context and a push
 * request. A listener set on AiManagerImpl sees the events first and, by returning null, keeps the
 * request from reaching the behaviours. Each test starts a server and calls newProcess before any
 * delivery, and tearDown shuts the server down.
 */
package com.nd.ai.connector.push;

import android.os.Looper;
import android.util.Log;

import com.jalvidor.standin.StandInServer;
import com.nd.ai.connector.AiManager;
import com.nd.ai.connector.AiManagerImpl;
import com.nd.ai.connector.behaviour.threed.ThreeDBehaviour;
import com.nd.ai.connector.model.request.AiRequest;
import com.nd.adhoc.push.module.PushSdkModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.jalvidor.base.AppTestSupport.startServer;
import static com.jalvidor.base.PushTestSupport.newProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AIPushCallbackTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void aPushWithAMessageReachesTheBehavioursTheAiManagerLoadsAndSkipsAnAbsentOne() {
        PushSdkModule.getInstance().deliver(7, 0, "{\"message\":\"学习提醒\"}", Collections.<String, String>emptyMap());
        // Delivery is handed to the main looper; idling it runs the queued callbacks so the
        // assertions below see their effects.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag("PushCallback").stream().anyMatch(l -> l.msg.equals("content:学习提醒")));
        List<String> skipped = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AiManager")) {
            // Only WARN entries ending in that suffix are counted. Exactly one behaviour is
            // expected to be absent, so a second failing load or a reworded message changes the
            // count.
            if (item.type == Log.WARN && item.msg.endsWith("类不存在")) {
                skipped.add(item.msg);
            }
        }
        assertEquals(1, skipped.size());
        // ThreeDBehaviour keeps the context and request it was last given in static fields, so
        // these checks read what the manager passed it.
        assertSame(RuntimeEnvironment.getApplication(), ThreeDBehaviour.context);
        assertTrue(ThreeDBehaviour.request.isPush());
        assertEquals("学习提醒", ThreeDBehaviour.request.getContent());
    }

    @Test
    public void theManagersListenerSeesEachPushAndTheLogAndMayCancelTheBehaviours() {
        List<String> seen = new ArrayList<>();
        AiManagerImpl.getInstance().setListener(new AiManager.AiManagerListener() {
            @Override
            public AiRequest onResult(AiRequest request) {
                seen.add(request.getContent());
                return null;
            }

            @Override
            public void onError(String errorMsg) {
                seen.add("log:" + errorMsg);
            }
        });
        try {
            // Cleared first because the static field still holds the request from an earlier test;
            // a null afterwards then shows this delivery never reached the behaviour.
            ThreeDBehaviour.request = null;
            PushSdkModule.getInstance().deliver(8, 0, "{\"message\":\"考试提醒\"}", Collections.<String, String>emptyMap());
            shadowOf(Looper.getMainLooper()).idle();

            // the connection's device token, then the message
            assertEquals(List.of("log:" + PushSdkModule.getInstance().getDeviceid(), "考试提醒"), seen);
            // onResult returned null, and with that result ThreeDBehaviour.request stays
            // untouched.
            assertNull(ThreeDBehaviour.request);
        } finally {
            // The manager is a singleton, so the listener is cleared in finally; otherwise it
            // would intercept pushes in later tests.
            AiManagerImpl.getInstance().setListener(null);
        }
    }
}
