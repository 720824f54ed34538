package com.nd.smartcan.frame.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.nd.smartcan.frame.SmartCanApp;
import com.nd.smartcan.frame.dao.OrmDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrmTest {

    @DatabaseTable(tableName = "orm_lesson")
    public static class Lesson {
        @DatabaseField(id = true)
        int id;
        @DatabaseField
        String title;
    }

    /** the same table one version later: a new indexed column */
    @DatabaseTable(tableName = "orm_lesson")
    public static class Lesson2 {
        @DatabaseField(id = true)
        int id;
        @DatabaseField
        String title;
        @DatabaseField(index = true)
        int hours;
    }

    /**
     * The type arguments alone bind the DAO to Lesson2 with an Integer id; no methods are added.
     */
    public static class LessonDao extends OrmDao<Lesson2, Integer> {
    }

    private static String names(String sql) {
        // Reads from the default helper's writable database.
        SQLiteDatabase db = OrmHandler.getDefaultHelper().getWritableDatabase();
        Cursor c = db.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // Joins the first column of every row with commas: three rows give "id,title,hours",
            // and no rows give "".
            sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void registeredClassGetsItsTableUpgradedAndOrmDaoWorksOnIt() {
        SmartCanApp app = (SmartCanApp) RuntimeEnvironment.getApplication();
        OrmHandler.getDefaultHelper(); // the start opens it on a background thread
        app.registerOrmClass(Lesson.class);
        assertEquals("id,title", names("select name from pragma_table_info('orm_lesson')"));

        app.registerOrmClass(Lesson2.class);
        // hours is appended after the existing columns, and the index check below shows the index
        // was created too.
        assertEquals("id,title,hours", names("select name from pragma_table_info('orm_lesson')"));
        assertTrue(names("select sql from sqlite_master where type='index' and tbl_name='orm_lesson'").contains("hours"));

        LessonDao dao = new LessonDao();
        Lesson2 lesson = new Lesson2();
        lesson.id = 1;
        lesson.title = "Java";
        lesson.hours = 3;
        // insert reports success as a boolean, while update returns the number of rows changed, so
        // 1 for the row with id 1.
        assertTrue(dao.insert(lesson));
        lesson.title = "Kotlin";
        assertEquals(1, dao.update(lesson));
        // Finds the row through the new indexed column and returns the updated title, so the
        // update changed the row instead of adding a second one.
        List<Lesson2> found = dao.queryByFields(Collections.<String, Object>singletonMap("hours", 3));
        assertEquals(1, found.size());
        assertEquals("Kotlin", found.get(0).title);
    }
}
