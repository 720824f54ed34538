/*
 * Persists the signed-in Account as one row in a private SQLite table and rebuilds it on read.
 * Each interface method opens the database through the lazily built AccountDbHelper singleton and
 * passes a wrapper to a static helper. writeUser clears the table and inserts one row flagged
 * current_user=1. readUser takes the first such row and rebuilds the Account with its Session,
 * passport id, platform uri and tags. When the table is first created, the helper copies any row
 * readUser finds in the shared DbManager database into it and then empties that old table.
 */
package com.nd.smartcan.accountclient.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.nd.smartcan.accountclient.Account;
import com.nd.smartcan.accountclient.DateFormats;
import com.nd.smartcan.accountclient.core.Session;
import com.nd.smartcan.accountclient.info.model.UcInfo;
import com.nd.smartcan.accountclient.util.DataEncryptionUtils;
import com.nd.smartcan.db.dict.SqlDatabase;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.datalayer.storage.DbManager;
import com.nd.smartcan.frame.init.AppContext;
import com.nd.smartcan.net.core.Logger;

import java.text.ParseException;
import java.util.Date;

/**
 * 使用本地数据库持久化用户登录状态
 */
public class CurrentUserLocalDao implements CurrentUserDao {
    private static final String TAG = "CurrentUserDaoLocalImpl";

    /**
     * Same table name in the private database and in the DbManager database that onCreate imports
     * from, so readUser works against both.
     */
    private static final String TABLE_ACCOUNT_INFO = "account_info";

    private static final String ACCOUNT_ID = "account_id";
    private static final String TOKEN = "access_token";
    private static final String TOKEN_EXPIRES_AT = "access_token_expires_at";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String MAC_KEY = "mac_key";
    private static final String MAC_ALGORITHM = "mac_algorithm";
    private static final String SERVER_TIME = "server_time";
    private static final String TP_ACCESS_TOKEN = "tp_access_token";
    private static final String TP_EXPIRE_IN = "tp_expire_in";
    private static final String TP_NICK_NAME = "tp_nick_name";
    private static final String TP_PLATFORM_TYPE = "tp_platform_type";
    private static final String TP_OPEN_ID = "tp_open_id";
    private static final String TP_APP_KEY = "tp_app_key";
    private static final String TP_FLAG = "tp_flag";
    private static final String TP_REDIRECT_URL = "tp_redirect_url";

    private static final String LOGIN_TIME = "login_time";

    /**
     * Flag column: writeUser stores 1, and readUser selects only rows where it equals 1.
     */
    private static final String CURRENT_USER = "current_user";
    /**
     * 1 when mac_key holds the encrypted form and 0 when it holds the plain key; readUser passes
     * it to Session.setEncryptedMacKey.
     */
    private static final String IS_ENCRYPT = "is_encrypt";
    /**
     * Comma-joined numeric tags of the account, for example 3,7.
     */
    private static final String USER_ITEMS = "user_items";


    /**
     * New added in 02
     */
    private static final String PASSPORT_ID = "passport_id";


    /**
     * Opens UcAccount.db at version 2, creating the table on a fresh install and adding
     * passport_id when a version 1 file is opened.
     */
    public static class AccountDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "UcAccount.db";

        private static final int VERSION_01 = 1;
        private static final int VERSION_02 = 2;

        private static final int DATABASE_VERSION = VERSION_02;

        private static AccountDbHelper instance;

        /**
         * Double-checked lazy singleton built from the application context, so every caller shares
         * one helper and its open database; the synchronized block stops two threads from each
         * building one.
         */
        private static AccountDbHelper getInstance() {
            if (instance == null) {
                synchronized (AccountDbHelper.class) {
                    if (instance == null) {
                        instance = new AccountDbHelper(AppContext.getContext());
                    }
                }
            }
            return instance;
        }

        public AccountDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column is not null with a default, so a row that writeUser inserts without
            // tp_platform_type or user_items gets '' there, and passport_id defaults to '0'.
            String sql = "CREATE TABLE " + TABLE_ACCOUNT_INFO + " (\n" +
                    ACCOUNT_ID + " text not null default ''," + "\n" +
                    TOKEN + " text not null default ''," + "\n" +
                    TOKEN_EXPIRES_AT + " text not null default ''," + "\n" +
                    REFRESH_TOKEN + " text not null default ''," + "\n" +
                    MAC_KEY + " text not null default ''," + "\n" +
                    MAC_ALGORITHM + " text not null default ''," + "\n" +
                    SERVER_TIME + " text not null default ''," + "\n" +

                    TP_APP_KEY + " text not null default ''," + "\n" +
                    TP_FLAG + " text not null default ''," + "\n" +
                    TP_REDIRECT_URL + " text not null default ''," + "\n" +
                    TP_OPEN_ID + " text not null default ''," + "\n" +
                    TP_ACCESS_TOKEN + " text not null default ''," + "\n" +
                    TP_EXPIRE_IN + " BIGINT not null default 0," + "\n" +
                    TP_NICK_NAME + " text not null default ''," + "\n" +
                    TP_PLATFORM_TYPE + " text not null default ''," + "\n" +

