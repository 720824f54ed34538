/*
 * Keeps SQLite tables and indexes in step with a JSON dictionary that gives each table a version,
 * a column list and index entries. The applied versions live in two bookkeeping tables, table_dict
 * and index_dict, which the constructor creates on first use. applyDictJson hands each table entry
 * to applyTableDict, which acts only when no row is stored or the dictionary version is higher.
 * syncTable then creates the table, adds columns, or rebuilds it through a renamed copy, and only
 * a successful sync writes the row; index entries follow through syncIndex.
 */
package com.nd.smartcan.db.dict;

import android.database.Cursor;
import android.database.SQLException;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.json.MapHelper;
import com.nd.smartcan.json.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * DictSchemaManager
 *
 */
public final class DictSchemaManager {

    private SqlDatabase database; // 数据库驱动
    /**
     * Shared by all callers and replaced by getInstance whenever a different database is passed.
     */
    private static DictSchemaManager instance; // 单例实例

    /**
     * 默认构造函数
     */
    private DictSchemaManager() {
        this.ensureTables(); // 确保表存在
    }

    /**
     * 构造函数
     */
    private DictSchemaManager(SqlDatabase database) {
        this.database = database;
        this.ensureTables(); // 确保表存在
    }

    /**
     * 单例实例
     */
    public static DictSchemaManager getInstance(SqlDatabase database) {
        synchronized (DictSchemaManager.class) {
            // Creating an instance runs ensureTables at once, so the database has to be usable by
            // then. A null argument returns the current instance, while a database that is not
            // equal to the held one replaces the instance.
            if (instance == null) {
                instance = new DictSchemaManager(database); // 创建新实例
            } else if (database != null && (!database.equals(instance.database))) {
                instance = new DictSchemaManager(database); // 创建新实例
            }
            return instance;
        }

    }

    /**
     * 取得数据库操作对象
     */
    private SqlDatabase getDatabase() {
        return this.database;
    }

    /**
     * 确保表存在
     */
    private void ensureTables() {
        // Existence is checked first because the create methods issue a plain CREATE TABLE, which
        // fails when the table is already there.
        if (!this.tableExists("table_dict")) {
            this.createDictTable();
        }

        if (!this.tableExists("index_dict")) {
            this.createIndexDictTable();
        }
    }

    /***
     * 创建TABLE_DICT
     */
    private void createDictTable() {
        StringBuffer sql = new StringBuffer();
        // Holds one row per dictionary table: data is the stored column text and version is the
        // last applied version. tableName is the key, so each table has at most one row.
        sql.append("CREATE TABLE table_dict (");
        sql.append("tableName varchar not null default '',");
        sql.append("data text not null default '',");
        sql.append("version int not null default 0,");
        sql.append("primary key(tableName)");
        sql.append(");");
        this.getDatabase().execSQL(sql.toString());
    }

    /***
     * 创建INDEX_DICT
     */
    private void createIndexDictTable() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE index_dict (");
        sql.append("indexName varchar not null default '',");
        sql.append("tableName varchar not null default '',");
        sql.append("columns varchar not null default '',");
        sql.append("version int not null default 0,");
        sql.append("primary key(indexName)");
        sql.append(");");
        this.getDatabase().execSQL(sql.toString());
    }

