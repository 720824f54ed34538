/*
 * Sets up log4j through a single shared instance of a wrapped helper configurator. The constructor
 * sets defaults: all levels, no file appender, logcat output on. init(context) points the log file
 * at smartcan/logs/smartcan.log under the app's external files dir. configure() then loads an
 * optional log.properties from the smartcan dir, overrides the settings from it, and applies them.
 * init must come before configure, because the properties lookup depends on logDir.
 */
package com.nd.smartcan.frame.log;

import android.content.Context;
import android.util.Log;

import com.nd.smartcan.json.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.helpers.OptionConverter;

public class LogConfigurator {
	/***
	 * 配置log4j
	 */
	
	
	private static LogConfigurator instance;
	
	
	
	/**
	 * Created on first call; all callers share one instance and therefore one set of helper
	 * settings.
	 */
	public static LogConfigurator getInstance() {
		if (instance == null) {
			instance = new LogConfigurator();
		}
		return instance;
	}
	
	
	/**
	 * Holds every setting; the setters write straight through to it and configure applies them.
	 */
	final de.mindpipe.android.logging.log4j.LogConfigurator  logHelper = new de.mindpipe.android.logging.log4j.LogConfigurator();
	
	
	Context context;
	File logDir;
	private LogConfigurator() {
		

		
		// Defaults that stay in effect unless log.properties overrides them.
		setRootLevel(Level.ALL);
		setUseFileAppender(false);
		setUseLogCatAppender(true);
		
	}

	public void init(Context context) {
		this.context = context;
		// The log file goes in a logs subfolder of this directory.
		this.logDir = this.context.getExternalFilesDir("smartcan");
		File logsDir = new File(logDir + File.separator + "logs");
		if (!logsDir.exists()) {
			// mkdirs also creates missing parents; its result is not checked.
			logsDir.mkdirs();	
		}
		String  logPath = logsDir.getAbsolutePath()+File.separator+"smartcan.log";
		
		// Sets only the file path; file output stays off unless a properties file turns
		// UseFileAppender on.
		logHelper.setFileName(logPath);
		
	}
	
	private void loadDefaultConfigure(){
		Log.d("ConfigureLog4J", "loadDefaultFileConfigure start");

		// Looked up in the smartcan dir itself, not in the logs subfolder: for example
		// smartcan/log.properties, while the log goes to smartcan/logs/smartcan.log.
		File file = new File(logDir,"log.properties");
		if (file.exists()) {
			Log.w("ConfigureLog4J",
					"存在配置文件，强制加载文件：" + file.getAbsolutePath());
			loadConfigure(file.getAbsolutePath());
		} else {
			Log.d("ConfigureLog4J", "no configFile");
		}
		Log.d("ConfigureLog4J", "loadDefaultFileConfigure end");

	}
	
	private void loadConfigure(String file) {
		Log.d("ConfigureLog4J", "loadConfigure start");

		File logCfgFile = new File(file);
		if (logCfgFile.exists()) {

			Properties logProperties = new Properties();
			try {
				logProperties.load(new FileInputStream(logCfgFile));
				// Level.toLevel falls back to the current root level when the key is missing or
				// unknown.
				this.setRootLevel(Level.toLevel(
						logProperties.getProperty("Level"), logHelper.getRootLevel()));
				// Boolean.parseBoolean returns false for a missing key, so a properties file
				// without UseFileAppender or UseLogCatAppender turns that output off.
				this.setUseFileAppender(Boolean.parseBoolean(logProperties
						.getProperty("UseFileAppender")));
				this.setUseLogCatAppender(Boolean.parseBoolean(logProperties
						.getProperty("UseLogCatAppender")));
				this.setMaxBackupSize(StringUtils.parseIntOrDefault(logProperties
						.getProperty("MaxBackupSize"),logHelper.getMaxBackupSize()));
				// Parsed by OptionConverter.toFileSize, which accepts KB, MB and GB suffixes; for
				// example "2MB" gives 2097152. A missing or bad value keeps the current size.
				this.setMaxFileSize(logProperties.getProperty("MaxFileSize"));

			} catch (IOException e) {
				// Settings applied before the read failed stay in effect.
				Log.e("ConfigureLog4J", "loadConfigure:" + e.getMessage());
			}
		}
		Log.d("ConfigureLog4J", "loadConfigure end");
	}
	

	public synchronized  void configure() {
		
		Log.d("ConfigureLog4J", "configure start");
		
		// The properties are reloaded on every call and override any setter calls made earlier.
		loadDefaultConfigure();
		

		try {
			Log.d("ConfigureLog4J",  "isUseLogCatAppender="+ logHelper.isUseLogCatAppender());
			Log.d("ConfigureLog4J",  "isUseFileAppender="+ logHelper.isUseFileAppender());
			Log.d("ConfigureLog4J",  "FileName="+ logHelper.getFileName());
			Log.d("ConfigureLog4J",  "MaxFileSize="+ logHelper.getMaxFileSize());
			Log.d("ConfigureLog4J",  "MaxBackupSize="+ logHelper.getMaxBackupSize());
			Log.d("ConfigureLog4J",  "RootLevel="+ logHelper.getRootLevel());
			
			
			
			// Failures here are logged only; the error text points to init being required first.
			logHelper.configure();
		} catch (Exception e) {
			Log.e("ConfigureLog4J",  "日志配置失败，请先调用init。错误："+ e.getMessage());
		}
		
		Log.d("ConfigureLog4J", "configure end");
	}

	public void setMaxFileSize(String value) {
		// The current maximum file size is the fallback when value is null or cannot be parsed.
		logHelper.setMaxFileSize(OptionConverter.toFileSize(value,
				logHelper.getMaxFileSize()));
	}

	public void setRootLevel(Level level) {
		logHelper.setRootLevel(level);
	}



	public void setUseFileAppender(boolean flag) {
		logHelper.setUseFileAppender(flag);
	}


	public void setMaxBackupSize(int value) {
		logHelper.setMaxBackupSize(value);
	}


	public void setUseLogCatAppender(boolean useLogCatAppender) {
		logHelper.setUseLogCatAppender(useLogCatAppender);
	}

}
