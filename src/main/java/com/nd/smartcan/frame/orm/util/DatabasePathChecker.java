/*
 * Accepts a custom database file path only when it is non-blank, ends in ".db" after trimming, and
 * its parent directory already exists; each rejection logs a debug reason and returns false.
 */
package com.nd.smartcan.frame.orm.util;

import java.io.File;

import com.nd.smartcan.log.Log2;

public final class DatabasePathChecker
{
    /**
     * 校验自定义数据库文件路径：不能为空，必须以.db结尾，父文件夹必须存在
     */
    public static boolean isValidDatabasePath(String databasePath)
    {
        if(databasePath == null || databasePath.trim().length() == 0)
        {
            Log2.debug(TAG, "自定义数据库不能为null或者空串");
            return false;
        }
        if(!databasePath.trim().endsWith(".db"))
        {
            Log2.debug(TAG, "自定义数据库必须以.db结尾，这边不符合规范");
            return false;
        }
        // A bare file name such as "x.db" has no parent here, so it is rejected like a missing
        // folder.
        File parent = new File(databasePath).getParentFile();
        if(parent == null || !parent.exists() || !parent.isDirectory())
        {
            Log2.debug(TAG, "自定义数据库文件父文件是一个null，或者父文件不存在，或者父文件不是一个文件夹");
            return false;
        }
        return true;
    }
    
    private static final String TAG = "OrmHelper";
}
