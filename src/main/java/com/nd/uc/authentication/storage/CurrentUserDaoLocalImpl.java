/*
 * Keeps the logged-in user in one SQLite table, account_info. Each public method wraps the
 * singleton helper's writable database in a SqliteDatabaseAdapter and passes it to a static
 * worker. insertUser clears the table and writes one row flagged current_user=1, queryCurrentUser
 * rebuilds an AuthState and TokenInfo from that row, and deleteAccount removes rows by account id.
 * Dates are stored as text through DateFormats.isoFormat and parsed back with it, and the MAC key
 * is stored encrypted when the encryption round-trip reproduces it.
 */
package com.nd.uc.authentication.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.nd.smartcan.db.dict.SqlDatabase;
import com.nd.smartcan.frame.init.AppContext;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.net.core.Logger;
import com.nd.uc.authentication.AuthState;
import com.nd.smartcan.accountclient.DateFormats;
import com.nd.smartcan.json.StringUtils;
import com.nd.uc.authentication.model.TokenInfo;
import com.nd.uc.authentication.util.DataEncryptionUtils;

import java.text.ParseException;
import java.util.Date;

public class CurrentUserDaoLocalImpl implements CurrentUserDao {

    /**
     * A new adapter is built on every call, but the underlying SQLiteDatabase comes from the one
     * AccountDbHelper instance.
     */
    private SqlDatabase getDatabase() {
        SQLiteDatabase wdb = AccountDbHelper.getInstance().getWritableDatabase();
        return new SqliteDatabaseAdapter(wdb);
    }

    @Override
    public void saveCurrentUser(AuthState account) {
        insertUser(getDatabase(), account);
    }

    @Override
    public AuthState getCurrentUser() {
        return queryCurrentUser(getDatabase());
    }

    @Override
    public void deleteByAccountId(long userId) {
        deleteAccount(getDatabase(), userId);
    }


