package com.nd.smartcan.cache;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.jalvidor.standin.StandInServer;
import com.jalvidor.standin.UcRoutes;
import com.nd.smartcan.datalayer.storage.DbManager;
import com.nd.smartcan.frame.cache.CacheProxyConfig;
import com.nd.smartcan.frame.dao.BaseDao;
import com.nd.smartcan.frame.dao.GlobalParams;
import com.nd.smartcan.frame.dao.ListDao;
import com.nd.smartcan.frame.exception.DataException;
import com.nd.smartcan.http.HttpTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CachedDataLayerTest {

    /**
     * The field names match the server's JSON keys and the cache columns queried below.
     */
    public static class User {
        public long user_id;
        public String nick_name;
        public int org_id;
    }

    static class UserListDao extends ListDao<User> {
        @Override
        protected String getPathName() {
            // ${__start} and ${__count} are filled for each page; with page size 2 they become 0,2
            // then 2,2.
            return "${UCBaseUrl}users?$offset=${__start}&$limit=${__count}";
        }

        @Override
        protected CacheProxyConfig buildListRequest() {
            // Page size 2 with three stored users forces two requests; user_id is both the cache
            // key and the sort order, giving Alice, Bob, Carol.
            return super.buildListRequest().withKeyField("user_id").withSortField("user_id").withPagesize(2);
        }

        @Override
        public List<String> getEncryptFields() {
            // org_id is written encrypted into the cache table and decrypted when read.
            return Collections.singletonList("org_id");
        }
    }

    static class UserDao extends BaseDao<User> {
        @Override
        protected String getPathName() {
            return "${UCBaseUrl}users";
        }

        @Override
        public String getPath() {
            // Combined with the path name, ${user_id} from the values map yields users/<id>.
            return "${user_id}";
        }

        User get(long id) throws DataException {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("user_id", id);
            return loadDetail(detailTask(), values, false);
        }
    }

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.load(null)).route(new UcRoutes()).start();
        GlobalParams.putParam("UCBaseUrl", server.url() + "v0.93/");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static List<String> names(List<User> users) {
        List<String> names = new ArrayList<String>();
        for (User user : users) {
            names.add(user.nick_name);
        }
        return names;
    }

    @Test
    public void aListDaoLoadsPagesIntoTheCacheThenSearchesAndCountsThere() throws Exception {
        UserListDao dao = new UserListDao();
        // Nothing is cached yet, so exists is false before the first query.
        assertFalse(dao.exists(new HashMap<String, Object>()));

        dao.query(new HashMap<String, Object>());
        // Three users at two per page give exactly two requests, at offsets 0 and 2.
        assertEquals(2, server.server().getRequestCount());
        assertEquals("/v0.93/users?$offset=0&$limit=2", server.server().takeRequest().getPath());
        assertEquals("/v0.93/users?$offset=2&$limit=2", server.server().takeRequest().getPath());
        // Shutting the server down here means every check below can only be answered from the
        // local cache.
        server.shutdown();

        assertTrue(dao.exists(new HashMap<String, Object>()));
        assertEquals("[Alice, Bob, Carol]", names(dao.searchCache("", 0, 10)).toString());
        assertEquals("[Bob, Carol]", names(dao.searchCache("nick_name like '%o%'", 0, 10)).toString());
        // Start 1 and count 1 over the two matches Bob and Carol yields Carol alone.
        assertEquals("[Carol]", names(dao.searchCache("nick_name like '%o%'", 1, 1)).toString());
        // getTotal counts all matches, 2, regardless of the one-row page asked for.
        assertEquals(2, PageResult.ofPagedQuery("nick_name like '%o%'", dao.getRequestParam(), true, 0, 1, null).getTotal());

        // org_id is stored encrypted and read back plain
        Cursor stored = DbManager.getInstance().getDb().rawQuery("select org_id from " + dao.getCacheKey() + " where user_id=1003", null);
        stored.moveToFirst();
        // The raw column does not read back as the plain value 2, so the stored form is encrypted.
        assertNotEquals("2", stored.getString(0));
        stored.close();
        assertEquals(2, dao.searchCache("user_id=1003", 0, 1).get(0).org_id);
    }

    @Test
    public void aBackgroundRefreshSendsItsOwnPageWhileTheNextPageLoads() throws Exception {
        // The proxy's background refresh runs on another thread; send tells the two apart by
        // comparing the current thread with this one.
        final Thread caller = Thread.currentThread();
        // counted down by the caller's two sends; the background send waits (at most 1 s) for the second
        final CountDownLatch callerSends = new CountDownLatch(2);
        HttpTask task = new HttpTask("${UCBaseUrl}users?$offset=${__start}&$limit=${__count}") {
            @Override
            public boolean send() {
                if (Thread.currentThread() == caller) {
                    callerSends.countDown();
                } else {
                    try {
                        // Holding the background send until both caller sends have begun makes the
                        // refresh overlap the page-1 load; after 1 second it proceeds anyway.
                        callerSends.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the send goes ahead.
                        Thread.currentThread().interrupt();
                    }
                }
                return super.send();
            }
        };
        CacheProxy proxy = CacheProxyFactory.createListProxy(task, new CacheRequest("uc", "pages"), "");
        proxy.setPageSize(2);
        // With nothing cached, the first load requests offset 0 on the caller thread, which is
        // caller send one.
        assertEquals(PageResult.LoadState.requestSuccess, proxy.load(null).state);

        final List<PageResult.LoadState> refreshed = new ArrayList<PageResult.LoadState>();
        final CountDownLatch done = new CountDownLatch(1);
        // A second load of page 0 finds it cached and returns useCacheNeedRefresh at once; the
        // refresh it starts reports through this callback later.
        PageResult stale = proxy.load(new CacheProxy.Callback() {
            @Override
            public void onResult(PageResult result) {
                refreshed.add(result.state);
                done.countDown();
            }
        });
        assertEquals(PageResult.LoadState.useCacheNeedRefresh, stale.state);
        proxy.setPage(1);
        // Page 1 is not cached, so this load requests offset 2 on the caller thread, which is
        // caller send two and releases the waiting refresh.
        assertEquals(PageResult.LoadState.requestSuccess, proxy.load(null).state);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[requestSuccess]", refreshed.toString());
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            paths.add(server.server().takeRequest().getPath());
        }
        // The expected order has the refresh's offset 0 request reaching the server before the
        // page-1 request.
        assertEquals("[/v0.93/users?$offset=0&$limit=2, /v0.93/users?$offset=0&$limit=2, /v0.93/users?$offset=2&$limit=2]",
                paths.toString());
    }

    @Test
    public void aDetailDaoAnswersFromTheCacheUntilItExpires() throws Exception {
        UserDao dao = new UserDao();
        assertEquals("Bob", dao.get(1002).nick_name);
        assertEquals("Alice", dao.get(1001).nick_name);
        // One request per distinct id so far.
        assertEquals(2, server.server().getRequestCount());

        JsonObject bob = server.store().getAsJsonObject("uc").getAsJsonArray("users").get(1).getAsJsonObject();
        bob.addProperty("nick_name", "Bobby");
        // The server changed the nickname, yet the cached detail is still returned and no request
        // is sent.
        assertEquals("Bob", dao.get(1002).nick_name);
        assertEquals(2, server.server().getRequestCount());

        // Setting every row's expire to 0 lets purgeExpired delete them all, which the count of 0
        // confirms.
        DbManager.getInstance().getDb().execSQL("update cp_detail_cache set expire=0");
        RequestCache.getInstance().purgeExpired();
        Cursor left = DbManager.getInstance().getDb().rawQuery("select count(*) from cp_detail_cache", null);
        left.moveToFirst();
        assertEquals(0, left.getInt(0));
        left.close();
        // With the cache empty, the read goes to the server and gets the new name, making the
        // third request.
        assertEquals("Bobby", dao.get(1002).nick_name);
        assertEquals(3, server.server().getRequestCount());
    }
}
