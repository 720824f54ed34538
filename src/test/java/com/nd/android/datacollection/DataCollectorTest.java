/*
 * Checks how DataCollector routes recorded events to savers. Events whose key has its own saver go
 * there, and the rest go to the default saver in batches of sixty. A flush with no saver neither
 * hangs nor drops what was recorded. The handler field is reset to null before each test so the
 * collector starts over. tearDown removes both the default and the keyed saver so they cannot
 * receive events from later tests.
 */
package com.nd.android.datacollection;

import android.app.Application;
import android.os.Handler;

import com.jalvidor.base.AppTestSupport;
import com.nd.android.datacollection.event.CollectedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.nd.smartcan.datatransfer.TransferTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataCollectorTest {

    /** The keys of each batch the saver was handed. */
    private final List<List<String>> batches = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStatic(DataCollector.class, "mHandler", null);
        // the saver: nothing in the program implements EventSaver, so the test plays the library caller's
        DataCollector.setEventSaver(events -> {
            List<String> keys = new ArrayList<>();
            for (CollectedEvent e : events) {
                keys.add(e.getKey());
            }
            batches.add(keys);
        });
    }

    @After
    public void tearDown() {
        DataCollector.setEventSaver(null);
        DataCollector.setEventSaver("download-7", null);
    }

    @Test
    public void recordedEventsReachTheSaverOfTheirKeyOrTheDefaultInBatchesOfSixty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> keyed = new CopyOnWriteArrayList<>();
        DataCollector.setEventSaver("download-7", events -> events.forEach(e -> keyed.add(e.getKey())));
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 130; i++) {
            sent.add("download-" + i);
            EventUtil.record(app, "download-" + i, "BaseFileDownLoader", Map.of("file", "lesson-" + i));
        }
        waitFor(() -> batches.size() == 2);
        // 130 events make two full batches of 60 and a remainder of 10. The sleep gives time for a
        // third batch to appear if the remainder were flushed early, and the exact equality below
        // would then fail.
        Thread.sleep(200);
        List<String> first = new ArrayList<>(sent.subList(0, 60));
        // download-7 goes to its keyed saver, so the first default batch holds 59 keys and the
        // second holds events 60 to 119 in order.
        first.remove("download-7");
        assertEquals(List.of(first, sent.subList(60, 120)), batches);
        assertEquals(List.of("download-7"), keyed);
    }

    @Test
    public void aFlushWithNoSaverEndsAndKeepsTheEventsForTheSaverSetLater() throws Exception {
        DataCollector.setEventSaver(null);
        // Clears the keyed savers too, so no saver of any kind exists for the event.
        DataCollectionHandler.mEventSaveMap.clear();
        EventUtil.record(RuntimeEnvironment.getApplication(), "download-1", "BaseFileDownLoader", Map.of("file", "lesson-1"));
        Field holder = DataCollector.class.getDeclaredField("mHandler");
        holder.setAccessible(true);
        Handler handler = (Handler) holder.get(null);
        // The handler's looper handles messages in order, so the posted countDown runs only after
        // message 12300 has been handled. A hang there fails the await after five seconds.
        handler.sendEmptyMessage(12300);
        CountDownLatch next = new CountDownLatch(1);
        handler.post(next::countDown);
        assertTrue("the flush never ended", next.await(5, TimeUnit.SECONDS));
        // A saver set afterwards still gets the event recorded before it, in a batch whose first
        // key is download-1.
        DataCollector.setEventSaver(events -> batches.add(List.of(events.getFirst().getKey())));
        handler.sendEmptyMessage(12300);
        waitFor(() -> batches.size() == 1);
        assertEquals(List.of(List.of("download-1")), batches);
    }
}
