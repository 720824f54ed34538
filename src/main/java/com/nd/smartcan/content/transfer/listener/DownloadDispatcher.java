/*
 * Forwards download callbacks to every registered DownloadListener. It turns url, key and resume
 * flag into a task id with the default key generator. Success and failure also drop that id from
 * DownloadManager.tasks, and progress events carry a speed estimate kept in fields.
 */
package com.nd.smartcan.content.transfer.listener;

import com.nd.smartcan.download.DownloadManager;
import com.nd.smartcan.download.callback.DownloadCallback;
import com.nd.smartcan.download.key.DefaultKeyGenerator;
import com.nd.smartcan.download.key.KeyGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadDispatcher implements DownloadCallback {
	/**
	 * Listeners are called by index, in the order they were added.
	 */
	public List<DownloadListener> listeners = new ArrayList<DownloadListener>();
	private KeyGenerator keyGenerator = new DefaultKeyGenerator();
	float lastSpeed;
	long lastTimeMillis;
	long lastBytes;

	@Override
    public void onSuccess(String url, String key, boolean isResume, Object file) {
        String taskId = keyGenerator.generate(url, key, isResume);
		for (int i = 0; i < listeners.size(); i++) {
			// A result that is not a File reaches no listener, but the task is still removed
			// below.
			if (file != null && file instanceof File) {
				listeners.get(i).onFileComplete(taskId, (File) file);
			}
		}
		if (DownloadManager.tasks.containsKey(taskId)) {
			DownloadManager.tasks.remove(taskId);
		}
	}

	@Override
    public void onFailure(String url, String key, boolean isResume, Exception error) {
        String taskId = keyGenerator.generate(url, key, isResume);
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onError(taskId, error);
		}
		if (DownloadManager.tasks.containsKey(taskId)) {
			DownloadManager.tasks.remove(taskId);
		}
	}

	@Override
    public void onProgress(String url, String key, boolean isResume, long finish, long total) {
        String taskId = keyGenerator.generate(url, key, isResume);
		float speed = 0.0f;
		try {
			long curTime = System.currentTimeMillis();
			// Elapsed time is cut to whole seconds before a long division: 500000 new bytes over
			// 2500 ms gives time 2 and speed 250000.
			long time = (curTime - lastTimeMillis) / 1000L;
			long diff = finish - lastBytes;
			if (time >= 1) {
				speed = diff / time;
				lastSpeed = speed;
				lastTimeMillis = curTime;
				lastBytes = finish;
			} else {
				// Less than a second after the last sample, the previous speed is repeated; one
				// set of last* fields serves every task id.
				speed = lastSpeed;
			}

		} catch (Exception e) {

		}
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onProgress(taskId, finish, total, speed);
		}
	}

	@Override
    public void onStart(String url, String key, boolean isResume) {

	}

}
