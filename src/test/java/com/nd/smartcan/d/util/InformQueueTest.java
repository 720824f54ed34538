package com.nd.smartcan.d.util;

import com.nd.smartcan.cache.CacheProxyImpl;
import com.nd.smartcan.cache.ExpireKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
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
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        try {
            // the inform thread the framework started with the app
            new CacheProxyImpl().sendInformUrl(server.url("/courses/inform").toString());
            assertEquals("/courses/inform", server.takeRequest(5, TimeUnit.SECONDS).getPath());

            // a URL queued while signalLock is held a moment, as the worker holds it before its wait
            TaskThread worker = TaskThread.create(ExpireKeys.informThreadKey);
            CountDownLatch held = new CountDownLatch(1);
            Thread busy = new Thread(() -> {
                worker.signalLock.lock();
                held.countDown();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                } finally {
                    worker.signalLock.unlock();
                }
            });
            busy.start();
            held.await();
            new CacheProxyImpl().sendInformUrl(server.url("/plans/inform").toString());
            RecordedRequest sent = server.takeRequest(2, TimeUnit.SECONDS);
            assertEquals("/plans/inform", sent == null ? null : sent.getPath());
        } finally {
            server.shutdown();
        }
    }
}
