/*
 * Checks that login broadcasts reach the listener held by the success, fail and cancel receivers.
 * setUp registers one Callback with all three, and each broadcast is delivered by idling the main
 * looper. The callback records what it heard, in order. A success broadcast carrying an Account
 * must also become the AccountManager session, so a later UC request is signed with that account's
 * token. tearDown clears the static listeners before restart so no listener outlives the test.
 */
package com.nd.smartcan.accountclient.receiver;

import android.content.Intent;
import android.os.Looper;

import com.jalvidor.standin.StandInServer;
import com.nd.smartcan.accountclient.Account;
import com.nd.smartcan.accountclient.AccountManager;
import com.nd.smartcan.accountclient.UcTestSupport;
import com.nd.smartcan.accountclient.core.Callback;
import com.nd.smartcan.net.core.ClientResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginReceiversTest {

    private StandInServer server;
    /**
     * Entries are added in the order the receivers run, which is the order of the broadcasts.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = UcTestSupport.start();
        Callback listener = new Callback() {
            @Override
            public void onResult(String data) {
                heard.add("result " + data);
            }

            @Override
            public void onSuccess(Account account) {
                heard.add("success " + account.getAccountId());
            }

            @Override
            public void onComplete() {
                heard.add("complete");
            }
        };
        LoginSuccessReceiver.setListener(listener);
        LoginFailReceiver.setListener(listener);
        LoginCancelReceiver.setListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        LoginSuccessReceiver.setListener(null);
        LoginFailReceiver.setListener(null);
        LoginCancelReceiver.setListener(null);
        UcTestSupport.restart();
        server.shutdown();
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers, so the
        // assertions that follow see their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLoginAppsBroadcastsReachTheListenerAndASuccessSetsTheSession() throws Exception {
        broadcast(new Intent("com.nd.smartcan.account.login.success").putExtra("current_user", UcTestSupport.alice(server)));
        assertEquals(1001, AccountManager.getInstance().getSession().getAccountId());
        ClientResource organization = new ClientResource("${UCBaseUrl}organizations/1");
        assertEquals("Acme", organization.fetchAsClass(Map.class).get("org_name"));
        // The first recorded request is this organization fetch; its MAC header must carry the
        // access token of the account the success broadcast set.
        assertTrue(server.server().takeRequest().getHeader("Authorization").startsWith("MAC id=\"at-1001\""));

        broadcast(new Intent("com.nd.smartcan.account.login.fail").putExtra("error_code", "UC/PASSWORD_NOT_CORRECT"));
        broadcast(new Intent("com.nd.smartcan.account.login.cancel"));
        // The fail receiver passes error_code to onResult and the cancel receiver calls
        // onComplete, so the three entries show each receiver fired once, in order.
        assertEquals(Arrays.asList("success 1001", "result UC/PASSWORD_NOT_CORRECT", "complete"), heard);
    }
}
