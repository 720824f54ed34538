package com.nd.smartcan.accountclient.extend;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.jalvidor.standin.StandInServer;
import com.nd.smartcan.accountclient.AccountManager;
import com.nd.smartcan.accountclient.UcTestSupport;
import com.nd.smartcan.accountclient.cache.OrgNodeIncrementCacheDao;
import com.nd.smartcan.accountclient.cache.UCDaoFactory;
import com.nd.smartcan.accountclient.cache.UserIncrementCacheDao;
import com.nd.smartcan.accountclient.core.NodeInfo;
import com.nd.smartcan.accountclient.core.RealmInfo;
import com.nd.smartcan.frame.dao.GlobalParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrgSyncServiceTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = UcTestSupport.start();
        GlobalParams.putParam("ContentDownBaseUrl", server.url() + "cs/v0.1/");
    }

    @After
    public void tearDown() throws Exception {
        // Drops the account singletons and closes the account databases so the next test starts
        // from a fresh process state.
        UcTestSupport.restart();
        server.shutdown();
    }

    @Test
    public void onWifiTheOrgIsSyncedFromTheDumpThenTheListsAndItsTreeIsQueriedLocally() throws Exception {
        AccountManager.getInstance().setSession(UcTestSupport.alice(server));
        // 170 more users on node 12 after the dump: more than one 150-row page
        JsonArray users = server.store().getAsJsonObject("uc").getAsJsonArray("orgs").get(0).getAsJsonObject()
                .getAsJsonArray("users");
        // Ids 2001 to 2170 give 170 users with update_time 1700000300000. That is later than the
        // dump's 1700000000000, so only the incremental user list can bring them in.
        for (int id = 2001; id <= 2170; id++) {
            users.add(JsonParser.parseString("{\"user_id\":" + id + ",\"node_id\":12,\"update_time\":1700000300000}"));
        }
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected Wi-Fi network as the active network, the condition the
        // test name calls for.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrgSyncService.class);
        // Fails if the manifest does not declare the service, because then the intent would not
        // resolve.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0));
        // handleIntent runs onHandleIntent on the test thread, so the sync has finished and its
        // requests are recorded when it returns.
        Robolectric.buildIntentService(OrgSyncService.class, intent).create().handleIntent();
        List<String> sent = new ArrayList<>();
        // Drains exactly the recorded requests; one takeRequest more than the count would block.
        while (server.server().getRequestCount() > sent.size()) {
            RecordedRequest request = server.server().takeRequest();
            sent.add(request.getMethod() + " " + request.getPath());
        }
        // the lists go on from the dump's update time
        assertTrue(sent.contains("GET /v0.93/organizations/1/orgdata"));
        assertTrue(sent.contains("GET /v0.93/organizations/1/orgnodes?$offset=0&$limit=150&update_time=1700000000000"));
        assertTrue(sent.contains("GET /v0.93/organizations/1/users?$offset=0&$limit=150&update_time=1700000000000"));

        OrgNodeIncrementCacheDao nodes = new OrgNodeIncrementCacheDao();
        // node 13 and user 1002 came after the dump
        assertEquals(Arrays.asList(12L, 11L), ids(nodes.queryChildren(1, 10, -1, 0)));
        assertEquals(Arrays.asList(13L), ids(nodes.queryChildren(1, 11, -1, 0)));
        assertEquals(172, nodes.countSubNodes(10));
        assertEquals(1, nodes.countSubNodes(11));
        // 171 is the 170 users added above plus one that the store already had on node 12.
        assertEquals(171, nodes.searchCache("node_id = 12", 0, 1).get(0).getUserAmount());

        RealmInfo bob = new UserIncrementCacheDao().searchCache("user_id = 1002", 0, 1).get(0);
        assertEquals("Bob Baker", bob.getOrgExinfo().get("real_name"));
        // The request count must not change across the lookup, which shows the user DAO answered
        // from the synced cache.
        int before = server.server().getRequestCount();
        RealmInfo alice = UCDaoFactory.getInstance().newUserDao(true).getUser(1001, "", false);
        assertEquals("Alice Liddell", alice.getOrgExinfo().get("real_name"));
        assertEquals(before, server.server().getRequestCount());
    }

    private static List<Long> ids(List<NodeInfo> found) {
        List<Long> ids = new ArrayList<>();
        for (NodeInfo node : found) {
            ids.add(node.getNodeId());
        }
        return ids;
    }
}