                    LOGIN_TIME + " INTEGER not null default 0," + "\n" +

                    CURRENT_USER + " INTEGER not null default 0," + "\n" +
                    IS_ENCRYPT + " INTEGER not null default 0," + "\n" +
                    PASSPORT_ID + " text not null default '0'," + "\n" +
                    USER_ITEMS + " text not null default ''" +
                    ");";
            db.execSQL(sql);

            /*兼容性处理，将旧数据保存到新表中来 */
            try {
                // If the shared DbManager database yields a current user, it is copied into the
                // new table and the old table is emptied so it is not imported again; any failure
                // is only logged, and table creation still succeeds.
                Account user = readUser(DbManager.getInstance().getDb());
                if(user != null) {
                    // Wraps the db handed to onCreate, because asking the helper for a database
                    // while it is still creating that database is not allowed by SQLiteOpenHelper.
                    writeUser(new SqliteDatabaseWrapper(db), user);
                    DbManager.getInstance().getDb().delete(TABLE_ACCOUNT_INFO,"",null);
                }
            }catch (Exception e){
                Log2.debug(TAG,"尝试导入旧帐号信息库失败，不影响应用正常运行：" + e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the step from version 1 to 2 exists: rows already present get passport_id '0'
            // from the column default.
            if (newVersion == VERSION_02 && oldVersion <= VERSION_01) {
                String sql = "alter table " + TABLE_ACCOUNT_INFO + " add " + PASSPORT_ID + " text not null default '0';";
                db.execSQL(sql);
            }
        }
    }

    /**
     * Each call wraps the helper's writable database; SQLiteOpenHelper keeps that database open
     * between calls, so nothing is closed here.
     */
    private SqlDatabase openDatabase() {
        return new SqliteDatabaseWrapper(AccountDbHelper.getInstance().getWritableDatabase());
    }


    /**
     * 保存登录状态
     */
    @Override
    public void saveUser(Account entity) {
        writeUser(openDatabase(), entity);
    }

    /**
     * 获取登录状态
     */
    @Override
    public Account getCurrentUser() {
        return readUser(openDatabase());
    }

    /**
     * 清除登录状态
     */
    @Override
    public void removeUser(long accountId) {
        deleteUserById(openDatabase(),accountId);
    }

