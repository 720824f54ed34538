/*
 * Turns push messages into system notifications. dispatch sends messages that carry an event to
 * the subclass's handleMessage. Other messages are shown only when PushCompat is not initialized
 * and the message type is 0. Title, icon URL and tap uri are read from the extra data map. An icon
 * is fetched with Glide through an Rx Observable on the main thread, and the notification is
 * posted with or without it. Subclasses supply the tap PendingIntent, and a null intent suppresses
 * the notification.
 */
package com.nd.sdp.android.im.push.callback;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.nd.sdp.android.im.push.PushCompat;
import com.nd.sdp.android.im.push.sdk.callback.IDispatchNotification;
import com.nd.sdp.android.im.push.sdk.callback.IMPushMessage;
import com.nd.sdp.android.im_adapter.notification.NotificationHelper;
import com.nd.smartcan.log.Log2;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import java.util.Map;

public abstract class NotificationDispatcher implements IDispatchNotification {

    /**
     * Receives every non-null message whose extra data has a non-empty event. This class does
     * nothing else with such messages.
     */
    protected abstract void handleMessage(IMPushMessage message);

    /**
     * Called once per posted notification with the id derived from the title or content. It may
     * return null, and then nothing is shown.
     */
    protected abstract PendingIntent genPendingIntent(Context context, int notificationId,
            String uri);

    /**
     * Used for Glide loading, for building and posting notifications, and for the package name in
     * notification ids.
     */
    private Context context;

    public NotificationDispatcher(Context context) {
        this.context = context;
    }

    @Override
    public void dispatch(IMPushMessage message) {
        if (message == null) {
            Log.d("DispatchNotification", "onPushMessage: message is null");
            return;
        }

        // getEvent gives null when the map lacks the key. TextUtils.isEmpty treats null like "",
        // so such messages take the else branch.
        String event = getEvent(message.extraData);
        if (!TextUtils.isEmpty(event)) {
            handleMessage(message);
        } else {
            // When PushCompat reports it is initialized, plain messages are left alone here and no
            // notification is posted.
            if (PushCompat.isInitialized()) {
                return;
            }

            if (message.messageType == 0) {
                dispatchContent(message.content, message.extraData);
            }
        }
    }

    /**
     * Returns "" for a null or empty map; otherwise returns the raw "event" value, which may be
     * null.
     */
    public static String getEvent(Map<String,String> extraData){
        if (extraData == null || extraData.isEmpty()) {
            return "";
        }
        return extraData.get("event");
    }

    private void dispatchContent(String content, Map<String,String> extraData) {
        if (TextUtils.isEmpty(content)) {
            Log.w("DispatchNotification", "push message content empty");
            return;
        }
        String title = "";
        String iconUrl = "";
        String uri = "";
        // Each lookup can yield null. Later checks use TextUtils.isEmpty, which accepts null, and
        // a null uri leads to the launcher intent.
        if (extraData != null && !extraData.isEmpty()) {
            title = extraData.get("title");
            iconUrl = extraData.get("icon");
            uri = extraData.get("uri");
        }

        showNotification(title, content, iconUrl, uri);
    }

