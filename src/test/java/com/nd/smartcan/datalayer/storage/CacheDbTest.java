package com.nd.smartcan.datalayer.storage;

import android.database.Cursor;

import com.nd.smartcan.db.dict.SqlDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheDbTest {

    /**
     * Joins the first column of every row with ';', giving an empty string when there are no rows.
     */
    private static String query(String sql, String... args) {
        Cursor c = DbManager.getInstance().getDb().rawQuery(sql, args);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(sb.length() == 0 ? "" : ";").append(c.getString(0));
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void dictionaryCreatesThenAltersTablesAndIndexes() {
        CacheDb.getInstance().execute("[{\"table_name\":\"t_course\",\"version\":1,"
                + "\"columns\":[[\"id\",\"int\",\"0\"],[\"title\",\"varchar\",\"''\"],[\"primary key\",\"id\",\"\"]],"
                + "\"index\":[{\"name\":\"t_course_title\",\"version\":1,\"columns\":\"title\"}]}]");
        SqlDatabase db = DbManager.getInstance().getDb();
        db.execSQLWithArgs("insert into t_course(id,title) values(?,?)", new Object[]{7, "Java"});
        assertEquals("1", query("select version from table_dict where tableName=?", "t_course"));
        assertEquals("title", query("select name from pragma_index_info('t_course_title')"));

        CacheDb.getInstance().execute("[{\"table_name\":\"t_course\",\"version\":2,"
                + "\"columns\":[[\"id\",\"int\",\"0\"],[\"title\",\"varchar\",\"''\"],[\"hours\",\"int\",\"3\"],"
                + "[\"primary key\",\"id\",\"\"]],"
                + "\"index\":[{\"name\":\"t_course_title\",\"version\":2,\"columns\":\"title,hours\"}]}]");
        assertTrue(DbManager.hasColumn(db, "t_course", "hours"));
        // The existing row gets the new column's default, 3.
        assertEquals("7;Java;3", query("select id||';'||title||';'||hours from t_course"));
        assertEquals("2", query("select version from table_dict where tableName=?", "t_course"));
        // Ordering by seqno fixes the column order of the rebuilt index: title, then hours.
        assertEquals("title;hours", query("select name from pragma_index_info('t_course_title') order by seqno"));
        assertEquals("2", query("select version from index_dict where indexName=?", "t_course_title"));
    }

    @Test
    public void dictionaryAddsOrChangesAKeyAndKeepsTheRows() {
        String cols = "\"columns\":[[\"id\",\"int\",\"0\"],[\"title\",\"varchar\",\"''\"]";
        CacheDb.getInstance().execute("[{\"table_name\":\"t_lesson\",\"version\":1," + cols + "]}]");
        DbManager.getInstance().getDb().execSQLWithArgs("insert into t_lesson(id,title) values(?,?)", new Object[]{7, "Java"});

        // a key added to the existing table
        CacheDb.getInstance().execute("[{\"table_name\":\"t_lesson\",\"version\":2," + cols
                + ",[\"primary key\",\"id\",\"\"]]}]");
        assertEquals("2", query("select version from table_dict where tableName=?", "t_lesson"));
        // pk 1 means id is now the first primary key column of a table that was created without a
        // key.
        assertEquals("1", query("select pk from pragma_table_info('t_lesson') where name='id'"));
        // SQLite cannot add a primary key with ALTER TABLE, so the row survived a rebuild of the
        // table.
        assertEquals("7;Java", query("select id||';'||title from t_lesson"));

        // the key changed together with a new column
        String v3 = cols + ",[\"hours\",\"int\",\"3\"],[\"primary key\",\"id,title\",\"\"]]}]";
        CacheDb.getInstance().execute("[{\"table_name\":\"t_lesson\",\"version\":3," + v3);
        assertEquals("3", query("select version from table_dict where tableName=?", "t_lesson"));
        // title at pk 2 is the second column of the composite key id,title.
        assertEquals("2", query("select pk from pragma_table_info('t_lesson') where name='title'"));
        assertEquals("7;Java;3", query("select id||';'||title||';'||hours from t_lesson"));

        // the table's dictionary row lost: the next apply writes it again
        DbManager.getInstance().getDb().delete("table_dict", "tableName=?", new String[]{"t_lesson"});
        // Applying version 3 again with its dictionary row missing rewrites version 3 and leaves
        // the row intact.
        CacheDb.getInstance().execute("[{\"table_name\":\"t_lesson\",\"version\":3," + v3);
        assertEquals("3", query("select version from table_dict where tableName=?", "t_lesson"));
        assertEquals("7;Java;3", query("select id||';'||title||';'||hours from t_lesson"));
    }
}
