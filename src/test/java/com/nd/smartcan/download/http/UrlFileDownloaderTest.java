package com.nd.smartcan.download.http;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jalvidor.standin.StandInServer;
import com.nd.smartcan.api.exception.StorageException;
import com.nd.smartcan.datatransfer.DataTransferManager;
import com.nd.smartcan.datatransfer.TransferOptions;
import com.nd.smartcan.download.callback.DownloadCallback;
import com.nd.smartcan.frame.downservice.CommonDownServiceHelper;
import com.nd.smartcan.frame.orm.OrmHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import static com.nd.smartcan.datatransfer.TransferTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UrlFileDownloaderTest {

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server and adds its files with addFile; tearDown shuts the
        // server down again.
        server = startServer();
        app = RuntimeEnvironment.getApplication();
        CommonDownServiceHelper.initDownService(app);
        OrmHandler.getDefaultHelper(); // the start opens it on a background thread
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** priority (the task's state), downloadedSize, totalSize, userId (the file's MD5) of the task's row. */
    private String row(String taskId) {
        SQLiteDatabase db = OrmHandler.getDefaultHelper().getReadableDatabase();
        // The table may not exist yet while the first task is being recorded. Returning "" here
        // instead of letting rawQuery fail lets waitFor keep polling until it appears.
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'TaskTable'") == 0) {
            return "";
        }
        // Only rows with taskType 2 are read, and a missing row also gives "". A finished row
        // reads like "2,40000,40000," followed by the hex MD5.
        try (Cursor c = db.rawQuery(
                "select priority, downloadedSize, totalSize, userId from TaskTable where taskId = ? and taskType = 2", new String[]{taskId})) {
            return c.moveToFirst() ? c.getInt(0) + "," + c.getLong(1) + "," + c.getLong(2) + "," + c.getString(3) : "";
        }
    }

    @Test
    public void processorRecordsTheTaskAndUpdatesItsStateAndProgressUntilDone() throws Exception {
        UUID dentry = addFile(server, "elearning", 40000, 10000);
        String url = "${ContentDownBaseUrl}download/actions/direct?dentryId=" + dentry + "&serviceName=elearning";
        File target = new File(app.getFilesDir(), "cs/lesson.txt");
        TransferOptions options = new TransferOptions.Builder()
                .setProcessor(new UrlFileDownloader("elearning", url, "lessons"))
                .setDownloader(new FailoverUrlDownloader())
                .build();
        AtomicReference<Object> result = new AtomicReference<>();
        String taskId = DataTransferManager.getInstance().downloadFile(url, target.getPath(), callback(result, new AtomicLong()), options);

        // Waits for the state column to read 4. The assertions below show that at that point a
        // size strictly between 0 and the 40000-byte total is already stored, so the row is
        // written while the transfer is still running.
        waitFor(() -> row(taskId).startsWith("4,"));
        String[] running = row(taskId).split(",");
        long saved = Long.parseLong(running[1]);
        assertTrue(saved > 0 && saved < 40000);
        assertEquals("40000", running[2]);

        // The callback, not the row, decides completion: result holds the File on success or the
        // Exception on failure. The File comparison fails the test if a failure was reported.
        waitFor(() -> result.get() != null);
        assertEquals(target.getAbsoluteFile(), result.get());
        assertEquals(content(server, dentry), read(target));
        // Formats the digest as 32 lowercase hex digits. Signum 1 keeps the BigInteger
        // non-negative, and %032x restores leading zeros that a plain conversion would drop; this
        // is the form the row's userId must match.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(target.toPath()))));
        String[] done = row(taskId).split(",");
        assertEquals("2", done[0]);
        // The final size only has to be no smaller than the mid-transfer reading, and the total
        // column is not read again.
        assertTrue(Long.parseLong(done[1]) >= saved);
        assertEquals(md5, done[3]);
    }

    @Test
    public void pausedReDownloadKeepsTheOldFile_resumingFromAServerWithoutRangesWritesTheFileOnce() throws Exception {
        UUID dentry = addFile(server, "elearning", 24000, 12000);
        ignoreRanges(server, dentry);
        String url = "${ContentDownBaseUrl}download/actions/direct?dentryId=" + dentry + "&serviceName=elearning";
        File target = new File(app.getFilesDir(), "cs/again.txt");
        // done, then again but paused on the way, then resumed
        for (int i = 0; i < 3; i++) {
            // Fresh holders on each pass, so the wait below cannot be satisfied by the previous
            // run's result or position.
            AtomicReference<Object> result = new AtomicReference<>();
            AtomicLong pos = new AtomicLong();
            TransferOptions options = new TransferOptions.Builder()
                    .setProcessor(new UrlFileDownloader("elearning", url, "lessons"))
                    .setDownloader(new FailoverUrlDownloader())
                    .build();
            String taskId = DataTransferManager.getInstance().downloadFile(url, target.getPath(), callback(result, pos), options);
            // Only the second pass is interrupted. It waits until more than 4000 bytes were
            // reported, then stops the task, and the assertion below requires that to end in a
            // StorageException through onFailure.
            if (i == 1) {
                waitFor(() -> pos.get() > 4000);
                DataTransferManager.getInstance().stopTask(taskId, false);
            }
            waitFor(() -> result.get() != null);
            assertEquals(i == 1 ? StorageException.class : File.class, result.get().getClass());
            // Checked on every pass. After the pause, the file left by the first run must still be
            // whole. After the resume, it must hold the content once, not kept bytes plus a second
            // copy.
            assertEquals(content(server, dentry), read(target));
        }
    }

    /** Keeps the download's position and its result: the file, or the failure. */
    private static DownloadCallback callback(AtomicReference<Object> result, AtomicLong pos) {
        return new DownloadCallback() {
            @Override
            public void onStart(String key, String destPath, boolean isDownFile) {
            }

            @Override
            public void onProgress(String key, String destPath, boolean isDownFile, long downPos, long totalSize) {
                // Stores only the latest position, which the pause step polls; onStart is ignored.
                pos.set(downPos);
            }

            @Override
            public void onFailure(String key, String destPath, boolean isDownFile, Exception cause) {
                // Failure and success write to the same reference, so a test tells them apart by
                // the value's class.
                result.set(cause);
            }

            @Override
            public void onSuccess(String key, String destPath, boolean isDownFile, Object object) {
                result.set(object);
            }
        };
    }
}
