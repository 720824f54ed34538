/*
 * Puts two SharedPreferences files behind one singleton: the shared file SP_ShareData, and a
 * per-tenant file picked from the user id stored under "UserBean" in the shared file. The typed
 * get and put methods without "Global" in their names use the tenant file, and the Global ones use
 * the shared file. Puts only stage edits until commit or apply writes both editors. When the
 * tenant id is empty or "0", the tenant fields point at the shared file's own objects, so both
 * scopes read and write the same data.
 */
package com.jalvidor.base.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalvidor.base.common.entity.UserBean;
import com.jalvidor.lib.base.BaseApplication;

import java.util.Arrays;
import java.util.List;

public class AppPreferences {
    private final static String TAG = "z";

    private final static String DEFAULT_SP_NAME = "SP_ShareData";
    private final static String DEFAULT_TENANT = "SP";
    /**
     * Starts as "0", which initTenantPrefs treats as having no tenant.
     */
    private static String tenantId ="0";
    private static String tenantName = "geely";


    private static volatile AppPreferences instance;

    /**
     * Static, and replaced on every setTenant call. commit and apply act only on the current
     * tenantEditor, so uncommitted edits staged on an earlier one are not written by them.
     */
    private static SharedPreferences tenantPrefs;
    private static SharedPreferences.Editor tenantEditor;

    /**
     * The shared file's prefs and editor. When there is no tenant, tenantPrefs and tenantEditor
     * are these same objects.
     */
    private static SharedPreferences defaultPrefs;
    private static SharedPreferences.Editor defaultEditor;

    /**
     * Order matters here: the shared file must be open before UserBean is read from it. setTenant
     * then opens the tenant file for that user id.
     */
    private AppPreferences(Context context) {
        initDefaultPrefs(context);
        String uid = UserBean.getUserIdDirectFromJson(defaultPrefs.getString("UserBean",""));
        setTenant(uid);
    }

    private static void initDefaultPrefs(Context context) {
        defaultPrefs = context.getSharedPreferences(DEFAULT_SP_NAME, Context.MODE_PRIVATE);
        defaultEditor = defaultPrefs.edit();
    }

    private static void initTenantPrefs(Context context) {
        // An empty or "0" id, or an empty name, falls back to the shared file. Otherwise an id
        // such as "1024" opens the file named tenantName + "_ShareData_1024".
        if (TextUtils.isEmpty(tenantId) || "0".equals(tenantId) || TextUtils.isEmpty(tenantName)) {
            // Opens the shared file first when needed, so the aliasing below never copies null.
            if (defaultPrefs == null || defaultEditor == null) {
                initDefaultPrefs(context);
            }
            tenantPrefs = defaultPrefs;
            tenantEditor = defaultEditor;
        } else {
            tenantPrefs = context.getSharedPreferences(tenantName + "_ShareData_" + tenantId, Context.MODE_PRIVATE);
            tenantEditor = tenantPrefs.edit();
        }
    }

    /**
     * Points every tenant-scope read and write at the file for tId from then on. It opens that
     * file with the BaseApplication instance rather than the constructor's context.
     */
    public void setTenant(String tId) {
        tenantId = tId;
        tenantName = "geely";

        if (TextUtils.isEmpty(tenantName) && defaultPrefs != null) {
            tenantName = defaultPrefs.getString("SHARE_Tenant", DEFAULT_TENANT);
        }
        initTenantPrefs(BaseApplication.getInstance());
    }

