/*
 * Downloads one URL into a local file, resuming from a ".tmp" partial file with an HTTP Range
 * request. process() runs under a DownloadTask: it records the task in TaskDao under a generated
 * key and honours pause and cancel before and during the read loop. It reports progress through
 * the task and a Timer that also updates the stored record and DownloadManager listeners, then
 * renames the finished file into place. downloadToFile() repeats the transfer without task, record
 * or timer. The buffer and progress fields are shared instance state, so one instance serves one
 * download at a time.
 */
package com.nd.smartcan.download.http;

import android.util.Log;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.api.exception.ApiException;
import com.nd.smartcan.api.exception.StorageException;
import com.nd.smartcan.api.util.Md5Util;
import com.nd.smartcan.download.DownloadManager;
import com.nd.smartcan.content.transfer.db.TaskDao;
import com.nd.smartcan.content.transfer.db.TaskRecord;
import com.nd.smartcan.download.core.DownloadResponse;
import com.nd.smartcan.download.key.DefaultKeyGenerator;
import com.nd.smartcan.download.key.KeyGenerator;
import com.nd.smartcan.download.processor.DataProcessor;
import com.nd.smartcan.download.callback.DownloadTask;
import com.nd.smartcan.log2.FileOutputs;
import com.nd.smartcan.log2.StreamCloser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 文件文件下载处理
 */
public class UrlFileDownloader implements DataProcessor {

    /*- 日志标识字符串 -*/
    private static final String logTag = "b";

    /*- 数据缓存 -*/
    private byte[] buffer = new byte[1024];

    /*- 任务唯一标识生成器 -*/
    private KeyGenerator keyGenerator = new DefaultKeyGenerator();

    /*- 下载任务/数据处理器所属分类标识 -*/
    private String category = null;

    /*- 下载任务/数据处理源URL -*/
    private String url = null;

    /*- 下载任务所属分组标识 -*/
    private String group = null;

    /*- 下载进度定时上报 -*/
    private Timer progressTimer = null;
    /**
     * Created per process() call and cancelled in its finally block; the task fires on the timer's
     * own thread, apart from the reading thread.
     */
    private TimerTask progressTask = null;

    /*- 当前数据已下载大小/字节数 -*/
    private long downloadedBytes = 0;

    /*- 下载任务期望的总数据大小/字节数 -*/
    private long totalBytes = 0;

    /*- 当前是否正在传输数据 -*/
    private boolean transferring = false;

    /**
     * 初始化构造
     */
    public UrlFileDownloader(String sCategory, String sUrl, String sGroup) {
        // The URL given here is the one actually fetched by both download methods; category is
        // stored into the record's file path field and group into its extra field.
        super();
        category = sCategory;
        url = sUrl;
        group = sGroup;
    }

