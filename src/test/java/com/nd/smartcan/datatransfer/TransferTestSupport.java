/*
 * Helpers shared by the download tests. They start the content server with the global base URL
 * pointed at it, add files to its JSON store, read results back and wait on conditions. The
 * server's store is one shared JsonObject, so every helper that touches it synchronizes on it.
 */
package com.nd.smartcan.datatransfer;

import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.jalvidor.base.AppTestSupport;
import com.jalvidor.standin.ContentRoutes;
import com.jalvidor.standin.StandInServer;
import com.nd.smartcan.frame.dao.GlobalParams;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download tests' phone: the content stand-in with ContentDownBaseUrl pointed at it, mounted storage, and a
 * DataTransferManager as a new process would have it (made again on first use).
 */
public class TransferTestSupport {

    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer(StandInServer.load(null)).route(new ContentRoutes()).start();
        // Download URLs are built from ${ContentDownBaseUrl}, so it is set to this server's v0.1
        // path before any download.
        GlobalParams.putParam("ContentDownBaseUrl", server.url() + "v0.1/");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the static instance keeps one test's manager state from carrying into the next
        // test.
        AppTestSupport.resetStatic(DataTransferManager.class, "instance", null);
        return server;
    }

    /** Puts a file of the given size (bytes/second when rate > 0) into the store; returns its dentry id. */
    public static UUID addFile(StandInServer server, String serviceName, int size, int rate) {
        UUID dentryId = UUID.randomUUID();
        StringBuilder text = new StringBuilder();
        // Appends numbered lines until there are at least size characters, then cuts to exactly
        // size. Each number is the length so far, so the text differs along the file and a shifted
        // offset shows up in a compare. For size 20 the text is "chapter 0\n" followed by "chapter
        // 10\n", cut to 20 characters.
        while (text.length() < size) {
            text.append("chapter ").append(text.length()).append('\n');
        }
        JsonObject file = new JsonObject();
        file.addProperty("dentryId", dentryId.toString());
        file.addProperty("serviceName", serviceName);
        file.addProperty("content", text.substring(0, size));
        // A rate of 0 or less stores no rate property.
        if (rate > 0) {
            file.addProperty("rate", rate);
        }
        synchronized (server.store()) {
            server.store().getAsJsonObject("content").getAsJsonArray("files").add(file);
        }
        return dentryId;
    }

    /** The stand-in then sends the whole file even when a Range is asked for, like a server without range support. */
    public static void ignoreRanges(StandInServer server, UUID dentryId) {
        synchronized (server.store()) {
            for (com.google.gson.JsonElement e : server.store().getAsJsonObject("content").getAsJsonArray("files")) {
                if (e.getAsJsonObject().get("dentryId").getAsString().equals(dentryId.toString())) {
                    // Every entry with the id is marked; an unknown id changes nothing.
                    e.getAsJsonObject().addProperty("ranges", false);
                }
            }
        }
    }

    public static String content(StandInServer server, UUID dentryId) {
        synchronized (server.store()) {
            for (com.google.gson.JsonElement e : server.store().getAsJsonObject("content").getAsJsonArray("files")) {
                if (e.getAsJsonObject().get("dentryId").getAsString().equals(dentryId.toString())) {
                    return e.getAsJsonObject().get("content").getAsString();
                }
            }
        }
        // Returns null when no file has the id.
        return null;
    }

    /** The stand-in's direct-download URL of a dentry. */
    public static String url(StandInServer server, UUID dentryId, String serviceName) {
        return server.url() + "v0.1/download/actions/direct?dentryId=" + dentryId + "&serviceName=" + serviceName;
    }

    public static String read(File file) throws Exception {
        // Results are compared with content() as UTF-8 text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The requests the server has received since the last call. */
    public static List<RecordedRequest> requests(StandInServer server) throws Exception {
        List<RecordedRequest> list = new ArrayList<>();
        RecordedRequest r;
        // Each poll waits up to 10 ms, so the loop stops at the first 10 ms gap with no request. A
        // request still in flight then is left for the next call.
        while ((r = server.server().takeRequest(10, TimeUnit.MILLISECONDS)) != null) {
            list.add(r);
        }
        return list;
    }

    /** Runs the main looper until the condition holds (downloads run on pool threads), at most 15 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 750 rounds with a 20 ms sleep each make up the time bound. Idling the main looper each
        // round lets callbacks posted to it run.
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // One last check after the rounds, so a condition that became true during the final sleep
        // still passes.
        assertTrue("timed out", condition.call());
    }
}
