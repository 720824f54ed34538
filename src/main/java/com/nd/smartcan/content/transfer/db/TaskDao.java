/*
 * Stores task records through one shared DAO instance: findTask looks up a row by task id and
 * type, saveTask inserts when that lookup finds nothing and updates otherwise, and updateTask
 * updates directly. Updates count as success only when exactly one row changes.
 */
package com.nd.smartcan.content.transfer.db;

import android.database.SQLException;

import com.nd.smartcan.frame.dao.OrmDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskDao extends OrmDao<TaskRecord,Integer>{
	static TaskDao instance = new TaskDao();
	
	private TaskDao(){
	}
	
	/**
	 * 转义TaskId中的单引号
	 */
	public static String escapeQuote(String taskId){
			// Each single quote is doubled, so a'b becomes a''b; a null taskId throws here.
			return taskId.replace("'", "''");
	}
	
	public static TaskRecord findTask(String taskId,int taskType){
		TaskRecord record = null;
		try {
			Map<String, Object> map =new HashMap<String, Object>();
			map.put("taskId", escapeQuote(taskId));
			map.put("taskType", taskType);
			// With several matching rows, only the first one returned is used; a null list or an
			// android SQLException gives null.
			List<TaskRecord> list = instance.queryByFields(map);
			if (list == null){
				return null;
			}
			if(list.size() > 0){
				record = list.get(0);
			}
		} catch (SQLException e) {
		}
		return record;
	}
	
	public static boolean saveTask(TaskRecord record){
		boolean isSuccess = false;
		if (record == null) {
			return false;
		}
		String taskId = record.getTaskId();
		int taskType = record.getTaskType();
		// The lookup uses the same id and type pair as findTask.
		if (findTask(taskId, taskType) == null)
		{
			return instance.insert(record);
			
		}else {
			if (instance.update(record) == 1) {
				isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	public static boolean updateTask(TaskRecord record){
		if (record == null) {
			return false;
		}
		
		if (instance.update(record) == 1) {
			return true;
		}
		return false;
	}
}
