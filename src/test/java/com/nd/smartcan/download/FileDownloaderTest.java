/*
 * Tests FileDownloader and UrlFileDownloader against the content routes. It covers dentry
 * downloads in plain, session and token modes, and failover across the hosts listed in ApiConfig's
 * DownloadInfo. It also covers a leftover part when the server ignores ranges, and failure reports
 * written to the exception database. setUp clears the download hosts, the DatabaseHelper instance
 * and the pending reports so each test starts with none. readReports reads table_report_exception
 * directly and deserialises each row's extras blob into a map.
 */
package com.nd.smartcan.download;

import android.app.Application;
import android.database.Cursor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.jalvidor.base.AppTestSupport;
import com.jalvidor.standin.StandInServer;
import com.nd.android.exception.DatabaseHelper;
import com.nd.android.exception.ExceptionReporterUtils;
import com.nd.smartcan.api.ApiConfig;
import com.nd.smartcan.api.request.TokenInfo;
import com.nd.smartcan.api.request.UploadService;
import com.nd.smartcan.api.response.DownloadInfo;
import com.nd.smartcan.download.exception.HttpStatusException;
import com.nd.smartcan.download.http.TokenFailoverRequest;
import com.nd.smartcan.download.http.UrlFileDownloader;
import com.nd.smartcan.frame.dao.GlobalParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.nd.smartcan.datatransfer.TransferTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * LESSON and ORG_USERS are read back with content(), so they must exist in the store the
     * server loads. SESSION is only passed as a session id.
     */
    private static final UUID LESSON = UUID.fromString("0b4f4c3e-6d1a-4c55-9a43-2f0d1c7e5a10");
    private static final UUID ORG_USERS = UUID.fromString("5d7e2a91-3c4b-4f8e-b1a2-9c0d8e7f6a54");
    private static final UUID SESSION = UUID.fromString("9a3f6c2e-1b4d-4e7a-8c5f-0d2b3a4e5f61");

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        app = RuntimeEnvironment.getApplication();
        ApiConfig.setDownloadInfo(null);
        AppTestSupport.resetStatic(DatabaseHelper.class, "instance", null);
        AppTestSupport.resetStatic(ExceptionReporterUtils.class, "pendingReports", new ArrayList<>());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private File file(String name) {
        return new File(app.getCacheDir(), name);
    }

    @Test
    public void dentryDownloadsInPlainSessionAndTokenModes() throws Exception {
        // An empty string, size 0, and neither a token service nor a session provider: a plain
        // public download.
        File lesson = FileDownloader.downloadFile("elearning", LESSON, file("lesson").getPath(), "", 0, null, null);
        assertEquals(content(server, LESSON), read(lesson));

        try {
            // Without a session or a token the server answers 403, and the download throws an
            // HttpStatusException.
            FileDownloader.downloadFile("org", ORG_USERS, file("users").getPath(), "", 0, null, null);
            fail("a private dentry needs a session or a token");
        } catch (HttpStatusException e) {
            assertEquals(403, e.getStatusCode());
        }

        File users = FileDownloader.downloadFile("org", ORG_USERS, file("users").getPath(), "", 0, null, () -> SESSION);
        assertEquals(content(server, ORG_USERS), read(users));
        List<RecordedRequest> sent = requests(server);
        // The session goes onto the direct-download URL as a session query parameter.
        assertEquals("/v0.1/download/actions/direct?dentryId=" + ORG_USERS + "&serviceName=org&session=" + SESSION,
                sent.get(sent.size() - 1).getPath());

        // The token service returns the token, policy and expiry that the server itself stored, so
        // the server accepts them.
        JsonObject stored = server.store().getAsJsonObject("content").getAsJsonArray("tokens").get(0).getAsJsonObject();
        List<String> asked = new ArrayList<>();
        UploadService tokens = (action, path, dentryId, params) -> {
            asked.add(action + " " + dentryId + " " + params);
            TokenInfo info = new TokenInfo();
            info.token = stored.get("token").getAsString();
            info.policy = stored.get("policy").getAsString();
            info.expireAt = stored.get("expire_at").getAsString();
            return info;
        };
        // Size 120 makes the token request carry size=120 in its params next to the service name.
        // The service is asked once, with DOWNLOAD_ID.
        File thumb = FileDownloader.downloadFile("org", ORG_USERS, file("users-120").getPath(), "", 120, tokens, null);
        assertEquals(content(server, ORG_USERS), read(thumb));
        assertEquals(List.of("DOWNLOAD_ID " + ORG_USERS + " serviceName=org&size=120"), asked);
    }

    @Test
    public void failsOverToTheNextHostWhenOneIsDown() throws Exception {
        String up = server.server().getHostName();
        DownloadInfo hosts = new ObjectMapper().readValue("{\"download\":{\"public\":[\"127.0.0.2\",\"" + up + "\"]}}", DownloadInfo.class);
        ApiConfig.setDownloadInfo(hosts);

        File lesson = FileDownloader.downloadFile("elearning", LESSON, file("lesson").getPath(), "", 0, null, null);
        assertEquals(content(server, LESSON), read(lesson));
        // the failed host's report and the summary are stored in either order
        List<Map<String, Object>> reports = waitForReports(2);
        Map<String, Object> failed = reports.get(0).get("status").equals("failure") ? reports.get(0) : reports.get(1);
        assertEquals("failure", failed.get("status"));
        // The failure report's request URL points at the first host.
        assertTrue(((Map<?, ?>) failed.get("request")).get("url").toString().startsWith("http://127.0.0.2:"));
    }

    @Test
    public void failoverRunsWhenTheFirstHostIsAlreadyDownAtTheRedirect_alsoWithoutATokenProvider() throws Exception {
        String up = server.server().getHostName();
        // the second host has no address, so its failure comes with no stack trace text
        String hosts = "[\"127.0.0.2\",\"cs-down.invalid\",\"" + up + "\"]";
        ApiConfig.setDownloadInfo(new ObjectMapper().readValue("{\"download\":{\"public\":" + hosts + ",\"private\":" + hosts + "}}", DownloadInfo.class));
        // The base URL itself now names the failing host, so the very first request fails and
        // failover has to start there.
        GlobalParams.putParam("ContentDownBaseUrl", server.url().replace(up, "127.0.0.2") + "v0.1/");

        File lesson = FileDownloader.downloadFile("elearning", LESSON, file("lesson").getPath(), "", 0, null, () -> SESSION);
        assertEquals(content(server, LESSON), read(lesson));
        String url = "${ContentDownBaseUrl}download/actions/direct?dentryId=" + LESSON + "&serviceName=elearning";
        // A UrlFileDownloader whose TokenFailoverRequest has null for its first two arguments
        // still resolves ${ContentDownBaseUrl} and fails over.
        File noToken = new UrlFileDownloader("elearning", url, "").downloadToFile(file("no-token").getPath(),
                new TokenFailoverRequest(null, null, LESSON.toString(), ""), null, null);
        assertEquals(content(server, LESSON), read(noToken));

        // With the host list cleared the failing host is the only one left, so its
        // ConnectException reaches the caller.
        ApiConfig.setDownloadInfo(null);
        try {
            new UrlFileDownloader("elearning", url, "").downloadToFile(file("no-token").getPath(),
                    new TokenFailoverRequest(null, null, LESSON.toString(), ""), null, null);
            fail("the only host is down");
        } catch (ConnectException e) {
            // the download's own error
        }
    }

    @Test
    public void aLeftPartIsNotKeptWhenTheServerSendsTheWholeFile_theRedirectCheckLeavesNoConnectionOpen() throws Exception {
        UUID dentry = addFile(server, "elearning", 5000, 0);
        ignoreRanges(server, dentry);
        File target = file("whole");
        // Leaves a 1000-character .tmp from an earlier attempt. The server ignores Range and sends
        // all 5000 characters, so the result must be the whole file alone, not the leftover
        // followed by the whole file.
        Files.write(new File(target.getPath() + ".tmp").toPath(), content(server, dentry).substring(0, 1000).getBytes(StandardCharsets.UTF_8));
        assertEquals(content(server, dentry), read(FileDownloader.downloadFile("elearning", dentry, target.getPath(), "", 0, null, null)));

        // Three downloads in a row; if each one left a connection open, the set checked below
        // would grow past one.
        for (int i = 0; i < 3; i++) {
            FileDownloader.downloadFile("elearning", LESSON, file("lesson").getPath(), "", 0, null, null);
        }
        // the server still holds the last download's connection, kept alive for the next one
        Field open = MockWebServer.class.getDeclaredField("openClientSockets");
        // setAccessible is needed because the field is private.
        open.setAccessible(true);
        waitFor(() -> ((Set<?>) open.get(server.server())).size() <= 1);
    }

    @Test
    public void failedDownloadsAreStoredAsReportsAtMostFiveAMinute() throws Exception {
        // Eight downloads of random ids each fail with a 404, yet only five reports end up stored.
        for (int i = 0; i < 8; i++) {
            try {
                FileDownloader.downloadFile("elearning", UUID.randomUUID(), file("gone").getPath(), "", 0, null, null);
                fail("no such dentry");
            } catch (HttpStatusException e) {
                assertEquals(404, e.getStatusCode());
            }
        }
        List<Map<String, Object>> reports = waitForReports(5);
        // The extra wait gives any late sixth report time to be written before the count is
        // checked for exactly five.
        Thread.sleep(300);
        assertEquals(5, readReports().size());
        assertEquals("failure", reports.get(0).get("status"));
        assertTrue(reports.get(0).get("error").toString().contains("HttpStatusException"));
    }

    /** The extras of the rows in table_report_exception, once there are n of them. */
    private List<Map<String, Object>> waitForReports(int n) throws Exception {
        waitFor(() -> readReports().size() >= n);
        return readReports();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> readReports() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select logger, error_code, level, extras from table_report_exception order by _id", null)) {
            while (c.moveToNext()) {
                // Every row must carry the same logger, error code and level. Its extras column is
                // a Java-serialised map, read back through ObjectInputStream.
                assertEquals("cs-object-sdk/100001/error", c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2));
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(3)))) {
                    rows.add((Map<String, Object>) in.readObject());
                }
            }
        }
        return rows;
    }
}
