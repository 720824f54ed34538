package com.nd.smartcan.frame.orm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.frame.orm.util.AnnotationUtils;
import com.nd.smartcan.frame.orm.util.DatabasePathChecker;
import com.nd.smartcan.frame.orm.util.DatabaseTableUtils;
import com.nd.smartcan.frame.orm.util.SqliteMasterEntry;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据库连接以及创建表等逻辑 项目中的一般设置就是一个数据库，所以使用单例设计模式
 */
public final class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * This is static, so a valid custom name passed to getHelper replaces it for the whole
	 * process.
	 */
	private static String databaseName = "smartcanOrmAutoCreate.db";

	/** 已创建或更新过表的类 */
	private Map<Class<?>, Boolean> createdTables = new HashMap<Class<?>, Boolean>();

	/**
	 * 构造一个OrmDatabaseHelper ，每个应用程序内部只有的一个DataBase
	 * 
	 * @param context
	 *            上下文环境
	 * @param dbName
	 *            自定义的数据库路径
	 */
	public static OrmDatabaseHelper getHelper(Context context, String dbName) {
		// A null or blank dbName keeps the current name. A non-blank name that fails the check
		// throws before any helper is fetched.
		if (dbName != null && dbName.trim().length() > 0) {
			if (DatabasePathChecker.isValidDatabasePath(dbName)) {
				databaseName = dbName;
			} else {
				throw new IllegalStateException(
						"发现自定义数据库路径不合法，必须不为null,不为空串,.db结尾，它父亲文件夹必须存在，错误详情请过滤OrmHelper日志");
			}
		}
		// OpenHelperManager returns one shared helper and counts each call. Every release() undoes
		// one count.
		OrmDatabaseHelper helper = OpenHelperManager.getHelper(context.getApplicationContext(),OrmDatabaseHelper.class);
		// 预先获取特殊表的Dao
		helper.getRuntimeDao(SqliteMasterEntry.class);
		return helper;
	}

	/**
	 * This and onUpgrade do nothing, because tables are created per class on the first getOrmDao
	 * call, not when the database is created.
	 */
	@Override
	@SuppressLint("Recycle")
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

	}


	public OrmDatabaseHelper(Context context) {
		super(context, databaseName , null , 1);

	}

	/**
	 * 清除已建表记录并释放数据库帮助类
	 */
	public void release() {
		// Clearing the record makes a later getOrmDao run createTable again for each class.
		if (createdTables != null) {
			createdTables.clear();
		}
		OpenHelperManager.releaseHelper();
	}

	/**
	 * 泛型获取 Dao，通过 User.class 也可以获取自引用的 RuntimeExceptionDao
	 * 但是为了方便使用这里做了个狠简单的判断，拦截非法，简单但效果很有效
	 * 注意，请不要传入java基本类型int、long、double、short、boolean、null等情况，
	 * 因为java基本类型与其包装类型无法区分
	 * 
	 * @return 返回一个RuntimeExceptionDao，编译器就这样吧，反正是自己用，
	 *         调用者去强制转型自己想要的类型，就是这个原因
	 */
	public <D extends RuntimeExceptionDao<T, ?>, T> D getOrmDao(Class<T> clazz) {
		// Callers must handle null, which comes back for a null class or one without ORM
		// annotations.
		if (clazz == null || !AnnotationUtils.classHasOrmAnnotations(clazz)) {
			Log2.info("OrmDao", "当前的类没有相应的数据库表注解或者为空");
			return null;
		}
		// A class is recorded as created even when upgradeTable only logged an SQLException, so it
		// is not retried until release().
		if (!createdTables.containsKey(clazz)) {
			createTable(clazz);
			createdTables.put(clazz, true);
		}
		return getRuntimeDao(clazz);
	}

	private <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeDao(Class<T> clazz) {
		return getRuntimeExceptionDao(clazz);
	}

	/**
	 * 创建 或者 更新 数据库表
	 */
	private void createTable(Class<?> clazz) {
		if (clazz != null) {
			try {
				DatabaseTableUtils.upgradeTable(getWritableDatabase(), getConnectionSource(), clazz);
			} catch (SQLException e) {
				// The error is swallowed, and getOrmDao still returns a dao for the class.
				Log2.info("DatabaseHelper", "createOrUpdateTable 单个 error " + clazz.toString() + e.getMessage());
			}
		}
	}

}
