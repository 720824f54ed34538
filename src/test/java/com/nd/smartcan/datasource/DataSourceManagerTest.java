/*
 * Exercises DataSourceManager against a StandInServer that answers the user routes under
 * UCBaseUrl. Sources are saved by key as option maps, and their "type" entry picks the kind:
 * cacheProxy, incrementCache, cacheSearch, db, listMap, combine or PenddingRequest. load and
 * getSource turn the saved sources into Entity pages. Within one test, later sources read the rows
 * that earlier server-backed sources cached, and the server's request count shows which loads went
 * over the network. The tests also cover POST bodies, a needLogin error, options that build no
 * source, and the combine and pending kinds.
 */
package com.nd.smartcan.datasource;

import com.jalvidor.standin.StandInServer;
import com.jalvidor.standin.UcRoutes;
import com.nd.smartcan.api2.DataSource;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.error.NetworkException;
import com.nd.smartcan.frame.dao.GlobalParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DataSourceManagerTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.load(null)).route(new UcRoutes()).start();
        // Templates in the options refer to ${UCBaseUrl}, so it must be set before any source is
        // loaded. The version path is part of the base.
        GlobalParams.putParam("UCBaseUrl", server.url() + "v0.93/");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Puts the type first, then reads pairs as alternating key and value. A repeated key keeps the
     * last value, and an odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static Map<String, Object> options(String type, Object... pairs) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("type", type);
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    /**
     * Options for a paged user list. ${__start} and ${__count} fill the offset and limit for each
     * page, pagesize 2 gives two rows a page, and key_field makes user_id the row key. The query
     * is inserted before $offset, so a non-empty query must end in "&", as "sync=1&" does.
     */
    private static Map<String, Object> usersApi(String type, String name, String query) {
        Map<String, Object> apiId = new HashMap<String, Object>();
        apiId.put("ns", "uc");
        apiId.put("name", name);
        apiId.put("languageSensitive", false);
        return options(type, "apiId", apiId, "api", "${UCBaseUrl}users?" + query + "$offset=${__start}&$limit=${__count}",
                "pagesize", "2", "expire", 600, "response_field", Collections.singletonMap("key_field", "user_id"));
    }

    /** a detail source that creates a user: "api" is a map whose "param" is the POST body */
    private static Map<String, Object> newUserApi(Object param, String token) {
        Map<String, Object> api = new HashMap<String, Object>();
        api.put("url", "${UCBaseUrl}users");
        api.put("param", param);
        // Uses usersApi only for its apiId map, named new_user. The token goes into a Bearer
        // Authorization header.
        return options("cacheProxy", "apiId", usersApi("", "new_user", "").get("apiId"), "api", api, "mode", "detail",
                "expire", 600, "header", Collections.singletonMap("Authorization", "Bearer " + token));
    }

    /**
     * Collects one field from every child row in order, as a list string such as [x, y].
     */
    private static String names(Entity entity, String field) {
        List<Object> names = new ArrayList<Object>();
        for (DataSource row : entity.getChildren()) {
            names.add(row.toMap().get(field));
        }
        return names.toString();
    }

    private static Entity load(DataSourceManager store, String key) throws NetworkException {
        // load(false) loads every saved source; this helper picks out one of them by key.
        return store.load(false).get(key);
    }

    @Test
    public void serverSourcesPageFromTheServerThenFromTheCacheAndTheDatabase() throws Exception {
        DataSourceManager list = new DataSourceManager();
        list.save("users", usersApi("cacheProxy", "users", ""));
        // The first load fetches page one: two rows, with more to come.
        Entity page = load(list, "users");
        assertEquals("[Alice, Bob]", names(page, "nick_name"));
        assertTrue(page.hasMore());
        // The second load appends the next page, giving three rows and no more.
        page = load(list, "users");
        assertEquals("[Alice, Bob, Carol]", names(page, "nick_name"));
        assertFalse(page.hasMore());
        // After reset the first page comes back from the cache. The count stays at 2, one request
        // for each page fetched.
        list.reset();
        assertEquals("[Alice, Bob]", names(load(list, "users"), "nick_name"));
        assertEquals(2, server.server().getRequestCount());

        DataSourceManager increment = new DataSourceManager();
        increment.save("members", usersApi("incrementCache", "members", "sync=1&"));
        page = load(increment, "members");
        // The incremental source makes two requests of its own, taking the count from 2 to 4. Its
        // first page still holds two of the three rows that getTotal reports.
        assertEquals(4, server.server().getRequestCount());
        assertEquals("[Alice, Bob]", names(page, "nick_name"));
        assertEquals(3, page.getTotal());

        DataSourceManager search = new DataSourceManager();
        // The search source sends no request. It filters the rows already cached for the members
        // api, and the kw binding turns the where clause into nick_name like '%o%', which keeps
        // two of the three rows.
        search.save("found", options("cacheSearch", "apiId", usersApi("", "members", "").get("apiId"),
                "wc", "nick_name like '%${kw}%'", "pagesize", "10"));
        search.addBindings(Collections.<String, Object>singletonMap("kw", "o"));
        assertEquals("[Bob, Carol]", names(load(search, "found"), "nick_name"));

        DataSourceManager db = new DataSourceManager();
        db.save("rows", options("db", "pagesize", "10",
                "sql", "select nick_name from cache_uc_members where <delif:${org}= org_id=${org}/> order by user_id"));
        db.addBindings(Collections.<String, Object>singletonMap("org", "2"));
        assertEquals("[Carol]", names(load(db, "rows"), "nick_name"));
        // reset comes before the new binding so the next load starts again from the first page.
        db.reset();
        db.addBindings(Collections.<String, Object>singletonMap("org", ""));
        assertEquals("[Alice, Bob, Carol]", names(load(db, "rows"), "nick_name"));
        assertEquals(4, server.server().getRequestCount());

        DataSourceManager upper = new DataSourceManager();
        // Upper-case SQL spread over several lines still pages: with pagesize 2 the first page has
        // two rows and more to come.
        upper.save("rows", options("db", "pagesize", "2", "sql", "SELECT nick_name\nFROM cache_uc_members\nORDER BY user_id"));
        page = load(upper, "rows");
        assertEquals("[Alice, Bob]", names(page, "nick_name"));
        assertTrue(page.hasMore());
    }

    @Test
    public void aSourceWithParamsPostsThemAndReportsTheStateTheServerAnswers() throws Exception {
        DataSourceManager store = new DataSourceManager();
        // One body is a JSON string and the other is a map. The recorded bodies show the map sent
        // as form-encoded text and the string sent unchanged.
        store.save("dave", newUserApi("{\"nick_name\":\"Dave\",\"org_id\":3}", "tk-1"));
        store.save("erin", newUserApi(Collections.singletonMap("nick_name", "Erin"), "tk-1"));
        Map<String, Entity> created = store.load(false);
        assertEquals("[Dave]", names(created.get("dave"), "nick_name"));
        assertEquals("[Erin]", names(created.get("erin"), "nick_name"));
        // The two sources may post in either order, so the bodies are sorted in a TreeSet before
        // they are compared.
        TreeSet<String> sent = new TreeSet<String>();
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.server().takeRequest();
            sent.add(request.getMethod() + " " + request.getBody().readUtf8());
        }
        assertEquals("[POST nick_name=Erin, POST {\"nick_name\":\"Dave\",\"org_id\":3}]", sent.toString());
        // The store now lists five users, two more than the three the list test pages through.
        assertEquals(5, server.store().getAsJsonObject("uc").getAsJsonArray("users").size());

        DataSourceManager expired = new DataSourceManager();
        // The server refuses tk-0, and load reports that refusal as a NetworkException whose
        // message is needLogin.
        expired.save("frank", newUserApi("{\"nick_name\":\"Frank\"}", "tk-0"));
        try {
            expired.load(false);
            fail();
        } catch (NetworkException e) {
            assertEquals("needLogin", e.getMessage());
        }
    }

    @Test
    public void optionsThatBuildNoSourceLeaveNoneAndTheOthersStillLoad() throws Exception {
        DataSourceManager store = new DataSourceManager();
        // listMap needs no server. A bare "table", a classId that names no class, and a js_parser
        // on a detail source each leave their key without a source.
        store.save("a", options("listMap", "data", Collections.singletonList(Collections.singletonMap("n", "x"))));
        store.save("odd", options("table"));
        Map<String, Object> unknownClass = usersApi("cacheProxy", "users", "");
        unknownClass.put("classId", "com.example.NoSuchParser");
        store.save("unknownClass", unknownClass);
        Map<String, Object> script = newUserApi("{}", "tk-1");
        script.put("js_parser", "user.js");
        store.save("script", script);
        assertEquals(null, store.getSource("odd"));
        assertEquals(null, store.getSource("script"));
        // reset still returns true when some keys built no source.
        assertTrue(store.reset());
        store.addBindings(Collections.<String, Object>singletonMap("kw", "o"));
        store.setOptions(Collections.<String, Object>singletonMap("_maf_no_authorization", "true"));
        Map<String, Entity> loaded = store.load(false);
        // Only the listMap source yields an entity. The keys that built no source are missing from
        // the result, and so is unknownClass, even after reset, bindings and options.
        assertEquals("[a]", loaded.keySet().toString());
        // A single-row listMap page casts to that row written as JSON text.
        assertEquals("{\"n\":\"x\"}", loaded.get("a").cast(String.class));

        // a row that cannot be written as JSON casts to no text
        store.save("nullName", options("listMap", "data", Collections.singletonList(Collections.singletonMap(null, "x"))));
        // A source from getSource can build its entity directly through getEntity, without going
        // through load.
        assertEquals(null, store.getSource("nullName").getEntity(false).cast(String.class));
    }

    @Test
    public void localSourcesListCombineAndPending() throws Exception {
        DataSourceManager store = new DataSourceManager();
        store.save("a", options("listMap", "data", Arrays.asList(Collections.singletonMap("n", "x"), Collections.singletonMap("n", "y"))));
        store.save("b", options("listMap", "data", Collections.singletonList(Collections.singletonMap("n", "z"))));
        store.save("ab", options("combine", "list", Arrays.asList("a", "b")));
        // combine pages through its listed sources in order. The first call returns a's two rows
        // with more to come; the second returns b's single row with none left.
        Entity first = store.getSource("ab").getEntity(false);
        assertEquals("[x, y]", names(first, "n"));
        assertTrue(first.hasMore());
        Entity second = store.getSource("ab").getEntity(false);
        assertEquals("[z]", names(second, "n"));
        assertFalse(second.hasMore());

        store.save("pending", options("PenddingRequest", "api_ns", "uc", "api_name", "users"));
        try {
            // The pending kind fails at getEntity with a NetworkException whose code field is
            // 1200.
            store.getSource("pending").getEntity(false);
            fail();
        } catch (NetworkException e) {
            assertEquals(1200, e.code);
        }
    }
}