    /**
     * The first call builds the singleton, which reads UserBean and picks the tenant file. Later
     * calls return the same object with no lock. Double-checked locking on the volatile field
     * stops two threads from building two instances.
     */
    public static AppPreferences getInstance() {
        Context context = BaseApplication.getInstance();
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences(context);
                }
            }
        }
        return instance;
    }

    // scope: true for the per-tenant prefs, false for the shared ones
    private AppPreferences putStringInScope(String key, String data, boolean scope) {
        if (scope)
            tenantEditor.putString(key, data);
        else
            defaultEditor.putString(key, data);
        return this;
    }

    public AppPreferences putString(String key, String data) {
        return putStringInScope(key, data, true);
    }

    public AppPreferences putGlobalString(String key, String data) {
        return putStringInScope(key, data, false);
    }

    private String getStringInScope(String key, String defVal, boolean scope) {
        String result;
        if (scope)
            result = tenantPrefs.getString(key, defVal);
        else
            result = defaultPrefs.getString(key, defVal);
        return result;
    }


    public String getString(String key, String defVal) {
        return getStringInScope(key, defVal, true);
    }

    public String getStringOrEmpty(String key) { return getString(key, ""); }


    public String getGlobalString(String key, String defVal) {
        return getStringInScope(key, defVal, false);
    }

    public String getGlobalStringOrEmpty(String key) { return getGlobalString(key, ""); }

    private AppPreferences putIntInScope(String key, int data, boolean scope) {
        if (scope)
            tenantEditor.putInt(key, data);
        else
            defaultEditor.putInt(key, data);
        return this;
    }

    public AppPreferences putInt(String key, int data) {
        return putIntInScope(key, data, true);
    }

    public AppPreferences putGlobalInt(String key, int data) {
        return putIntInScope(key, data, false);
    }

    private int getIntInScope(String key, int defVal, boolean scope) {
        int result;
        if (scope)
            result = tenantPrefs.getInt(key, defVal);
        else
            result = defaultPrefs.getInt(key, defVal);
        return result;
    }

    public int getIntOrZero(String key) { return getInt(key, 0); }

    public int getInt(String key, int defVal) {
        return getIntInScope(key, defVal, true);
    }

    public int getGlobalInt(String key, int defVal) {
        return getIntInScope(key, defVal, false);
    }

    public int getGlobalIntOrZero(String key) { return getGlobalInt(key, 0); }

    private AppPreferences putBooleanInScope(String key, boolean data, boolean scope) {
        if (scope)
            tenantEditor.putBoolean(key, data);
        else
            defaultEditor.putBoolean(key, data);
        return this;
    }

    public AppPreferences putBoolean(String key, boolean data) {
        return putBooleanInScope(key, data, true);
    }

    public AppPreferences putGlobalBoolean(String key, boolean data) {
        return putBooleanInScope(key, data, false);
    }

    private boolean getBooleanInScope(String key, boolean defVal, boolean scope) {
        boolean result;
        if (scope)
            result = tenantPrefs.getBoolean(key, defVal);
        else
            result = defaultPrefs.getBoolean(key, defVal);
        return result;
    }

    public boolean getBooleanOrFalse(String key) { return getBoolean(key, false); }

    public boolean getBoolean(String key, boolean defVal) {
        return getBooleanInScope(key, defVal, true);
    }

    public boolean getGlobalBoolean(String key, boolean defVal) {
        return getBooleanInScope(key, defVal, false);
    }

    public boolean getGlobalBooleanOrFalse(String key) { return getGlobalBoolean(key, false); }

    private AppPreferences putLongInScope(String key, long data, boolean scope) {
        if (scope)
            tenantEditor.putLong(key, data);
        else
            defaultEditor.putLong(key, data);
        return this;
    }

    public AppPreferences putLong(String key, long data) {
        return putLongInScope(key, data, true);
    }

    public AppPreferences putGlobalLong(String key, long data) {
        return putLongInScope(key, data, false);
    }

    private long getLongInScope(String key, long defVal, boolean scope) {
        long result;
        if (scope)
            result = tenantPrefs.getLong(key, defVal);
        else
            result = defaultPrefs.getLong(key, defVal);
        return result;
    }

    public long getLongOrZero(String key) { return getLong(key, 0); }

    public long getLong(String key, long defVal) {
        return getLongInScope(key, defVal, true);
    }

    public long getGlobalLong(String key, long defVal) {
        return getLongInScope(key, defVal, false);
    }

    public long getGlobalLongOrZero(String key) { return getGlobalLong(key, 0); }


    /**
     * Joins the elements with commas and drops the final one, so ["a", "b"] is stored as "a,b". An
     * element that contains a comma comes back split into several elements when read.
     */
    private AppPreferences putStringListInScope(String key, List<String> data, boolean scope) {
        StringBuilder sb = new StringBuilder();
        for (String s : data) {
            sb.append(s).append(",");
        }
        if (sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        String saveString = sb.toString();
        return putStringInScope(key, saveString, scope);
    }

    public AppPreferences putGlobalStringList(String key, List<String> data) {
        return putStringListInScope(key, data, false);
    }

    private List<String> getStringListInScope(String key, List<String> defVal, boolean scope) {
        List<String> result;
        try {
            // A missing key reads as defVal, as does an exception. The result is fixed-size.
            String s = getStringInScope(key, null, scope);
            // split drops trailing empty strings, so a stored "a,b" and a stored "a,b," both read
            // back as [a, b].
            result = s == null ? defVal : Arrays.asList(s.split(","));
        } catch (Exception e) {
            result = defVal;
        }
        return result;
    }

    public List<String> getGlobalStringList(String key, List<String> defVal) {
        return getStringListInScope(key, defVal, false);
    }

    /**
     * Returns null for a missing key.
     */
    public List<String> getGlobalStringListOrNull(String key) { return getGlobalStringList(key, null); }

    /**
     * Stages the removal on the shared editor only. A key held in a separate tenant file stays
     * there, and the removal takes effect on commit or apply.
     */
    public AppPreferences removeKey(String key) {
        defaultEditor.remove(key);
        return this;
    }

    /**
     * Checks the tenant file only. With no tenant, that is the shared file.
     */
    public boolean containsKey(String key) {
        return tenantPrefs.contains(key);
    }

    /**
     * Commits the tenant editor first. Because && short-circuits, a failed tenant commit leaves
     * the shared edits staged and unwritten, and the method returns false.
     */
    public boolean commit() {
        return tenantEditor.commit() && defaultEditor.commit();
    }

    /**
     * Both writes happen asynchronously with no result. With no tenant, the same editor is applied
     * twice.
     */
    public void apply() {
        tenantEditor.apply();
        defaultEditor.apply();
    }
}
