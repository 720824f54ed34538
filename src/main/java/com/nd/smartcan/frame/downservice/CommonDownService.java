/*
 * Runs downloads as an Android Service. Each start intent is handed to CommonDownServiceHelper
 * together with the shared task map, the send handler, the broadcast intent and the downloader.
 * The service is also the DownloadCallback. Each callback builds an Intent whose action is the
 * task id built from url and path. That Intent carries the url, path, file type and a
 * DownloadState, and is posted as message 100 to a background HandlerThread, which broadcasts it.
 * Network changes from NetworkNotifier are routed to the helper's wifi, non-wifi or lost handlers.
 * Progress broadcasts are throttled by an interval taken from the latest start intent.
 */
package com.nd.smartcan.frame.downservice;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.format.Time;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.datatransfer.TransferOptions;
import com.nd.smartcan.download.callback.DownloadCallback;
import com.nd.smartcan.download.http.HttpUrlFileDownloader;
import com.nd.smartcan.download.processor.FileDownloadProcessor;
import com.nd.smartcan.frame.downservice.DownBean.DownStatus;
import com.nd.smartcan.frame.downservice.DownloadStatuses.DownloadState;
import com.nd.smartcan.frame.init.NetworkNotifier;
import com.nd.smartcan.frame.init.NetworkNotifier.NetworkStateListener;
import com.nd.smartcan.net.core.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载服务的封装
 *
 */
public final class CommonDownService extends Service implements DownloadCallback {
    // 当前存在的下载任务，key:任务id，value:DownBean
    private final Map<String, DownBean> downTasks = Collections.synchronizedMap(new HashMap<String, DownBean>());
    /**
     * Built lazily in getDownloader and passed to the helper on every command and on wifi or
     * non-wifi changes.
     */
    private TransferOptions downloader; // 下载辅助类
    /**
     * Created once in onCreate, registered with NetworkNotifier, and removed again in onDestroy.
     */
    private NetworkStateListener networkListener; // 网络状态监听


    // 内置handler
    private Handler sendHandler;
    /**
     * Background thread whose looper runs sendHandler, so sendBroadcast happens here and not on
     * the thread that reported the event.
     */
    private HandlerThread sendThread;


    /**
     * Wall-clock millis of the last progress broadcast that passed the throttle; only onProgress
     * reads or writes it.
     */
    private long lastBroadcastTime = 0L; // 上一次发送广播的时间
    /**
     * Minimum gap in ms between progress broadcasts; 0 lets every update through. Each non-null
     * start intent sets it, and a missing extra sets it back to 0.
     */
    private long broadcastInterval = 0L; // 广播间隔

    // 创建intent
    private Intent broadcastIntent = new Intent();

    /**
     * 获取下载引擎
     *
     * @return
     */
    public TransferOptions getDownloader() {
        // Created on first call with no lock. The downloader and processor are fixed once it is
        // built.
        if (null == downloader) {
            // Combines an HTTP downloader bound to the application context with a file download
            // processor.
            downloader = new TransferOptions.Builder()
                    .setDownloader(new HttpUrlFileDownloader(getApplicationContext()))
                    .setProcessor(new FileDownloadProcessor())
                    .build();
        }

        return downloader;
    }

