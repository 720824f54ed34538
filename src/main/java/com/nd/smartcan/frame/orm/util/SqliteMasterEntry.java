package com.nd.smartcan.frame.orm.util;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

// sqlite_master 是sqlite的数据字典（一个二维表，叫作sqlite_master）。
// 
// 
// The schema table looks like this:
// 
// CREATE TABLE sqlite_master (
// type TEXT,
// name TEXT,
// tbl_name TEXT,
// rootpage INTEGER,
// sql TEXT
// );

@DatabaseTable(tableName = "sqlite_master")
public final class SqliteMasterEntry
{
    // For tables, type=='table'; name gives the name of the table. 
    // For indices, type=='index'. tbl_name gives the table that the index indexes. 
    @DatabaseField(columnName = "type")
    private String type; // type=table & index
    
    @DatabaseField(columnName = "name")
    private String name; // table name  or   index name
    
    @DatabaseField(columnName = "tbl_name")
    private String tblName;
    
    @DatabaseField(columnName = "rootpage")
    private int rootpage;
    
    @DatabaseField(columnName = "sql")
    private String sql;
    
    /**
     * Upper-cased copy of the column part of sql. It is filled on the first hasColumn call and
     * reused after that.
     */
    private String upperCaseSql;

    @Override
    public String toString()
    {
        return "type=" + type + ", name=" + name + ", tblName=" + tblName
                + ", rootpage=" + rootpage + ", sql=" + sql;
    }
    
    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }
    
    public String getSql()
    {
        return sql;
    }
    
    /**
     * Checks whether a column exists by matching text in this table's CREATE statement, ignoring
     * case. Returns false for index rows and for rows without sql.
     */
    public boolean hasColumn(String columnName)
    {
        if(TextUtils.isEmpty(type) || TextUtils.isEmpty(sql))
        {
            return false;
        }
        if(!"table".equals(type))
        {
            return false;
        }
        
        if(TextUtils.isEmpty(upperCaseSql))
        {
            // Tabs and line breaks are removed so a name at the start of a line still sits next to
            // one of the delimiters tested below.
            String tmpSql = sql.replaceAll("[\\t\\n\\r]", "");
            // 位置取自原始sql语句
            int parenStart = sql.indexOf('(') - 1;
            upperCaseSql = tmpSql.substring(parenStart).toUpperCase(Locale.ENGLISH);
        }
        
        //CREATE TABLE dbb_test_table (
        //`CUSTOM_ID` INTEGER PRIMARY KEY AUTOINCREMENT ,`data` VARCHAR , `from` VARCHAR , `strkeyresult` VARCHAR  )

        columnName = columnName.toUpperCase(Locale.ENGLISH);
        // A name counts only when it is bounded by one of these delimiters. For example, "`data`
        // VARCHAR" matches DATA through the backtick test, while "from" does not match inside
        // "fromdate".
        boolean b1_noSymbol = upperCaseSql.contains(" " + columnName + " ");  //前后都加一个空格
        boolean b2_grave_accent = upperCaseSql.contains("`" + columnName + "`"); //前后加上`这个符号
        boolean b3_square_brackets = upperCaseSql.contains("[" + columnName + "]");  //前后加上[]这个符号
        boolean b4_comma = upperCaseSql.contains("," + columnName + " ");  //用逗号前面和后面加一个空格
        boolean b5_paren = upperCaseSql.contains("(" + columnName + " ");  //用小括号前面和后面加一个空格
        return b1_noSymbol || b2_grave_accent || b3_square_brackets || b4_comma || b5_paren;
    }
}
