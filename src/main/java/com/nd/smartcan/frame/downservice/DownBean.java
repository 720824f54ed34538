/*
 * Holds one download task: its URL, local path, the "url||path" id, whether it may run off wifi,
 * its status and the handle the transfer manager returned. CommonDownServiceHelper rewrites status
 * on each start, pause, stop and network change, and picks beans to resume by it.
 */
package com.nd.smartcan.frame.downservice;

public class DownBean {
    /**
     * Network handlers restart WAIT, AUTO_PAUSE and START_FAIL; MANUAL_PAUSE and STOP start again
     * only on a create order.
     */
    public enum DownStatus {
        DOWNING,
        WAIT,
        AUTO_PAUSE,
        MANUAL_PAUSE,
        STOP,
        START_FAIL
    }
    private String downUrl;
    private String localPath;
    private String taskId;
    private boolean isDownInNotWifi = false;
    /**
     * Defaults to WAIT, so a bean built without a status set is eligible for the next
     * network-driven start.
     */
    private DownStatus status = DownBean.DownStatus.WAIT;
    // value returned by the transfer manager when the download starts, used to stop or pause it
    private String filePath;


    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }


    public void setDownInNotWifi(boolean downInNotWifi) {
        isDownInNotWifi = downInNotWifi;
    }

    public boolean isDownInNotWifi() {
        return isDownInNotWifi;
    }

    public DownStatus getStatus() {
        return status;
    }

    public void setStatus(DownStatus status) {
        this.status = status;
    }


    /**
     * Leaves out filePath.
     */
    @Override
    public String toString() {
        return "DownBean{" +
                "downUrl='" + downUrl + '\'' +
                ", localPath='" + localPath + '\'' +
                ", taskId='" + taskId + '\'' +
                ", isDownInNotWifi=" + isDownInNotWifi +
                ", status=" + status +
                '}';
    }

}
