/*
 * Drives a download queue held in a caller-owned map from task id to DownBean. Intents are turned
 * into beans, and orders carried in an intent start, pause or stop them through the
 * DataTransferManager singleton. Network changes start or pause beans in bulk. Each start, pause
 * or stop both calls the transfer manager and rewrites the bean's status, and the network handlers
 * choose beans by that status, so status is the shared state linking the methods. Changes are
 * reported by posting an intent built from the bean to a caller's Handler.
 */
package com.nd.smartcan.frame.downservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.datatransfer.DataTransferConfiguration;
import com.nd.smartcan.datatransfer.DataTransferManager;
import com.nd.smartcan.datatransfer.TransferOptions;
import com.nd.smartcan.download.callback.DownloadCallback;
import com.nd.smartcan.download.http.HttpUrlFileDownloader;
import com.nd.smartcan.net.core.Logger;

import java.util.Map;

/**
 * Static helpers only: the class keeps no state of its own, and all queue state lives in the map
 * and beans the caller passes in.
 */
public final class CommonDownServiceHelper {

    /**
     * True only when both the URL and the local path are non-null and non-empty; createDownBean
     * relies on this to return null instead of a half-filled task.
     */
    public static boolean isDownParamValid(String downUrl, String localPath) {
        boolean invalid = (TextUtils.isEmpty(downUrl)) || (TextUtils.isEmpty(localPath));
        Log2.debug("CommonDownServiceHelper", "判断当前下载数据是否有效" + !invalid);
        return !invalid;
    }

    /**
     * Joins URL and path with "||": URL u and path p give "u||p". The same URL saved to two paths
     * makes two tasks, while a repeated pair gives the same id, which addTask rejects. A null part
     * becomes the text "null".
     */
    public static String buildTaskId(String downUrl, String localPath) {
        return downUrl + "||" + localPath;
    }


    /**
     * Returns null for a null intent or a missing extra; dealWithOrder then skips all order
     * handling.
     */
    public static String getOrderCode(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.getStringExtra("key_down_order_code");
    }

    public static String getOrderTaskId(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.getStringExtra("key_down_order_task_id");
    }

    /**
     * Reads the URL and path extras and the non-wifi flag, which defaults to false. Returns a WAIT
     * bean whose id comes from buildTaskId, or null when either string is empty. It does not add
     * the bean to any map.
     */
    public static DownBean createDownBean(Intent intent) {
        if (intent == null) {
            return null;
        }
        String remoteUrl = intent.getStringExtra("key_remote_down_url");
        String localPath = intent.getStringExtra("key_remote_down_file_path");
        boolean isDownInNotWifi = intent.getBooleanExtra("key_is_down_in_not_wifi", false);
        String taskId = buildTaskId(remoteUrl, localPath);
        boolean isDownParamValid = isDownParamValid(remoteUrl, localPath);
        Log2.debug("CommonDownServiceHelper", "收到一个创建下载的任务，地址是" + remoteUrl + " 本地存储是 "
                + localPath + " 非wifi是否下载 " + isDownInNotWifi + " taskId "
                + taskId + " 当前下载参数是否有效 " + isDownParamValid);
        if (isDownParamValid) {
            DownBean bean = new DownBean();
            bean.setDownInNotWifi(isDownInNotWifi);
            bean.setDownUrl(remoteUrl);
            bean.setLocalPath(localPath);
            bean.setTaskId(taskId);
            bean.setStatus(DownBean.DownStatus.WAIT);
            return bean;
        } else {
            return null;
        }
    }

    /**
     * False for an empty id and for a null or empty map, so callers can pass either without
     * checking first.
     */
    public static boolean containsTask(String taskId, Map<String, DownBean> downMap) {
        if (TextUtils.isEmpty(taskId)) {
            return false;
        }
        if (downMap == null || downMap.isEmpty()) {
            return false;
        }
        return downMap.containsKey(taskId);
    }

