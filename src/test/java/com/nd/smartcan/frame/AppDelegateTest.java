/*
 * Checks what the application start sets up and what onTerminate tears down, with Robolectric
 * running SmartCanApp as the application. Parts of the start finish on a background thread, so the
 * log4j and database checks poll up to 100 times, 50 ms apart (about 5 seconds), instead of
 * asserting at once.
 */
package com.nd.smartcan.frame;

import android.app.Application;

import com.nd.smartcan.datalayer.storage.DbManager;
import com.nd.smartcan.frame.dao.GlobalParams;
import com.nd.smartcan.frame.init.AppContext;
import com.nd.smartcan.frame.orm.OrmDatabaseHelper;
import com.nd.smartcan.frame.orm.OrmHandler;
import com.nd.smartcan.frame.receiver.NetworkChangerReceiver;
import com.nd.smartcan.log.Log2;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {

    private static boolean hasNetworkReceiver(Application app) {
        // Looks through the receivers Robolectric recorded for the application and matches by type
        // only, so any registered NetworkChangerReceiver counts.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof NetworkChangerReceiver) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startBringsUpTheFramework() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SmartCanApp);
        assertSame(app, AppContext.getContext());
        // Read under the same key that download URLs in the other tests carry as a placeholder.
        assertEquals("http://cs.example/v0.1/", GlobalParams.getParam("ContentDownBaseUrl"));
        assertTrue(hasNetworkReceiver(app));

        // log4j is configured on a background thread; then Log2 writes through it at its own level
        final List<LoggingEvent> events = new ArrayList<>();
        AppenderSkeleton capture = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        // The appender is attached again on every try, so it is still attached if the background
        // configuration replaced the root logger's appenders between tries. The loop stops as soon
        // as one event is captured; if none arrives, get(0) below fails with an index error.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(50);
            Logger.getRootLogger().addAppender(capture);
            Log2.warn("AppDelegateTest", "through log4j");
        }
        assertEquals(Level.WARN, events.get(0).getLevel());
        assertEquals("through log4j", events.get(0).getMessage());

        // the request cache's tables and the ORM database come up on the start's other thread
        for (int i = 0; i < 100 && !DbManager.getInstance().hasTable("cp_list_request_mstr"); i++) {
            Thread.sleep(50);
        }
        assertTrue(DbManager.getInstance().hasTable("cp_list_request_mstr"));
        assertTrue(OrmHandler.getDefaultHelper().isOpen());
    }

    @Test
    public void terminateUnregistersTheReceiverAndReleasesTheOrmHelper() {
        Application app = RuntimeEnvironment.getApplication();
        OrmDatabaseHelper helper = OrmHandler.getDefaultHelper();
        // The helper is taken before terminating, so the same instance is checked afterwards. It
        // must be open first, so that a false result afterwards can only come from onTerminate
        // closing it.
        assertTrue(helper.isOpen());

        app.onTerminate();
        assertFalse(hasNetworkReceiver(app));
        assertFalse(helper.isOpen());
    }
}
