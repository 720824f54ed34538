/*
 * Checks AccountManager against the server's user-center API. A saved session must outlive a
 * restart, and logout clears it with a broadcast. Requests carry the session's MAC and the account
 * id in the User-Agent. The tests cover expired tokens, a stale server time and an unknown token,
 * plus a profile fetched once and then served from cache. tearDown restarts the account client so
 * no session leaks into the next test. takeRequests and lines turn the server's recorded requests
 * into method-and-path strings so the order of calls can be compared as a list.
 */
package com.nd.smartcan.accountclient;

import android.content.Intent;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalvidor.standin.StandInServer;
import com.nd.smartcan.accountclient.cache.UCDaoFactory;
import com.nd.smartcan.accountclient.cache.UserDao;
import com.nd.smartcan.accountclient.core.ErrorCode;
import com.nd.smartcan.accountclient.core.RealmInfo;
import com.nd.smartcan.accountclient.core.Session;
import com.nd.smartcan.net.core.ApiException;
import com.nd.smartcan.net.core.ClientResource;
import com.nd.smartcan.net.core.ClientResourceDefaults;
import com.nd.smartcan.net.core.ServerErrorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = UcTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        UcTestSupport.restart();
        server.shutdown();
    }

    private Map<?, ?> fetchOrganization() throws ApiException {
        // The placeholders are filled by the resource: UCBaseUrl from its configuration and org_id
        // from the uri parameter, giving organizations/1.
        ClientResource resource = new ClientResource("${UCBaseUrl}organizations/${org_id}");
        resource.addUriParam("org_id", 1);
        return resource.fetchAsClass(Map.class);
    }

    private List<Intent> logoutBroadcasts() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The shadow list holds every broadcast the application sent, so all but the logout ones
        // are removed.
        sent.removeIf(intent -> !"com.nd.smartcan.account.logout.success".equals(intent.getAction()));
        return sent;
    }

    @Test
    public void aSavedSessionSurvivesARestartAndLogoutClearsItWithABroadcast() throws Exception {
        Account alice = UcTestSupport.alice(server);
        AccountManager.getInstance().setSession(alice);
        // The session is set and saved, and restart then reloads it, so every restored field below
        // comes from what was saved.
        AccountManager.getInstance().saveSession(alice, true);

        UcTestSupport.restart();
        Account restored = AccountManager.getInstance().getSession();
        assertEquals(1001, restored.getAccountId());
        assertEquals(1001, restored.getUserId());
        assertEquals("at-1001", restored.getCredentials().getAccessToken());
        assertEquals("rt-1001", restored.getCredentials().getRefreshToken());
        assertEquals("mk-1001", restored.getCredentials().getMacKey());
        assertEquals(alice.getCredentials().getServerTime(), restored.getCredentials().getServerTime());
        assertEquals(alice.getCredentials().getExpiresAt(), restored.getCredentials().getExpiresAt());

        // logout(true) clears the session and sends one broadcast carrying the logged-out account
        // as current_user. The later restart shows the saved copy is gone too.
        AccountManager.getInstance().logout(true);
        assertNull(AccountManager.getInstance().getSession());
        List<Intent> sent = logoutBroadcasts();
        assertEquals(1, sent.size());
        assertEquals(1001, ((Account) sent.get(0).getSerializableExtra("current_user")).getAccountId());
        UcTestSupport.restart();
        assertNull(AccountManager.getInstance().getSession());
    }

    @Test
    public void callsWithASessionCarryTheMacAndTheAccountInTheUserAgent() throws Exception {
        AccountManager.getInstance().setSession(UcTestSupport.alice(server));

        // the stand-in answers only a MAC it can check
        assertEquals("Acme", fetchOrganization().get("org_name"));
        new ClientResource("${UCBaseUrl}users/1003").deleteAsString();
        // The delete went through, leaving two users, which shows the server also accepted the MAC
        // on a DELETE.
        assertEquals(2, server.store().getAsJsonObject("uc").getAsJsonArray("users").size());

        // The expected User-Agent is the default string, a space, and the account id 1001 in
        // Base64 without wrapping.
        String userAgent = ClientResourceDefaults.buildDefaults(RuntimeEnvironment.getApplication()) + " "
                + Base64.encodeToString("1001".getBytes(), Base64.NO_WRAP);
        // Both the GET and the DELETE are checked, in the order they were sent.
        for (int i = 0; i < 2; i++) {
            RecordedRequest sent = server.server().takeRequest();
            assertTrue(sent.getHeader("Authorization"), sent.getHeader("Authorization").startsWith("MAC id=\"at-1001\",nonce=\""));
            assertEquals(userAgent, sent.getHeader("User-Agent"));
        }
    }

    @Test
    public void authErrorsRefreshTheTokenSyncTheTimeOrEndTheSession() throws Exception {
        // an expired token is refreshed, the old refresh token deleted, and the call sent again
        UcTestSupport.storedToken(server).addProperty("expires_at", "2020-01-01T00:00:00.000+0000");
        // The past expiry makes the server reject the first GET. Four requests follow: the failed
        // call, the refresh with persist=1, deletion of the old refresh token, and the retry.
        AccountManager.getInstance().setSession(UcTestSupport.alice(server));
        assertEquals("Acme", fetchOrganization().get("org_name"));
        List<RecordedRequest> sent = takeRequests(4);
        assertEquals(Arrays.asList("GET /v0.93/organizations/1", "POST /v0.93/tokens/rt-1001/actions/refresh?persist=1",
                "DELETE /v0.93/refresh_tokens/rt-1001", "GET /v0.93/organizations/1"), lines(sent));
        // The refresh carries a uc-coll header that includes the Android API level, 35 here.
        assertTrue(sent.get(1).getHeader("uc-coll").contains(";Android 35;"));
        JsonArray tokens = server.store().getAsJsonObject("uc").getAsJsonArray("tokens");
        // After the refresh the server keeps only the new token, and the session now signs with
        // it.
        assertEquals(1, tokens.size());
        String accessToken = tokens.get(0).getAsJsonObject().get("access_token").getAsString();
        assertNotEquals("at-1001", accessToken);
        Session credentials = AccountManager.getInstance().getSession().getCredentials();
        assertEquals(accessToken, credentials.getAccessToken());

        // a server time gone stale is synced, and the call sent again
        credentials.setServerTime(new Date(System.currentTimeMillis() - 3600 * 1000L));
        // The server time an hour back makes the call fail once. A GET to server/time resyncs it
        // before the retry, after which it lies within a minute of the local clock.
        assertEquals("Acme", fetchOrganization().get("org_name"));
        assertEquals(Arrays.asList("GET /v0.93/organizations/1", "GET /v0.93/server/time", "GET /v0.93/organizations/1"),
                lines(takeRequests(3)));
        assertTrue(Math.abs(credentials.getServerTime().getTime() - System.currentTimeMillis()) < 60 * 1000L);

        // a token the server does not know ends the session
        credentials.setAccessToken("revoked");
        // An unknown token is not retried: the ApiException reaches the caller with
        // UC/AUTH_INVALID_TOKEN, the session is cleared and one logout broadcast is sent.
        try {
            fetchOrganization();
            fail();
        } catch (ApiException e) {
            assertEquals("UC/AUTH_INVALID_TOKEN", e.getErrorInfo().getCode());
        }
        assertNull(AccountManager.getInstance().getSession());
        assertEquals(1, logoutBroadcasts().size());
    }

    @Test
    public void aRefreshLongAfterTheLastTimeSyncSignsTheRetryWithTheNewServerTime() throws Exception {
        // the time was synced ten minutes ago and the token has expired since
        UcTestSupport.storedToken(server).addProperty("expires_at", "2020-01-01T00:00:00.000+0000");
        Account alice = UcTestSupport.alice(server);
        alice.getCredentials().setServerTime(new Date(System.currentTimeMillis() - 600 * 1000L));
        // Both the server time and the last sync move ten minutes back, so a time sync would be
        // due if the refresh did not bring a fresh server time.
        alice.setLastSync(alice.getLastSync() - 600 * 1000L);
        AccountManager.getInstance().setSession(alice);
        assertEquals("Acme", fetchOrganization().get("org_name"));
        // no time sync is needed after the refresh
        assertEquals(Arrays.asList("GET /v0.93/organizations/1", "POST /v0.93/tokens/rt-1001/actions/refresh?persist=1",
                "DELETE /v0.93/refresh_tokens/rt-1001", "GET /v0.93/organizations/1"),
                lines(takeRequests(server.server().getRequestCount())));
    }

    @Test
    public void theUnavailableTokenCodeIsItsConstant() {
        ServerErrorInfo info = new ServerErrorInfo("UC/AUTH_UNAVAILABLE_TOKEN", "unavailable", null, null, null, null);
        // ErrorCode.of maps the code string to its constant, and assertSame requires that exact
        // instance.
        assertSame(ErrorCode.AUTH_UNAVAILABLE_TOKEN, ErrorCode.of(info));
    }

    @Test
    public void theProfileComesFromTheServerThenFromTheCache() throws Exception {
        AccountManager.getInstance().setSession(UcTestSupport.alice(server));

        // The first profile load requests the user with realm uc.sdp.nd and fills both the org and
        // the realm exinfo.
        RealmInfo profile = AccountManager.getInstance().getSession().loadProfile();
        assertEquals("Alice Liddell", profile.getOrgExinfo().get("real_name"));
        assertEquals(1, ((Number) profile.getOrgExinfo().get("org_id")).intValue());
        assertEquals("Alice", profile.getRealmExinfo().get("nick_name"));
        assertEquals("GET /v0.93/users/1001?realm=uc.sdp.nd", lines(takeRequests(1)).get(0));

        JsonObject acme = server.store().getAsJsonObject("uc").getAsJsonArray("orgs").get(0).getAsJsonObject();
        acme.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("real_name", "Alice Pleasance");
        UserDao users = UCDaoFactory.getInstance().newUserDao(false);
        // After the store changes, getUser with false returns the cached name and makes no
        // request; with true it fetches again, raising the count to 2 and returning the new name.
        assertEquals("Alice Liddell", users.getUser(1001, "", false).getOrgExinfo().get("real_name"));
        assertEquals(1, server.server().getRequestCount());
        assertEquals("Alice Pleasance", users.getUser(1001, "", true).getOrgExinfo().get("real_name"));
        assertEquals(2, server.server().getRequestCount());
    }

    private List<RecordedRequest> takeRequests(int count) throws InterruptedException {
        List<RecordedRequest> sent = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // takeRequest blocks until a request is recorded, so asking for more than were sent
            // waits rather than failing.
            sent.add(server.server().takeRequest());
        }
        return sent;
    }

    private static List<String> lines(List<RecordedRequest> sent) {
        List<String> lines = new ArrayList<>();
        for (RecordedRequest request : sent) {
            // Each entry is the method, a space, then the path including its query.
            lines.add(request.getMethod() + " " + request.getPath());
        }
        return lines;
    }
}