    /**
     * Only drops the map entry and makes no transfer-manager call; returns false and leaves the
     * map unchanged when the id is absent.
     */
    public static boolean removeTask(String taskId, Map<String, DownBean> downMap) {
        if (containsTask(taskId, downMap)) {
            downMap.remove(taskId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * On a duplicate id the stored bean is kept and false is returned; dealWithOrder uses that
     * result to switch to the stored bean.
     */
    public static boolean addTask(DownBean bean, Map<String, DownBean> downMap) {
        if (bean == null || downMap == null) {
            return false;
        }
        if (containsTask(bean.getTaskId(), downMap)) {
            Log2.debug("CommonDownServiceHelper", "任务已经存在，不能重复添加" + bean.toString());
            return false;
        }
        downMap.put(bean.getTaskId(), bean);
        return true;

    }

    /**
     * Keeps the transfer manager's return value in filePath, which stopTask and pauseTask later
     * pass back. Only IllegalStateException is caught: it marks the bean START_FAIL, so the
     * network handlers retry it. Any other exception propagates and leaves the status unchanged.
     */
    public static boolean startTask(DownBean bean, DownloadCallback callback, TransferOptions options) {
        if (bean == null) {
            return false;
        }
        try {
            bean.setFilePath(DataTransferManager.getInstance().downloadFile(bean.getDownUrl(), bean.getLocalPath(), callback, options));
        } catch (IllegalStateException e) {
            bean.setStatus(DownBean.DownStatus.START_FAIL);
            return false;
        }
        // Set only after the call has returned, so a failed start never shows as DOWNING.
        bean.setStatus(DownBean.DownStatus.DOWNING);
        Log2.error("CommonDownServiceHelper", "启动任务下载:" + bean.toString());
        return true;
    }

    public static boolean stopTask(DownBean bean) {
        if (bean == null) {
            return false;
        }
        DataTransferManager.getInstance().stopTask(bean.getFilePath(), true);
        bean.setStatus(DownBean.DownStatus.STOP);
        Log2.error("CommonDownServiceHelper", "停止下载任务:" + bean.toString());
        return true;
    }

    /**
     * isAuto chooses AUTO_PAUSE, which the network handlers restart, or MANUAL_PAUSE, which they
     * skip, so only a create order resumes it.
     */
    public static boolean pauseTask(DownBean bean, boolean isAuto) {
        if (bean == null) {
            return false;
        }
        DataTransferManager.getInstance().stopTask(bean.getFilePath(), false);
        if (isAuto) {
            bean.setStatus(DownBean.DownStatus.AUTO_PAUSE);
        } else {
            bean.setStatus(DownBean.DownStatus.MANUAL_PAUSE);
        }
        Log2.error("CommonDownServiceHelper", "暂停下载任务:" + bean.toString());
        return true;
    }


    /**
     * The Handler is created on the calling thread, which on Android needs a Looper. Returns false
     * only for a null context.
     */
    public static boolean initDownService(Context context) {
        if (context == null) {
            return false;
        }
        DataTransferConfiguration configuration = new DataTransferConfiguration.Builder(context).
                setDownloader(new HttpUrlFileDownloader(context)).setHandler(new Handler())
                .setPoolSize(5).build();
        DataTransferManager.getInstance().init(configuration);
        Log2.error("CommonDownServiceHelper", "初始化下载");
        return true;
    }

    /**
     * Looks the bean up by the order's task id; if none is stored, builds one from the URL and
     * path extras, whose id is "url||path", and uses the stored bean of that id if there is one.
     * A null intent or map, or extras that give no bean, returns false. A null or unknown order
     * code leaves the bean untouched and returns true.
     */
    public static boolean dealWithOrder(Intent intent, Map<String, DownBean> downMap,
                                        DownloadCallback callback, Handler handler, Intent notifyIntent,
                                        TransferOptions options) {
        if (intent == null || downMap == null) {
            Log2.info("CommonDownServiceHelper", "dealWithOrder:参数不能为null.");
            return false;
        }
        // Marks a bean taken from the map, so a create order for a task that is already DOWNING
        // does not start it a second time.
        Boolean isExist = false;
        DownBean downBean;
        String taskId=getOrderTaskId(intent);
        if (downMap.containsKey(taskId)) {
            downBean = downMap.get(taskId);
            isExist = true;
        } else {
            downBean = createDownBean(intent);
            // 同一地址和路径的任务已存在时，沿用已存的任务
            if (downBean != null && !addTask(downBean, downMap)) {
                downBean = downMap.get(downBean.getTaskId());
                isExist = true;
            }
        }
        if (downBean == null) {
            Log2.info("CommonDownServiceHelper", "dealWithOrder:db =null.");
            return false;
        }
        String orderCode = getOrderCode(intent);
        if (orderCode != null) {
            Log2.info("CommonDownServiceHelper", "dealWithOrder:db ="+downBean.getTaskId()+" orderCoder="+orderCode);
            // A create order starts a new bean, or restarts a stored one in any status but
            // DOWNING; for example, a MANUAL_PAUSE bean starts again here. On a failed start the
            // bean stays in the map as START_FAIL and a status message is posted.
            if (TextUtils.equals(orderCode, "value_order_code_status_create")) {
                if (isExist && downBean.getStatus() == DownBean.DownStatus.DOWNING) {
                    return true;
                }
                if (!startTask(downBean, callback, options)) {
                    sendStatusBroadcast(downBean, handler, notifyIntent);
                    return false;
                }
            } else if (TextUtils.equals(orderCode, "value_order_code_status_pause")) {
                // pauseTask and stopTask return false only for a null bean, which cannot reach
                // this point, so these branches end at return true.
                if (!pauseTask(downBean, false)) {
                    return false;
                }
            } else if (TextUtils.equals(orderCode, "value_order_code_status_stop")) {
                if (!stopTask(downBean)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Starts every AUTO_PAUSE, WAIT or START_FAIL bean regardless of its non-wifi flag, and leaves
     * MANUAL_PAUSE, STOP and DOWNING beans alone. Each successful start posts a begin message and
     * then a status message; because the bean is DOWNING by then, the status message carries no
     * status extra.
     */
    public static void onWifiConnected(Map<String, DownBean> downMap, DownloadCallback callback, Handler handler,
                                       Intent notifyIntent, TransferOptions options) {
        if (downMap == null) {
            Logger.info("CommonDownServiceHelper", "dealWifi 参数不能为null");
            return;
        }

        Logger.error("CommonDownServiceHelper", "wifi下，所有暂停或等待的线程开始下载");
        for (Map.Entry<String, DownBean> kv : downMap.entrySet()) {
            DownBean downBean = kv.getValue();
            if (downBean.getStatus() == DownBean.DownStatus.AUTO_PAUSE
                    || downBean.getStatus() == DownBean.DownStatus.WAIT
                    || downBean.getStatus() == DownBean.DownStatus.START_FAIL) {
                if (startTask(downBean, callback, options)) {
                    //功能下载启动下载的广播
                    sendBeginBroadcast(downBean, handler, notifyIntent);
                    sendStatusBroadcast(downBean, handler, notifyIntent);
                }
            }
        }
    }

    /**
     * Beans that allow non-wifi are started as in onWifiConnected. The others are auto-paused if
     * DOWNING, so the next wifi connect resumes them. Example: a bean with flag false and status
     * DOWNING becomes AUTO_PAUSE, and one status message is posted.
     */
    public static void onNetworkNoWifi(Map<String, DownBean> downMap, DownloadCallback callback, Handler handler,
                                       Intent notifyIntent, TransferOptions options) {
        if (downMap == null) {
            Logger.info("CommonDownServiceHelper", "dealWifi 参数不能为null");
            return;
        }
        Logger.info("CommonDownServiceHelper",
                "有网络，非wifi下，允许非wifi下载的暂停或等待线程下载，不允许非wifi下载的线程停止下载");
        for (Map.Entry<String, DownBean> kv : downMap.entrySet()) {
            DownBean downBean = kv.getValue();
            if (downBean.isDownInNotWifi()) {
                if (downBean.getStatus() == DownBean.DownStatus.AUTO_PAUSE
                        || downBean.getStatus() == DownBean.DownStatus.WAIT
                        || downBean.getStatus() == DownBean.DownStatus.START_FAIL) {
                    if (startTask(downBean, callback, options)) {
                        sendBeginBroadcast(downBean, handler, notifyIntent);
                        sendStatusBroadcast(downBean, handler, notifyIntent);
                    }
                }
            } else {
                if (downBean.getStatus() == DownBean.DownStatus.DOWNING) {
                    pauseTask(downBean, true);
                    sendStatusBroadcast(downBean, handler, notifyIntent);
                }
            }
        }
    }

    /**
     * Every DOWNING bean becomes AUTO_PAUSE whatever its flag. onWifiConnected restarts it later,
     * and so does onNetworkNoWifi if the bean allows non-wifi.
     */
    public static void onNetworkLost(Map<String, DownBean> downMap, Handler handler, Intent notifyIntent) {
        if (downMap == null) {
            Logger.info("CommonDownServiceHelper", "dealWifi 参数不能为null");
            return;
        }
        Logger.info("CommonDownServiceHelper", "无网络，正在下载的线程停止！");
        for (Map.Entry<String, DownBean> kv : downMap.entrySet()) {
            DownBean downBean = kv.getValue();
            if (downBean.getStatus() == DownBean.DownStatus.DOWNING) {
                pauseTask(downBean, true);
                sendStatusBroadcast(downBean, handler, notifyIntent);
            }
        }
    }

    /**
     * Adds a status extra only for AUTO_PAUSE, MANUAL_PAUSE and START_FAIL; for any other status
     * the intent holds just the bean extras. The intent is the obj of a message with what 100 sent
     * to the handler, so it arrives on the handler's thread.
     */
    public static void sendStatusBroadcast(DownBean downBean, Handler handler, Intent notifyIntent) {
        if (downBean == null || handler == null) {
            return;
        }
        Intent intent = buildBroadcastIntent(downBean);
        if (downBean.getStatus() == DownBean.DownStatus.AUTO_PAUSE) {
            intent.putExtra("broadcast_download_status", DownloadStatuses.DownloadState.AUTO_PAUSE);
        }
        if (downBean.getStatus() == DownBean.DownStatus.MANUAL_PAUSE) {
            intent.putExtra("broadcast_download_status", DownloadStatuses.DownloadState.MANUAL_PAUSE);
        }
        if(downBean.getStatus()==DownBean.DownStatus.START_FAIL){
            intent.putExtra("broadcast_download_status", DownloadStatuses.DownloadState.BEGIN_FAIL);
        }
        Message msg = handler.obtainMessage();
        msg.what = 100;
        msg.obj = intent;
        msg.sendToTarget();
    }

    /**
     * Same message shape as sendStatusBroadcast, but always with the BEGIN status.
     */
    public static void sendBeginBroadcast(DownBean downBean, Handler handler, Intent notifyIntent) {
        if (downBean == null || handler == null) {
            return;
        }
        Intent intent = buildBroadcastIntent(downBean);
        intent.putExtra("broadcast_download_status", DownloadStatuses.DownloadState.BEGIN);
        Message msg = handler.obtainMessage();
        msg.what = 100;
        msg.obj = intent;
        msg.sendToTarget();
    }

    /**
     * Sets the action to the task id. A null bean gives an intent with no action or extras. The
     * non-wifi flag goes under the "isdownfile" key.
     */
    public static Intent buildBroadcastIntent(DownBean downBean) {
        Intent it = new Intent();
        if (downBean != null) {
            it.setAction(downBean.getTaskId());
            it.putExtra("broadcast_string_key_remote_url", downBean.getDownUrl());
            it.putExtra("broadcast_string_local_path", downBean.getLocalPath());
            it.putExtra("broadcast_bool_isdownfile", downBean.isDownInNotWifi());
        }
        return it;
    }


}
