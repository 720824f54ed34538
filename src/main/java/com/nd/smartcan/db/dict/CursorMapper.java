/*
 * Copies the cursor's current row into a new map keyed by column name, with each value read
 * through getString whatever the column's type.
 */
package com.nd.smartcan.db.dict;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class CursorMapper {

    /**
     * 把CURSOR对象转换成MAP
     */
    public static Map<String, Object> cursorToMap(Cursor cursor) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (String column : cursor.getColumnNames()) {
            map.put(column, cursor.getString(cursor.getColumnIndex(column)));
        }
        return map;
    }
}
