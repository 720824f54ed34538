/*
 * Creates or adds to an ORMLite-mapped table in place. upgradeTable finds the table's rows in
 * SQLite's sqlite_master catalog through a DAO over SqliteMasterEntry. When no rows are found, the
 * whole table is created. Otherwise it compares the mapped fields against the stored CREATE TABLE
 * text and runs ALTER TABLE ADD COLUMN for each missing column. It then creates each named index
 * that sqlite_master does not list yet. It only adds columns and indexes; nothing is dropped,
 * renamed or changed.
 */
package com.nd.smartcan.frame.orm.util;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableInfo;
import com.j256.ormlite.table.TableUtils;

import com.nd.smartcan.log.Log2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DatabaseTableUtils
{

    /**
     * On SQLException this logs and returns null rather than throwing.
     */
    private static Dao<SqliteMasterEntry, String> createSqliteMasterDao(ConnectionSource connectionSource)
    {
        Dao<SqliteMasterEntry, String> dao = null;
        try
        {
            dao = DaoManager.createDao(connectionSource, SqliteMasterEntry.class);
        }
        catch (SQLException e)
        {
            Log2.error(TAG, e.getMessage());
        }

        return dao;
    }

    /**
     * Returns all sqlite_master rows whose tbl_name matches: the table's own row plus its index
     * rows. Returns null if the query throws, and an empty list if the table does not exist.
     */
    private static List<SqliteMasterEntry> querySqliteMasterEntries(ConnectionSource connectionSource, String tableName)
    {
        Dao<SqliteMasterEntry, String> dao = createSqliteMasterDao(connectionSource);
        QueryBuilder<SqliteMasterEntry, String> stmt = dao.queryBuilder();
        stmt.reset();

        try
        {
            stmt.where().eq(TBL_NAME, tableName);
            return stmt.query();

        }
        catch (SQLException e)
        {
            Log.i(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Builds the table from dataClass's annotations through TableUtils and returns its result.
     */
    public static <T> int createTable(SQLiteDatabase db, ConnectionSource connectionSource, Class<T> dataClass)
            throws SQLException
    {
        return TableUtils.createTable(connectionSource, dataClass);
    }

    /**
     * 升级表，新增字段和索引。不能删除字段或者修改字段属性，或者修改字段名
     * 
     * @param db，SQLiteDatabase
     * @param connectionSource，ConnectionSource
     * @param dataClass，Table class
     * @param <T>，Table
     * @param <ID>，Id
     * @throws SQLException
     */
    public static <T, ID> boolean upgradeTable(SQLiteDatabase db, ConnectionSource connectionSource,
            Class<T> dataClass) throws SQLException
    {
        return upgradeTableInternal(db, connectionSource, dataClass);
    }

    /**
     * Returns false for sqlite_master itself, and when rows exist but none has type "table".
     * Returns true otherwise, including when the table was just created.
     */
    private static <T, ID> boolean upgradeTableInternal(SQLiteDatabase db, ConnectionSource connectionSource,
            Class<T> dataClass) throws SQLException
    {
        List<String> alterTableSqlList = new ArrayList<String>();
        List<String> createIndexSqlList = new ArrayList<String>();
        DatabaseType databaseType = connectionSource.getDatabaseType();
        Dao<T, ID> dao = DaoManager.createDao(connectionSource, dataClass);
        TableInfo<T, ID> tableInfo = ((BaseDaoImpl<T, ID>) dao).getTableInfo();
        String tableName = tableInfo.getTableName();
        // sqlite_master is SQLite's own catalog, so it is never created or altered here.
        if (SQLITE_MASTER.equals(tableName))
        {
            Log.i(TAG, "--加载系统表【" + tableName + "】是系统自带，不用APP维护 " + SQLITE_MASTER + " ！");
            return false;
        }
        Log.d(TAG, "--Start Plan A：升级表【" + tableName + "】");
        long start = System.currentTimeMillis();

        List<SqliteMasterEntry> lst = querySqliteMasterEntries(connectionSource, tableName);
        // No catalog rows means the table does not exist yet. It is created whole, and the column
        // and index comparison is skipped.
        if (lst == null || lst.size() <= 0)
        {
            createTable(db, connectionSource, dataClass);
        }
        else
        {
            Map<String, List<String>> existsIndexInDBMap = new HashMap<String, List<String>>();
            Map<String, List<String>> newIndexMap = new HashMap<String, List<String>>();

            SqliteMasterEntry sqliteMasterEntry = null;
            // The "table" row is kept for column checks, while each index row is parsed into a
            // list of its columns keyed by index name.
            for (SqliteMasterEntry masterEntry : lst)
            {
                if ("table".equals(masterEntry.getType()))
                {
                    sqliteMasterEntry = masterEntry;
                    continue;
                }

                if ("index".equals(masterEntry.getType())
                        && !TextUtils.isEmpty(masterEntry.getSql()))
                {
                    String indexName = masterEntry.getName();
                    String indexSql = masterEntry.getSql();
                    if (TextUtils.isEmpty(indexSql))
                    {
                        continue;
                    }
                    // CREATE UNIQUE INDEX Idx_testdata_ColumnA ON test_data (
                    // ColumnA, ColumnB );
                    indexSql = indexSql.replace(" ", "");
                    indexSql = indexSql.replace("`", "");
                    // With spaces and backticks stripped, "CREATE UNIQUE INDEX Idx ON t ( `A`, `B`
                    // )" becomes "...ON t(A,B)". The text between the first '(' and the first ')'
                    // is "A,B", which splits into [A, B].
                    int open = indexSql.indexOf('(');
                    int end = indexSql.indexOf(')');
                    String sqlStr = indexSql.substring(open + 1, end);
                    String[] keyColumns = sqlStr.split(",");
                    List<String> cols = new ArrayList<String>();
                    for (String col : keyColumns)
                    {
                        cols.add(col);
                    }
                    existsIndexInDBMap.put(indexName, cols);  
                }
            }

            // If only index rows came back, nothing is altered.
            if (sqliteMasterEntry == null)
            {
                return false;
            }            
            
            for (FieldType field : tableInfo.getFieldTypes())
            {
                // hasColumn is a text search over the stored CREATE TABLE SQL, not a schema query.
                boolean hasColumnInTbl = sqliteMasterEntry.hasColumn(field.getColumnName());
                // A foreign collection has no column in this table, so it never gets an ALTER
                // statement.
                boolean foreign = field.isForeignCollection();
                // 如果该字段不存在，并且不是外键集合
                if (!hasColumnInTbl && !foreign)
                {
                    //添加字段
                    StringBuilder sb = new StringBuilder();
                    // For a field "age" on test_data, this starts "ALTER TABLE test_data ADD
                    // COLUMN ". The column name, type and options are appended below.
                    sb.append(ALTER_TABLE_SQL);
                    sb.append(tableName);
                    sb.append(" ADD COLUMN ");
                    
                    List<String> additionalArgs = new ArrayList<String>();
                    List<String> statementsBefore = new ArrayList<String>();
                    List<String> statementsAfter = new ArrayList<String>();
                    List<String> queriesAfter = new ArrayList<String>();
                    String columnDefinition = field.getColumnDefinition();
                    // 该字段配置中，有指定的字段定义，引用该字段定义
                    if (columnDefinition == null)
                    {
                        // With no explicit definition, the database type writes the escaped column
                        // name, SQL type and options from the field's annotation.
                        databaseType.appendColumnArg(tableInfo.getTableName(), sb, field, additionalArgs,
                                statementsBefore, statementsAfter, queriesAfter);
                    }
                    else
                    {
                        // An explicit columnDefinition is used verbatim after the escaped name,
                        // e.g. `age` INTEGER DEFAULT 0.
                        databaseType.appendEscapedEntityName(sb, field.getColumnName());
                        sb.append(' ');
                        sb.append(columnDefinition);
                        sb.append(' ');
                    }
                    alterTableSqlList.add(sb.toString());
                    sb.setLength(0);
                }

                // 如果有索引字段，缓存在列表中
                String indexName = field.getIndexName();
                // Fields that share an indexName collect into one list, giving one multi-column
                // index with columns in field order.
                if (!TextUtils.isEmpty(indexName))
                {
                    List<String> existsedCols = existsIndexInDBMap.get(indexName);                   
                    
                    // 只记录数据库中尚不存在的索引
                    if (existsedCols == null || existsedCols.size() == 0)
                    {
                        List<String> cols = newIndexMap.get(indexName);                   
                        if ( cols == null)
                        {
                            cols = new ArrayList<String>();
                            newIndexMap.put(indexName, cols);
                        }
                        cols.add(field.getColumnName());
                    }                    
                }
            }            
            
            // The columns are added before any index is created, so new indexes can name columns
            // added in this same call.
            if (alterTableSqlList.size() > 0)
            {
                for (String sql : alterTableSqlList)
                {
                    dao.executeRaw(sql);
                }
            }           
            
            // 获取创建索引Sql语句
            appendCreateIndexSql(databaseType, tableName, newIndexMap, createIndexSqlList);
            // Each generated CREATE INDEX runs through the DAO, and an SQLException from it
            // propagates to the caller.
            if (createIndexSqlList.size() > 0)
            {
                for(String sql : createIndexSqlList)
                {
                    dao.executeRaw(sql);
                }
            }            
        }
        Log.d(TAG,
                "--End Plan A：升级表【" + tableName + "】耗时【" + (System.currentTimeMillis() - start) + "】毫秒！");
        return true;
    }

    /**
     * Builds one CREATE INDEX statement per map entry, with names escaped by the database type.
     * Index "idx_a" with [a, b] on t gives CREATE INDEX IF NOT EXISTS `idx_a` ON `t` ( `a`, `b` )
     * when that clause is supported.
     */
    private static <T, ID> void appendCreateIndexSql(DatabaseType databaseType, String tableName,
            Map<String, List<String>> newIndexMap, List<String> createIndexSqlList) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : newIndexMap.entrySet())
        {
            sb.append("CREATE ");            
            sb.append("INDEX ");            
            if (databaseType.isCreateIndexIfNotExistsSupported())
            { 
                sb.append("IF NOT EXISTS ");
            }
            databaseType.appendEscapedEntityName(sb, entry.getKey());
            sb.append(" ON ");
            databaseType.appendEscapedEntityName(sb, tableName);
            sb.append(" ( ");

            // The first flag places ", " only between column names, never before the first.
            boolean first = true;
            for (String columnName : entry.getValue())
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    sb.append(", ");
                }
                databaseType.appendEscapedEntityName(sb, columnName);
            }
            sb.append(" )");
            createIndexSqlList.add(sb.toString());
            // The builder is shared across entries, so it is cleared after each statement is
            // stored.
            sb.setLength(0);
        }
    }

    private static final String TAG = "DatabaseTableUtils";
    
    private static final String SQLITE_MASTER = "sqlite_master";
    
    /**
     * This is the sqlite_master column naming the table a row belongs to, used to filter catalog
     * rows.
     */
    private static final String TBL_NAME = "tbl_name";

    /**
     * The trailing space separates the keyword from the table name appended next.
     */
    private static final String ALTER_TABLE_SQL = "ALTER TABLE ";
}
