/*
 * Checks the MAC Authorization header that ContextSource.getAuthorization and
 * getDefaultAuthorization build. The tests cover which token and key sign it, that a token fetched
 * from the server is cached, and how the nonce takes its time. They also check which client id the
 * token fetch uses in the production setting. Each test resets the static prefs field of
 * ContextSource before starting the server, so no token from an earlier test is reused. verify
 * recomputes the signature on its own, so any change to the signed string or its encoding breaks
 * these tests.
 */
package com.nd.ai.connector.util;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.jalvidor.base.AppTestSupport;
import com.jalvidor.standin.StandInServer;
import com.nd.ai.connector.AiEnvironment;
import com.nd.smartcan.accountclient.Account;
import com.nd.smartcan.accountclient.AccountManager;
import com.nd.smartcan.accountclient.core.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * AI auth: the MAC header is signed with the account session when there is one; without a session the connector
 * fetches a token from the token service (stand-in) once and signs with it from the cache afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextSourceTest {

    /**
     * Groups 1 to 3 are id, nonce and mac; matches() requires the whole header to take exactly
     * this form with no further fields.
     */
    private static final Pattern HEADER = Pattern.compile("MAC id=\"(.+)\",nonce=\"(.+)\",mac=\"(.+)\"");

    private StandInServer server;

    @After
    public void tearDown() throws Exception {
        // The session lives in the AccountManager singleton, so it is cleared here to keep it out
        // of the next test.
        AccountManager.getInstance().setSession(null);
        server.shutdown();
    }

    @Test
    public void headerIsSignedWithTheSessionOrAFetchedAndCachedToken() throws Exception {
        // Nulls the static prefs field so the token cache starts empty; without it a token cached
        // by another test would skip the fetch and leave the request count at 0.
        AppTestSupport.resetStatic(ContextSource.class, "prefs", null);
        server = AppTestSupport.startServer();
        Context app = RuntimeEnvironment.getApplication();

        String first = ContextSource.getAuthorization(app, "api.example", "GET", "/v0.1/items", 1700000000000L);
        // The token the server issued is read back from its store so the header can be checked
        // against that same access token and mac key.
        JsonObject token = server.store().getAsJsonObject("ai").getAsJsonArray("tokens").get(0).getAsJsonObject();
        verify(first, token.get("access_token").getAsString(), token.get("mac_key").getAsString(), "GET", "/v0.1/items", "api.example");
        // The nonce begins with the time passed in, in milliseconds, followed by a colon; the rest
        // of the nonce is not checked.
        assertTrue(first.contains("nonce=\"1700000000000:"));
        String second = ContextSource.getAuthorization(app, "api.example", "POST", "/v0.1/items", 1700000001000L);
        verify(second, token.get("access_token").getAsString(), token.get("mac_key").getAsString(), "POST", "/v0.1/items", "api.example");
        // Two headers were built but only one request was made, so the second was signed with the
        // cached token.
        assertEquals(1, server.server().getRequestCount());

        Session session = new Session();
        session.setAccessToken("user-token");
        session.setMacKey("user-mac-key");
        // Expiry is set seven days ahead (86400000 ms per day times 7) so the session counts as
        // valid.
        session.setExpiresAt(new Date(System.currentTimeMillis() + 86400000L * 7));
        Account account = new Account();
        account.setCredentials(session);
        AccountManager.getInstance().setSession(account);
        verify(ContextSource.getAuthorization(app, "api.example", "GET", "/v0.1/items", 1700000002000L),
                "user-token", "user-mac-key", "GET", "/v0.1/items", "api.example");
        // With a session set, its token and key sign the header instead of the cached token, and
        // still no request is made.
        assertEquals(1, server.server().getRequestCount());
    }

    @Test
    public void anInvalidTimeIsNotSignedButTheLocalClockIs() throws Exception {
        AppTestSupport.resetStatic(ContextSource.class, "prefs", null);
        server = AppTestSupport.startServer();
        Context app = RuntimeEnvironment.getApplication();
        // the account the default token is fetched with
        JsonObject account = new JsonObject();
        account.addProperty("login_name", "user@mail.example");
        // The stored password is the md5 hex of AiEnvironment's password, so the default token
        // fetch only finds this account when it sends the same digest.
        account.addProperty("password", ContextSource.md5Hex(AiEnvironment.getPassword()));
        account.addProperty("org_name", "org_esp_app_prod");
        server.store().getAsJsonObject("ai").getAsJsonArray("accounts").add(account);

        long before = System.currentTimeMillis();
        // -1: the server time request failed
        for (String header : new String[] {ContextSource.getAuthorization(app, "api.example", "GET", "/v0.1/items", -1L),
                ContextSource.getDefaultAuthorization(app, "api.example", "GET", "/v0.1/items", -1L)}) {
            // String.valueOf turns a null header into the text null, so a failed signing fails the
            // match with a message instead of throwing a NullPointerException.
            Matcher m = HEADER.matcher(String.valueOf(header));
            assertTrue(header, m.matches());
            // The time is the nonce text before the first colon; it must fall between before and
            // now, which shows -1 was replaced by the local clock.
            long t = Long.parseLong(m.group(2).substring(0, m.group(2).indexOf(':')));
            assertTrue(header, t >= before && t <= System.currentTimeMillis());
        }
    }

    @Test
    public void theProductionSettingFetchesTheTokenWithTheProductionClientId() throws Exception {
        AppTestSupport.resetStatic(ContextSource.class, "prefs", null);
        server = AppTestSupport.startServer();
        // the token service knows the account under the production client id only
        server.store().getAsJsonObject("ai").getAsJsonArray("accounts").get(0).getAsJsonObject()
                .addProperty("org_name", "YOUR_PROD_CLIENT_ID");
        // The account's org_name now holds only the production client id, so only a fetch using
        // that id gets a token and a non-null header. The environment is static, so finally puts
        // it back to TEST.
        AiEnvironment.setEnvironment(AiEnvironment.Environment.PRODUCT);
        try {
            assertNotNull(ContextSource.getAuthorization(RuntimeEnvironment.getApplication(), "api.example", "GET", "/v0.1/items", 1L));
        } finally {
            AiEnvironment.setEnvironment(AiEnvironment.Environment.TEST);
        }
    }

    /** Checks the header as the server would: the id, and the MAC over nonce, method, url and host. */
    private static void verify(String header, String id, String key, String method, String url, String host) throws Exception {
        Matcher m = HEADER.matcher(header);
        assertTrue(header, m.matches());
        assertEquals(id, m.group(1));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The base string is nonce, method, url and host, each followed by a newline; for the
        // first call that is the nonce, GET, /v0.1/items and api.example.
        String base = m.group(2) + "\n" + method + "\n" + url + "\n" + host + "\n";
        // Signed with HmacSHA256 keyed by the UTF-8 bytes of the mac key, then Base64-encoded with
        // NO_WRAP so no line break can break the comparison.
        String expected = Base64.encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        assertEquals(expected, m.group(3));
    }
}