    @Override
    public void onCreate() {
        // 初始化下载服务
        super.onCreate();
        // Runs before the listener is registered and before the send thread starts, so sendHandler
        // is still null at this point.
        CommonDownServiceHelper.initDownService(this);
        // 网络监听
        if (null == networkListener) {
            Logger.error("CommonDownService", "initialize 注册网络监听变化 可用状态");
            // Catches every exception from onNetworkChanged, so a failure in the helper is logged
            // and does not reach NetworkNotifier.
            networkListener = new NetworkStateListener() {

                @Override
                public void onStateChanged(boolean isNetworkAvailable) {
                    try {
                        Logger.error("CommonDownService", "触发网络变化 当前网络是" + isNetworkAvailable);
                        onNetworkChanged(isNetworkAvailable);
                    } catch (Exception ex) {
                        Log2.debug("CommonDownService", "网络变化处理异常 " + ex.getMessage());
                    }
                }
            };
        }
        // 注册监听
        NetworkNotifier.getInstance().addListener(networkListener);

        // 启动发送线程
        sendThread = new HandlerThread("send thread", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper; on a started HandlerThread, getLooper waits
        // until the looper exists.
        sendThread.start();
        // From here on, callbacks can post broadcasts; before this, sendHandler is null and they
        // return early.
        sendHandler = new ServiceHandler(sendThread.getLooper());
    }

    /**
     * 消息发送handler，目前用于广播
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            // Bound to the send thread's looper, so handleMessage runs on that thread.
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // 默认为广播消息
            switch (msg.what) {
                // 100 is the only code handled; every callback posts it and onDestroy removes it.
                // Other codes are ignored.
                case 100:// 内部广播
                    try {
                        // instanceof is already false for null; anything that is not an Intent is
                        // dropped silently.
                        if ((null != msg.obj) && (msg.obj instanceof Intent)) {
                            sendBroadcast((Intent) msg.obj);
                        }
                    } catch (Exception e) {
                        // A failed broadcast is only logged; the handler thread keeps running for
                        // later messages.
                        Log2.debug("CommonDownService", "发送广播失败--" + e.toString());
                    }
                    break;
                default:
                    break;
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.ECLAIR) // 指定版本
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips both the helper and the interval update, so the previous interval
        // stays in force.
        if (null != intent) {
            // 通过上层传递的intent进行解析，做不同的处理
            CommonDownServiceHelper.dealWithOrder(intent, downTasks, this, sendHandler, broadcastIntent, getDownloader());
            // Read after the order has been handled, so the new interval applies to callbacks from
            // here on.
            broadcastInterval = intent.getLongExtra("key_broadcast_time", 0L); // 发送广播时间间隔
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void onNetworkChanged(boolean isAvailable) {
        // 在可用的状态下监听 网络变化
        try {
            // Per the branch comments, state 1 is wifi and state 0 is a non-wifi network. Being
            // unavailable, or any other state, falls to onNetworkLost; for example available with
            // state 2 counts as lost.
            if ((isAvailable) && (1 == NetworkNotifier.getInstance().getState())) {
                // 先处理wifi的情况
                CommonDownServiceHelper.onWifiConnected(downTasks, this, sendHandler, broadcastIntent, getDownloader());
            } else if ((isAvailable) && (NetworkNotifier.getInstance().getState() == 0)) {
                // 非wifi的情况下,网络2gor3g
                CommonDownServiceHelper.onNetworkNoWifi(downTasks, this, sendHandler, broadcastIntent, getDownloader());
            } else {
                // 网络不可用
                CommonDownServiceHelper.onNetworkLost(downTasks, sendHandler, broadcastIntent);
            }
        } catch (Exception ex) {
            // Any exception from the helper is logged and swallowed.
            Log2.debug("CommonDownService", "注册网络监听变化 exception" + ex.toString());
        }

    }

    /****** 下载回调的实现 *******/
    @Override
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void onProgress(final String url, final String filePath, final boolean isFileType,
                           final long current, final long total) {
        // Before onCreate sets sendHandler, or after onDestroy clears it, the event is dropped
        // without a broadcast.
        if (null == sendHandler) { // 发送Handler无效
            return;
        }

        // 按时间间隔拦截
        Time ti = new Time();
        ti.setToNow();
        // Time keeps whole seconds, so both readings are multiples of 1000 ms. For example, with
        // an interval of 1500, last 10000 and now 11000, the gap of 1000 is skipped; at 12000 the
        // update passes and last becomes 12000.
        if ((ti.toMillis(true) - lastBroadcastTime) < broadcastInterval) {
            return;
        }
        lastBroadcastTime = ti.toMillis(true);

        Intent downIt = new Intent();
        // The action is the task id, the same string used as the key in downTasks, so receivers
        // can filter by task.
        downIt.setAction(CommonDownServiceHelper.buildTaskId(url, filePath));
        downIt.putExtra("broadcast_string_key_remote_url", url);
        downIt.putExtra("broadcast_string_local_path", filePath);// 文件下载路径
        downIt.putExtra("broadcast_bool_isdownfile", isFileType); // 下载类型
        downIt.putExtra("broadcast_long_progress", current);
        downIt.putExtra("broadcast_long_total", total);
        downIt.putExtra("broadcast_download_status", DownloadState.DOWNLOADING); // 下载状态
        android.os.Message msg = sendHandler.obtainMessage();
        msg.what = 100;
        msg.obj = downIt;
        // Posted to the send thread; the actual sendBroadcast happens in ServiceHandler.
        msg.sendToTarget();
    }

    @Override
    public void onFailure(final String url, final String filePath, final boolean isFileType, final Exception ex) {
        if (null == sendHandler) { // 发送Handler无效
            return;
        }
        final String taskId = CommonDownServiceHelper.buildTaskId(url, filePath);
        Intent failIt = new Intent();
        failIt.setAction(taskId);

        // A task marked STOP is removed; any other status becomes AUTO_PAUSE and the task stays in
        // the map. A FAIL broadcast is sent either way.
        if (downTasks.containsKey(taskId)) { // 判断任务是否存在
            DownBean downBean = downTasks.get(taskId);
            if (null != downBean) {
                if (downBean.getStatus() == DownStatus.STOP) {
                    // 如果已经强制停止了，就直接删除
                    CommonDownServiceHelper.removeTask(taskId, downTasks);
                } else { // 其他直接就认为自动暂停
                    downBean.setStatus(DownStatus.AUTO_PAUSE);
                }
            }
        }
        failIt.putExtra("broadcast_string_key_remote_url", url);
        failIt.putExtra("broadcast_string_local_path", filePath);// 文件下载路径
        failIt.putExtra("broadcast_bool_isdownfile", isFileType); // 下载类型
        failIt.putExtra("broadcast_download_status", DownloadState.FAIL); // 下载状态
        android.os.Message msg = sendHandler.obtainMessage();
        msg.what = 100;
        msg.obj = failIt;
        msg.sendToTarget();
    }

    @Override
    public void onSuccess(final String url, final String filePath, final boolean isFileType, final Object obj) {
        if (null == sendHandler) { // 发送Handler无效
            return;
        }

        final String taskId = CommonDownServiceHelper.buildTaskId(url, filePath);
        Intent fIt = new Intent();
        fIt.setAction(taskId);

        if (downTasks.containsKey(taskId)) { // 判断任务是否存在
            DownBean downBean = downTasks.get(taskId);
            if (null != downBean) {
                // Maps the task's recorded status to the broadcast status. Paused or stopped tasks
                // report that status, and anything else reports FINISH; for example a MANUAL_PAUSE
                // task broadcasts MANUAL_PAUSE.
                if (downBean.getStatus() == DownStatus.AUTO_PAUSE) {
                    fIt.putExtra("broadcast_download_status", DownloadState.AUTO_PAUSE);
                } else if (downBean.getStatus() == DownStatus.MANUAL_PAUSE) {
                    fIt.putExtra("broadcast_download_status", DownloadState.MANUAL_PAUSE);
                } else if (downBean.getStatus() == DownStatus.STOP) { // 停止下载
                    fIt.putExtra("broadcast_download_status", DownloadState.STOP);
                } else { // 正常情况
                    fIt.putExtra("broadcast_download_status", DownloadState.FINISH); // 下载状态
                }
                // 判断下载状态，如果是正在下载或已停止的，则直接去除
                if ((downBean.getStatus() == DownStatus.DOWNING) || (downBean.getStatus() == DownStatus.STOP)) {
                    CommonDownServiceHelper.removeTask(taskId, downTasks);
                }
            }
        }
        // If the task id is not in the map, the broadcast carries url, path and type but no status
        // extra.
        fIt.putExtra("broadcast_string_key_remote_url", url);
        fIt.putExtra("broadcast_string_local_path", filePath);// 文件下载路径
        fIt.putExtra("broadcast_bool_isdownfile", isFileType); // 下载类型
        android.os.Message msg = sendHandler.obtainMessage();
        msg.what = 100;
        msg.obj = fIt;
        msg.sendToTarget();
    }

    @Override
    public void onStart(final String url, final String filePath, boolean isFileType) {
        if (null == sendHandler) { // 发送Handler无效
            return;
        }

        Intent broadcastIt = new Intent();
        broadcastIt.setAction(CommonDownServiceHelper.buildTaskId(url, filePath));
        broadcastIt.putExtra("broadcast_string_key_remote_url", url);
        broadcastIt.putExtra("broadcast_string_local_path", filePath);// 文件下载路径
        broadcastIt.putExtra("broadcast_bool_isdownfile", isFileType); // 下载类型
        // BEGIN carries no progress extras; those come only from onProgress.
        broadcastIt.putExtra("broadcast_download_status", DownloadState.BEGIN); // 下载状态
        android.os.Message msg = sendHandler.obtainMessage();
        msg.what = 100;
        msg.obj = broadcastIt;
        msg.sendToTarget();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistered first, so network changes during shutdown no longer reach the helper.
            NetworkNotifier.getInstance().removeListener(networkListener);
            // 销毁的时候注意停止下载
            if ((null != downTasks) && (downTasks.size() > 0)) {
                // 暂停所有的下载任务
                for (String stop_item : downTasks.keySet()) {
                    // Each remaining task is stopped through the helper before the map is cleared.
                    CommonDownServiceHelper.stopTask(downTasks.get(stop_item));
                }
                // After clearing, late onFailure or onSuccess calls find no task and skip their
                // status handling.
                downTasks.clear(); // 清空HashMap对象
                // 当前强制等待执行
                Thread.sleep(1000L);
            }
            // 停止发送handler并且移除消息对象
            if (null != sendHandler) {
                // Drops broadcasts still queued; the null makes any later callback return early.
                sendHandler.removeMessages(100);
                sendHandler = null;
            }
            // 移除 send handler线程
            if (null != sendThread) {
                // Ends the looper, so any messages still pending are not delivered.
                sendThread.quit();
                sendThread = null;
            }
            broadcastIntent = null;
        } catch (Exception ex) {
            // Shutdown exceptions are only logged, and super.onDestroy still runs.
            Log2.debug("CommonDownService", "销毁服务出现异常，不影响功能，不用理会" + ex.getMessage());
        }
        super.onDestroy();
    }

}
