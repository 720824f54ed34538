/*
 * Receives per-task download events from DownloadDispatcher, keyed by the generated task id.
 */
package com.nd.smartcan.content.transfer.listener;

import java.io.File;

public interface DownloadListener {
	void onError(String taskId, Exception e);

	void onFileComplete(String taskId, File file);

	void onProgress(String taskId, long finish, long total, float speed);

}
