/*
 * Exercises PushCompat, IMPushSdk and HyacinthPushManager against PushSdkModule. It checks which
 * callbacks hear token, status, message and shutdown, and on which thread. Alias, tags and topics
 * must pass through and be cleared on stop. The default callback posts a notification only in some
 * cases, and the tests check what it opens. The device token must be bound to a logged-in account
 * on the server. Deliveries and callbacks are queued on the main looper, so each test idles it
 * before checking results. events is shared by the recorder and the assertions.
 */
package com.nd.sdp.android.im.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.ui.activity.GuideAdActivity;
import com.jalvidor.standin.StandInServer;
import com.nd.adhoc.push.PushQoS;
import com.nd.adhoc.push.module.PushSdkModule;
import com.nd.sdp.android.im.push.sdk.IMPushSdk;
import com.nd.sdp.android.im.push.sdk.callback.IIMPushCallback;
import com.nd.sdp.android.im.push.sdk.callback.IMPushMessage;
import com.nd.sdp.hyacinthpush.HyacinthPushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.jalvidor.base.AppTestSupport.startServer;
import static com.jalvidor.base.AppTestSupport.waitUntil;
import static com.jalvidor.base.PushTestSupport.newProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {

    private StandInServer server;
    private Application app;
    private final List<String> events = new ArrayList<>();

    /** What a callback hears, and whether it heard it on the main thread. */
    private final IIMPushCallback recorder = new IIMPushCallback() {
        private void record(String event) {
            // Looper identity decides the suffix; any entry heard off the main looper carries it
            // and fails the list equality in the tests.
            events.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "" : " (not main)"));
        }

        @Override
        public void onPushDeviceToken(String token) {
            record("token " + token);
        }

        @Override
        public void onPushMessage(IMPushMessage message) {
            record("message " + message.messageId + " " + message.content + " " + message.extraData);
        }

        @Override
        public void onPushStatus(boolean enabled) {
            record("status " + enabled);
        }

        @Override
        public void onPushShutdown() {
            record("shutdown");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = startServer();
        newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        // The shadow manager holds every notification posted during the test, so counts include
        // earlier posts.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void tokenStatusMessageAndShutdownReachEveryCallbackOnTheMainThread() {
        // Adding a callback gives it the current device token and a connected status, so these two
        // events arrive before any delivery.
        PushCompat.addCallback(recorder);
        idle();
        String token = PushSdkModule.getInstance().getDeviceid();
        assertEquals(List.of("token " + token, "status true"), events);

        events.clear();
        // The recorder prints the extras map as {title=Notice}; stop then yields status false
        // before shutdown.
        PushSdkModule.getInstance().deliver(42, 0, "hello", Collections.singletonMap("title", "Notice"));
        idle();
        PushCompat.stop();
        idle();
        assertEquals(List.of("message 42 hello {title=Notice}", "status false", "shutdown"), events);
    }

    @Test
    public void aliasTagsTopicsAndStopPassToTheModule() {
        PushSdkModule module = PushSdkModule.getInstance();
        // setAlias returns 0 here, and the alias can be read from the module at once, without
        // idling the looper.
        assertEquals(0, PushCompat.setAlias("alice_1001"));
        assertEquals("alice_1001", module.getAlias());
        Map<String, String> tags = new HashMap<>();
        tags.put("tenant", "1001");
        tags.put("role", "learner");
        IMPushSdk.INSTANCE.addTags(tags);
        IMPushSdk.INSTANCE.removeTags(new String[]{"role"});
        IMPushSdk.INSTANCE.subscribe(Collections.singletonMap("notice", PushQoS.AT_LEAST_ONCE));
        // Removing role leaves only tenant, so the tags are the added map minus the removed keys.
        assertEquals(Collections.singletonMap("tenant", "1001"), module.getTags());
        assertEquals(Collections.singletonMap("notice", PushQoS.AT_LEAST_ONCE), module.getTopics());
        assertTrue(PushCompat.isConnected());
        assertEquals(module.getDeviceid(), IMPushSdk.INSTANCE.getDeviceid());

        // Stop disconnects and also clears tags and topics, so they must be set again after a
        // restart.
        PushCompat.stop();
        assertFalse(PushCompat.isConnected());
        assertTrue(module.getTags().isEmpty());
        assertTrue(module.getTopics().isEmpty());
    }

    @Test
    public void defaultCallbackPostsTheNotificationOnlyWhenTheAppDoesNotHandlePushes() {
        // Idles first so the start-up events are handled before the initialized flag is set to
        // false.
        idle();
        PushCompat.setInitialized(false);
        PushSdkModule.getInstance().deliver(1, 0, "<b>Course</b> starts", Collections.singletonMap("title", "Notice"));
        idle();
        assertEquals(1, notifications().size());
        Notification posted = notifications().get(0);
        assertEquals("nd_push", posted.getChannelId());
        // The content intent must be an immutable PendingIntent.
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
        assertEquals("Notice", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The HTML tags in the content are dropped from the text, leaving Course starts.
        assertEquals("Course starts", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(GuideAdActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // an event message is the app's to handle, and once the app handles pushes the SDK posts nothing
        PushSdkModule.getInstance().deliver(2, 0, "sync", Collections.singletonMap("event", "refresh"));
        // After idling, the count stays at 1. That covers both the event message and the message
        // delivered once the flag is true.
        PushCompat.setInitialized(true);
        PushSdkModule.getInstance().deliver(3, 0, "Another", Collections.singletonMap("title", "Other"));
        idle();
        assertEquals(1, notifications().size());
    }

    @Test
    public void aPushWithAUriPostsANotificationThatOpensIt() {
        idle();
        PushCompat.setInitialized(false);
        Map<String, String> extras = new HashMap<>();
        extras.put("title", "Notice");
        extras.put("uri", "https://web.platform.example/#/plan/201");
        PushSdkModule.getInstance().deliver(4, 0, "Plan updated", extras);
        idle();
        assertEquals(1, notifications().size());
        // The saved intent is the one the PendingIntent wraps. A uri extra makes it an ACTION_VIEW
        // on that uri instead of the activity opened otherwise.
        Intent opens = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("https://web.platform.example/#/plan/201", opens.getDataString());
    }

    @Test
    public void afterStopAndStartTheRegisteredCallbacksHearPushesAgain() {
        idle();
        PushCompat.stop();
        idle();
        // start reuses the config kept by PushCompat. The callbacks registered before stop still
        // hear the push afterwards.
        PushCompat.start(app, PushCompat.getConfig());
        idle();
        PushCompat.setInitialized(false);
        PushSdkModule.getInstance().deliver(5, 0, "Back again", Collections.singletonMap("title", "Notice"));
        idle();
        assertEquals(1, notifications().size());
    }

    @Test
    public void vendorRouteGivesTheChannelTokenAndDeliversMessagesAndTaps() {
        idle();
        // The module reports the vendor channel as the manufacturer channel and the token joined
        // by a colon.
        assertEquals(HyacinthPushManager.getManufacturerChannel() + ":" + HyacinthPushManager.getToken(),
                PushSdkModule.getInstance().getMFChannel());

        PushCompat.addCallback(recorder);
        HyacinthPushManager.deliverMessage("vendor hello", Collections.singletonMap("k", "v"));
        idle();
        assertEquals(1, events.size());
        // Only the prefix and the content-and-extras suffix are checked, leaving the message id
        // open.
        assertTrue(events.get(0), events.get(0).startsWith("message ") && events.get(0).endsWith(" vendor hello {k=v}"));

        HyacinthPushManager.clickNotification("vendor hello");
        idle();
        // Tapping the vendor notification starts GuideAdActivity.
        assertEquals(GuideAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceTokenIsBoundToTheLoggedInAccount() throws Exception {
        JsonObject alice = server.store().getAsJsonObject("account").getAsJsonArray("users").get(0).getAsJsonObject();
        // Gives the first account user a ticket so the server can resolve it when a client binds
        // with that ticket.
        alice.addProperty("ticket", "tk-alice");
        // logged out: nothing to bind the token by
        PushCompat.start(app, PushCompat.getConfig());
        idle();
        JsonArray bindings = server.store().getAsJsonObject("push").getAsJsonArray("bindings");
        // While logged out, start binds nothing.
        assertEquals(0, bindings.size());

        // Storing the ticket and key_isOnline makes the client count as logged in; commit writes
        // them before start reads them.
        AppPreferences.getInstance().putGlobalString("ticket", "tk-alice").putGlobalBoolean("key_isOnline", true).commit();
        PushCompat.start(app, PushCompat.getConfig());
        // Waits for is_alias_bind to turn true, and here the binding is already on the server by
        // then.
        waitUntil(() -> AppPreferences.getInstance().getGlobalBoolean("is_alias_bind", false));
        assertEquals(1, bindings.size());
        assertEquals(PushSdkModule.getInstance().getDeviceid(), bindings.get(0).getAsJsonObject().get("device_token").getAsString());
        // The binding ties the device token to alias alice_1001, the alias used elsewhere in these
        // tests.
        assertEquals("alice_1001", bindings.get(0).getAsJsonObject().get("alias").getAsString());
    }
}