    /***
     * 现有的表结构
     * @param tableName 表名称
     */
    private List<List<Object>> loadStoredColumns(String tableName) {
        // Reads the column definition last recorded in table_dict, not the live schema; alterTable
        // diffs the new definition against this.
        List<List<Object>> columns = new ArrayList<List<Object>>();
        StringBuffer sql = new StringBuffer();
        sql.append("select data from table_dict where tableName=?");

        try {
            Cursor c = getDatabase().rawQuery(sql.toString(), new String[]{String.valueOf(tableName)});
            if (c != null) {
                // Only the first row is read. Each parsed item is cast to a list holding a name,
                // type and default, or "primary key" and its key columns.
                if (c.moveToFirst()) {
                    JsonDocument doc = new JsonDocument(c.getString(0));
                    for (int i = 0; i < doc.getItems().size(); i++) {
                        columns.add((List<Object>) doc.getItems().get(i));
                    }
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // Any failure, bad stored JSON included, returns what was collected so far, often an
            // empty list, which makes every column look new to alterTable.
            Log2.debug(this.getClass(), "" + e.getMessage());
        }
        return columns;
    }

    /***
     * 根据字典应用数据
     * @param data 字典数据（JSON 数组）
     */
    public void applyDictJson(String data) {
        try {
            if (StringUtils.isEmpty(data)) {
                return;
            }
            Log2.error(this.getClass(), data);

            JSONArray ja;

            ja = new JSONArray(data);

            // Each element is applied on its own; applyTableDict catches its own exceptions, so
            // one bad entry does not stop the rest.
            for (int i = 0; i < ja.length(); i++) {
                this.applyTableDict(ja.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     * 应用一个表字典数据
     * @param data 表字典数据
     */
    private void applyTableDict(String data) {
        try {
            // Expected entry shape: table_name, a numeric version, columns as a list of [name,
            // type, default] lists plus an optional ["primary key", key columns] list, and index
            // as a list of maps.
            JsonDocument doc = new JsonDocument(data);
            JsonDocument tableDoc = new JsonDocument(data);

            String tableName = MapHelper.getString(tableDoc.toMap(), "table_name", null);
            String version = MapHelper.getString(tableDoc.toMap(), "version", null);
            List<Object> columns = MapHelper.getList(tableDoc.toMap(), "columns");
            // The same columns value, taken as text, is what gets stored in table_dict's data
            // column and later parsed back by loadStoredColumns.
            String columnsJson = MapHelper.getString(doc.toMap(), "columns", null);
            List<List<Object>> columnLists = new ArrayList<List<Object>>();
            for (int i = 0; i < columns.size(); i++) {
                columnLists.add((List<Object>) columns.get(i));
            }
            StringBuffer sql = new StringBuffer();
            sql.append("select version from table_dict where tableName=?");
            try {
                Cursor c = this.getDatabase().rawQuery(sql.toString(), new String[]{String.valueOf(tableName)});
                // When no row is stored, the table is synced, and its definition and version are
                // recorded only if that sync succeeds, so a failed sync is tried again on the next
                // apply.
                if (c != null && c.getCount() == 0) {
                    if (this.syncTable(tableName, columnLists)) {
                        sql.setLength(0); // 清空
                        sql.append("insert into table_dict(tableName,data,version) values(?,?,?)");
                        Object[] params = new Object[3];
                        params[0] = tableName;
                        params[1] = columnsJson;
                        params[2] = version;

                        Log2.error(this.getClass(), sql.toString());

                        this.getDatabase().execSQLWithArgs(sql.toString(), params);
                    }
                } else if (c != null && c.moveToFirst()) {
                    // Only a strictly higher version acts. For example, stored 2 with version "3"
                    // syncs and updates, while "2" or lower does nothing. A missing or non-numeric
                    // version throws here and is logged below, and the indexes are still
                    // processed.
                    if (c.getInt(0) < Integer.valueOf(version)) {
                        if (this.syncTable(tableName, columnLists)) {
                            sql.setLength(0); // 清空
                            sql.append("update table_dict set data=?,version=? where tableName=?");
                            Object[] params = new Object[3];
                            params[0] = columnsJson;
                            params[1] = version;
                            params[2] = tableName;

                            Log2.error(this.getClass(), sql.toString());

                            this.getDatabase().execSQLWithArgs(sql.toString(), params);
                        }
                    }
                }

                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                // Errors from syncing end up here, including those thrown out of rebuildTable, so
                // table_dict keeps its old row.
                Log2.debug(this.getClass(), "" + e.getMessage());
            }

            List<Object> listDicts;
            listDicts = MapHelper.getList(tableDoc.toMap(), "index");

            Map<String, Object> indexItem;
            for (int i = 0; i < listDicts.size(); i++) {
                indexItem = (Map<String, Object>) listDicts.get(i);
                this.syncIndex(indexItem, tableName);
            }
        } catch (Exception e) {
            Log2.debug(this.getClass(), "" + e.getMessage());
        }
    }

    /***
     * 同步表
     * @param tableName 表名称
     * @return 如果同步成功，返回true 否则返回false
     */
    private boolean syncTable(String tableName, List<List<Object>> columns) {
        // A table missing from SQLite is created in full even if table_dict already has a row for
        // it; an existing table is altered instead.
        if (!this.tableExists(tableName)) {
            return this.createTable(tableName, columns);
        } else {
            return this.alterTable(tableName, columns);
        }

    }

    /***
     * 创建表
     * @return 如果创建成功，返回true 否则返回false
     */
    private boolean createTable(String tableName, List<List<Object>> columns) {
        // An empty column list counts as success without creating anything, so the caller still
        // records the dictionary row.
        if (columns.size() == 0) {
            return true;
        }
        StringBuffer sql = new StringBuffer();
        String column;

        // Example: the columns [id, int, 0], [name, text, ""] and [primary key, id] build CREATE
        // TABLE t (id int not null default 0,name text not null default '', primary key(id));
        sql.append("CREATE TABLE " + tableName + " (");

        for (int i = 0; i < columns.size(); i++) {
            column = columns.get(i).get(0).toString();
            column = column.trim();
            if (column.equals("primary key")) {
                sql.append(" primary key(" + columns.get(i).get(1).toString() + ")");
            } else {
                // An AUTOINCREMENT type, in any letter case, makes the column an integer primary
                // key and needs no default element; every other column needs all three elements.
                if (StringUtils.toUpper(columns.get(i).get(1).toString()).equals("AUTOINCREMENT")) {
                    // 对于语句如果为AUTOINCREMENT，自动设置为主键
                    sql.append(columns.get(i).get(0).toString());
                    sql.append(" ");
                    sql.append(" integer PRIMARY KEY ");
                } else {
                    sql.append(columns.get(i).get(0).toString());
                    sql.append(" ");
                    sql.append(columns.get(i).get(1).toString());
                    sql.append(" not null default ");

                    String defaultVale;
                    defaultVale = columns.get(i).get(2).toString();
                    // An empty default would leave "default" with no value after it, so '' is
                    // used.
                    if (defaultVale.length() == 0) {
                        defaultVale = "''";
                    }
                    sql.append(defaultVale);
                }

                // The key entry never adds a comma, so it has to be the last entry; a regular
                // column placed after it would run straight into "primary key(...)".
                if (i != columns.size() - 1) {
                    sql.append(",");
                }
            }

        }
        sql.append(");");

        Log2.error(this.getClass(), sql.toString());

        // A SQL failure is logged and returns false, which stops the caller from recording the
        // version and makes rebuildTable restore the renamed table.
        try {
            this.getDatabase().execSQL(sql.toString());
            return true;
        } catch (SQLException e) {
            Log2.debug(this.getClass(), "" + e.getMessage());
            return false;
        }

    }

    /***
     * 变更表
     * @param tableName 表名称
     * @param columns 表世界的列
     * @return 如果更改表成功，返回true, 否则返回false
     */
    private boolean alterTable(String tableName, List<List<Object>> columns) {
        // 现有的表结构
        List<List<Object>> storedColumns = loadStoredColumns(tableName);

        boolean isNew;

        // Example: stored [id int], [name text] and new [id int], [name varchar], [age int] give
        // changedColumns [name varchar] and newColumns [age int].
        List<List<Object>> newColumns = new ArrayList<List<Object>>();
        List<List<Object>> changedColumns = new ArrayList<List<Object>>();
        List<Object> removedColumns = new ArrayList<Object>();

        StringBuffer sql = new StringBuffer();

        // 找出新的字段
        for (int i = 0; i < columns.size(); i++) {
            isNew = true;
            for (int j = 0; j < storedColumns.size(); j++) {
                // Entries match on their first element with equals, so names compare
                // case-sensitively and untrimmed.
                if (columns.get(i).get(0).equals(storedColumns.get(j).get(0))) {
                    isNew = false;
                    // For the key entry the second element is its column list, so a different key
                    // list lands here as a change.
                    if (!columns.get(i).get(1).equals(storedColumns.get(j).get(1))) {
                        changedColumns.add(columns.get(i)); // 类型发生变化的字段
                    }
                    break;
                }
            }
            if (isNew) {
                newColumns.add(columns.get(i));
            }
        }

        // 找出已经从ddl中删除的字段
        for (int i = 0; i < storedColumns.size(); i++) {
            isNew = true;
            for (int j = 0; j < columns.size(); j++) {
                if (storedColumns.get(i).get(0).equals(columns.get(j).get(0))) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                removedColumns.add(storedColumns.get(i));
            }
        }

        if (changedColumns.size() > 0) {
            /**
             *  TODO: 暂时只变更项主键
             */
            for (int i = 0; i < changedColumns.size(); i++) {
                // A changed key list rebuilds the table with the full new definition, which also
                // brings in new columns and types; a failed rebuild aborts the whole alter.
                if (changedColumns.get(i).get(0).toString().trim().equals("primary key")) {
                    if (!this.rebuildTable(tableName, columns)) {
                        return false;
                    }
                    // 目前暂时不考虑其他项
                }
            }
        }

        if (newColumns.size() > 0) {
            for (int i = 0; i < newColumns.size(); i++) {
                sql.setLength(0);
                // A key entry with no stored counterpart, as when table_dict has no row for an
                // existing table, also forces a rebuild.
                if (newColumns.get(i).get(0).toString().trim().equals("primary key")) {
                    // SQLite 不能给已有的表加主键，只能按新的定义重建表
                    if (!this.rebuildTable(tableName, columns)) {
                        return false;
                    }
                } else {
                    sql.append("alter table " + tableName + " add ");
                    sql.append(newColumns.get(i).get(0) + " ");
                    sql.append(newColumns.get(i).get(1) + " ");
                    sql.append(" not null default ");

                    // SQLite only adds a NOT NULL column when it has a non-null default, which is
                    // why an empty default becomes ''.
                    String def = newColumns.get(i).get(2).toString();
                    if (def.length() == 0) {
                        def = "''";
                    }
                    sql.append(def);

                    Log2.error(this.getClass(), sql.toString());

                    try {
                        this.getDatabase().execSQL(sql.toString());
                    } catch (SQLException e) {
                        // After a rebuild in this same call the new columns already exist, so
                        // SQLite's duplicate column name error is logged and skipped; any other
                        // error returns false.
                        if (e.toString().contains("duplicate column name")) {
                            Log2.error(this.getClass(), e.toString());
                        } else {
                            Log2.debug(this.getClass(), "" + e.getMessage());
                            return false;
                        }
                    }
                }
            }
        }

        // Columns dropped from the dictionary stay in the table; only additions and key changes
        // are applied.
        return true;
    }

    /**
     * 用columns创建一个新表，并且数据导入到新表后，删除原有表。
     */
    private boolean rebuildTable(String tableName, List<List<Object>> columns) {
        StringBuffer sql = new StringBuffer();
        StringBuffer copiedColumns = new StringBuffer();
        // 原表现有的字段
        List<String> oldColumns = new ArrayList<String>();
        Cursor c = this.getDatabase().rawQuery("PRAGMA table_info(" + tableName + ")", null);
        while (c != null && c.moveToNext()) {
            oldColumns.add(c.getString(1));
        }
        if (c != null) {
            c.close();
        }
        // 拼接字段名，为生成的新表 导入 数据库做准备
        for (int i = 0; i < columns.size(); i++) {
            // Selects only real column names that the old table has, because the key entry is not
            // a column and a new column takes its default.
            if (!columns.get(i).get(0).toString().equalsIgnoreCase("primary key")
                    && oldColumns.contains(columns.get(i).get(0).toString())) {
                copiedColumns.append(",");
                copiedColumns.append(columns.get(i).get(0));
            }
        }
        // Needs at least one old column, because this removes the leading comma. For example,
        // ",id,name" becomes "id,name".
        copiedColumns.deleteCharAt(0); // 删除前面的逗号

        // 生成一个新表名
        int rand = new Random().nextInt(999999);
        // nextInt(999999) gives 0 to 999998, for example DbDictTemp42; the old rows stay under
        // this name until they have been copied.
        String tmpTableName = "DbDictTemp" + rand;

        sql.append("alter table " + tableName + " rename to " + tmpTableName);

        Log2.warn(this.getClass(), sql.toString());

        this.getDatabase().execSQL(sql.toString());
        if (createTable(tableName, columns)) {
            sql.setLength(0); // 清空
            // The columns both tables have are copied by name from the renamed table.
            sql.append("insert into " + tableName + " (" + copiedColumns.toString() + ") select " + copiedColumns.toString() + " from " + tmpTableName);

            Log2.warn(this.getClass(), sql.toString());

            // Example: old columns id, name and age with a new definition of id, name, email and a
            // key copy id and name; email takes its default, and age goes away with the old table.
            this.getDatabase().execSQL(sql.toString());
            sql.setLength(0); // 清空
            sql.append("drop table " + tmpTableName);

            Log2.warn(this.getClass(), sql.toString());

            this.getDatabase().execSQL(sql.toString());
            return true;
        } else {
            sql.setLength(0); // 清空
            // If the new definition cannot be created, the old table gets its name back unchanged
            // and false is returned.
            sql.append("alter table " + tmpTableName + " rename to " + tableName);

            Log2.warn(this.getClass(), sql.toString());

            this.getDatabase().execSQL(sql.toString());
            return false;
        }
    }

    /**
     *
     * 同步索引
     *
     * @param index     索引数据
     * @param tableName 表名称
     */
    private void syncIndex(Map<String, Object> index, String tableName) {
        // Expected keys are name, a numeric version, and columns, a column list text used as it is
        // inside the CREATE INDEX parentheses.
        String indexName = MapHelper.getString(index, "name", null);
        String version = MapHelper.getString(index, "version", null);
        String columns = MapHelper.getString(index, "columns", null);

        StringBuffer sql = new StringBuffer();
        sql.append("select version from index_dict where indexName=?");
        try {
            // 查询INDEX存储的数据，如果数据不存在，插入数据。
            Cursor c = this.getDatabase().rawQuery(sql.toString(), new String[]{String.valueOf(indexName)});
            // The index row is recorded only if creation succeeds; String.valueOf stores a missing
            // value as the text "null".
            if (c != null && c.getCount() == 0) {
                if (this.createIndex(indexName, tableName, columns)) {
                    sql.setLength(0); // 清空
                    sql.append("insert into index_dict(indexName,tableName,columns,version) values(?,?,?,?)");
                    Object[] params = {String.valueOf(indexName), String.valueOf(tableName),
                            String.valueOf(columns), String.valueOf(version)};

                    Log2.error(this.getClass(), sql.toString());

                    this.getDatabase().execSQLWithArgs(sql.toString(), params);
                }
            } else if (c != null && c.moveToFirst()) {
                // 如果字典的版本比数据库的版本新
                if (c.getInt(0) < Integer.valueOf(version)) {
                    // As with tables, only a strictly higher version rebuilds the index, and the
                    // update also moves the row to the current table name.
                    if (this.createIndex(indexName, tableName, columns)) {
                        sql.setLength(0); // 清空
                        sql.append("update index_dict set columns=?,version=?,tableName=? where indexName=?");
                        Object[] params = {String.valueOf(columns), String.valueOf(version),
                                String.valueOf(tableName), String.valueOf(indexName)};

                        this.getDatabase().execSQLWithArgs(sql.toString(), params);

                        Log2.error(this.getClass(), sql.toString());

                    }
                }
            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            Log2.debug(this.getClass(), "" + e.getMessage());
        }
    }

    /**
     * 创建SQLite INDEX
     *
     * @param indexName 索引名称
     * @param tableName 表名称
     * @param columns 字段
     */
    private boolean createIndex(String indexName, String tableName, String columns) {
        StringBuffer sql = new StringBuffer();

        try {
            // 如果索引不存在，创建的时候就不需要删除了。
            sql.append("drop index " + indexName);
            // Dropping first lets a changed column list replace an index of the same name, because
            // CREATE INDEX fails on an existing name; a missing index only logs.
            this.getDatabase().execSQL(sql.toString());
        } catch (Exception e) {
            Log2.error(this.getClass(), "index " + indexName + " not exist , need to build ");
        }

        try {
            sql.setLength(0); // 清空
            // Example: name idx_user, table t and columns "uid,time" give create index idx_user on
            // t (uid,time).
            sql.append("create index " + indexName);
            sql.append(" on " + tableName);
            sql.append(" (" + columns + ")");
            this.getDatabase().execSQL(sql.toString());
            return true;
        } catch (Exception ee) {
            Log2.debug(this.getClass(), "" + ee.getMessage());
            return false;
        }

    }

    /***
     * 知否存在
     * @param tableName 表名称
     * @return 如果存在，返回true 否则返回false
     */
    public boolean tableExists(String tableName) {
        String sql = "SELECT COUNT(*) FROM sqlite_master where type='table' and name=?";
        Cursor c = this.database.rawQuery(sql, new String[]{String.valueOf(tableName)});
        // Only a read count of zero returns false; a null cursor, or one with no row, is treated
        // as an existing table.
        if (c != null && c.moveToFirst()) {
            int count = c.getInt(0);
            if (count == 0) {
                c.close();
                return false;
            }
        }
        if (c != null) {
            c.close();
        }
        return true;
    }
}
