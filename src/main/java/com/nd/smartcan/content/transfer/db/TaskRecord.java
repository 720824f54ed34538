/*
 * Describes one transfer task as a row of the ORMLite table TaskTable, with each annotated field
 * mapped to one column. TaskDao finds a row by the taskId and taskType pair, so those two values
 * decide whether saveTask inserts or updates.
 */
package com.nd.smartcan.content.transfer.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite builds an instance for each row it reads; the class declares no constructor, so the
 * implicit public no-argument one serves for that.
 */
@DatabaseTable(tableName = "TaskTable")
public final class TaskRecord {
	/**
	 * 行id, ORMLite 按它更新记录
	 */
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * 任务id
	 */
	@DatabaseField
	private String taskId;
	/**
	 * 资源类型
	 */
	@DatabaseField
	private int taskType;
	/**
	 * 文件路径
	 */
	@DatabaseField
	private String filePath;

	/**
	 * 文件名
	 */
	@DatabaseField
	private String fileName;

	/**
	 * 文件的MD5值
	 */
	@DatabaseField
	private String md5;
	
	/**
	 * 文件保存到本地的路径
	 */
	@DatabaseField
	private String savePath;
	
	/**
	 * 文件的下载路径（上传路径）
	 */
	@DatabaseField
	public String resourceUrl;

	/**
	 * 文件保存到本地的临时路径
	 */
	@DatabaseField
	private String tempPath;
	
	/**
	 * 用户Id
	 */
	@DatabaseField
	private String userId;

	/**
	 * 文件的大小
	 */
	@DatabaseField
	private long totalSize;

	/**
	 * 已下载的大小
	 */
	@DatabaseField
	private long downloadedSize;

	/**
	 * 文件最后修改时间
	 */
	@DatabaseField
	private long lastModified;
	
	/**
	 *  额外需要保存的内容
	 */
	@DatabaseField
	private String extra;
	
	/**
	 * 优先级
	 */
	@DatabaseField
	private int priority;
	
	/**
	 * 传输状态
	 */
	@DatabaseField
	private int state;
	
	/**
	 * 错误信息
	 */
	@DatabaseField
	private String errorMessage;
	
	/**
	 * 创建时间
	 */
	@DatabaseField
	private long createTime;
	
	/**
	 * Only taskId, taskType and priority have getters. ORMLite reads and writes the annotated
	 * fields themselves, so the fields that only have setters are still stored and loaded.
	 */
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public int getTaskType() {
		return taskType;
	}
	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}
	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}
	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void setState(int state) {
		this.state = state;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * Returns an empty string, so printing or logging a record shows none of its fields.
	 */
	@Override
	public String toString() {
		return "";
	}
}
