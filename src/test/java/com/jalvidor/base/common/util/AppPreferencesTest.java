/*
 * Checks AppPreferences across a simulated restart by clearing its singleton with resetStatic.
 * Global values survive any tenant switch, tenant values are visible only under their own tenant,
 * and a string list that was never stored reads as null or as the given default.
 */
package com.jalvidor.base.common.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.jalvidor.base.AppTestSupport.resetStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void globalAndTenantValuesSurviveRestart() throws Exception {
        resetStatic(AppPreferences.class, "instance", null);
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putGlobalString("UserBean", "{\"user_id\":1001}").putGlobalString("g", "global").commit();
        prefs.setTenant("1001");
        prefs.putString("t", "tenant 1001").commit();

        // Dropping the instance makes getInstance load again from storage, as it would after a
        // process restart.
        resetStatic(AppPreferences.class, "instance", null);
        AppPreferences restarted = AppPreferences.getInstance();
        assertEquals("global", restarted.getGlobalString("g", null));
        assertEquals("tenant 1001", restarted.getString("t", null));
        // Switching tenant hides the other tenant's values but leaves the global ones readable.
        restarted.setTenant("1002");
        assertNull(restarted.getString("t", null));
        assertEquals("global", restarted.getGlobalString("g", null));
    }

    @Test
    public void aStringListNeverStoredReadsAsTheDefault() throws Exception {
        resetStatic(AppPreferences.class, "instance", null);
        AppPreferences prefs = AppPreferences.getInstance();
        // The OrNull getter and the getter that takes a default differ only when nothing is
        // stored.
        assertNull(prefs.getGlobalStringListOrNull("tags"));
        assertEquals(Arrays.asList("x"), prefs.getGlobalStringList("tags", Arrays.asList("x")));
        prefs.putGlobalStringList("tags", Arrays.asList("a", "b")).commit();
        assertEquals(Arrays.asList("a", "b"), prefs.getGlobalStringListOrNull("tags"));
    }
}
