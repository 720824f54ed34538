/*
 * Wraps one app-private SharedPreferences file named by prefName, storing and reading strings and
 * longs by key. The constructor opens the file and creates one Editor that every save reuses. Each
 * save puts a single value and commits at once, returning commit's success flag, while reads go
 * straight to the preferences and fall back to the caller's default when the key is absent.
 */
package com.nd.smartcan.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private final String prefName = "sp_usercenter";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Store a string in the preferences.
     */
    public boolean saveString(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, so the returned boolean tells whether
        // this write reached storage.
        return editor.commit();
    }

    /**
     * Get string from specified <em>key</em>.
     */
    public String getString(String key, String defvalue) {
        return prefs.getString(key, defvalue);
    }

    /**
     * Store a long in the preferences.
     */
    public boolean saveLong(String key, long value) {
        editor.putLong(key, value);
        return editor.commit();
    }

    /**
     * Get long from specified <em>key</em>.
     */
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }
}
