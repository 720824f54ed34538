/*
 * Drives DataTransferManager downloads end to end against the content routes of a StandInServer.
 * It checks both what each DownloadCallback is told and what lands on disk. A download writes to
 * its target path plus .tmp, and the target file appears only on success. stopTask either keeps
 * that part, so a later call resumes with a Range header, or deletes it. Callbacks arrive from
 * pool threads and the main looper, so recorders are polled through waitFor.
 */
package com.nd.smartcan.datatransfer;

import android.app.Application;
import android.util.Log;

import com.jalvidor.standin.StandInServer;
import com.nd.smartcan.download.callback.DownloadCallback;
import com.nd.smartcan.download.exception.HttpStatusException;
import com.nd.smartcan.frame.downservice.CommonDownServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.RecordedRequest;

import static com.nd.smartcan.datatransfer.TransferTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataTransferManagerTest {

    private StandInServer server;
    private Application app;

    /** What the caller is told, in order: "start", "progress:<pos>/<total>", "success:<result>", "failure:<error>". */
    static class Recorder implements DownloadCallback {
        /**
         * Copy-on-write lets the test thread read the list while download threads append to it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * volatile because onFailure sets it on a download thread.
         */
        volatile Exception error;

        @Override
        public void onStart(String key, String destPath, boolean isDownFile) {
            events.add("start");
        }

        @Override
        public void onProgress(String key, String destPath, boolean isDownFile, long downPos, long totalSize) {
            events.add("progress:" + downPos + "/" + totalSize);
        }

        @Override
        public void onFailure(String key, String destPath, boolean isDownFile, Exception cause) {
            error = cause;
            events.add("failure:" + cause.getClass().getSimpleName());
        }

        @Override
        public void onSuccess(String key, String destPath, boolean isDownFile, Object object) {
            events.add("success:" + object);
        }

        /**
         * True once the last event is a success or a failure, which ends one download's events.
         */
        boolean ended() {
            return !events.isEmpty() && (events.get(events.size() - 1).startsWith("success") || events.get(events.size() - 1).startsWith("failure"));
        }

        /**
         * Scans back to the newest progress event and parses the number between the 9-character
         * "progress:" prefix and the slash. For progress:4096/24000 it returns 4096; with no
         * progress yet it returns 0.
         */
        long lastPos() {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).startsWith("progress:")) {
                    return Long.parseLong(events.get(i).substring(9, events.get(i).indexOf('/')));
                }
            }
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        app = RuntimeEnvironment.getApplication();
        // Each test initialises once here, so the extra call in the log test is the second init.
        CommonDownServiceHelper.initDownService(app);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void aSecondInitIsWarnedAboutInTheLog() {
        // The log is cleared first so only the second init's output is counted.
        ShadowLog.clear();
        CommonDownServiceHelper.initDownService(app);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DataTransfer");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertTrue(logs.get(0).msg.startsWith("Try to initialize DataTransferManager"));
    }

    @Test
    public void queuedDownloadReportsProgressAndLandsAtItsPath_missingFileReachesOnFailure() throws Exception {
        UUID dentry = addFile(server, "elearning", 5000, 0);
        File target = new File(app.getFilesDir(), "lessons/one.txt");
        Recorder recorder = new Recorder();
        DataTransferManager.getInstance().downloadFile(url(server, dentry, "elearning"), target.getPath(), recorder, null);
        waitFor(recorder::ended);

        assertEquals("start", recorder.events.get(0));
        // The last progress event, just before success, reports all 5000 of 5000 bytes.
        assertEquals("progress:5000/5000", recorder.events.get(recorder.events.size() - 2));
        assertEquals("success:" + target.getAbsolutePath(), recorder.events.get(recorder.events.size() - 1));
        assertEquals(content(server, dentry), read(target));
        // The .tmp part is removed once the download completes.
        assertFalse(new File(target.getPath() + ".tmp").exists());

        File missing = new File(app.getFilesDir(), "lessons/missing.txt");
        Recorder failed = new Recorder();
        // The server does not know this random dentry. The download fails with an
        // HttpStatusException right after start, sends no progress and leaves no file.
        DataTransferManager.getInstance().downloadFile(url(server, UUID.randomUUID(), "elearning"), missing.getPath(), failed, null);
        waitFor(failed::ended);
        assertEquals(List.of("start", "failure:HttpStatusException"), failed.events);
        assertTrue(failed.error instanceof HttpStatusException);
        assertFalse(missing.exists());
    }

    @Test
    public void pausedDownloadResumesWithRangeWhereItStopped_stoppedOneDropsItsPart() throws Exception {
        // 24000 bytes at 12000 bytes a second take about two seconds, which is long enough to stop
        // the download partway.
        UUID dentry = addFile(server, "elearning", 24000, 12000);
        String url = url(server, dentry, "elearning");
        File target = new File(app.getFilesDir(), "lessons/big.txt");
        File part = new File(target.getPath() + ".tmp");
        Recorder first = new Recorder();
        String taskId = DataTransferManager.getInstance().downloadFile(url, target.getPath(), first, null);
        waitFor(() -> first.lastPos() > 4000);

        Recorder twice = new Recorder();
        // Asking again for the same URL and target while the first download runs fails at once
        // with a TransferException and sends no start event.
        DataTransferManager.getInstance().downloadFile(url, target.getPath(), twice, null);
        assertEquals(List.of("failure:TransferException"), twice.events);

        // false keeps the part. The paused task ends with success:null, there is no target file,
        // and the .tmp holds between 4000 and 24000 bytes.
        DataTransferManager.getInstance().stopTask(taskId, false);
        waitFor(first::ended);
        assertEquals("success:null", first.events.get(first.events.size() - 1));
        assertFalse(target.exists());
        long kept = part.length();
        assertTrue(kept > 4000 && kept < 24000);
        // Drains the requests made so far, so the next requests call sees only the resume's.
        requests(server);

        Recorder resumed = new Recorder();
        DataTransferManager.getInstance().downloadFile(url, target.getPath(), resumed, null);
        waitFor(resumed::ended);
        assertEquals("success:" + target.getAbsolutePath(), resumed.events.get(resumed.events.size() - 1));
        assertEquals(content(server, dentry), read(target));
        String firstStep = resumed.events.get(1);
        long from = Long.parseLong(firstStep.substring(9, firstStep.indexOf('/')));
        // The resume's first progress lies past the kept length by at most 1024, so counting went
        // on from the kept bytes rather than from zero.
        assertTrue(firstStep.endsWith("/24000") && from > kept && from <= kept + 1024);
        List<RecordedRequest> sent = requests(server);
        // Of the two requests the resume made, only the second carries a Range, and it starts at
        // the kept length.
        assertNull(sent.get(0).getHeader("Range"));
        assertEquals("bytes=" + kept + "-", sent.get(1).getHeader("Range"));

        Recorder stopped = new Recorder();
        String stopId = DataTransferManager.getInstance().downloadFile(url, new File(app.getFilesDir(), "lessons/stop.txt").getPath(), stopped, null);
        waitFor(() -> stopped.lastPos() > 2000);
        // true deletes the part, so neither the .tmp file nor the target remains.
        DataTransferManager.getInstance().stopTask(stopId, true);
        waitFor(stopped::ended);
        assertFalse(new File(app.getFilesDir(), "lessons/stop.txt.tmp").exists());
        assertFalse(new File(app.getFilesDir(), "lessons/stop.txt").exists());
    }

    @Test
    public void pausedReDownloadKeepsTheOldFile_resumingFromAServerWithoutRangesWritesTheFileOnce() throws Exception {
        UUID dentry = addFile(server, "elearning", 24000, 12000);
        // The server now ignores Range, so a resume receives the whole file from byte 0.
        ignoreRanges(server, dentry);
        String url = url(server, dentry, "elearning");
        File target = new File(app.getFilesDir(), "lessons/again.txt");
        Recorder first = new Recorder();
        DataTransferManager.getInstance().downloadFile(url, target.getPath(), first, null);
        waitFor(first::ended);

        Recorder again = new Recorder();
        // A second download to a target that already exists, paused partway, leaves the old
        // complete file as it was.
        String taskId = DataTransferManager.getInstance().downloadFile(url, target.getPath(), again, null);
        waitFor(() -> again.lastPos() > 4000);
        DataTransferManager.getInstance().stopTask(taskId, false);
        waitFor(again::ended);
        assertEquals(content(server, dentry), read(target));

        Recorder resumed = new Recorder();
        // Resuming from a server that sends the whole file must not append it to the kept part;
        // the content must match exactly once.
        DataTransferManager.getInstance().downloadFile(url, target.getPath(), resumed, null);
        waitFor(resumed::ended);
        assertEquals("success:" + target.getAbsolutePath(), resumed.events.get(resumed.events.size() - 1));
        assertEquals(content(server, dentry), read(target));
    }
}
