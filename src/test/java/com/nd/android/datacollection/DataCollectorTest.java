package com.nd.android.datacollection;

import android.app.Application;

import com.jalvidor.base.AppTestSupport;
import com.nd.android.datacollection.event.CollectedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.nd.smartcan.datatransfer.TransferTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataCollectorTest {

    /** The keys of each batch the saver was handed. */
    private final List<List<String>> batches = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStatic(DataCollector.class, "mAppContextHolder", null);
        // the saver: nothing in the program implements EventSaver and sEventSaver has no setter, so the test plays it
        AppTestSupport.resetStatic(DataCollectionHandler.class, "sEventSaver", (EventSaver) events -> {
            List<String> keys = new ArrayList<>();
            for (CollectedEvent e : events) {
                keys.add(e.getKey());
            }
            batches.add(keys);
        });
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetStatic(DataCollectionHandler.class, "sEventSaver", null);
    }

    @Test
    public void recordedEventsReachTheSaverInBatchesOfSixty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 130; i++) {
            sent.add("download-" + i);
            EventUtil.record(app, "download-" + i, "BaseFileDownLoader", Map.of("file", "lesson-" + i));
        }
        waitFor(() -> batches.size() == 2);
        Thread.sleep(200);
        assertEquals(List.of(sent.subList(0, 60), sent.subList(60, 120)), batches);
    }
}
