/*
 * Drives LoginActivity under Robolectric against a StandInServer that is started fresh for each
 * test and shut down after it. Each test fills the tenant, user and password fields through submit
 * and clicks the login button. It then polls with waitUntil for the asynchronous result: a started
 * HomeActivity with ticket, tenant and alias saved in AppPreferences and the push binding recorded
 * on the server; an error text for a wrong password; or a field error and no request at all for an
 * empty user name.
 */
package com.jalvidor.base.ui.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvidor.base.R;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.standin.StandInServer;
import com.nd.adhoc.push.module.PushSdkModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.jalvidor.base.AppTestSupport.startServer;
import static com.jalvidor.base.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StandInServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // Starting the server here and shutting it down in tearDown gives each test its own store
        // and its own request count, which the empty-field test relies on being zero.
        server = startServer();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * All three fields are set before the click, so the click reads the values of this call; an
     * empty string is passed as is to reach the activity's field check.
     */
    private void submit(String tenant, String user, String password) {
        ((EditText) activity.findViewById(R.id.et_tenant)).setText(tenant);
        ((EditText) activity.findViewById(R.id.et_user_name)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void loginStoresTicketTenantAliasAndOpensHome() throws Exception {
        // Clearing the alias means the final assertion can only pass if this login sets it, not a
        // value left by an earlier test in the same JVM.
        PushSdkModule.getInstance().setAlias(null); // as in a new process
        submit("acme", "alice", "secret1");
        // Login completes asynchronously, so the test polls until a start has been queued instead
        // of asserting right after the click.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        AppPreferences prefs = AppPreferences.getInstance();
        // The expected ticket is read from the server store's first user rather than written out,
        // so the test follows whatever ticket the server issued.
        String ticket = server.store().getAsJsonObject("account").getAsJsonArray("users").get(0).getAsJsonObject().get("ticket").getAsString();
        assertEquals(ticket, prefs.getGlobalStringOrEmpty("ticket"));
        assertEquals("1001", prefs.getGlobalStringOrEmpty("tenantId"));
        assertEquals("alice_1001", prefs.getGlobalStringOrEmpty("alias"));
        assertEquals("acme", prefs.getGlobalStringOrEmpty("tenantCode"));
        // started logged out: the login binds the device token to the account and hands the alias to the push module
        waitUntil(() -> prefs.getGlobalBoolean("is_alias_bind", false));
        // The binding is checked on both sides: the server's push bindings hold the alias, and the
        // push module holds the same alias.
        assertEquals("alice_1001", server.store().getAsJsonObject("push").getAsJsonArray("bindings").get(0).getAsJsonObject().get("alias").getAsString());
        assertEquals("alice_1001", PushSdkModule.getInstance().getAlias());
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        submit("acme", "alice", "wrong");
        TextView error = activity.findViewById(R.id.tv_login_error);
        // The error view becomes visible only once the server's reply arrives, so its text is read
        // after waiting for visibility.
        waitUntil(() -> error.isShown());

        assertEquals("用户名或密码错误", error.getText().toString());
        // A failed login must leave the online flag unset; the false default also covers the case
        // where the flag was never written.
        assertFalse(AppPreferences.getInstance().getGlobalBoolean("key_isOnline", false));
    }

    @Test
    public void emptyFieldIsRefusedWithoutRequest() throws Exception {
        submit("acme", "", "secret1");

        assertNotNull(((EditText) activity.findViewById(R.id.et_user_name)).getError());
        // The sleep gives any stray asynchronous request time to reach the server; a count of zero
        // then shows the empty user name was refused before any network call.
        Thread.sleep(200);
        assertEquals(0, server.server().getRequestCount());
    }
}
