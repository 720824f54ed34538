package com.nd.smartcan.d.util;

import com.nd.smartcan.cache.CacheProxyImpl;
import com.nd.smartcan.cache.ExpireKeys;
import com.nd.smartcan.frame.init.FrameInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InformQueueTest {

    @Test
    public void eachQueuedInformUrlIsSentWithoutWaitingForTheNext() throws Exception {
        MockWebServer server = new MockWebServer();
        for (int i = 0; i < 6; i++) {
            server.enqueue(new MockResponse().setBody("{}"));
        }
        server.start();
        try {
            // queued right after the thread starts, as the framework starts it
            for (int i = 0; i < 5; i++) {
                TaskThread.create(ExpireKeys.informThreadKey).quit();
                FrameInitializer.init(RuntimeEnvironment.getApplication());
                new CacheProxyImpl().sendInformUrl(server.url("/courses/" + i + "/inform").toString());
                RecordedRequest sent = server.takeRequest(2, TimeUnit.SECONDS);
                assertEquals("/courses/" + i + "/inform", sent == null ? null : sent.getPath());
            }
            // queued while the thread waits
            new CacheProxyImpl().sendInformUrl(server.url("/plans/inform").toString());
            assertEquals("/plans/inform", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        } finally {
            server.shutdown();
        }
    }
}
