/*
 * Handles push messages: handleMessage pulls an IMPushMessage out of a broadcast bundle, and
 * dispatchPushAction branches on the action. A received message is logged and forwarded to
 * observers in debug mode and triggers an EventBus event. It may also raise a system notification
 * when the app is in the background, and an inspection push shows a dialog. An opened notification
 * jumps straight to its target page when HomeActivity is running and visible. Otherwise the target
 * is kept in pendingExtras and GuideAdActivity is started, and a later flushPendingAction opens it
 * and marks the message read through MessageManager.
 */
package com.jalvidor.base.net;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.jalvidor.base.R;
import com.jalvidor.base.base.ElnAppRuntime;
import com.jalvidor.base.base.ElnApplication;
import com.jalvidor.base.common.entity.PushExtras;
import com.jalvidor.base.common.entity.UserBean;
import com.jalvidor.base.common.entity.event.BusEvent;
import com.jalvidor.base.common.util.AppForeground;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.common.util.DialogUtil;
import com.jalvidor.base.common.util.LogHelper;
import com.jalvidor.base.receiver.JPushMessageReceiver;
import com.jalvidor.base.ui.activity.ApprovalDetailActivity;
import com.jalvidor.base.ui.activity.DailyTaskActivity;
import com.jalvidor.base.ui.activity.DebugToolActivity;
import com.jalvidor.base.ui.activity.GuideAdActivity;
import com.jalvidor.base.ui.activity.HomeActivity;
import com.jalvidor.base.ui.activity.LearningMapActivity;
import com.jalvidor.base.ui.activity.LiveDetailActivity;
import com.jalvidor.base.ui.activity.LivePlayActivity;
import com.jalvidor.base.ui.activity.MasterTaskDetailActivity;
import com.jalvidor.base.ui.activity.MessageNoticeActivity;
import com.jalvidor.base.ui.activity.MyCertificateActivity;
import com.jalvidor.base.ui.activity.NoticeDetailWebActivity;
import com.jalvidor.base.ui.activity.RecommendAllActivity;
import com.jalvidor.base.ui.activity.RewardDetailActivity;
import com.jalvidor.base.ui.activity.StudyPlanActivity;
import com.jalvidor.base.ui.activity.Survey2WebActivity;
import com.jalvidor.base.ui.activity.TaskDetailActivity;
import com.jalvidor.base.ui.activity.TrainingCourseDetailActivity;
import com.jalvidor.base.ui.activity.TutorAccessmentActivity;
import com.jalvidor.base.ui.entity.PushPayload;
import com.jalvidor.base.ui.home.entity.HomeMessageEn;
import com.jalvidor.lib.core.BusinessManager;
import com.jalvidor.lib.log.FLog;
import com.jalvidor.lib.thread.ThreadPool;
import com.jalvidor.lib.util.EnvironmentUtils;
import com.jalvidor.lib.util.GsonUtil;
import com.nd.smartcan.json.StringUtils;
import com.nd.sdp.android.im.push.sdk.callback.IMPushMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送消息处理
 */
public class PushMessageManager extends BusinessManager {
    protected ElnAppRuntime runtime;
    /**
     * appendLog adds to this builder, and getLog returns the same instance rather than a copy.
     */
    public StringBuilder logBuffer = new StringBuilder();
    /**
     * 待处理
     */
    private PushExtras pendingExtras = null;
    /**
     * Holds the last inspection dialog so that a newer inspection push dismisses it before showing
     * its own.
     */
    private DialogUtil dialog;