    /**
     * 处理下载的数据
     *
     * @param url        当前数据来源URL
     * @param dataUri    处理好的数据URI/路径
     * @param task       任务对象
     * @param payload    任务负载数据
     * @param connectHttp 通过回调传递connectHttp 参数。
     * @param param      参数
     * @return 处理之后的数据
     * @throws Exception 处理错误抛出的异常对象
     */
    @Override
    public Object process(String url, String dataUri, DownloadTask task,
                          Object payload, Map<String, Object> connectHttp, Object param) throws Exception {

        // 本地存储区完整文件路径
        String taskKey = keyGenerator.generate(url, dataUri, true);
        // The partial file sits next to the target with ".tmp" appended, so "/x/a.zip" downloads
        // into "/x/a.zip.tmp" and is renamed only after a complete read.
        File localStorageFile = new File(dataUri);
        File localStorageTmpFile = new File(localStorageFile.getAbsolutePath() + ".tmp");

        // In this method priority serves as the task state: 1 on creation, 4 while progressing, 2
        // when done, 3 after an IOException, 5 when paused, 6 when cancelled.
        TaskRecord taskRecord = new TaskRecord();
        taskRecord.setTaskId(taskKey);
        taskRecord.setTaskType(2);
        taskRecord.setFilePath(this.category);
        taskRecord.setFileName("");
        taskRecord.setMd5(url);
        taskRecord.setSavePath(dataUri);
        taskRecord.setResourceUrl(localStorageTmpFile.getAbsolutePath());
        taskRecord.setTempPath("md5");
        taskRecord.setUserId("");
        // Total size starts at 0 and is filled in once the first response reports a positive
        // length.
        taskRecord.setTotalSize(0);
        // An existing partial file seeds the downloaded size, so a resumed task starts with its
        // earlier progress instead of 0.
        if (localStorageTmpFile.exists() && localStorageTmpFile.isFile()) {
            taskRecord.setDownloadedSize(localStorageTmpFile.length());
        } else {
            taskRecord.setDownloadedSize(0);
        }
        taskRecord.setLastModified(0);
        taskRecord.setExtra(group);
        taskRecord.setPriority(1);
        taskRecord.setState(0);
        taskRecord.setErrorMessage("");
        taskRecord.setCreateTime(System.currentTimeMillis());
        // A record is inserted unless the task already has one; later steps look it up again by
        // taskKey with type 2.
        TaskDao.saveTask(taskRecord);

        // Stays 0 when the downloader returns no response; then any partial file is dropped,
        // nothing is read, and an empty file is renamed over the target.
        long contentLength = 0;
        // append selects extending the partial file rather than overwriting it when the output
        // stream is opened.
        boolean append = false;
        // Number of bytes already on disk that the Range request asks the server to skip; 0 means
        // a full download.
        long skippedBytes = 0;
        OutputStream out = null;
        DownloadResponse connectHttpResponse = null;       // 当前使用的连接

        try {
            // Pause and cancel are checked before any network request. Cancel also removes the
            // partial file, while pause keeps it for resuming.
            if (null != task && task.isCancelled()) {

                Log2.debug(logTag, "还没有开始下载检查发现任务被终止---------------");
                // The record is looked up again rather than using taskRecord, since the stored
                // record may be an earlier one for this key.
                TaskRecord record = TaskDao.findTask(taskKey, 2);
                if (null != record) {
                    record.setPriority(6);
                    TaskDao.updateTask(record);
                }

                // 删除临时文件
                if (localStorageTmpFile.exists() && localStorageTmpFile.isFile()) {
                    localStorageTmpFile.delete();
                }

                throw new StorageException("download task is stop");
            } else if (null != task && task.isPaused()) {

                Log2.debug(logTag, "还没有开始下载检查发现任务被暂停---------------");
                TaskRecord record = TaskDao.findTask(taskKey, 2);
                if (null != record) {
                    record.setPriority(5);
                    TaskDao.updateTask(record);
                }

                throw new ApiException("download task is pause");
            }

            // This downloads this.url from the constructor; the url argument only feeds the task
            // key. The first request has no Range, so contentLength is the full size.
            connectHttpResponse = task.getDownloader().download(this.url, payload, connectHttp);

            if (connectHttpResponse != null) {
                contentLength = connectHttpResponse.getContentLength();
            }

            // Only a positive length is stored, so an unknown length of -1 leaves the record's
            // total at 0.
            if (contentLength > 0) {
                TaskRecord record = TaskDao.findTask(taskKey, 2);
                if (null != record) {
                    record.setTotalSize(contentLength);
                    TaskDao.updateTask(record);
                }
            }
            //如果临时文件已存在，继续从中断的地方下载
            if (localStorageTmpFile.exists() && localStorageTmpFile.isFile()) {
                // Example: a 300-byte partial file against 1000 bytes of content gives
                // skippedBytes 300 and append true.
                skippedBytes = localStorageTmpFile.length();
                append = true;
                // A partial file at least as long as the content cannot be resumed and is
                // discarded, for example 1000 bytes of 1000. When contentLength is 0, any partial
                // file is discarded.
                if (skippedBytes >= contentLength) {
                    // An unknown length of -1 also discards the partial file, since every file
                    // length is at least -1.
                    localStorageTmpFile.delete();

                    //从0重新开始下载
                    skippedBytes = 0;
                }
            }
            //断点续传
            if (skippedBytes > 0) {
                Log2.error(logTag, "断点续传从{" + skippedBytes + "}下载" + this.url);
                // 带断点续传标识的
                String strRange = "bytes=" + skippedBytes + "-";
                Log2.error(logTag, "requesting byte range " + strRange);
                if (null == connectHttp) {
                    connectHttp = new HashMap<String, Object>();
                }
                // The Range entry is put into the caller's map, so the caller sees it after this
                // call.
                connectHttp.put("Range", strRange);

                //关闭前面的请求
                connectHttpResponse.close();
                //连接网络
                connectHttpResponse = task.getDownloader().download(this.url, payload, connectHttp);
                // 服务器忽略Range时返回整个文件，从头写临时文件
                if (connectHttpResponse != null && connectHttpResponse.getContentLength() == contentLength) {
                    // A server that honours Range reports only the rest, e.g. 700 of 1000, so a
                    // length equal to the full size means the whole body came back; both values
                    // reset so the file is rewritten and progress counts from 0.
                    append = false;
                    skippedBytes = 0;
                }
            }

            // 创建处理数据的数量输出流
            out = FileOutputs.open(localStorageTmpFile, append, 32768);
            // Without an output stream or a response nothing is read and no progress timer is
            // created.
            if (out != null && connectHttpResponse != null) {

                progressTimer = new Timer();
                // This runs on the timer thread and reads downloadedBytes, totalBytes and
                // transferring, which the read loop writes.
                progressTask = new TimerTask() {
                    // The downloaded count seen at the previous tick; it lives in this anonymous
                    // task, so each process() call starts it at 0.
                    long lastReported = 0;

                    @Override
                    public void run() {
                        try {
                            Log2.info(logTag, "mTimerTask run ------------------");
                            // Nothing is reported or stored until the read loop has set both
                            // counts, so ticks before the first read do nothing.
                            if (downloadedBytes > 0 && totalBytes > 0) {

                                if (downloadedBytes > lastReported) {

                                }
                            /* 上报进度 */
                                else if (transferring) {
                                    // Listeners are looked up in DownloadManager.tasks by the same
                                    // taskKey on each tick; a missing entry or a null listener
                                    // list skips notification.
                                    if (null != DownloadManager.tasks
                                            && DownloadManager.tasks.containsKey(taskKey)
                                            && null != DownloadManager.tasks.get(taskKey).listeners) {
                                        for (int i = 0; i < DownloadManager.tasks.get(taskKey).listeners.size(); i++) {
                                            DownloadManager.tasks.get(taskKey).listeners.get(i)
                                                    .onProgress(taskKey, downloadedBytes, totalBytes, 0);
                                        }
                                    }
                                }
                                // Progress is stored with priority 4, but a record already at
                                // priority 2 (done) is left untouched.
                                lastReported = downloadedBytes;

                                // 记录进度
                                TaskRecord record = TaskDao.findTask(taskKey, 2);
                                if (null != record && record.getPriority() != 2) {
                                    record.setPriority(4);
                                    record.setDownloadedSize(downloadedBytes);
                                    TaskDao.updateTask(record);
                                }
                            }

                        } catch (Exception e) {
                            // Errors are caught here because an exception escaping run() would end
                            // the Timer thread and all later ticks.
                            Log2.info(logTag, "TimerTask:" + e.getMessage());
                        }
                    }
                };
                // The first tick comes after 2 seconds, then one every second.
                progressTimer.schedule(progressTask, 2000, 1000);

                // read is assigned inside the loop condition, so the loop body only sees positive
                // counts.
                int read = 0;
                long total = skippedBytes;
                // The loop ends on pause, cancel, or a read that returns 0 or less. The state
                // checks run before each read, so at most one buffer is written after a pause.
                while (!task.isCancelled() && !task.isPaused() && (read = connectHttpResponse.read(buffer)) > 0) {
                    // Only the bytes actually read are written: a short read of 200 into the
                    // 1024-byte buffer writes 200.
                    out.write(buffer, 0, read);
                    total += read;

                    downloadedBytes = total;
                    // total starts at skippedBytes and contentLength comes from the unranged
                    // request, so both count the whole file: 300 resumed plus 700 read gives 1000
                    // of 1000.
                    totalBytes = contentLength;
                    // Turns true after the first written buffer and is set nowhere else in this
                    // class.
                    transferring = true;

                    // 报告进度
                    task.reportProgress(total, contentLength);
                }
            }

            //数据完整，转换文件保存位置
            out.flush();
            // A paused task keeps its partial file and gets priority 5, so the next call can
            // resume with a Range request.
            if (task.isPaused()) {
                Log2.debug(logTag, "下载检查发现，任务被暂停，不会删除临时文件---------------");
                TaskRecord record = TaskDao.findTask(taskKey, 2);
                if (null != record) {
                    record.setPriority(5);
                    TaskDao.updateTask(record);
                }

                throw new StorageException("download task is pause");
            }
            // Checked after the pause branch, so a task that is both paused and cancelled ends as
            // paused and keeps its partial file.
            if (task.isCancelled()) {
                Log2.debug(logTag, "下载检查发现任务被终止---------------");
                TaskRecord record = TaskDao.findTask(taskKey, 2);
                if (null != record) {
                    record.setPriority(6);
                    TaskDao.updateTask(record);
                }

                // 删除临时文件
                if (localStorageTmpFile.exists() && localStorageTmpFile.isFile()) {
                    localStorageTmpFile.delete();
                }

                throw new ApiException("download task is stop");
            }
            // The old file is deleted and the rename happens only after both the pause and the
            // cancel checks, so the target is kept on a pause or cancel and never holds a partial
            // download.
            //先删除保存位置的文件
            if (localStorageFile.exists() && localStorageFile.isFile()) {
                localStorageFile.delete();
            }
            localStorageTmpFile.renameTo(localStorageFile);

            // 记录进度---任务完成
            TaskRecord record = TaskDao.findTask(taskKey, 2);
            if (null != record) {
                record.setPriority(2);
                // The MD5 of the finished file is stored in the record's userId field.
                record.setUserId(Md5Util.md5(localStorageFile));
                TaskDao.updateTask(record);
            }

            // The caller gets the target File, not its contents.
            return localStorageFile;
        } catch (IOException e)
        {
            // Only IOException reaches this handler; any other exception leaves the record's
            // priority as the earlier steps set it.
            Log2.info(logTag, "processData:" + e.getMessage());

            // 记录进度---任务失败
            TaskRecord record = TaskDao.findTask(taskKey, 2);
            if (null != record) {
                record.setPriority(3);
                TaskDao.updateTask(record);
            }

            throw e;
        } finally {
            //处理完数据后关闭数据连接
            StreamCloser.closeQuietly(out);

            // On every exit, including pause and cancel, the stream, the response and the progress
            // timer are closed.
            StreamCloser.closeResponse(connectHttpResponse);

            // Timer.cancel also ends the timer's thread; a tick already running finishes first.
            if (null != progressTimer) {
                progressTimer.cancel();
            }
            if (null != progressTask) {
                progressTask.cancel();
            }
        }
    }

