/*
 * Builds QueryResultImpl values from a database Cursor, a list of DataSource items, or map rows
 * with an indexed flag.
 */
package com.nd.smartcan.api2;

import android.database.Cursor;

import com.nd.smartcan.datasource.QueryResultImpl;

import java.util.List;
import java.util.Map;

/**
 * QueryResult 工厂
 */
public interface CursorMapper
{

    QueryResultImpl fromCursor(Cursor cursor);
    QueryResultImpl fromItems(List<DataSource> items);
    QueryResultImpl fromRows(List<Map<String,Object>> rows, boolean indexed);

}
