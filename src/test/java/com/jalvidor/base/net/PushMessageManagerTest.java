package com.jalvidor.base.net;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvidor.base.R;
import com.jalvidor.base.common.entity.event.BusEvent;
import com.jalvidor.base.common.util.AppForeground;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.receiver.JPushMessageReceiver;
import com.jalvidor.base.ui.activity.GuideAdActivity;
import com.jalvidor.base.ui.activity.HomeActivity;
import com.jalvidor.base.ui.activity.LivePlayActivity;
import com.jalvidor.base.ui.activity.Survey2WebActivity;
import com.jalvidor.lib.base.BaseApplication;
import com.jalvidor.lib.core.BusinessObserver;
import com.jalvidor.lib.thread.ThreadPool;
import com.jalvidor.standin.StandInServer;
import com.nd.adhoc.push.module.PushSdkModule;
import com.nd.sdp.android.im.push.sdk.callback.IMPushMessage;
import com.nd.sdp.hyacinthpush.HyacinthPushManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.jalvidor.base.AppTestSupport.resetStatic;
import static com.jalvidor.base.AppTestSupport.startServer;
import static com.jalvidor.base.AppTestSupport.waitUntil;
import static com.jalvidor.base.PushTestSupport.newProcess;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageManagerTest {

    private StandInServer server;
    private Application app;
    /**
     * Registered on the default EventBus in setUp and unregistered in tearDown, so types holds
     * only the events posted during one test.
     */
    private final EventCollector bus = new EventCollector();

    /**
     * Records the type of every BusEvent posted, in order; the first test expects exactly one
     * entry per delivered message.
     */
    public static class EventCollector {
        final List<Integer> types = new ArrayList<>();

        @Subscribe
        public void onEvent(BusEvent<?> event) {
            types.add(event.type);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        newProcess();
        // Resets the static foreground flag so every test starts with the app in the background,
        // whatever an earlier test left in that static.
        resetStatic(AppForeground.class, "foreground", false);
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(bus);
        // the start's token and "connected"
        idle();
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(bus);
        server.shutdown();
    }

    /**
     * Drains the main looper, then the protocol handler's looper, then main again. Work run on the
     * protocol thread can post back to main, and a single main pass would leave that work queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ThreadPool.getProtocolHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login() {
        JsonObject alice = server.store().getAsJsonObject("account").getAsJsonArray("users").get(0).getAsJsonObject();
        alice.addProperty("ticket", "tk-alice");
        AppPreferences.getInstance().putGlobalString("ticket", "tk-alice").putGlobalBoolean("key_isOnline", true).commit();
    }

    /**
     * Builds the JSON by plain concatenation, so arguments must not contain quotes or backslashes.
     * The message id goes in as a number and the rest as strings, e.g. payload("t", "m", "plan",
     * "123", 5) gives
     * {"title":"t","msg_content":"m","extras":{"type":"plan","id":"123","message_id":5}}.
     */
    private static String payload(String title, String text, String type, String id, int messageId) {
        return "{\"title\":\"" + title + "\",\"msg_content\":\"" + text + "\",\"extras\":{\"type\":\"" + type
                + "\",\"id\":\"" + id + "\",\"message_id\":" + messageId + "}}";
    }

    /** A message from the push server, through the long-connection module. */
    private static void deliver(long id, String content) {
        // Only the id and content vary. The idle that follows lets everything the handling posted
        // to either looper run before the caller asserts.
        PushSdkModule.getInstance().deliver(id, 0, content, Collections.emptyMap());
        idle();
    }

    /** The tap on a notification: the broadcast its PendingIntent sends. */
    private void tap(String content) {
        // Only the content varies; the other IMPushMessage fields are fixed. The receiver is
        // addressed by explicit component, with the NOTIFICATION_OPENED action and the message
        // under the cn.jpush.android.EXTRA key.
        IMPushMessage message = new IMPushMessage("app", 0, "application/json", content, 1, 0, "", Collections.emptyMap());
        app.sendBroadcast(new Intent(app, JPushMessageReceiver.class).setAction("NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.EXTRA", message));
        idle();
    }

    /**
     * Every notification posted and not cancelled, read from the shadow NotificationManager; tests
     * compare its size before and after a delivery.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private BadgeManager badge() {
        // The runtime's manager 13 is cast to BadgeManager; its count is checked against the count
        // in the badge broadcast.
        return (BadgeManager) BaseApplication.getInstance().getAppRuntime().getManager(13);
    }

    /**
     * Fakes the ActivityManager task list so a check of running tasks finds HomeActivity at the
     * base. The fourth test needs this to open pages directly, while the last test, without it,
     * gets the launcher.
     */
    private void homeRunning() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, HomeActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void receivedMessageNotifiesOnlyInTheBackgroundWhileLoggedIn() {
        login();
        deliver(5, payload("培训计划", "新的培训计划已发布", "plan", "123", 5));
        // In the background and logged in, one delivery gives exactly one notification.
        assertEquals(1, notifications().size());
        Notification posted = notifications().get(0);
        assertEquals("新的培训计划已发布", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The title is the app name, not the payload's title; the text is msg_content.
        assertEquals(app.getString(R.string.app_name), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's number is 1, the same count the badge reports below.
        assertEquals(1, posted.number);
        // a phone refuses a PendingIntent without FLAG_IMMUTABLE or FLAG_MUTABLE from an app targeting S or later
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
        assertEquals(1, badge().getCount());
        // The badge update is the latest broadcast the app sent, so it is read from the end of the
        // list.
        Intent badgeUpdate = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badgeUpdate.getAction());
        assertEquals(1, badgeUpdate.getIntExtra("badge_count", 0));

        // in the foreground: no notification
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The set-up HomeActivity puts the app in the foreground, so message 6 adds no
        // notification and the count stays 1.
        deliver(6, payload("直播", "直播开始了", "live", "77", 6));
        assertEquals(1, notifications().size());

        // logged out, in the background again: none
        home.pause().stop();
        AppPreferences.getInstance().putGlobalBoolean("key_isOnline", false).commit();
        deliver(7, payload("通知", "新通知", "announcement", "B-1", 7));
        assertEquals(1, notifications().size());
        // Neither suppressed message raised the badge.
        assertEquals(1, badge().getCount());
        // Each of the three deliveries posted one BusEvent of type 7, including the two that
        // showed nothing.
        assertEquals(List.of(7, 7, 7), bus.types);
    }

    @Test
    public void debugModeLogsTheMessageAndTellsObservers() {
        // Debug mode is switched on without logging in; the observer path below still runs.
        AppPreferences.getInstance().putGlobalBoolean("is_debug_mode", true).commit();
        List<Object[]> received = new ArrayList<>();
        // The observer subscribes to manager 11 through deliveryByManager. The assert inside
        // onResponse fails the test on any tag other than MESSAGE_RECEIVED.
        BaseApplication.getInstance().getAppRuntime().registerCallback(new BusinessObserver() {
            @Override
            public int[] deliveryByManager() {
                return new int[]{11};
            }

            @Override
            public void onResponse(boolean isSuccess, String tag, Object data) {
                assertEquals("MESSAGE_RECEIVED", tag);
                received.add((Object[]) data);
            }
        });
        deliver(5, payload("培训计划", "新的培训计划已发布", "plan", "123", 5));

        assertEquals(1, received.size());
        // The data holds the title, the content, the extras re-serialised compactly in their
        // original key order, and the message id as the string "5", not the number.
        assertArrayEquals(new Object[]{"培训计划", "新的培训计划已发布", "{\"type\":\"plan\",\"id\":\"123\",\"message_id\":5}", "5"},
                received.get(0));
        // Manager 11 is the PushMessageManager; its log keeps each message as id, title and
        // content lines.
        String log = ((PushMessageManager) BaseApplication.getInstance().getAppRuntime().getManager(11)).getLog().toString();
        assertTrue(log, log.contains("消息id:5\n标题:培训计划\n内容:新的培训计划已发布\n"));
    }

    @Test
    public void inspectionMessageShowsTheDialogThatOpensTheLive() {
        login();
        // An inspection message shows a dialog while the app is in the background.
        deliver(6, payload("巡检", "巡检开始。请进入直播", "inspection", "88", 6));
        // an app targeting O or later may show a window over other apps only with the overlay type
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ShadowDialog.getLatestDialog().getWindow().getAttributes().type);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        // The dialog text gets a line break after the full stop.
        assertEquals("巡检开始。\n请进入直播", message.getText().toString());
        TextView enter = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive);
        assertEquals(app.getString(R.string.enter_live), enter.getText().toString());
        // Clicking the positive button starts the live page and sets the start_from_previous_live
        // flag checked below.
        enter.performClick();

        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(LivePlayActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(app.getString(R.string.live_title_inspection), live.getStringExtra("title"));
        // The payload's string id "88" arrives as a long extra.
        assertEquals(88L, live.getLongExtra("id", 0));
        assertTrue(AppPreferences.getInstance().getBooleanOrFalse("start_from_previous_live"));
        // Building LivePlayActivity from the started intent checks that the page accepts these
        // extras and shows them in page_extras.
        LivePlayActivity page = Robolectric.buildActivity(LivePlayActivity.class, live).setup().get();
        assertEquals(app.getString(R.string.label_live_play), ((TextView) page.findViewById(R.id.title)).getText().toString());
        String shown = ((TextView) page.findViewById(R.id.page_extras)).getText().toString();
        assertTrue(shown, shown.contains("title: " + app.getString(R.string.live_title_inspection)) && shown.contains("id: 88"));
    }

    @Test
    public void tapWithHomeRunningOpensThePageOfEachTypeAndMarksTheMessageRead() throws Exception {
        login();
        Robolectric.buildActivity(HomeActivity.class).setup();
        homeRunning();
        // a page missing from the manifest cannot be started
        shadowOf(app).checkActivities(true);
        // Each row is a push type, the simple name of the page it opens, and an expected extra as
        // key=value, or null when no extra is checked; every tap uses id 123.
        String[][] pages = {
                {"plan", "TaskDetailActivity", "id=123"},
                {"training_class", "TrainingCourseDetailActivity", "id=123"},
                {"arrange_change", "StudyPlanActivity", null},
                {"option_course", "RecommendAllActivity", null},
                {"option_training_class", "TrainingCourseDetailActivity", "id=123"},
                {"announcement", "NoticeDetailWebActivity", "billNo=123"},
                {"announcement_change", "MessageNoticeActivity", "show_type=1"},
                {"survey", "Survey2WebActivity", "url=" + Survey2WebActivity.getUrl("123")},
                {"live", "LiveDetailActivity", "id=123"},
                {"rewardAssign", "DailyTaskActivity", null},
                {"tutorial", "MasterTaskDetailActivity", "role=learner"},
                {"certificate", "MyCertificateActivity", null},
                {"approval", "ApprovalDetailActivity", "id=123"},
                {"study_route_change", "LearningMapActivity", null},
                {"goldoverdue", "RewardDetailActivity", "type=1"},
                {"study_route_reminder", "LearningMapActivity", null},
                {"study_route_assess", "TutorAccessmentActivity", "id=123"},
        };
        for (String[] page : pages) {
            tap(payload("t", "m", page[0], "123", 5));
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(page[0], "com.jalvidor.base.ui.activity." + page[1], opened.getComponent().getClassName());
            if (page[2] != null) {
                // Splits e.g. "billNo=123" into the key billNo and compares "billNo=" plus the
                // extra's value. Concatenation turns an int extra into text, so "show_type=1"
                // matches whether the extra is 1 or "1".
                String key = page[2].substring(0, page[2].indexOf('='));
                assertEquals(page[0], page[2], key + "=" + opened.getExtras().get(key));
            }
        }
        tap(payload("t", "m", "unknown", "123", 6));
        // A type outside the table starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The read mark reaches the server asynchronously, so the test polls the first stored push
        // message until its read flag is true.
        JsonObject read = server.store().getAsJsonObject("push").getAsJsonArray("messages").get(0).getAsJsonObject();
        waitUntil(() -> read.get("read").getAsBoolean());
    }

    @Test
    public void tapWhileHomeIsNotShownOpensTheLauncherAndTheTargetOnceHomeShows() throws Exception {
        login();
        // a manufacturer's push, which may come without extras
        HyacinthPushManager.deliverMessage(payload("培训计划", "新的培训计划已发布", "plan", "123", 5), null);
        // The notification posted from the vendor message is the one tapped below.
        idle();
        // the tap: the system sends the notification's intent as it keeps it, parcelled
        Parcel parcel = Parcel.obtain();
        // setDataPosition(0) rewinds the parcel before reading; without it createFromParcel would
        // read from the end.
        shadowOf(notifications().get(0).contentIntent).getSavedIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        app.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
        idle();
        // With HomeActivity not running, the tap opens GuideAdActivity and keeps the target for
        // later.
        assertEquals(GuideAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Once HomeActivity is created, it starts the kept target: TaskDetailActivity with id
        // "123" as a string.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("com.jalvidor.base.ui.activity.TaskDetailActivity", opened.getComponent().getClassName());
        assertEquals("123", opened.getStringExtra("id"));

        // logged out: the launcher only, nothing kept for later
        AppPreferences.getInstance().putGlobalBoolean("key_isOnline", false).commit();
        tap(payload("t", "m", "plan", "123", 5));
        assertEquals(GuideAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The new HomeActivity starts nothing, so the logged-out tap kept no target.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