    /**
     * 下载并转存文件
     *
     * @param toFile 转存的文件路径
     * @return 下载得到的文件对象
     */
    public File downloadToFile(String toFile, FileDownloader http, Object payload, Map<String, Object> connectHttp) throws Exception {
        // This variant has no task, so there are no pause or cancel checks and no TaskRecord. It
        // uses the same ".tmp" resume rules as process().
        File toFileObj = new File(toFile);
        File toFileTempObj = new File(toFileObj.getAbsolutePath() + ".tmp");
        long contentLength = 0;
        boolean append = false;
        long skippedBytes = 0;
        OutputStream out = null;
        DownloadResponse connectHttpResponse = null;

        try {
            // The constructor's url is fetched through the supplied FileDownloader rather than
            // through a task's downloader.
            connectHttpResponse = http.download(url, payload, connectHttp);

            if (connectHttpResponse != null) {
                contentLength = connectHttpResponse.getContentLength();
            }

            //如果临时文件已存在，继续从中断的地方下载
            if (toFileTempObj.exists() && toFileTempObj.isFile()) {
                skippedBytes = toFileTempObj.length();
                append = true;
                // Same rule as process(): a partial file no shorter than the reported length,
                // including a length of 0 or -1, is deleted and the download starts over.
                if (skippedBytes >= contentLength) {
                    toFileTempObj.delete();

                    //从0重新开始下载
                    skippedBytes = 0;
                }
            }
            //断点续传
            if (skippedBytes > 0) {
                // 带断点续传标识的
                Log.i(logTag, "断点续传从{" + skippedBytes + "}下载" + url);
                // E.g. 300 bytes on disk gives "bytes=300-", which is put into the caller's map
                // when one was passed.
                String strRange = "bytes=" + skippedBytes + "-";
                Log.i(logTag, "requesting byte range " + strRange);
                if (null == connectHttp) {
                    connectHttp = new HashMap<String, Object>();
                }
                connectHttp.put("Range", strRange);

                //关闭前面的请求
                connectHttpResponse.close();
                //连接网络
                connectHttpResponse = http.download(url, payload, connectHttp);
                // 服务器忽略Range时返回整个文件，从头写临时文件
                if (connectHttpResponse != null && connectHttpResponse.getContentLength() == contentLength) {
                    // Equal lengths mean the server sent the whole file, so the partial file is
                    // overwritten instead of extended.
                    append = false;
                }
            }


            // 创建处理数据的数量输出流
            out = FileOutputs.open(toFileTempObj, append, 32768);
            if (out != null) {
                // A null response skips the loop, so an empty file then replaces the target.
                while (connectHttpResponse != null) {
                    // Reading stops at the first call that returns 0 or -1; this loop has no pause
                    // or cancel check.
                    int read = connectHttpResponse.read(buffer);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                    } else {
                        break;
                    }
                }
            }
            //数据完整，转换文件保存位置
            out.flush();

            //先删除保存位置的文件
            if (toFileObj.exists() && toFileObj.isFile()) {
                // Removing the old target first keeps renameTo from depending on how the platform
                // treats an existing destination.
                toFileObj.delete();
            }
            //再修改
            toFileTempObj.renameTo(toFileObj);

            return toFileObj;

        } catch (IOException e) {
            // Failures are logged and rethrown unchanged; there is no task record to mark.
            Log2.debug(logTag, "processData:" + e.getMessage());
            throw e;
        } finally {
            //处理完数据后关闭数据连接
            StreamCloser.closeQuietly(out);

            // The response is closed on every exit, including after a failed read.
            StreamCloser.closeResponse(connectHttpResponse);
        }
    }

    /**
     * Always null; process() hands back the File directly instead.
     */
    @Override
    public Object getResult() {
        return null;
    }

    /**
     * Returns its input unchanged.
     */
    @Override
    public Object passThrough(Object inputData) {
        return inputData;
    }

}
