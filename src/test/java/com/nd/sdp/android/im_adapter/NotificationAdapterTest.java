/*
 * Checks that ForegroundService and NotificationHelper both post on a channel whose id is the
 * package name, with default importance and the channel name the code sets as its literal text.
 * The service is run through Robolectric's create and startCommand. Its shadow then shows which
 * service it started, whether it stopped itself and which foreground notification it showed.
 */
package com.nd.sdp.android.im_adapter;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.nd.sdp.android.im_adapter.notification.NotificationHelper;
import com.nd.sdp.android.im_adapter.service.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void foregroundServiceStartsTheServiceItsExtrasNameAndStops() {
        ComponentName sync = new ComponentName(app, "com.jalvidor.base.service.SyncService");
        Intent intent = new Intent(app, ForegroundService.class)
                .putExtra("serviceAction", "com.jalvidor.base.SYNC")
                .putExtra("serviceComponent", sync)
                .putExtra("id", "7");
        // startCommand(0, 1) passes flags 0 and start id 1, so the service handles the intent as
        // its first start.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1).get();

        // The started intent is rebuilt from the extras: serviceAction becomes its action,
        // serviceComponent its component, and id is passed on as an extra.
        Intent started = shadowOf(service).getNextStartedService();
        assertEquals("com.jalvidor.base.SYNC", started.getAction());
        assertEquals(sync, started.getComponent());
        assertEquals("7", started.getStringExtra("id"));
        // The service stops itself after handing the work on, having first shown a foreground
        // notification on the package-named channel.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(app.getPackageName(), shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals("其他通知", manager.getNotificationChannel(app.getPackageName()).getName().toString());
    }

    @Test
    public void notificationHelperPostsOnTheOtherChannel() {
        // Built with no channel id, so show must move it onto the package-named channel.
        Notification legacy = new Notification.Builder(app).setContentTitle("Download").setContentText("done")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build();
        NotificationHelper.show(app, 9, legacy);

        // Posted under the id 9 passed to show, and the content text comes through unchanged.
        Notification posted = shadowOf(manager).getNotification(9);
        assertEquals(app.getPackageName(), posted.getChannelId());
        assertEquals("done", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("其他通知", manager.getNotificationChannel(app.getPackageName()).getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(app.getPackageName()).getImportance());
    }
}