    public PushMessageManager(ElnAppRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * 广播来的推送: 消息在 extra "cn.jpush.android.EXTRA" 里; 没有消息时不处理
     */
    public void handleMessage(Context context, String action, Bundle bundle) {
        IMPushMessage message = bundle == null ? null : (IMPushMessage) bundle.getParcelable("cn.jpush.android.EXTRA");
        if (message != null) {
            dispatchPushAction(context, action, message);
        }
    }

    public void dispatchPushAction(final Context context,String action, IMPushMessage message) {
        // Only these two action strings are handled; any other action does nothing.
        if ("NOTIFICATION_RECEIVED".equals(action)) {
            // 接收到自定义消息
            FLog.d("JPushMessageProtocol", "接收到自定义消息");
            if (DebugToolActivity.isDebugMode()) {

                PushPayload pushPayload = GsonUtil.fromJson(message.content, PushPayload.class);
                String title = pushPayload.getTitle();
                String msg_content = pushPayload.getMsg_content();
                String extrasJson = pushPayload.getExtras().toString();

                String messageId = String.valueOf(message.messageId);

                StringBuilder builder = new StringBuilder();
                builder.append(LogHelper.getHeader()).append("\n")
                        .append("接收到一条自定义消息:\n")
                        .append("消息id:").append(messageId).append("\n")
                        .append("标题:").append(title).append("\n")
                        .append("内容:").append(msg_content).append("\n")
                        .append("当前用户id:").append(UserBean.getInstance(ElnApplication.getInstance()).user_id).append("\n")
                        .append("附加字段:").append(extrasJson).append("\n\n");
                // The debug record goes into logBuffer and also, through notifyMessageReceived, to
                // observers under MESSAGE_RECEIVED.
                this.appendLog(builder);
                notifyMessageReceived(title, msg_content,extrasJson, messageId);

            }
            // Posted for every received push, debug or not, before the background and dialog
            // checks.
            org.greenrobot.eventbus.EventBus.getDefault().post(new BusEvent<>(7, false));
            // notifyIfBackground returns at once and does its work on handler threads, so the
            // dialog step below is not held up by it.
            notifyIfBackground(context,message);

            showInspectionDialog(context, message);

        } else if ("NOTIFICATION_OPENED".equals(action)) {
            FLog.d("JPushMessageProtocol", "通知栏被点击");
            // The opened branch parses the same JSON in message.content as the received branch.
            PushPayload pushPayload = GsonUtil.fromJson(message.content, PushPayload.class);
            String extras = pushPayload.getExtras().toString();
            FLog.d("JPushMessageProtocol", "extrasJson = " + extras);

            // A logged-in user with HomeActivity running and visible gets the target page at once.
            // Otherwise the app is started through GuideAdActivity, and the target waits in
            // pendingExtras for flushPendingAction.
            if (ElnAppRuntime.isLoggedIn()) {
                if (isActivityRunning(HomeActivity.class.getName())) {
                    openTargetPage(context, pushPayload.getExtras());
                } else {
                    pendingExtras = pushPayload.getExtras();
                    Intent home = new Intent(context, GuideAdActivity.class);
                    // NEW_TASK is needed because context may not be an Activity, for example a
                    // receiver's context.
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(home);
                }
            } else {
                // When logged out, any stored target is dropped so flushPendingAction finds
                // nothing to open.
                pendingExtras = null;
                Intent home = new Intent(context, GuideAdActivity.class);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(home);
            }
        }
    }

    private void showInspectionDialog(final Context context, IMPushMessage message) {
        //如果已经登录并且当前没有处于发布模式下
        if (!ElnAppRuntime.isLoggedIn() ||
                AppPreferences.getInstance().getBoolean("is_publish_mode", false)) {

            return;
        }
        // The try covers parsing as well as showing: a non-numeric id, a missing type or extras,
        // or a failing show() all end in the catch with no dialog. The id is parsed before the
        // type check, so this holds for every push type.
        try {
            PushPayload pushPayload = GsonUtil.fromJson(message.content, PushPayload.class);
            final String type = pushPayload.getExtras().getType();
            final long id = Long.parseLong(pushPayload.getExtras().getId());
            String msg_content = pushPayload.getMsg_content();
            String title = pushPayload.getTitle();
            if (!StringUtils.isEmpty(msg_content)) {
                // Each Chinese full stop gets a line break after it, so "A。B。" becomes "A。\nB。\n".
                msg_content = msg_content.replace("。", "。\n");
            }

            if (type.equals("inspection")) {
                // While an evaluation is in progress, a warning string is appended to the message.
                if (AppPreferences.getInstance().getBooleanOrFalse("key_is_evaluating_now")) {
                    msg_content += context.getString(R.string.exit_without_record);
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = DialogUtil.createDialog(context, null,msg_content,
                        context.getString( R.string.enter_live),
                        new DialogUtil.DialogClickListener() {
                            @Override
                            public void onClick(DialogUtil dialog, View view) {
                                // The flag is committed before LivePlayActivity starts with the
                                // inspection title and the parsed id.
                                AppPreferences.getInstance()
                                        .putBoolean("start_from_previous_live", true).commit();
                                Intent intent = new Intent(context, LivePlayActivity.class);
                                intent.putExtra("title", context.getString(R.string.live_title_inspection));
                                FLog.d("JPushMessageProtocol","id: " + id);
                                intent.putExtra("id", id);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        },context.getString(R.string.ignore),
                        new DialogUtil.DialogClickListener() {
                            @Override
                            public void onClick(DialogUtil dialog, View view) {
                                // This dialog is the listener's parameter, not the field.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                // This window type (the overlay type from O on) lets the dialog show without an
                // Activity window. Without overlay permission show() throws, and the catch below absorbs it.
                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
                dialog.getMessageView().setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     *  判断activity是否在运行
     */
    private boolean isActivityRunning(String className) {
        ActivityManager am = (ActivityManager) ElnApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the base activity of up to five recent tasks is compared, and the loop stops at the
        // first match: tasks [HomeActivity, X] give true without looking at X.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(5);
        boolean isActive = false;
        if (list != null) {
            for (ActivityManager.RunningTaskInfo info : list) {
                String activityName = info.baseActivity.getClassName();
                isActive = className.equals(activityName);
                FLog.d("isActive",activityName);
                if (isActive) {
                    break;
                }
            }
        }
        // A match counts only while ElnAppRuntime reports the app as visible.
        return ElnAppRuntime.isVisible() && isActive;
    }

    private void notifyIfBackground(final Context context,final IMPushMessage message) {
        if (!ElnAppRuntime.isLoggedIn()) {
            return;
        }

        // The foreground check runs on the protocol handler thread, and the notification is built
        // back on the UI handler. A user who is not logged in gets no notification.
        ThreadPool.getProtocolHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean isBackground = !AppForeground.isForeground();
                FLog.d("JPushMessageProtocol", "isBackground = " + isBackground);
                if (!isBackground) {
                    return;
                }

                ThreadPool.getUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        PushPayload pushPayload = GsonUtil.fromJson(message.content, PushPayload.class);
                        String msg_content = pushPayload.getMsg_content();

                        // The long message id is narrowed to int and becomes both the notification
                        // id and the PendingIntent request code, so two pushes whose ids share the
                        // low 32 bits replace each other's notification.
                        int messageId = (int) message.messageId;

                            GsonUtil.fromObject2Json(pushPayload.getExtras());

                            showNotification(context,msg_content,message,messageId);

                    }
                });
            }
        });
    }

    private void showNotification(Context context, String msg_content,IMPushMessage message , int messageId) {
        Notification.Builder builder = new Notification.Builder(context);
        // Tapping broadcasts to JPushMessageReceiver with action NOTIFICATION_OPENED and the
        // message under the same extra key that handleMessage reads.
        Intent intent = new Intent(context, JPushMessageReceiver.class);
        intent.setAction("NOTIFICATION_OPENED");
        intent.putExtra("cn.jpush.android.EXTRA", message);
        // FLAG_UPDATE_CURRENT swaps in new extras when a request code repeats, and FLAG_IMMUTABLE
        // is required on recent Android for apps targeting API 31 and up.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher_notify)
                .setContentTitle(context.getString(R.string.app_name))
                .setTicker(msg_content)
                .setContentText(msg_content)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null ;
        // From Android O a notification needs a channel. One with the package name as id and high
        // importance is created on each call, which leaves an existing channel with that id in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(EnvironmentUtils.getPackageName(), "notify", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{500L});
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(EnvironmentUtils.getPackageName());
            notification = builder.build();
        }else{
            notification = builder.build();
        }

        BadgeManager badgeMgr = (BadgeManager) ElnApplication.getInstance().getAppRuntime().getManager(13);
        // The badge goes up by one per notification, so 3 becomes 4. Launchers that support
        // notification badges also get the number on the notification; others only get the stored
        // count.
        int count = badgeMgr.getCount() + 1;
        if (badgeMgr.supportsNotificationBadge()) {
            BadgeManager.setNotificationBadge(notification, count);
            badgeMgr.setBadge(count);
        } else {
            badgeMgr.setCount(count);
        }
        notificationManager.notify(messageId, notification);
    }

    public void flushPendingAction(Context context) {
        // Opens the stored target at most once, because pendingExtras is cleared afterwards and a
        // second call does nothing.
        if (pendingExtras != null) {
            openTargetPage(context, pendingExtras);
            pendingExtras = null;
        }
    }

    private void openTargetPage(Context context, PushExtras pushExtras) {
        if (pushExtras == null) {
            return;
        }
        // Each known type picks an activity and its extras. An unknown type opens nothing but
        // still falls through to markMessageRead.
        String type = pushExtras.getType();
        String id = pushExtras.getId();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if ("plan".equals(type)) {//培训计划
            intent.setClass(context, TaskDetailActivity.class);
            intent.putExtra("id", id);
            context.startActivity(intent);
        } else if ("training_class".equals(type)) { //培训班
            intent.setClass(context, TrainingCourseDetailActivity.class);
            intent.putExtra("id", id);
            context.startActivity(intent);
        } else if ("arrange_change".equals(type)) {//安排变更
            intent.setClass(context, StudyPlanActivity.class);
            context.startActivity(intent);
        } else if ("option_course".equals(type)) {//推荐课程
            intent.setClass(context, RecommendAllActivity.class);
            context.startActivity(intent);
        } else if ("option_training_class".equals(type)) {//推荐培训班
            intent.setClass(context, TrainingCourseDetailActivity.class); // 直接跳转到详情页
            intent.putExtra("id", id);
            context.startActivity(intent);
        } else if ("announcement".equals(type)) {//通知
            intent.setClass(context, NoticeDetailWebActivity.class);
            intent.putExtra("billNo", id);
            context.startActivity(intent);
        } else if ("announcement_change".equals(type)) {
            intent.setClass(context, MessageNoticeActivity.class);// 直接跳转到通知列表页
            intent.putExtra("show_type", 1);
            context.startActivity(intent);
        } else if ("survey".equals(type)) {//调研
            intent.setClass(context, Survey2WebActivity.class);// 直接跳转
            intent.putExtra("url", Survey2WebActivity.getUrl(id));
            context.startActivity(intent);
        } else if ("live".equals(type)) {//直播
            intent.setClass(context, LiveDetailActivity.class);
            // Long.valueOf throws NumberFormatException for a non-numeric id here, as it does on
            // the approval branch.
            intent.putExtra("id", Long.valueOf(id));
            context.startActivity(intent);
        }else if ("rewardAssign".equals(type)){//每日任务
            DailyTaskActivity.launch(context);
        }else if ("tutorial".equals(type)){
             MasterTaskDetailActivity.launch(context, null, UserBean.getInstance(context).user_id, String.valueOf(id), "learner");
        }else if ("certificate".equals(type)){//证书下发
            MyCertificateActivity.launch(context);
        }else if ("approval".equals(type)){//审批详情通知
            ApprovalDetailActivity.launch(context, Long.valueOf(id));
        }else if ("study_route_change".equals(type)){//进阶地图安排变更
            LearningMapActivity.launch(context);
        }else if ("goldoverdue".equals(type)){//进阶地图 奖励到期
            RewardDetailActivity.launch(context, 1);
        }else if ("study_route_reminder".equals(type)){//进阶地图 到期提醒
            LearningMapActivity.launch(context);
        }else if ("study_route_assess".equals(type)){
            TutorAccessmentActivity.launch(context, id);
        }
        // Runs for every non-null extras after any navigation attempt.
        markMessageRead(pushExtras.getMessage_id());
    }

    /**
     * Wraps the single id in a one-item list for MessageManager.markRead, fetched as manager index
     * 1.
     */
    private void markMessageRead(int messageId) {
        MessageManager messageManager = (MessageManager) ElnApplication.getInstance().getAppRuntime().getManager(1);
        List<HomeMessageEn> readList = new ArrayList<>(1);
        readList.add(new HomeMessageEn(messageId));
        messageManager.markRead(readList);
    }

    @Override
    public void onDestroy() {
        // Dropping the pending target stops flushPendingAction from opening it after destruction.
        pendingExtras = null;
    }

    public void notifyMessageReceived(String title, String msg_content, String extras, String date) {
        // Observers receive an Object[] holding title, content, extras JSON and then the fourth
        // argument, which dispatchPushAction fills with the message id.
        notifyObserver(true, "MESSAGE_RECEIVED", new Object[]{title, msg_content, extras, date});
    }

    public void appendLog(StringBuilder builder) {
        logBuffer.append(builder);
    }

    public StringBuilder getLog() {
        return logBuffer;
    }


}
