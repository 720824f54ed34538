/*
 * Keeps the signed-in account in a content provider at a fixed content URI rather than in a local
 * database. saveUser deletes what the provider holds and inserts one row; getCurrentUser reads the
 * first row back into an Account and Session; removeUser deletes rows for one account id. Each
 * method catches any exception and only logs it, so a failed save or delete is silent and a failed
 * read returns null. Only the token, expiry, refresh token, MAC fields, server time and login time
 * are stored, and the MAC key is stored exactly as given.
 */
package com.nd.smartcan.accountclient.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.nd.smartcan.accountclient.Account;
import com.nd.smartcan.accountclient.DateFormats;
import com.nd.smartcan.accountclient.core.Session;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.frame.init.AppContext;

import java.text.ParseException;
import java.util.Date;

/**
 * 通过 ContentProvider 读写用户登录状态
 */
public class CurrentUserProviderDao implements CurrentUserDao{
    private static final String TAG = "CurrentUserDaoContentProviderImpl";

    /**
     * Authority and path of the provider, which must expose the column names below.
     */
    private static final Uri ACCOUNT_URI = Uri.parse("content://com.nd.pad.smartcan.framework/account_info");

    private static final String ACCOUNT_ID = "account_id";
    private static final String TOKEN = "access_token";
    private static final String TOKEN_EXPIRES_AT = "access_token_expires_at";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String MAC_KEY = "mac_key";
    private static final String MAC_ALGORITHM = "mac_algorithm";
    private static final String SERVER_TIME = "server_time";

    private static final String LOGIN_TIME = "login_time";

    /**
     * 保存登录状态
     */
    @Override
    public void saveUser(Account entity) {
        if (entity == null) {
            return;
        }
        try {
            // Clears earlier rows before the insert, so the provider is left holding the newly
            // saved account.
            AppContext.getContext().getContentResolver().delete(ACCOUNT_URI, "",null);

            ContentValues contentValues = new ContentValues();
            contentValues.put(ACCOUNT_ID, String.valueOf(entity.getAccountId()));
            contentValues.put(TOKEN, entity.getCredentials().getAccessToken());

            Date expiredAt = entity.getCredentials().getExpiresAt();

            if (expiredAt == null) {
                // 如果[expiresAt]为空,则将其设置为一天后
                expiredAt = new Date();
                // Fallback expiry is now plus 86,400,000 ms, one day.
                expiredAt.setTime(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
            }

            contentValues.put(TOKEN_EXPIRES_AT, DateFormats.isoFormat.format(expiredAt));

            contentValues.put(REFRESH_TOKEN, entity.getCredentials().getRefreshToken());
            // Stored as given; getCurrentUser restores it with setMacKey, not setEncryptedMacKey.
            contentValues.put(MAC_KEY, entity.getCredentials().getMacKey());
            contentValues.put(MAC_ALGORITHM, entity.getCredentials().getMacAlgorithm());

            Date serverTime = entity.getCredentials().getServerTime();
            if (serverTime == null) {
                // 如果没有返回[serverTime],则使用本地时间
                serverTime = new Date();
                serverTime.setTime(System.currentTimeMillis());
            }
            contentValues.put(SERVER_TIME, DateFormats.isoFormat.format(serverTime));

            contentValues.put(LOGIN_TIME, entity.getLastSync());

            // If this insert throws after the delete above has run, the provider is left with no
            // row, and the exception is only logged.
            AppContext.getContext().getContentResolver().insert(ACCOUNT_URI,contentValues);
        } catch (Exception e) {
            Log2.debug(TAG, "保存登录信息失败：" + e.getMessage());
        }
    }

    /**
     * 获取登录状态
     */
    @Override
    public Account getCurrentUser() {
        Account user = null;
        try {
            Cursor cursor = null;
            try {
                // Requests only the eight columns read below, with no selection or sort order, so
                // whichever row the provider returns first is used.
                cursor = AppContext.getContext().getContentResolver().query(ACCOUNT_URI,
                        new String[] { ACCOUNT_ID, TOKEN, TOKEN_EXPIRES_AT, REFRESH_TOKEN, MAC_KEY, MAC_ALGORITHM,
                                SERVER_TIME, LOGIN_TIME }, null, null, null);
                if (cursor == null) {
                    // Null cursor means no result; the finally block still runs but has nothing to
                    // close.
                    return null;
                }
                if (cursor.moveToFirst()) {

                    final String accountId = cursor.getString(cursor.getColumnIndex(ACCOUNT_ID));
                    final String token = cursor.getString(cursor.getColumnIndex(TOKEN));
                    final String tokenExpiresAt = cursor.getString(cursor.getColumnIndex(TOKEN_EXPIRES_AT));
                    final String refreshToken = cursor.getString(cursor.getColumnIndex(REFRESH_TOKEN));
                    final String macKey = cursor.getString(cursor.getColumnIndex(MAC_KEY));
                    final String macAlgorithm = cursor.getString(cursor.getColumnIndex(MAC_ALGORITHM));
                    final String serverTime = cursor.getString(cursor.getColumnIndex(SERVER_TIME));
                    final long loginTime = cursor.getLong(cursor.getColumnIndex(LOGIN_TIME));

                    // A non-numeric account id throws before user is assigned, so the outer catch
                    // logs it and null is returned.
                    user = new Account(Long.parseLong(accountId));

                    Session session = new Session();
                    session.setAccessToken(token);
                    session.setRefreshToken(refreshToken);
                    // Both dates share one try, so a bad expiry also skips the server time; the
                    // error is printed and the account is still returned.
                    try {
                        session.setExpiresAt(DateFormats.isoFormat.parse(tokenExpiresAt));
                        session.setServerTime(DateFormats.isoFormat.parse(serverTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    session.setMacKey(macKey);
                    session.setMacAlgorithm(macAlgorithm);
                    user.setCredentials(session);

                    user.setLastSync(loginTime);
                    Log2.warn(TAG, "query user success");
                } else {
                    // An empty provider leaves user null.
                    Log2.warn(TAG, "没有登录");
                }
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log2.debug(TAG, "获取登录信息失败：" + e.getMessage());
        }
        return user;
    }

    /**
     * 清除登录状态
     */
    @Override
    public void removeUser(long accountId) {
        try {
            // Matches the account id as text, the same String.valueOf form that saveUser writes.
            AppContext.getContext().getContentResolver().delete(ACCOUNT_URI,ACCOUNT_ID +"=?"
                    ,new String[]{String.valueOf(accountId)});
        } catch (Exception e) {
            Log2.debug(TAG, "清除登录信息失败：" + e.getMessage());
        }
    }
}
