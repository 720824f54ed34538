/*
 * Runs commands through postCommand on a SmartCanActivity and a BaseFragment that Robolectric sets
 * up. LoadTitle returns a title or throws, and records the thread it ran on; Results collects
 * callbacks as "ok:" and "error:" strings. Sync commands are checked right after postCommand, and
 * async ones after Results.await, which idles the main looper while waiting. CountCourses covers
 * the listener form, where onRetrieve gets the listener, the params and the flag.
 */
package com.nd.smartcan.frame.view;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.nd.smartcan.frame.command.Callback;
import com.nd.smartcan.frame.command.Command;
import com.nd.smartcan.frame.command.ListenerCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /**
     * Empty hooks; only what SmartCanActivity itself does is exercised.
     */
    public static class CourseActivity extends SmartCanActivity {
        @Override
        protected void initView(Bundle savedInstanceState) {
        }

        @Override
        protected void initData(Bundle savedInstanceState) {
        }
    }

    public static class CourseFragment extends BaseFragment {
        @Override
        protected int getLayoutId() {
            // A platform layout, so the fragment needs no resources of its own.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void initViews(View parent, Bundle savedInstanceState) {
        }
    }

    /** loads a course title; no title means the load fails */
    static class LoadTitle implements Command<String> {
        final boolean async;
        final String title;
        final Executor executor;
        /**
         * Set by execute and read by the test to see which thread ran the command.
         */
        Thread ranOn;

        LoadTitle(boolean async, String title, Executor executor) {
            this.async = async;
            this.title = title;
            this.executor = executor;
        }

        @Override
        public boolean isAsync() {
            return async;
        }

        @Override
        public String execute() throws Exception {
            ranOn = Thread.currentThread();
            // A null title becomes an exception, which Results records as "error:no such course".
            if (title == null) {
                throw new IllegalStateException("no such course");
            }
            return title;
        }

        @Override
        public Executor getExecutor() {
            return executor;
        }
    }

    static class Results implements Callback<String> {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onSuccess(String s) {
            seen.add("ok:" + s);
        }

        @Override
        public void onError(Exception e) {
            seen.add("error:" + e.getMessage());
        }

        /**
         * Waits for count results, at most 100 rounds of 20 ms (about 2 seconds). Idling the main
         * looper each round runs whatever was posted to it. On timeout it returns quietly and
         * leaves the following assertion to fail.
         */
        void await(int count) throws InterruptedException {
            for (int i = 0; i < 100 && seen.size() < count; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    static class CountCourses extends ListenerCommand<List<String>> {
        @Override
        public boolean isAsync() {
            return false;
        }

        @Override
        public Void execute() {
            return null;
        }

        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void onRetrieve(List<String> listener, Map<String, Object> params, boolean flag) {
            // With params {plan=p1} and flag true, this adds "p1:true" to the listener list.
            listener.add(params.get("plan") + ":" + flag);
        }
    }

    @Test
    public void activityRunsSyncAndAsyncCommandsAndListenerCommands() throws Exception {
        CourseActivity activity = Robolectric.buildActivity(CourseActivity.class).setup().get();
        Results results = new Results();

        LoadTitle sync = new LoadTitle(false, "Java", null);
        activity.postCommand(sync, results);
        // A sync command runs on the posting thread. Its callbacks arrive before postCommand
        // returns, since the results are checked without waiting.
        assertSame(Thread.currentThread(), sync.ranOn);
        activity.postCommand(new LoadTitle(false, null, null), results);
        assertEquals(Arrays.asList("ok:Java", "error:no such course"), results.seen);

        Executor own = Executors.newSingleThreadExecutor(r -> new Thread(r, "course-loader"));
        LoadTitle async = new LoadTitle(true, "Kotlin", own);
        activity.postCommand(async, results);
        // The first two entries come from the sync calls, so the async result is the third.
        results.await(3);
        assertEquals("ok:Kotlin", results.seen.get(2));
        // With its own executor, the command runs on that executor's named thread.
        assertEquals("course-loader", async.ranOn.getName());

        // With a null executor, an async command still runs and reports its failure.
        activity.postCommand(new LoadTitle(true, null, null), results);
        results.await(4);
        assertEquals("error:no such course", results.seen.get(3));

        List<String> listener = new ArrayList<>();
        activity.postCommand(new CountCourses(), listener, Collections.<String, Object>singletonMap("plan", "p1"), true);
        // Checked at once, so the listener command ran before postCommand returned.
        assertEquals(Collections.singletonList("p1:true"), listener);
    }

    @Test
    public void fragmentRunsAsyncCommands() throws Exception {
        CourseActivity activity = Robolectric.buildActivity(CourseActivity.class).setup().get();
        CourseFragment fragment = new CourseFragment();
        // commitNow attaches the fragment synchronously, so it can post commands right away.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "course").commitNow();
        Results results = new Results();

        fragment.postCommand(new LoadTitle(true, "Java", null), results);
        results.await(1);
        assertEquals(Collections.singletonList("ok:Java"), results.seen);
    }
}