    /**
     * A null obj is ignored, but obj.getToken() must not be null. The delete with an empty where
     * clause removes every row, so the row inserted below becomes the only one.
     */
    private static void insertUser(SqlDatabase db, AuthState obj) {
        if (obj == null) {
            return;
        }

        // 删除当前用户
        db.delete("account_info", "", null);
        // Only the token set from obj.getToken() and a few AuthState values are written; the tp_
        // columns keep their empty defaults.
        ContentValues values = new ContentValues();
        values.put("account_id", String.valueOf(obj.getUserId()));


        values.put("access_token", obj.getToken().getAccessToken());
        Date expiredAt = obj.getToken().getExpiresAt();
        // A missing expiry is replaced by now plus one day: 1000*60*60*24 = 86,400,000 ms, which
        // fits in an int.
        if (expiredAt == null) {
            expiredAt = new Date();
            expiredAt.setTime(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
        }
        values.put("access_token_expires_at", DateFormats.isoFormat.format(expiredAt));

        values.put("refresh_token", obj.getToken().getRefreshToken());
        String tokenMacKey = obj.getToken().getMacKey();
        String cipherMacKey = DataEncryptionUtils.encrypt(tokenMacKey);
        int isEncrypt = 1;
        // The key is kept encrypted only if decrypting the ciphertext gives back the original.
        // Otherwise the plaintext is stored with is_encrypt 0, so a later read never depends on a
        // failed round-trip.
        if (!TextUtils.equals(tokenMacKey, DataEncryptionUtils.decrypt(cipherMacKey))) {
            isEncrypt = 0;
        }
        String value = (isEncrypt == 1 ? cipherMacKey : tokenMacKey);
        values.put("is_encrypt", isEncrypt);
        values.put("mac_key", value);

        values.put("mac_algorithm", obj.getToken().getMacAlgorithm());
        Date serverTime = obj.getToken().getServerTime();

        // A missing server time is stored as the current time.
        if (serverTime == null) {
            serverTime = new Date();
            serverTime.setTime(System.currentTimeMillis());
        }
        values.put("server_time", DateFormats.isoFormat.format(serverTime));

        // 登录日期
        values.put("login_time", obj.getSyncTime());

        values.put("current_user", 1);

        // passport_id holds the AuthState server time as decimal text. queryCurrentUser reads it
        // back with parseLongOrDefault into setServerTime, using 0 for text that does not parse.
        values.put("passport_id", String.valueOf(obj.getServerTime()));

        //user_items(逗号分隔)
        if (obj.getItems() != null && !obj.getItems().isEmpty()) {
            values.put("user_items", TextUtils.join(",", obj.getItems()));
        }
        db.insert("account_info", null, values);
    }

    /**
     * Returns null when the cursor is null or no row has current_user=1; if several rows match,
     * only the first is read. An account_id that is not a number makes Long.parseLong throw.
     */
    protected static AuthState queryCurrentUser(SqlDatabase db) {
        // 查询当前用户
        AuthState user = null;
        Cursor cs = db.query("account_info", null,
                "current_user=?", new String[]{"1"}, null, null, null);
        if (cs != null) {
            if (cs.moveToFirst()) {
                String uidStr = cs.getString(cs.getColumnIndex("account_id"));
                String accessToken = cs.getString(cs.getColumnIndex("access_token"));
                String expiresAtStr = cs.getString(cs.getColumnIndex("access_token_expires_at"));
                String refreshToken = cs.getString(cs.getColumnIndex("refresh_token"));
                int isEncrypt = cs.getInt(cs.getColumnIndex("is_encrypt"));
                String macKey = cs.getString(cs.getColumnIndex("mac_key"));
                String macAlgorithm = cs.getString(cs.getColumnIndex("mac_algorithm"));
                String serverTimeStr = cs.getString(cs.getColumnIndex("server_time"));
                // login_time carries AuthState's sync time, written by insertUser from
                // getSyncTime.
                long loginTime = cs.getLong(cs.getColumnIndex("login_time"));
                String itemsStr = cs.getString(cs.getColumnIndex("user_items"));
                String passportId = cs.getString(cs.getColumnIndex("passport_id"));
                long uid = Long.parseLong(uidStr);
                user = new AuthState();
                user.setUserId(uid);

                TokenInfo token = new TokenInfo();
                token.setAccessToken(accessToken);

                // Both dates share one try, so if the expiry text fails to parse, the server time
                // is skipped too and both stay null.
                try {
                    token.setExpiresAt(DateFormats.isoFormat.parse(expiresAtStr));
                    token.setServerTime(DateFormats.isoFormat.parse(serverTimeStr));
                } catch (ParseException e) {
                    Log2.debug(LOGTAG, e.getMessage());
                }
                token.setRefreshToken(refreshToken);
                // The stored flag goes with the key, so decryption is deferred to
                // TokenInfo.getMacKey.
                token.setEncryptedMacKey(macKey, isEncrypt);
                token.setMacAlgorithm(macAlgorithm);

                user.setToken(token);
                user.setSyncTime(loginTime);
                user.setServerTime(StringUtils.parseLongOrDefault(passportId, 0L));

                // Splitting "12,x,34" adds 12 and 34; the entry that is not a number is logged and
                // skipped.
                if (!TextUtils.isEmpty(itemsStr)) {
                    String items[] = TextUtils.split(itemsStr, ",");
                    for (String item : items) {
                        try {
                            long itemid = Long.parseLong(item);
                            user.getItems().add(itemid);
                        } catch (NumberFormatException e) {
                            Log2.debug(LOGTAG, e.getMessage());
                        }
                    }
                }

                Logger.warn(LOGTAG,"recover login user success === ");
            }
            cs.close();
        }
        return user;
    }

    /**
     * Removes every row whose account_id matches.
     */
    private static void deleteAccount(SqlDatabase db, long uid) {
        db.delete("account_info", "account_id=?", new String[]{String.valueOf(uid)});
    }

    private static final String LOGTAG = "CurrentUserDaoLocalImpl";


    /**
     * Opens the account database file. getInstance creates one instance lazily, with a double
     * check under the class lock, using the application context.
     */
    protected static class AccountDbHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "UcAccount.db"; // 数据库名称
        private static final int DATABASE_VERSION = 2;
        private static AccountDbHelper instance;

        private static AccountDbHelper getInstance() {
            if (null == instance) {
                synchronized (AccountDbHelper.class) {
                    if (null == instance) {
                        instance = new AccountDbHelper(AppContext.getContext());
                    }
                }

            }
            return instance;
        }



        public AccountDbHelper(Context context) {
            // name==null的时候创建内存数据库
            super(context, DB_NAME, null, DATABASE_VERSION);
        }
		
		/**
		 * The fresh schema already includes passport_id, so onUpgrade only needs to add it to
		 * databases created at version 1.
		 */
		@Override
        public void onCreate(SQLiteDatabase db) {

            String sql_create_account_table = "CREATE TABLE account_info (\n" +
                    "account_id text not null default '',\n" +
                    "access_token text not null default '',\n" +
                    "access_token_expires_at text not null default '',\n" +
                    "refresh_token text not null default '',\n" +
                    "mac_key text not null default '',\n" +
                    "mac_algorithm text not null default '',\n" +
                    "server_time text not null default '',\n" +
                    "tp_app_key text not null default '',\n" +
                    "tp_flag text not null default '',\n" +
                    "tp_redirect_url text not null default '',\n" +
                    "tp_open_id text not null default '',\n" +
                    "tp_access_token text not null default '',\n" +
                    "tp_expire_in BIGINT not null default 0,\n" +
                    "tp_nick_name text not null default '',\n" +
                    "tp_platform_type text not null default '',\n" +
                    "login_time INTEGER not null default 0,\n" +
                    "current_user INTEGER not null default 0,\n" +
                    "is_encrypt INTEGER not null default 0,\n" +
                    "passport_id text not null default '0',\n" +
                    "user_items text not null default '');";

            db.execSQL(sql_create_account_table);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs the ALTER only for an upgrade to version 2 from version 1 or lower; any other
            // version pair leaves the table unchanged.
            if (2 == newVersion && 1 >= oldVersion) {
                String sql_2 = "alter table account_info add passport_id text not null default '0';";
                db.execSQL(sql_2);
            }

        }


    }
}
