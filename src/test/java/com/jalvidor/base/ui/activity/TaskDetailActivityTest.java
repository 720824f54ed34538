/*
 * Exercises TaskDetailActivity against a StandInServer whose training store receives plan 201
 * before each test; plan 201 has six tasks of different types and states. Tests launch the screen
 * from a HomeActivity through TaskDetailActivity.launcher and build it from the intent that call
 * started. They then wait, via waitUntil and the texts helper, until the rows appear after a
 * forced layout. Between launches the store is edited to drive the refresh, failure, expiry and
 * lock paths. A callback registered on the app runtime records each reply's tag, so a test can
 * wait until a given request has finished.
 */
package com.jalvidor.base.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvidor.base.R;
import com.jalvidor.base.base.ElnApplication;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.net.EnrollListCallback;
import com.jalvidor.base.net.EnrollManager;
import com.jalvidor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static com.jalvidor.base.AppTestSupport.startServer;
import static com.jalvidor.base.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailActivityTest {

    private StandInServer server;
    private Context app;
    /** The screen a plan is opened from. */
    private HomeActivity home;
    /** The tags of the plan replies the app has handed to the screens. */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = startServer();
        app = RuntimeEnvironment.getApplication();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The callback only appends tags and is never removed within a test, so tests clear the
        // list before waiting for a tag; otherwise an earlier reply could satisfy the wait.
        ElnApplication.getInstance().getAppRuntime().registerCallback(new EnrollListCallback() {
            @Override
            public void onResponse(boolean isSuccess, String tag, Object data) {
                replies.add(tag);
            }
        });
        // Plan 201 covers each row case the tests tap: a course, an exam and a survey; an open and
        // a locked solution; a course with valid_status invalid; a task without finish_count; and
        // a certificate with is_validity false. Its end date in 2099 keeps the survey inside its
        // window until a test moves the dates.
        plans().add(JsonParser.parseString("{\"id\": 201, \"plan_type\": \"training\", \"plan_name\": \"安全培训计划\","
                + " \"training_type_code_name\": \"线上课\", \"valid_time_start\": \"2024-01-01 00:00:00\","
                + " \"valid_time_end\": \"2099-12-31 23:59:59\", \"plan_img_url\": \"p201.png\", \"experience\": \"50\", \"gold\": \"10\","
                + " \"my_task_items\": ["
                + "  {\"task_id\": 11, \"task_type\": \"course\", \"task_name\": \"消防知识\", \"finish_count\": 12},"
                + "  {\"task_id\": 12, \"task_type\": \"exam\", \"task_name\": \"安全考试\", \"finish_count\": 1},"
                + "  {\"task_id\": 13, \"task_type\": \"survey\", \"task_name\": \"安全调研\"},"
                + "  {\"task_id\": 14, \"task_type\": \"solution\", \"task_name\": \"安全系列课\", \"finish_count\": 2},"
                + "  {\"task_id\": 15, \"task_type\": \"solution\", \"task_name\": \"进阶系列课\", \"is_lock\": true},"
                + "  {\"task_id\": 16, \"task_type\": \"course\", \"task_name\": \"旧制度\", \"valid_status\": \"invalid\"}],"
                + " \"certificates\": [{\"certificate_img_url\": \"c201.png\", \"is_validity\": false}]}"));
        JsonObject images = server.store().getAsJsonObject("training").getAsJsonObject("images");
        // p201.png reuses the image entry stored for plan101.png, so the image tests get real
        // picture bytes for the new plan.
        images.add("p201.png", images.get("plan101.png"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private JsonArray plans() {
        // The array is looked up in the store on every call, so edits a test makes through it
        // shape the server's next reply.
        return server.store().getAsJsonObject("training").getAsJsonArray("plans");
    }

    /**
     * Returns the live JSON object, not a copy, so changes made through it reach the server;
     * returns null when no plan has that id.
     */
    private JsonObject plan(long id) {
        for (int i = 0; i < plans().size(); i++) {
            if (plans().get(i).getAsJsonObject().get("id").getAsLong() == id) {
                return plans().get(i).getAsJsonObject();
            }
        }
        return null;
    }

    /** Builds the activity from the intent the app started. */
    private ActivityController<TaskDetailActivity> started() {
        // getNextStartedActivity removes the intent it returns, so each launcher call must be
        // followed by exactly one call of started.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(TaskDetailActivity.class, intent).setup();
    }

    private ActivityController<TaskDetailActivity> openLoaded(String id) throws Exception {
        TaskDetailActivity.launcher(home, id);
        ActivityController<TaskDetailActivity> controller = started();
        // The wait uses the plan name taken from the store, so openLoaded works for any plan id
        // present there; an id that is absent makes plan return null inside the wait.
        waitUntil(() -> texts(controller.get()).contains(plan(Long.parseLong(id)).get("plan_name").getAsString()));
        return controller;
    }

    /** The texts on screen, after a layout pass at phone size (the list makes its rows in layout). */
    private static List<String> texts(TaskDetailActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out on every call means rows added by a later reload are created
        // before they are collected.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false for any view under a hidden parent, so skipping here keeps only text a
        // user could see, and whole hidden subtrees are never walked.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The row on screen that shows task {@code name}. */
    private static View row(TaskDetailActivity activity, String name) {
        // texts is called only for its layout pass, which creates the list's row views; the method
        // returns null when no row shows that name.
        texts(activity);
        ListView list = activity.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A child without a task_name view gives null here and is skipped rather than
            // throwing.
            TextView taskName = list.getChildAt(i).findViewById(R.id.task_name);
            if (taskName != null && taskName.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row of task {@code name} the way the list does. */
    private static void tapItem(TaskDetailActivity activity, String name) {
        ListView list = activity.findViewById(R.id.listview);
        View row = row(activity, name);
        // Passing the row, its adapter position and id 0 reaches the list's item-click listener
        // the same way a tap does.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private static String stateText(TaskDetailActivity activity) {
        TextView state = activity.findViewById(R.id.empty_state);
        // Returns "" while the state view is hidden, so an assertion of "" means no state message
        // is visible.
        return state.isShown() ? state.getText().toString() : "";
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was created or the latest one is not showing, so tests can
        // tell a missing notice from its message.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString() : null;
    }

    @Test
    public void openPlanShowsHeaderAndItemsTitledByLaunchType() throws Exception {
        // TYPE_QR sets the screen title; the second half of the test opens the same plan with only
        // the id extra to check the normal title.
        TaskDetailActivity.launcher(home, "201", TaskDetailActivity.TYPE_QR);
        TaskDetailActivity qr = started().get();
        waitUntil(() -> texts(qr).contains("消防知识"));

        List<String> shown = texts(qr);
        assertEquals("学习计划", ((TextView) qr.findViewById(R.id.title)).getText().toString());
        assertTrue(shown.contains("线上课"));
        assertEquals("安全培训计划", ((TextView) qr.findViewById(R.id.task_title)).getText().toString());
        assertTrue(shown.contains("50 经验"));
        assertTrue(shown.contains("10 金币"));
        assertTrue(shown.contains("2024-01-01 00:00:00"));
        assertTrue(shown.contains("2099-12-31 23:59:59"));
        // Only task 11 has finish_count 12, so this text shows the count line is built from each
        // item's own value.
        assertTrue(shown.contains("12人完成"));
        assertTrue(shown.contains("安全系列课"));
        // The task with valid_status invalid is still listed, not filtered out.
        assertTrue(shown.contains("旧制度"));
        assertEquals("", stateText(qr));

        // the push opens a plan with only its id: the normal title
        Intent push = new Intent().setClass(app, TaskDetailActivity.class).putExtra("id", "201").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Built directly rather than through launcher, to reproduce an intent that carries only
        // the id extra and the new-task flag.
        TaskDetailActivity fromPush = Robolectric.buildActivity(TaskDetailActivity.class, push).setup().get();
        waitUntil(() -> texts(fromPush).contains("消防知识"));
        assertEquals("计划详情", ((TextView) fromPush.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void unknownPlanShowsNoDataAndFailedLoadRetries() throws Exception {
        // Plan 999 is not in the store, so the screen shows its no-data state and hides the list.
        TaskDetailActivity.launcher(home, "999");
        TaskDetailActivity unknown = started().get();
        waitUntil(() -> stateText(unknown).equals("暂无数据"));
        assertFalse(unknown.findViewById(R.id.listview).isShown());

        // the server sends a plan the app cannot read: the load fails, nothing is listed, retry is offered
        JsonArray items = plan(201).remove("my_task_items").getAsJsonArray();
        plan(201).addProperty("my_task_items", "unreadable");
        TaskDetailActivity.launcher(home, "201");
        TaskDetailActivity failed = started().get();
        waitUntil(() -> stateText(failed).equals("加载失败，点击重试"));

        // The items are restored before the click so the retry succeeds; the state text reads
        // loading right after the click, before the reply.
        plan(201).add("my_task_items", items);
        failed.findViewById(R.id.empty_state).performClick();
        assertEquals("加载中…", stateText(failed));
        waitUntil(() -> texts(failed).contains("消防知识"));
        assertEquals("", stateText(failed));
    }

    @Test
    public void pullToRefreshAndReturningReload() throws Exception {
        ActivityController<TaskDetailActivity> controller = openLoaded("201");
        TaskDetailActivity activity = controller.get();

        // Raising task 11's count from 12 to 13 gives the refresh a visible change to wait for.
        plan(201).getAsJsonArray("my_task_items").get(0).getAsJsonObject().addProperty("finish_count", 13);
        ListView list = activity.findViewById(R.id.listview);
        long t = SystemClock.uptimeMillis();
        // A down at y 100, moves to 300 and 600, and an up within 150 ms form a 500-pixel downward
        // drag on the list. The refreshing text must show at once and be gone once the count shows
        // 13.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(texts(activity).contains("正在刷新…"));
        waitUntil(() -> texts(activity).contains("13人完成"));
        assertFalse(texts(activity).contains("正在刷新…"));

        plan(201).getAsJsonArray("my_task_items").get(0).getAsJsonObject().addProperty("finish_count", 14);
        // Stopping, restarting and resuming the activity must reload the plan on return, shown
        // when the count moves to 14.
        controller.pause().stop().restart().resume();
        waitUntil(() -> texts(activity).contains("14人完成"));
    }

    @Test
    public void tappingRowsOpensTheirScreens() throws Exception {
        TaskDetailActivity activity = openLoaded("201").get();

        tapItem(activity, "消防知识");
        // Each tap's intent is taken off the queue here, so a later null from
        // getNextStartedActivity means that tap opened nothing.
        Intent course = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), course.getComponent().getClassName());
        // Course extras are longs, while exam and solution extras are strings; all of them carry
        // plan id 201 and the tapped task's id.
        assertEquals(201L, course.getLongExtra(CourseDetailActivity.PLAN_ID, 0));
        assertEquals(11L, course.getLongExtra(CourseDetailActivity.TASK_ID, 0));

        tapItem(activity, "安全考试");
        Intent exam = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExamDetailActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals("12", exam.getStringExtra(ExamDetailActivity.EXAM_ID));
        assertEquals("安全考试", exam.getStringExtra(ExamDetailActivity.EXAM_NAME));
        assertEquals(201L, exam.getLongExtra(ExamDetailActivity.PLAN_ID, 0));
        assertEquals("安全培训计划", exam.getStringExtra(ExamDetailActivity.PLAN_NAME));

        // the survey inside its window opens
        tapItem(activity, "安全调研");
        Intent survey = shadowOf(activity).getNextStartedActivity();
        assertEquals(Survey2WebActivity.class.getName(), survey.getComponent().getClassName());
        // The expected URL is built from task id 13 by Survey2WebActivity.getUrl.
        assertEquals(Survey2WebActivity.getUrl("13"), survey.getStringExtra("url"));
        assertEquals("201", survey.getStringExtra(Survey2WebActivity.PLAN_ID));

        tapItem(activity, "安全系列课");
        Intent solution = shadowOf(activity).getNextStartedActivity();
        assertEquals(SolutionCourseDetailActivity.class.getName(), solution.getComponent().getClassName());
        assertEquals("201", solution.getStringExtra(SolutionCourseDetailActivity.PLAN_ID));
        assertEquals("14", solution.getStringExtra(SolutionCourseDetailActivity.TASK_ID));

        // a locked row opens nothing
        tapItem(activity, "进阶系列课");
        // No earlier tap in this test showed a dialog, so a null latest dialog proves the locked
        // row showed none either.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        // the survey before its window: a notice, nothing opens
        plan(201).addProperty("valid_time_start", "2098-01-01 00:00:00");
        // A new screen is opened after the edit, so its survey row gets a window that starts in
        // 2098 and has not begun yet.
        TaskDetailActivity early = openLoaded("201").get();
        tapItem(early, "安全调研");
        assertEquals("任务尚未开始！", dialogMessage());
        assertNull(shadowOf(early).getNextStartedActivity());

        // the survey after its window: the expiry notice; confirming records it for the survey, nothing opens
        plan(201).addProperty("valid_time_start", "2020-01-01 00:00:00");
        // With both start and end in the past, the survey is now after its window.
        plan(201).addProperty("valid_time_end", "2021-01-01 00:00:00");
        TaskDetailActivity late = openLoaded("201").get();
        tapItem(late, "安全调研");
        assertEquals("任务已过期！", dialogMessage());
        // For the survey, the expire_confirms entry is awaited only after the positive button is
        // pressed; it carries "survey" and task 13.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitUntil(() -> server.store().getAsJsonObject("training").has("expire_confirms"));
        JsonObject confirm = server.store().getAsJsonObject("training").getAsJsonArray("expire_confirms").get(0).getAsJsonObject();
        assertEquals("survey", confirm.get("from").getAsString());
        assertEquals(13, confirm.get("task_id").getAsLong());
        assertNull(shadowOf(late).getNextStartedActivity());
    }

    @Test
    public void expiredRowAsksConfirmsAndIsMarkedFinished() throws Exception {
        TaskDetailActivity activity = openLoaded("201").get();
        // Before any confirmation, the invalid course row hides its status icon.
        assertFalse(row(activity, "旧制度").findViewById(R.id.iv_study_status).isShown());

        tapItem(activity, "旧制度");
        assertEquals("任务已过期！", dialogMessage());
        // Here the entry is awaited before any button is pressed, so for a course row the tap
        // alone records the expiry, with the plan id included.
        waitUntil(() -> server.store().getAsJsonObject("training").has("expire_confirms"));
        JsonObject confirm = server.store().getAsJsonObject("training").getAsJsonArray("expire_confirms").get(0).getAsJsonObject();
        assertEquals("course", confirm.get("from").getAsString());
        assertEquals(16, confirm.get("task_id").getAsLong());
        assertEquals(201, confirm.get("plan_id").getAsLong());
        // Once the confirm reply is in, the same row shows its status icon.
        waitUntil(() -> row(activity, "旧制度").findViewById(R.id.iv_study_status).isShown());

        // For a course, the positive button on the expiry notice opens CourseDetailActivity,
        // whereas for the survey it opened nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(CourseDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // confirmed once: the next tap opens the course straight away
        ShadowDialog.reset();
        // ShadowDialog.reset clears the last dialog, so the null check below covers only this
        // second tap.
        tapItem(activity, "旧制度");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(16L, shadowOf(activity).getNextStartedActivity().getLongExtra(CourseDetailActivity.TASK_ID, 0));
    }

    @Test
    public void expiryConfirmedForATaskNotListedLeavesTheList() throws Exception {
        TaskDetailActivity activity = openLoaded("201").get();
        // Task 17 is added to the store after the screen has loaded, and then an expiry confirm
        // for it is sent straight through the enroll manager. Waiting for that reply's tag, then
        // finding the old rows but not the new task, shows the screen did not reload its list for
        // it.
        plan(201).getAsJsonArray("my_task_items").add(JsonParser.parseString("{\"task_id\": 17, \"task_type\": \"course\", \"task_name\": \"新课\"}"));
        ((EnrollManager) ElnApplication.getInstance().getAppRuntime().getManager(3)).expireConfirm(201, 0L, "course", 17);
        waitUntil(() -> replies.contains("plans/expire_confirm"));
        assertTrue(texts(activity).contains("消防知识"));
        assertFalse(texts(activity).contains("新课"));
    }

    @Test
    public void qrPlanWithoutExperienceShowsZero() throws Exception {
        // Without experience the QR header falls back to 0, while gold still shows 10.
        plan(201).remove("experience");
        TaskDetailActivity.launcher(home, "201", TaskDetailActivity.TYPE_QR);
        TaskDetailActivity qr = started().get();
        waitUntil(() -> texts(qr).contains("消防知识"));
        assertTrue(texts(qr).contains("0 经验"));
        assertTrue(texts(qr).contains("10 金币"));
    }

    @Test
    public void certificateAndRankingShowWhenPlanAndConfigHaveThem() throws Exception {
        TaskDetailActivity activity = openLoaded("201").get();
        // The certificate and ranking entries come from separate replies, so the test waits for
        // both together.
        waitUntil(() -> activity.findViewById(R.id.ll_cert).isShown() && activity.findViewById(R.id.layout_task_rangking).isShown());

        activity.findViewById(R.id.iv_cert).performClick();
        Dialog certificate = ShadowDialog.getLatestDialog();
        assertTrue(certificate.isShowing());
        assertNotNull(certificate.findViewById(R.id.iv_certificate));
        // The certificate has is_validity false, and the dialog's state text is visible.
        assertTrue(certificate.findViewById(R.id.tv_certificate_state).isShown());

        activity.findViewById(R.id.layout_task_rangking).performClick();
        Intent ranking = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudyRankingMissionListActivity.class.getName(), ranking.getComponent().getClassName());
        assertEquals("安全培训计划", ranking.getStringExtra(TaskDetailActivity.MISS_NAME));
        // The ranking screen gets the plan's name and its id; the id travels under the TASK_ID
        // key.
        assertEquals("201", ranking.getStringExtra(TaskDetailActivity.TASK_ID));

        // a plan without certificate, the ranking closed: neither shows
        plan(201).remove("certificates");
        // Turning the ranking config off in the store makes the next screen hide the ranking entry
        // as well.
        server.store().getAsJsonObject("training").getAsJsonObject("ranking").getAsJsonObject("task").addProperty("open", false);
        replies.clear();
        TaskDetailActivity plain = openLoaded("201").get();
        // replies was cleared first, so only the new screen's certificate and config replies
        // count; the hidden checks then run after both answers have arrived.
        waitUntil(() -> replies.contains("plans/certificates") && replies.contains("ranking/config"));
        assertFalse(plain.findViewById(R.id.ll_cert).isShown());
        assertFalse(plain.findViewById(R.id.layout_task_rangking).isShown());

        // another plan, with a certificate, opened over it: its certificate stays on its own screen
        TaskDetailActivity other = openLoaded("101").get();
        waitUntil(() -> other.findViewById(R.id.ll_cert).isShown());
        assertFalse(plain.findViewById(R.id.ll_cert).isShown());
    }

    @Test
    public void trainingAndElectivePlansSendTheirTrackingPointOnce() throws Exception {
        // need_send 1 with a tenants list that holds 1001, plus tenantId 1001, lets tracking
        // points be sent for the current tenant.
        AppPreferences.getInstance().putGlobalString("maidianhelper_configinfo", "{\"need_send\":1,\"tenants\":\"1001\"}")
                .putGlobalString("tenantId", "1001").commit();
        ActivityController<TaskDetailActivity> training = openLoaded("201");
        // The datapoint array appears in the store once the first point has been sent.
        waitUntil(() -> server.store().has("datapoint"));
        replies.clear();
        // Pausing and resuming reloads the plan, shown by its reply tag; the count of exactly 2
        // below then proves that reload sent no second point.
        training.pause().resume();
        waitUntil(() -> replies.contains("plans/detail"));

        plan(101).addProperty("plan_type", "elective");
        openLoaded("101");
        // One point per plan: the training plan's event is its training type, and plan 101's is
        // the elective label.
        waitUntil(() -> server.store().getAsJsonArray("datapoint").size() == 2);
        JsonArray sent = server.store().getAsJsonArray("datapoint");
        assertEquals(2, sent.size());
        assertEquals("线上课", sent.get(0).getAsJsonObject().get("event").getAsString());
        assertEquals("选修", sent.get(1).getAsJsonObject().get("event").getAsString());
    }

    /** Native graphics: the image views show their drawables (and so load their images) as on a phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesLoadThroughHttpImageFetcherWithAppHeaders() throws Exception {
        // Ticket and tenant are saved before loading, so the image request can carry them as
        // headers.
        AppPreferences.getInstance().putGlobalString("ticket", "tk-9").putGlobalString("tenantId", "1001").commit();
        TaskDetailActivity activity = openLoaded("201").get();

        List<RecordedRequest> images = new ArrayList<>();
        // Each poll lays out the screen, which lets the image views request their pictures. It
        // then drains every request recorded so far with 1 ms waits and keeps only the plan
        // image's path.
        waitUntil(() -> {
            texts(activity);
            for (RecordedRequest r = server.server().takeRequest(1, TimeUnit.MILLISECONDS); r != null;
                 r = server.server().takeRequest(1, TimeUnit.MILLISECONDS)) {
                if (r.getPath().equals("/training/images/p201.png")) {
                    images.add(r);
                }
            }
            return !images.isEmpty();
        });
        RecordedRequest image = images.get(0);
        // The image request carries the app's fixed User-Agent, Referer and os headers along with
        // the ticket and tenant saved above.
        assertEquals("Common_Elearning", image.getHeader("User-Agent"));
        assertEquals("http://e.platform.example", image.getHeader("Referer"));
        assertEquals("tk-9", image.getHeader("ticket"));
        assertEquals("1001", image.getHeader("tenantId"));
        assertEquals("acme", image.getHeader("tenant_code"));
        assertEquals("android", image.getHeader("os"));
        SimpleDraweeView planImage = activity.findViewById(R.id.iv_course_image);
        // The fetched bytes must also be decoded and set on the drawee view.
        waitUntil(() -> planImage.getHierarchy().hasImage());
    }

    /** The plan image the app's server moves to another host: fetched there without the user's ticket and tenant. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesOnOtherHostsGoWithoutTicketAndKeepHttpsChecks() throws Exception {
        // The JVM-wide HTTPS defaults are captured so the end of the test can check that image
        // loading left them in place.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        MockWebServer cdn = new MockWebServer();
        // The second server answers one request with the same decoded image bytes as plan101.png;
        // it listens on loopback at a free port.
        cdn.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(Base64.getDecoder()
                .decode(server.store().getAsJsonObject("training").getAsJsonObject("images").get("plan101.png").getAsString()))));
        cdn.start(InetAddress.getByName("127.0.0.1"), 0);
        // The route answers only the moved.png path, with a 302 pointing at the second server; for
        // every other path it returns null.
        server.route((request, path, store) -> path.equals("/training/images/moved.png")
                ? new MockResponse().setResponseCode(302).setHeader("Location", cdn.url("/p201.png")) : null);
        plan(201).addProperty("plan_img_url", "moved.png");
        AppPreferences.getInstance().putGlobalString("ticket", "tk-9").putGlobalString("tenantId", "1001").commit();
        TaskDetailActivity activity = openLoaded("201").get();
        SimpleDraweeView planImage = activity.findViewById(R.id.iv_course_image);
        // texts is called for its layout pass, and its result is never null, so only hasImage
        // decides the wait.
        waitUntil(() -> texts(activity) != null && planImage.getHierarchy().hasImage());

        // takeRequest blocks until the second server has a request; the redirected fetch must lack
        // ticket and tenantId but keep the User-Agent.
        RecordedRequest image = cdn.takeRequest();
        assertEquals("/p201.png", image.getPath());
        assertNull(image.getHeader("ticket"));
        assertNull(image.getHeader("tenantId"));
        assertEquals("Common_Elearning", image.getHeader("User-Agent"));
        // assertSame checks that the very same global verifier and factory are still installed.
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        cdn.shutdown();
    }
}
