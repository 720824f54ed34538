/*
 * Acts only as a startup hook. When Android creates the provider, onCreate passes its context to
 * AiContext.init, so the SDK starts without the host app calling it. Every data operation does
 * nothing and returns 0 or null.
 */
package com.nd.ai.connector.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.nd.ai.connector.AiContext;

public class PrivateContentProvider extends ContentProvider {

    //1.初始化自身需要的数据，如果其他模块也有此需求，需要调用这些模块的初始化

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        AiContext.init(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
