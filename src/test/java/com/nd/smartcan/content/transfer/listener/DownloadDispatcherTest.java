/*
 * Downloads one file through DataTransferManager with a DownloadDispatcher as the listener. It
 * checks that the dispatcher forwards every event to each listener in its list. Events are
 * recorded as strings, so the two listeners' histories compare by equality and the speed can be
 * parsed back. The dispatcher is also put into DownloadManager.tasks under the task id, and that
 * entry must be gone once the file is done.
 */
package com.nd.smartcan.content.transfer.listener;

import android.app.Application;

import com.jalvidor.standin.StandInServer;
import com.nd.smartcan.datatransfer.DataTransferManager;
import com.nd.smartcan.download.DownloadManager;
import com.nd.smartcan.frame.downservice.CommonDownServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.nd.smartcan.datatransfer.TransferTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadDispatcherTest {

    private StandInServer server;

    /** What one listener is told: "progress:<taskId>:<finish>/<total>@<speed>", "done:<taskId>:<file>". */
    static class Listener implements DownloadListener {
        /**
         * A copy-on-write list lets events be added on another thread while waitFor and the
         * assertions read it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onError(String taskId, Exception e) {
            events.add("error:" + taskId);
        }

        @Override
        public void onFileComplete(String taskId, File file) {
            events.add("done:" + taskId + ":" + file);
        }

        @Override
        public void onProgress(String taskId, long finish, long total, float speed) {
            // The speed is truncated to a whole number so the test can read it back with
            // Long.parseLong.
            events.add("progress:" + taskId + ":" + finish + "/" + total + "@" + (long) speed);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // The download service is initialised for the application before any download starts.
        CommonDownServiceHelper.initDownService(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void oneDownloadsEventsReachEveryListenerWithItsSpeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A 30000-byte file served at 10000 bytes a second, so the download takes about three
        // seconds and reports progress along the way.
        UUID dentry = addFile(server, "elearning", 30000, 10000);
        File target = new File(app.getFilesDir(), "dispatch/lesson.txt");
        DownloadDispatcher dispatcher = new DownloadDispatcher();
        Listener first = new Listener();
        Listener second = new Listener();
        dispatcher.listeners.add(first);
        dispatcher.listeners.add(second);

        String taskId = DataTransferManager.getInstance().downloadFile(url(server, dentry, "elearning"), target.getPath(), dispatcher, null);
        DownloadManager.tasks.put(taskId, dispatcher);
        // Waits until the first listener's latest event starts with "done:", the final event of a
        // successful download.
        waitFor(() -> first.events.size() > 0 && first.events.get(first.events.size() - 1).startsWith("done:"));

        assertEquals(first.events, second.events);
        assertEquals("done:" + taskId + ":" + target.getAbsolutePath(), first.events.get(first.events.size() - 1));
        // The event just before "done:" is the progress report covering all 30000 bytes.
        assertTrue(first.events.get(first.events.size() - 2).startsWith("progress:" + taskId + ":30000/30000@"));
        long fastest = 0;
        for (String e : first.events) {
            if (e.startsWith("progress:")) {
                fastest = Math.max(fastest, Long.parseLong(e.substring(e.indexOf('@') + 1)));
            }
        }
        // the stand-in sends 10000 bytes a second
        assertTrue("speed " + fastest, fastest >= 3000 && fastest <= 30000);
        assertFalse(DownloadManager.tasks.containsKey(taskId));
    }
}
