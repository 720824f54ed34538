package com.nd.smartcan.d.util;

import com.nd.smartcan.cache.CacheProxyImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InformQueueTest {

    @Test
    public void queuedInformUrlsAreSentByTheStartedThread() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        try {
            new CacheProxyImpl().sendInformUrl(server.url("/courses/inform").toString());
            new CacheProxyImpl().sendInformUrl(server.url("/plans/inform").toString());

            RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
            RecordedRequest second = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/courses/inform", first.getPath());
            assertEquals("/plans/inform", second.getPath());
        } finally {
            server.shutdown();
        }
    }
}
