/*
 * On a login-success broadcast, finds the logged-in Account, installs it as the AccountManager
 * session, initialises the security delegates and then hands the Account to the static Callback.
 * The Account comes from the CurrentUserDao store first, and from the intent's "current_user"
 * extra only when the store returns none.
 */
package com.nd.smartcan.accountclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.smartcan.accountclient.Account;
import com.nd.smartcan.accountclient.AccountManager;
import com.nd.smartcan.accountclient.core.Callback;
import com.nd.smartcan.accountclient.cache.CurrentUserDao;
import com.nd.smartcan.accountclient.cache.CurrentUserProviderDao;

public final class LoginSuccessReceiver extends BroadcastReceiver {

    private static Callback listener;

    /**
     * The receiver is made by the system for each broadcast, so the listener is kept for all of them.
     */
    public static void setListener(Callback callback) {
        listener = callback;
    }

    /**
     * Each receiver instance builds its own store object, and the system makes a new receiver per
     * broadcast, so this runs once for every broadcast.
     */
    private CurrentUserDao userStore = new CurrentUserProviderDao();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is read or stored without a listener, so a success broadcast with no listener
        // leaves the session unchanged.
        if (listener != null) {
            Account account = userStore.getCurrentUser();
            if (account == null) {
                account = (Account) intent
                        .getSerializableExtra("current_user");
            }
            // When neither the store nor the extra yields an Account, the session is left alone
            // and the listener gets no call at all.
            if (account != null) {
                // The session is set and the delegates are initialised before onSuccess runs, so
                // AccountManager already holds this account when the listener is called.
                AccountManager.getInstance().setSession(account);
                AccountManager.getInstance().initSecurityDelegates();
                listener.onSuccess(account);
            }

        }
    }

}