    /**
     * 保存登录信息
     *
     * @param db SqlDatabase
     * @param entity Account 登录信息
     */
    private static void writeUser(SqlDatabase db, Account entity) {
        // A null account leaves the stored row untouched.
        if (entity == null) {
            return;
        }
        // Clears the earlier row first, so after the insert below only the newly saved user
        // remains.
        db.delete(TABLE_ACCOUNT_INFO,"",null);

        ContentValues contentValues = new ContentValues();
        contentValues.put(ACCOUNT_ID, String.valueOf(entity.getAccountId()));
        // getCredentials is used without a check, so the account must carry a Session.
        contentValues.put(TOKEN, entity.getCredentials().getAccessToken());

        Date expiredAt = entity.getCredentials().getExpiresAt();

        if (expiredAt == null) {
            // 如果[expiresAt]为空,则将其设置为一天后
            expiredAt = new Date();
            // Fallback expiry is now plus 24*60*60*1000 = 86,400,000 ms, one day.
            expiredAt.setTime(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
        }

        // Stored as ISO text; readUser parses it back with the same DateFormats.isoFormat.
        contentValues.put(TOKEN_EXPIRES_AT, DateFormats.isoFormat.format(expiredAt));

        contentValues.put(REFRESH_TOKEN, entity.getCredentials().getRefreshToken());

        // 加密[MAC_KEY]并保存
        String macKey = entity.getCredentials().getMacKey();
        String encryptedMacKey = DataEncryptionUtils.encryptUcData(macKey);
        // 密文能解密还原时保存密文,否则保存原文
        boolean isEncrypt = TextUtils.equals(macKey, DataEncryptionUtils.decryptUcData(encryptedMacKey));
        if (isEncrypt) {
            macKey = encryptedMacKey;
        }

        // The flag tells readUser whether mac_key holds ciphertext or the plain key, so
        // setEncryptedMacKey gets the right form.
        contentValues.put(IS_ENCRYPT, isEncrypt ? 1 : 0);
        contentValues.put(MAC_KEY, macKey);
        contentValues.put(MAC_ALGORITHM, entity.getCredentials().getMacAlgorithm());

        Date serverTime = entity.getCredentials().getServerTime();
        if (serverTime == null) {
            // 如果没有返回[serverTime],则使用本地时间
            serverTime = new Date();
            serverTime.setTime(System.currentTimeMillis());
        }
        contentValues.put(SERVER_TIME, DateFormats.isoFormat.format(serverTime));

        // lastSync is written to login_time and restored through setLastSync.
        contentValues.put(LOGIN_TIME, entity.getLastSync());

        contentValues.put(CURRENT_USER, 1);

        // 保存 passportId
        contentValues.put(PASSPORT_ID, String.valueOf(entity.getUserId()));

        if (entity.getToken() != null) {
            //第三方平台类型
            contentValues.put(TP_PLATFORM_TYPE, entity.getToken().getUri());
        }
        // 保存用户标签
        if(entity.getTags() != null && !entity.getTags().isEmpty()){
            // Tags are joined with commas, e.g. [3, 7] becomes "3,7"; with no tags the column
            // keeps its '' default.
            contentValues.put(USER_ITEMS,TextUtils.join(",",entity.getTags()));
        }

        db.insert(TABLE_ACCOUNT_INFO, null, contentValues);
    }


    /**
     * 读取用户信息
     *
     * @param db SqlDatabase
     *
     * @return Account 登录信息
     */
    protected static Account readUser(SqlDatabase db) {
        Account user = null;
        // Selects rows where current_user = 1 (bound as the string "1"); only the first row is
        // used.
        Cursor cursor = db.query(TABLE_ACCOUNT_INFO,
                null, CURRENT_USER + "=?", new String[] { "1" }, null,
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Columns are looked up by name, so their order in the table does not matter.
                final String accountId = cursor.getString(cursor.getColumnIndex(ACCOUNT_ID));
                final String token = cursor.getString(cursor.getColumnIndex(TOKEN));
                final String tokenExpiresAt = cursor.getString(cursor.getColumnIndex(TOKEN_EXPIRES_AT));
                final String refreshToken = cursor.getString(cursor.getColumnIndex(REFRESH_TOKEN));
                final int isEncrypt = cursor.getInt(cursor.getColumnIndex(IS_ENCRYPT));
                final String macKey = cursor.getString(cursor.getColumnIndex(MAC_KEY));
                final String macAlgorithm = cursor.getString(cursor.getColumnIndex(MAC_ALGORITHM));
                final String serverTime = cursor.getString(cursor.getColumnIndex(SERVER_TIME));
                final long loginTime = cursor.getLong(cursor.getColumnIndex(LOGIN_TIME));

                final String tp_platform_type = cursor.getString(cursor.getColumnIndex(TP_PLATFORM_TYPE));
                final String userItems = cursor.getString(cursor.getColumnIndex(USER_ITEMS));
                final String passportId = cursor.getString(cursor.getColumnIndex(PASSPORT_ID));


                // accountId must be numeric text; Long.parseLong throws NumberFormatException
                // otherwise, and this method does not catch it.
                user = new Account(Long.parseLong(accountId));

                Session session = new Session();
                session.setAccessToken(token);
                // Both dates share one try: if the expiry fails to parse, the server time is not
                // set either; the account is still returned.
                try {
                    session.setExpiresAt(DateFormats.isoFormat.parse(tokenExpiresAt));
                    session.setServerTime(DateFormats.isoFormat.parse(serverTime));
                } catch (ParseException e) {
                    Log2.debug(TAG, e.getMessage());
                }
                session.setRefreshToken(refreshToken);
                session.setEncryptedMacKey(macKey, isEncrypt);
                session.setMacAlgorithm(macAlgorithm);
                user.setCredentials(session);

                user.setLastSync(loginTime);

                /* 读取 passport_id */
                user.setUserId(StringUtils.parseLongOrDefault(passportId,0));

                //第三方登录信息
                if(!TextUtils.isEmpty(tp_platform_type)){
                    // Only the platform uri is restored; an empty platform type leaves the token
                    // unset.
                    user.setToken(new UcInfo.UcInfoBuilder().withUri(tp_platform_type).build());
                }

                //读取用户标签
                if(!TextUtils.isEmpty(userItems)){
                    // Each comma-separated part is parsed on its own, so "3,x,7" adds 3 and 7 to
                    // getTags() and logs the bad part.
                    String[] itemTags = TextUtils.split(userItems,",");
                    for (String inTag : itemTags){
                        try {
                            long tag = Long.parseLong(inTag);
                            user.getTags().add(tag);
                        }catch (NumberFormatException e){
                            Log2.debug(TAG,e.getMessage());
                        }
                    }
                }

                Logger.warn(TAG, "recover login user success === ");
            }
            cursor.close();
        }
        // With no matching row, user stays null and null is returned.
        return user;
    }


    /**
     * 删除用户信息
     * */
    private static void deleteUserById(SqlDatabase db,long accountId){
        // Matches the account id as text, the same String.valueOf form writeUser stores; any other
        // id leaves the row in place.
        db.delete(TABLE_ACCOUNT_INFO,ACCOUNT_ID +"=?",new String[]{String.valueOf(accountId)});
    }
}