    private void showNotification(String title, String content, String iconUrl, String uri) {

        if (TextUtils.isEmpty(title)) {
            Log.w("DispatchNotification", "push notification title empty");
        }
        if (TextUtils.isEmpty(uri)) {
            Log.w("DispatchNotification", "push notification uri empty");
        }
        // Without an icon URL the notification is posted at once. Otherwise it is posted after the
        // load finishes, and a failed load still posts it without a large icon.
        if (TextUtils.isEmpty(iconUrl)) {
            postNotification(context, title, null, content, uri);
        } else {
            loadIconBitmap(context, iconUrl)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Bitmap>() {
                        @Override
                        public void call(Bitmap bitmap) {
                            // A null bitmap is only logged and the notification is still posted,
                            // because postNotification sets the large icon only when it is
                            // non-null.
                            if (bitmap == null) {
                                Log.w("DispatchNotification", "bitmap returned null");
                            }
                            postNotification(context, title, bitmap, content, uri);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e("DispatchNotification", "push notification load icon failed",
                                    throwable);
                            postNotification(context, title, null, content, uri);
                        }
                    });
        }
    }

    /**
     * Emits one bitmap and completes, or emits an error when the load fails. It subscribes on the
     * main thread because Glide's into must be called there.
     */
    private Observable<Bitmap> loadIconBitmap(final Context context, final String url) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(final Subscriber<? super Bitmap> subscriber) {
                Glide.with(context)
                        .load(url)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super
                                    Bitmap> glideAnimation) {
                                subscriber.onNext(resource);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                subscriber.onError(e);
                            }
                        });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private void postNotification(Context context, String title, Bitmap icon, String content,
            String uri) {

        // The id comes from the title, or from the content when the title is empty. A later push
        // with the same title therefore replaces the earlier notification instead of stacking.
        int id = getNotificationId(title, content);
        Spanned spanned = toSpanned(content);

        PendingIntent contentIntent = genPendingIntent(context, id, uri);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before the intent check, so on Android O and above it exists
            // even when this notification is then dropped.
            createChannel(context);
            Notification.Builder builder = new Notification.Builder(context, "nd_push")
                    .setContentText(spanned)
                    .setSmallIcon(PushCompat.getConfig().getSmallIcon())
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);
            // With a null tap intent the notification is dropped entirely, and the title and icon
            // are never applied.
            if (contentIntent == null) {
                return;
            }
            builder.setContentIntent(contentIntent);
            // An empty title falls back to the app label, which can itself be "".
            builder.setContentTitle(TextUtils.isEmpty(title)
                    ? getAppLabel(context) : title);
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
            Notification nf = builder.build();
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(id, nf);
            }
        } else {
            // Below Android O the support builder is used without a channel id, and the result is
            // shown through NotificationHelper.
            androidx.core.app.NotificationCompat.Builder nb = new androidx.core.app.NotificationCompat.Builder(context)
                    .setContentText(spanned)
                    .setSmallIcon(PushCompat.getConfig().getSmallIcon())
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);

            if (contentIntent == null) {
                return;
            }

            nb.setContentIntent(contentIntent);
            nb.setContentTitle(TextUtils.isEmpty(title)
                    ? getAppLabel(context) : title);
            if (icon != null) {
                nb.setLargeIcon(icon);
            }

            NotificationHelper.show(context, id, nb.build());
        }
    }

    /**
     * Returns "" for a null context, a missing PackageManager or any thrown error, so callers
     * never get null.
     */
    private String getAppLabel(Context context) {
        if (context == null) {
            return "";
        }
        String appName = "";
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                appName = String.valueOf(pm.getApplicationLabel(context.getApplicationInfo()));
            }
        } catch (Throwable ignored) {
            // ignored Throwable
        }
        return TextUtils.isEmpty(appName) ? "" : appName;
    }

    private int getNotificationId(String title, String content) {
        String msg = content;
        if (!TextUtils.isEmpty(title)) {
            msg = title;
        }
        // Example: package "a.b" with title "Hi" hashes the string "a.b_Hi", and a hash of -42
        // becomes id 42.
        int id = (context.getPackageName() + "_" + msg).hashCode();
        // Integer.MIN_VALUE has no positive counterpart, so it is returned as is. It is the only
        // negative id this can produce.
        return id != Integer.MIN_VALUE ? Math.abs(id) : Integer.MIN_VALUE;
    }

    /**
     * The content is parsed as HTML, so markup in the push body is rendered as styled text.
     */
    private Spanned toSpanned(String content) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(content);
        }
        return spanned;
    }

    /**
     * Static, so all dispatcher instances in the process share it and channel setup runs at most
     * once per process.
     */
    private static boolean channelCreated = false;

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(Context context) {
        Log2.error("DispatchNotification", "initChannel");
        //不要每次进来就创建
        if (channelCreated) {
            return;
        }

        // Set before the manager lookup, so if the first call finds no NotificationManager, later
        // calls do not try again.
        channelCreated = true;
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            String channelName = getAppLabel(context);
            // The id "nd_push" must match the one passed to Notification.Builder in
            // postNotification. The channel is named after the app label.
            NotificationChannel notificationChannel = buildChannel("nd_push", channelName,
                    NotificationManager.IMPORTANCE_MAX);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel buildChannel(String channelId, String channelName,
            int importance) {
        // Once a channel exists, creating it again with the same id updates only its name and
        // description. Changes to these settings do not reach installs that already have the
        // channel.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.setBypassDnd(true);
        return channel;
    }
}
