package com.nd.smartcan.accountclient;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.jalvidor.standin.StandInServer;
import com.jalvidor.standin.UcRoutes;
import com.nd.smartcan.accountclient.cache.CurrentUserLocalDao;
import com.nd.smartcan.accountclient.cache.UCDaoFactory;
import com.nd.smartcan.accountclient.core.Session;
import com.nd.smartcan.frame.dao.GlobalParams;
import com.nd.smartcan.net.handler.SecurityDelegate;
import com.nd.uc.authentication.AuthenticationManager;
import com.nd.uc.authentication.storage.CurrentUserDaoLocalImpl;

import java.lang.reflect.Field;
import java.util.Date;

import static com.jalvidor.base.AppTestSupport.resetStatic;

/**
 * The account tests' stand-in UC server (UCBaseUrl and UCBaseUrlV10 pointed at it) and the process restart they
 * need: the account singletons and the request hooks they installed are dropped, the stored account stays.
 */
public class UcTestSupport {

    public static StandInServer start() throws Exception {
        // Clearing first means no singleton left by an earlier test carries over into this test's
        // server.
        restart();
        StandInServer server = new StandInServer(StandInServer.load(null)).route(new UcRoutes()).start();
        GlobalParams.putParam("UCBaseUrl", server.url() + "v0.93/");
        GlobalParams.putParam("UCBaseUrlV10", server.url() + "v1.0/");
        return server;
    }

    public static void restart() throws Exception {
        resetStatic(AccountManager.class, "instance", null);
        resetStatic(AuthenticationManager.class, "instance", null);
        resetStatic(SecurityDelegate.class, "instance", null);
        resetStatic(UCDaoFactory.class, "instance", null);
        // Each helper is closed before its static instance is nulled, so its open SQLite
        // connection is released before a new helper opens the same database.
        closeHelper(CurrentUserLocalDao.AccountDbHelper.class);
        // The authentication library's helper is a nested class, and Class.forName needs its
        // binary name with the $ separator.
        closeHelper(Class.forName(CurrentUserDaoLocalImpl.class.getName() + "$AccountDbHelper"));
        com.nd.smartcan.accountclient.service.UcServiceClient.service = null;
        com.nd.uc.authentication.service.UcServiceClient.service = null;
    }

    private static void closeHelper(Class<?> helper) throws Exception {
        Field field = helper.getDeclaredField("instance");
        field.setAccessible(true);
        // Only a helper that was actually created gets closed; when the field is null nothing
        // happens.
        if (field.get(null) != null) {
            ((SQLiteOpenHelper) field.get(null)).close();
            field.set(null, null);
        }
    }

    /** The store's token of user 1001 as the login hands it over, server time synced now. */
    public static Account alice(StandInServer server) throws Exception {
        // The first entry of uc.tokens is used; an empty array makes get(0) throw.
        JsonObject token = server.store().getAsJsonObject("uc").getAsJsonArray("tokens").get(0).getAsJsonObject();
        Session credentials = new Session();
        credentials.setAccessToken(token.get("access_token").getAsString());
        credentials.setRefreshToken(token.get("refresh_token").getAsString());
        credentials.setMacKey(token.get("mac_key").getAsString());
        credentials.setMacAlgorithm(token.get("mac_algorithm").getAsString());
        credentials.setExpiresAt(DateFormats.isoFormat.parse(token.get("expires_at").getAsString()));
        // Server time is set to now; UcServiceTest overwrites it with an older value to check that
        // the service resyncs it.
        credentials.setServerTime(new Date());
        // Both the account id and the user id come from the token's user_id.
        Account account = new Account(token.get("user_id").getAsLong());
        account.setUserId(token.get("user_id").getAsLong());
        account.setCredentials(credentials);
        // The last sync time uses elapsedRealtime, the monotonic clock since boot, not wall-clock
        // time.
        account.setLastSync(SystemClock.elapsedRealtime());
        return account;
    }

    public static JsonObject storedToken(StandInServer server) {
        return server.store().getAsJsonObject("uc").getAsJsonArray("tokens").get(0).getAsJsonObject();
    }
}
