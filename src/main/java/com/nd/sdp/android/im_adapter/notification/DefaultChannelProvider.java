/*
 * Default channel source that delegates to NotificationChannelHelper, which also registers the new
 * channel with the system. It keeps the app's package name, which NotificationHelper.show uses as
 * the channel id.
 */
package com.nd.sdp.android.im_adapter.notification;

import android.app.NotificationChannel;
import android.content.Context;

import com.nd.sdp.android.im_adapter.compat.NotificationChannelHelper;

class DefaultChannelProvider implements ChannelProvider {

    private Context context;

    private String packageName;

    DefaultChannelProvider(Context context) {
        this.context = context;
        packageName = context.getPackageName();
    }

    @Override
    public NotificationChannel createChannel(String channelId) {
        return NotificationChannelHelper.getOrCreateChannel(channelId, context);
    }

    String getPackageName() {
        return packageName;
    }
}
