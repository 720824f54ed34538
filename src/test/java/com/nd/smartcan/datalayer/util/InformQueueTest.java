/*
 * Checks that the inform queue keeps sending. Queued inform URLs must reach a MockWebServer even
 * while another thread briefly holds the worker's signal lock or queue lock. A wake that arrives
 * during a pass must make a TaskThread run one more pass. The first test shares the TaskThread
 * registered under ExpireKeys.informThreadKey with the code behind CacheProxyImpl.sendInformUrl.
 * The second test builds its own worker, whose processor calls wake from inside its first pass.
 */
package com.nd.smartcan.datalayer.util;

import com.nd.smartcan.cache.CacheProxyImpl;
import com.nd.smartcan.cache.ExpireKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InformQueueTest {

    @Test
    public void eachQueuedInformUrlIsSentWithoutWaitingForTheNext() throws Exception {
        // Three canned bodies are queued, one for each of the three sends below.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        try {
            // the inform thread the framework started with the app
            new CacheProxyImpl().sendInformUrl(server.url("/courses/inform").toString());
            assertEquals("/courses/inform", server.takeRequest(5, TimeUnit.SECONDS).getPath());

            // a URL queued while signalLock is held a moment, as the worker holds it before its wait
            TaskThread worker = TaskThread.create(ExpireKeys.informThreadKey);
            holdAMoment(worker.signalLock);
            new CacheProxyImpl().sendInformUrl(server.url("/plans/inform").toString());
            // The 2-second bound turns a send that is stuck behind the held lock into a failure.
            // takeRequest returns null on timeout, and the null is compared so the assertion
            // reports it instead of throwing a NullPointerException.
            RecordedRequest sent = server.takeRequest(2, TimeUnit.SECONDS);
            assertEquals("/plans/inform", sent == null ? null : sent.getPath());

            // and one queued while queueLock is held a moment, as the worker holds it to refill
            holdAMoment(worker.queueLock);
            new CacheProxyImpl().sendInformUrl(server.url("/exams/inform").toString());
            sent = server.takeRequest(2, TimeUnit.SECONDS);
            assertEquals("/exams/inform", sent == null ? null : sent.getPath());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aWakeDuringAPassRunsAnotherPass() throws Exception {
        TaskThread worker = TaskThread.create("wake_during_pass");
        AtomicInteger passes = new AtomicInteger();
        CountDownLatch second = new CountDownLatch(1);
        worker.defaultTask = new HashMap<String, Object>();
        // The processor counts passes. The first pass calls wake, so only a second pass can
        // release the latch.
        worker.setProcessor(task -> {
            if (passes.incrementAndGet() == 1) {
                worker.wake();
            } else {
                second.countDown();
            }
            return null;
        });
        worker.start();
        try {
            // no interval is set, so without the wake the worker would wait for good
            assertTrue(second.await(2, TimeUnit.SECONDS));
        } finally {
            // quit runs in finally so the worker thread does not outlive a failed assertion.
            worker.quit();
        }
    }

    /**
     * Returns only once the other thread owns the lock, so the caller's next step runs while the
     * lock is held for about 100 ms and then released.
     */
    private static void holdAMoment(Lock lock) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            lock.lock();
            held.countDown();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            } finally {
                lock.unlock();
            }
        }).start();
        // Waiting on the latch rather than joining the thread makes the hold overlap the caller's
        // send.
        held.await();
    }
}
