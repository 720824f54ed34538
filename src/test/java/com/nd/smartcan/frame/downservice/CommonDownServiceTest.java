/*
 * Drives CommonDownService the way an app would: each order is an Intent whose key_down_order_code
 * extra selects create, pause or stop, delivered with startCommand. The service reports by
 * broadcasting to an action equal to the task id. watch() registers for that action before the
 * order is sent, so the first status is caught. create() and order() send the orders, last() and
 * downloaded() read the recorded statuses that tests poll with waitFor, and network() swaps the
 * shadowed active network and announces the change so tasks pause or go on.
 */
package com.nd.smartcan.frame.downservice;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvidor.standin.StandInServer;
import com.nd.smartcan.frame.downservice.DownloadStatuses.DownloadState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.RecordedRequest;

import static com.nd.smartcan.datatransfer.TransferTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonDownServiceTest {

    private StandInServer server;
    private Application app;
    /**
     * Created in setUp and destroyed in tearDown, so tasks do not carry over between tests.
     */
    private ServiceController<CommonDownService> service;
    /** The statuses broadcast under each task id, in order; progress broadcasts as "DOWNLOADING:<pos>". */
    private final Map<String, List<String>> seen = new ConcurrentHashMap<>();
    /**
     * Incremented before every command, so each command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CommonDownService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        server.shutdown();
    }

    /** A task the app watches: its broadcasts are recorded under its id. */
    private String watch(String url, File file) {
        // The id must match the action the service broadcasts to. For a URL U and file /x/a.txt it
        // is "U||/x/a.txt"; if the forms differ, the receiver never fires.
        String taskId = url + "||" + file.getPath();
        // CopyOnWriteArrayList, so reading a list while broadcasts append to it cannot throw
        // ConcurrentModificationException.
        seen.put(taskId, new CopyOnWriteArrayList<>());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Object status = intent.getSerializableExtra("broadcast_download_status");
                // DOWNLOADING entries carry the progress extra, which is 0 if absent. Every other
                // status is kept as its String.valueOf, so a missing status would be stored as
                // "null".
                seen.get(intent.getAction()).add(status == DownloadState.DOWNLOADING
                        ? "DOWNLOADING:" + intent.getLongExtra("broadcast_long_progress", 0) : String.valueOf(status));
            }
        }, new IntentFilter(taskId), Context.RECEIVER_NOT_EXPORTED);
        return taskId;
    }

    /**
     * Sends the URL, path and the off-Wi-Fi flag without a task id. A later create code sent
     * through order() with a task id resumes a paused task, as the first test shows.
     */
    private void create(String url, File file, boolean downInNotWifi) {
        service.withIntent(new Intent().putExtra("key_down_order_code", "value_order_code_status_create")
                .putExtra("key_remote_down_url", url).putExtra("key_remote_down_file_path", file.getPath())
                .putExtra("key_is_down_in_not_wifi", downInNotWifi)).startCommand(0, ++startId);
    }

    private void order(String code, String taskId) {
        service.withIntent(new Intent().putExtra("key_down_order_code", code).putExtra("key_down_order_task_id", taskId))
                .startCommand(0, ++startId);
    }

    private String last(String taskId) {
        List<String> list = seen.get(taskId);
        // Returns "" before any broadcast, so equals checks inside waitFor stay false instead of
        // throwing.
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    private boolean downloaded(String taskId, long over) {
        for (String s : seen.get(taskId)) {
            // 12 is the length of "DOWNLOADING:", so "DOWNLOADING:4096" parses to 4096. The result
            // is true if any recorded progress passed the threshold, not only the latest one.
            if (s.startsWith("DOWNLOADING:") && Long.parseLong(s.substring(12)) > over) {
                return true;
            }
        }
        return false;
    }

    private void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null leaves no active network; a type builds a connected NetworkInfo of that type, such
        // as TYPE_MOBILE or TYPE_WIFI.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void createPauseAndStopOrdersAreBroadcastUnderTheTaskId() throws Exception {
        UUID dentry = addFile(server, "elearning", 24000, 12000);
        String url = url(server, dentry, "elearning");
        File a = new File(app.getFilesDir(), "down/a.txt");
        File b = new File(app.getFilesDir(), "down/b.txt");
        String idA = watch(url, a);
        String idB = watch(url, b);

        create(url, a, false);
        // Waiting past 4000 bytes makes sure the pause has a partial file to keep.
        waitFor(() -> downloaded(idA, 4000));
        assertEquals("BEGIN", seen.get(idA).get(0));
        order("value_order_code_status_pause", idA);
        waitFor(() -> last(idA).equals("MANUAL_PAUSE"));
        // A paused task keeps its bytes in path + ".tmp" and has no final file yet. The bounds
        // show the partial file holds more than the first 4000 bytes but less than the whole
        // 24000.
        long kept = new File(a.getPath() + ".tmp").length();
        assertTrue(kept > 4000 && kept < 24000 && !a.exists());

        // Resuming sends the create code again, this time with the task id.
        order("value_order_code_status_create", idA);
        waitFor(() -> last(idA).equals("FINISH"));
        assertEquals(content(server, dentry), read(a));

        create(url, b, false);
        waitFor(() -> downloaded(idB, 2000));
        order("value_order_code_status_stop", idB);
        waitFor(() -> last(idB).equals("STOP"));
        // A stopped task, unlike a paused one, leaves neither the .tmp file nor the final file.
        assertFalse(new File(b.getPath() + ".tmp").exists() || b.exists());
    }

    @Test
    public void downloadsPauseWhenTheNetworkDropsAndResumeWhenItReturnsHonouringTheNotOnWifiFlag() throws Exception {
        UUID dentry = addFile(server, "elearning", 24000, 12000);
        String url = url(server, dentry, "elearning");
        File mobile = new File(app.getFilesDir(), "down/mobile.txt");
        File wifiOnly = new File(app.getFilesDir(), "down/wifi.txt");
        String idMobile = watch(url, mobile);
        String idWifi = watch(url, wifiOnly);
        create(url, mobile, true);
        create(url, wifiOnly, false);
        // Both tasks must be past 4000 bytes, so the network drop interrupts running transfers.
        waitFor(() -> downloaded(idMobile, 4000) && downloaded(idWifi, 4000));

        network(null);
        // the status broadcast, then the one of the transfer that ended
        waitFor(() -> seen.get(idMobile).stream().filter("AUTO_PAUSE"::equals).count() == 2
                && seen.get(idWifi).stream().filter("AUTO_PAUSE"::equals).count() == 2);
        // Size of the kept partial file; the Range request that resumes it is searched for below.
        long kept = new File(wifiOnly.getPath() + ".tmp").length();
        // The returned list is not used here; only the requests read after Wi-Fi returns are
        // searched.
        requests(server);

        // On mobile, only the task created with downInNotWifi true may go on. The other must stay
        // in AUTO_PAUSE and have no final file.
        network(ConnectivityManager.TYPE_MOBILE);
        waitFor(() -> last(idMobile).equals("FINISH"));
        assertEquals(content(server, dentry), read(mobile));
        assertEquals("AUTO_PAUSE", last(idWifi));
        assertFalse(wifiOnly.exists());

        network(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> last(idWifi).equals("FINISH"));
        assertEquals(content(server, dentry), read(wifiOnly));
        boolean resumed = false;
        // A request asking for bytes from the kept size onward shows the Wi-Fi-only task resumed
        // rather than starting over; for a 6000-byte .tmp file that is "bytes=6000-". The |= keeps
        // the flag true once a match is found.
        for (RecordedRequest r : requests(server)) {
            resumed |= ("bytes=" + kept + "-").equals(r.getHeader("Range"));
        }
        assertTrue(resumed);
    }

    @Test
    public void aRepeatedCreateOrderLeavesTheRunningDownloadAlone() throws Exception {
        UUID dentry = addFile(server, "elearning", 24000, 12000);
        String url = url(server, dentry, "elearning");
        File file = new File(app.getFilesDir(), "down/twice.txt");
        String id = watch(url, file);
        create(url, file, false);
        waitFor(() -> downloaded(id, 2000));
        // A second create for the same URL and path, sent while the first is past 2000 bytes. It
        // must not cause a FAIL broadcast, and the file must still end whole.
        create(url, file, false);
        waitFor(() -> last(id).equals("FINISH"));
        assertFalse(seen.get(id).contains("FAIL"));
        assertEquals(content(server, dentry), read(file));
    }

    @Test
    public void fiveDownloadsAtOnceEachWriteTheirOwnBytes() throws Exception {
        List<UUID> dentries = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // other rates, so that at any moment each file is at another place of the same text
            dentries.add(addFile(server, "elearning", 48000, 10000 + 1000 * i));
            File file = new File(app.getFilesDir(), "down/" + i + ".txt");
            ids.add(watch(url(server, dentries.get(i), "elearning"), file));
            create(url(server, dentries.get(i), "elearning"), file, false);
        }
        // All five run at once; each file is then compared with its own dentry's content, so bytes
        // written into the wrong file would show.
        waitFor(() -> ids.stream().allMatch(id -> last(id).equals("FINISH")));
        for (int i = 0; i < 5; i++) {
            assertEquals(content(server, dentries.get(i)), read(new File(app.getFilesDir(), "down/" + i + ".txt")));
        }
    }
}
