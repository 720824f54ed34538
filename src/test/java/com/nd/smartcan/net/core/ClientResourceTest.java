/*
 * Runs ClientResource calls against a local server that UcRoutes answers, and checks what goes out
 * and what comes back. Template urls are filled from global and per-call parameters, and headers
 * come from the final-send handler and from the defaults. Replies are parsed by class or by a
 * parser function, error replies become ApiException, and an ErrorHandler can ask for a resend.
 * The final-send handler and the user agent are process-wide, so tearDown puts them back after
 * each test. The last test checks that equal SSL settings share one client and that a retry waits
 * its set seconds.
 */
package com.nd.smartcan.net.core;

import android.os.SystemClock;
import android.util.Base64;

import com.jalvidor.standin.StandInServer;
import com.jalvidor.standin.UcRoutes;
import com.nd.android.http.error.HttpException;
import com.nd.android.http.retry.RetryPolicy;
import com.nd.android.network.NetworkClientManager;
import com.nd.android.network.SslConfig;
import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.net.handler.ErrorHandler;
import com.nd.smartcan.net.handler.Request;
import com.nd.smartcan.net.handler.SecurityDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ClientResourceTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so requests recorded in one test never show up in another
        // test's takeRequest.
        server = new StandInServer(StandInServer.load(null)).route(new UcRoutes()).start();
        // Every "${UCBaseUrl}" template below expands to this value; with user_id 1002,
        // "${UCBaseUrl}users/${user_id}" arrives as the path /v0.93/users/1002.
        ClientResource.setGlobalParam("UCBaseUrl", server.url() + "v0.93/");
    }

    @After
    public void tearDown() throws Exception {
        // SecurityDelegate is reached through a shared instance, so a handler left here would set
        // its Authorization header on every later test's requests.
        SecurityDelegate.getInstance().setFinalSendHandler(null);
        // setUserAgent is static and the first test switches it to "Custom/2.0"; restoring the
        // value built from the application keeps the default User-Agent check true in whichever
        // test runs next.
        ClientResource.setUserAgent(ClientResourceDefaults.buildDefaults(RuntimeEnvironment.getApplication()));
        server.shutdown();
    }

    @Test
    public void templatedCallsCarryDefaultHeadersAndTheFinalSendHeader() throws Exception {
        // Runs on each request just before it is sent, so every call in this test carries the
        // bearer token.
        SecurityDelegate.getInstance().setFinalSendHandler(request -> request.setHeader("Authorization", "Bearer tk-1"));

        ClientResource get = new ClientResource("${UCBaseUrl}users/${user_id}");
        get.addUriParam("user_id", 1002);
        // fetchAsClass parses the JSON reply into the given class; "Bob" is the name the routes
        // give user 1002.
        assertEquals("Bob", get.fetchAsClass(Map.class).get("nick_name"));
        // Requests are read back one per call, in the order the calls sent them, so each
        // takeRequest has to follow its own call.
        RecordedRequest sent = server.server().takeRequest();
        assertEquals("GET /v0.93/users/1002 HTTP/1.1", sent.getRequestLine());
        assertEquals("Bearer tk-1", sent.getHeader("Authorization"));
        // Each call has its own trace id, and the span id header is the first 16 characters of
        // that same id.
        assertEquals(get.getTraceId(), sent.getHeader("X-B3-TraceId"));
        assertEquals(get.getTraceId().substring(0, 16), sent.getHeader("X-B3-SpanId"));
        // the User-Agent the start applied through ClientResourceDefaults
        assertEquals(ClientResourceDefaults.buildDefaults(RuntimeEnvironment.getApplication()), sent.getHeader("User-Agent"));

        ClientResource post = new ClientResource("${UCBaseUrl}users");
        post.withBody(Collections.singletonMap("nick_name", "Dave"));
        // postAs hands the reply text to the given function and returns its result, here the new
        // user's id 1004; the map above goes out as exactly {"nick_name":"Dave"}.
        assertEquals(1004, (int) post.postAs(text -> new JsonDocument(text).toMap().get("user_id")));
        sent = server.server().takeRequest();
        assertEquals("POST", sent.getMethod());
        assertEquals("{\"nick_name\":\"Dave\"}", sent.getBody().readUtf8());

        // From here on, requests carry this value instead of the default, which is why tearDown
        // restores it.
        ClientResource.setUserAgent("Custom/2.0");
        ClientResource search = new ClientResource("${UCBaseUrl}users?name=${kw}");
        search.addUriParam("kw", "da");
        // fetchAsType also takes a parser function; the reply's "items" list must hold exactly one
        // user, Dave.
        List<?> found = search.fetchAsType(text -> new JsonDocument(text).toMap().get("items"));
        assertEquals("Dave", ((Map<?, ?>) found.get(0)).get("nick_name"));
        assertEquals(1, found.size());
        assertEquals("Custom/2.0", server.server().takeRequest().getHeader("User-Agent"));

        // The delete has to come before the fetch of 1004 below, which expects that user to be
        // gone.
        new ClientResource("${UCBaseUrl}users/1004").deleteAsString();
        assertEquals("DELETE", server.server().takeRequest().getMethod());
        // execute returns the raw response, so the status can be read without parsing a body.
        assertEquals(200, new ClientResource("${UCBaseUrl}users/1001").execute(0).getStatusLine().getStatusCode());
        try {
            new ClientResource("${UCBaseUrl}users/1004").fetchAsClass(Map.class);
            fail();
        } catch (ApiException e) {
            // A 404 reply is thrown rather than parsed: the error code carries the HTTP status,
            // and the error info carries the server's own code string.
            assertEquals(404, e.getErrorCode().getCode());
            assertEquals("UC/USER_NOT_FOUND", e.getErrorInfo().getCode());
        }
    }

    @Test
    public void anErrorHandlerReturningOneMakesTheCallRetry() throws Exception {
        // A one-element array, because lambdas can capture only effectively final locals; the
        // error handler swaps the token that the send handler reads on the next send.
        final String[] token = {"stale"};
        SecurityDelegate.getInstance().setFinalSendHandler(request -> request.setHeader("Authorization", "Bearer " + token[0]));
        SecurityDelegate.getInstance().addErrorHandler(new ErrorHandler() {
            @Override
            public int handle(Request request, ApiException error) {
                // Returning 1 resends the call and 0 passes the error on. Resending only while the
                // token is still "stale" keeps a repeated 401 from looping: once the token has
                // changed, the next 401 is thrown.
                if (error.getErrorCode().getCode() == 401 && "stale".equals(token[0])) {
                    token[0] = "tk-1";
                    return 1;
                }
                return 0;
            }
        });

        // Trace: the first send carries "Bearer stale" and gets 401; the handler sets "tk-1" and
        // returns 1; the resend succeeds with Alice, so two requests are recorded.
        assertEquals("Alice", new ClientResource("${UCBaseUrl}users/1001").fetchAsClass(Map.class).get("nick_name"));
        assertEquals("Bearer stale", server.server().takeRequest().getHeader("Authorization"));
        assertEquals("Bearer tk-1", server.server().takeRequest().getHeader("Authorization"));

        // With "revoked" the server answers 401 again, but the handler resends only for "stale",
        // so the caller gets the error.
        token[0] = "revoked";
        try {
            new ClientResource("${UCBaseUrl}users/1001").fetchAsClass(Map.class);
            fail();
        } catch (ApiException e) {
            assertEquals(401, e.getErrorCode().getCode());
            assertEquals("UC/AUTH_TOKEN_EXPIRED", e.getErrorInfo().getCode());
        }
    }

    @Test
    public void clientsFromOneCertificateAreSharedAndRetriesWaitTheirSeconds() throws Exception {
        // a certificate the JVM trusts, as a server's certificate text
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        // Any certificate the JVM's default trust store accepts will do; its DER bytes become one
        // unbroken line of Base64, the text SslConfig takes.
        X509Certificate ca = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()[0];
        String certificate = Base64.encodeToString(ca.getEncoded(), Base64.NO_WRAP);
        NetworkClientManager manager = NetworkClientManager.getInstance();
        // Two distinct SslConfig objects with equal certificate and protocol must give the very
        // same client, so the lookup has to go by these values, not by config instance.
        assertSame(manager.getClient(new SslConfig(certificate, "TLS")), manager.getClient(new SslConfig(certificate, "TLS")));

        long start = SystemClock.uptimeMillis();
        // The 2 gives a 2000 ms wait; exact equality holds because Robolectric's SystemClock is
        // simulated and moves only by time slept through it.
        new RetryPolicy(1, 2).retryOrThrow(new HttpException());
        assertEquals(start + 2000, SystemClock.uptimeMillis());
    }
}
