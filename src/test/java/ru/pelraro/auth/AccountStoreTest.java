/*
 * Robolectric tests of Authenticator's static helpers over an AccountStore. They cover marking an
 * account as deleting and the logout retry that follows, auth tokens kept per token type, and the
 * domain taken from a login. Before each test, one account of Authenticator.ACCOUNT_TYPE with
 * password "secret" is added to the platform AccountManager.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    private final Account account = new Account("user@mail.test", Authenticator.ACCOUNT_TYPE);
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The account must exist in AccountManager: the logout-retry check below turns true only
        // while it is still present.
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);
    }

    @Test
    public void unfinishedLogoutIsRetriedUntilTheAccountIsGone() {
        AccountStore store = Authenticator.getAccountStore(context);
        assertFalse(Authenticator.isLogoutRetryNeeded(store, account));
        assertFalse(Authenticator.isAccountDeleted(store, account));

        // Marks the account as deleting but leaves it in AccountManager, the state of a logout
        // that has not finished.
        Authenticator.markAccountAsDeleting(store, account);

        // The store from Authenticator.from(context) sees the mark made through getAccountStore,
        // so the mark is shared state, not per-instance.
        assertTrue(Authenticator.isLogoutRetryNeeded(Authenticator.from(context), account));
        assertTrue(Authenticator.isAccountDeleted(store, account));

        // Once the account is really removed, no retry is needed, but isAccountDeleted stays true.
        AccountManager.get(context).removeAccountExplicitly(account);

        assertFalse(Authenticator.isLogoutRetryNeeded(store, account));
        assertTrue(Authenticator.isAccountDeleted(store, account));
    }

    @Test
    public void tokensAreKeptPerTypeAndClearedWithNull() {
        AccountStore store = Authenticator.getInstance(context);
        store.setAuthToken(account, "ru.pelraro", "session");
        store.setAuthToken(account, "ru.pelraro.mpop.token", "mpop");

        assertEquals("session", store.getAuthToken(account, "ru.pelraro"));
        assertEquals("mpop", Authenticator.getManager(context).peekAuthToken(account, "ru.pelraro.mpop.token"));

        // Null clears the token of that one type only. The mpop token set under another type
        // survives.
        store.setAuthToken(account, "ru.pelraro", null);

        assertNull(store.getAuthToken(account, "ru.pelraro"));
        // getToken, getAuthToken and AccountManager.peekAuthToken all read the same stored value.
        assertEquals("mpop", store.getToken(account, "ru.pelraro.mpop.token"));
    }

    @Test
    public void domainIsTakenFromTheLogin() {
        assertEquals("mail.test", Authenticator.getDomain(account));
        assertNull(Authenticator.getDomainFromLogin("no-domain"));
        // An empty password makes the credentials invalid even with a well-formed login.
        assertFalse(Authenticator.isValidCredentials("user@mail.test", ""));
        assertTrue(Authenticator.isValidCredentials("user@mail.test", "secret"));
    }
}
