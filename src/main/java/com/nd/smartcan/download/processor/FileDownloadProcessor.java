/*
 * Streams a download into destPath through a temporary destPath + ".tmp" file, resuming a partial
 * temp file with an HTTP Range request. It checks cancel and pause before the request and between
 * chunks, and reports progress through the task. On normal completion it replaces the target with
 * the temp file and returns that target. A paused run keeps the temp file for a later resume, a
 * cancelled run deletes it, and both return null.
 */
package com.nd.smartcan.download.processor;

import android.util.Log;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.download.callback.DownloadTask;
import com.nd.smartcan.download.core.DownloadResponse;
import com.nd.smartcan.log2.FileOutputs;
import com.nd.smartcan.log2.StreamCloser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载文件处理器，从流中下载到文件中去。
 */
public class FileDownloadProcessor implements DataProcessor {

    @Override
    public Object process(String key, String destPath, DownloadTask task, Object extra,Map<String,Object> header, Object internal) throws Exception {
        File target = new File(destPath);
        // The temp file sits beside the target, so /sd/a.zip becomes /sd/a.zip.tmp, and its length
        // is the offset to resume from.
        File file = new File(target.getAbsolutePath()+".tmp");
        InputStream is = null;
        OutputStream os = null;
        long fileLength = 0;
        try {
            if (task.isCancelled()) {
                Log2.debug("DefaultDataProcessorForDownFile", "还没有开始下载检查发现，任务被终止---------------");
                return null;
            } else if (task.isPaused()) {
                Log2.debug("DefaultDataProcessorForDownFile", "还没有开始下载检查发现，任务被暂停---------------");
                return null;
            }
            // The key itself is passed as the URI, and this first response supplies the full
            // length used to judge the temp file.
            DownloadResponse response = task.getDownloader().download(key, extra,header);
            is = response;
            if(response!=null){
                //设置当前下载实例的总文件大小
                fileLength = response.getContentLength();
            }
            long breakpoint=0;

            boolean cont = file.exists() && file.isFile();
            if(cont){
                breakpoint=file.length();
                // With a total of 5000 and a 2000-byte temp file, breakpoint stays 2000 and the
                // Range header below asks for "bytes=2000-".
                if(breakpoint>=fileLength){//临时文件不小于总大小，删除后重新下载
                    file.delete();
                    breakpoint=0;
                }
            }

            if(breakpoint>0){
                String bytesStartFrom = "bytes="+(breakpoint)+"-";
                Log.i("scj", "总大小 "+fileLength+" 断点续传从{"+breakpoint+"}下载" + key);
                Log.i("scj", "requesting byte range " + bytesStartFrom);
                if(header==null){
                    header=new HashMap<String,Object>();
                }
                // When the caller gave a header map, this writes into it, so the Range entry stays
                // there after the call.
                header.put("Range",bytesStartFrom);
                if(is!=null){
                    // The first response is closed before the byte range is requested.
                    response.close();
                    is=null;
                }
                response = task.getDownloader().download(key, extra,header);
                is = response;
                // 服务器忽略Range时返回整个文件，从头写临时文件
                if (response != null && response.getContentLength() == fileLength) {
                    // Setting cont to false makes the output stream truncate the temp file instead
                    // of appending to it.
                    cont = false;
                    breakpoint = 0;
                }
            }

            // The file is opened for appending when a temp file existed and the server sent the
            // rest of it. After the deletion above, appending starts a new file anyway.
            os=FileOutputs.open(file,cont, 32 * 1024);

            byte[] buf = new byte[1024];
            int len;
            if (os != null && is != null) {
                // Progress is absolute because breakpoint starts at the resume offset: resuming at
                // 2000, a 1024-byte read reports (3024, 5000).
                while (!task.isCancelled() && !task.isPaused() && (len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                    //下载量要叠加
                    breakpoint += len;
                    //回调当前实例的下载进度
                    task.reportProgress(breakpoint, fileLength);

                }
            }
            if (os != null) {
                os.flush();
            }

            // Pause is checked first, so a task that is both paused and cancelled keeps its temp
            // file.
            if (task.isPaused()) {
                Log2.debug("DefaultDataProcessorForDownFile", "下载检查发现，任务被暂停，不会删除临时文件---------------");
                return null;
            } else if (task.isCancelled()) {
                Log2.debug("DefaultDataProcessorForDownFile", "下载检查发现，任务被终止---------------");
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
                return null;
            }else{
                // The old target is deleted only when the new file replaces it.
                if(target.exists()&&target.isFile()){
                    target.delete();
                }
                //将tmp文件改名
                file.renameTo(target);
                return target;
            }
        } catch (IOException e) {
            Log2.debug("DefaultDataProcessorForDownFile", "processData:" + e.getMessage());
            // IOExceptions are logged and rethrown, other exceptions pass through unlogged, and
            // both streams are closed in finally either way.
            throw e;
        } finally {
            StreamCloser.close(os);
            StreamCloser.closeQuietly(is);
        }
    }

    @Override
    public Object getResult() {
        // Always null; the result is returned by process instead.
        return null;
    }

    @Override
    public Object passThrough(Object in) {
        // Returns the input unchanged.
        return in;
    }
}
