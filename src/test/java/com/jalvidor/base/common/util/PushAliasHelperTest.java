/*
 * Checks that PushAliasHelper passes an alias through to the PushSdkModule singleton, and that
 * clearing the alias leaves the module disconnected.
 */
package com.jalvidor.base.common.util;

import android.os.Looper;

import com.nd.adhoc.push.module.PushSdkModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAliasHelperTest {

    @Test
    public void aliasIsSetOnThePushModuleAndClearingStopsIt() {
        // Runs the work already queued on the main looper before the alias is set.
        shadowOf(Looper.getMainLooper()).idle();
        PushAliasHelper.setAlias("alice_1001");
        assertEquals("alice_1001", PushSdkModule.getInstance().getAlias());

        PushAliasHelper.clearAlias();
        assertFalse(PushSdkModule.getInstance().isConnected());
    }
}
