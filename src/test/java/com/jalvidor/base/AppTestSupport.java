package com.jalvidor.base;

import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalvidor.base.common.ServerUrls;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.ui.activity.BaseActivity;
import com.jalvidor.standin.AccountRoutes;
import com.jalvidor.standin.AiRoutes;
import com.jalvidor.standin.BigDataRoutes;
import com.jalvidor.standin.PushRoutes;
import com.jalvidor.standin.StandInServer;
import com.jalvidor.standin.TrainingRoutes;
import com.nd.ai.connector.AiEnvironment;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's tests share one process per sandbox: this starts the stand-in server with the app's routes, points
 * ServerUrls at it, and drops the statics that a new process would not have.
 */
public class AppTestSupport {

    public static StandInServer startServer() throws Exception {
        // Clearing the instance makes the next AppPreferences.getInstance build the singleton
        // again from stored data.
        resetStatic(AppPreferences.class, "instance", null);
        resetStatic(BaseActivity.class, "nightMode", false);
        // Night mode goes back to unspecified, and the delegate set is emptied so that activities
        // from an earlier test are no longer tracked by AppCompatDelegate.
        resetStatic(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        StandInServer server = new StandInServer(StandInServer.load("")).route(new AccountRoutes()).route(new BigDataRoutes()).route(new AiRoutes()).route(new PushRoutes()).route(new TrainingRoutes()).start();
        pointSettingsAt(server);
        return server;
    }

    /** The app's server settings pointed at the stand-in server. */
    public static void pointSettingsAt(StandInServer server) {
        // All the settings share one host. The path prefixes keep the services apart, and big data
        // sits at the root.
        ServerUrls.accountUrl = server.url() + "account/";
        ServerUrls.trainingUrl = server.url() + "training/";
        ServerUrls.bigDataUrl = server.url();
        ServerUrls.dataPointUrl = server.url() + "api/";
        AiEnvironment.apiBaseUrl = server.url() + "ai/";
        AiEnvironment.tokenUrl = server.url() + "ai/v0.9/tokens";
        ServerUrls.pushUrl = server.url() + "push/";
    }

    /** A new process: the singleton is made again from what is stored. */
    public static void resetStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Setting a field with a null target works only for static fields; a primitive field such
        // as nightMode takes the boxed false.
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 250 rounds with a 20 ms sleep each allow roughly five seconds, plus the idle time,
        // before the final assert.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // The condition is checked once more, so a result that arrives during the last sleep still
        // passes.
        assertTrue("timed out", condition.call());
    }
}
