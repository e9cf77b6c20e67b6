/*
 * Checks the app's account authenticator against a system account added in setUp. addAccount
 * should return a login intent that carries the requested login. getAuthToken should return a
 * stored token directly, or a login intent when no token is stored for the requested type. The
 * service should bind only for the authenticator action.
 */
package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorServiceTest {

    private final Account account = new Account("user@mail.test", Authenticator.ACCOUNT_TYPE);
    private Context context;
    private AccountAuthenticatorService.MailAccountAuthenticator authenticator;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The account is added directly with no user data, so the authenticator has a known
        // account to look up.
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);
        authenticator = new AccountAuthenticatorService.MailAccountAuthenticator(context);
    }

    @Test
    public void addingAnAccountOpensTheLoginScreenForTheGivenLogin() {
        Bundle options = new Bundle();
        options.putString("add_account_login", "new@mail.test");

        // The login travels only in the options bundle; ru.pelraro is passed as the token type,
        // and the response and features are null.
        Bundle result = authenticator.addAccount(null, Authenticator.ACCOUNT_TYPE, "ru.pelraro", null, options);

        Intent login = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals("ru.pelraro.auth.LOGIN", login.getAction());
        assertEquals(context.getPackageName(), login.getPackage());
        assertEquals("new@mail.test", login.getStringExtra("add_account_login"));
    }

    @Test
    public void aStoredTokenIsHandedOutWithoutSignIn() {
        // The token is stored under the type ru.pelraro while the call below passes a null type.
        // That stored token is still expected back.
        AccountManager.get(context).setAuthToken(account, "ru.pelraro", "mpop-token");

        Bundle result = authenticator.getAuthToken(null, account, null, null);

        assertEquals("mpop-token", result.getString(AccountManager.KEY_AUTHTOKEN));
        assertNull(result.getParcelable(AccountManager.KEY_INTENT));
    }

    @Test
    public void aMissingTokenSendsTheAccountToSignIn() {
        // No token was stored for this type, so a login intent naming the account is expected
        // instead of a token.
        Bundle result = authenticator.getAuthToken(null, account, "ru.pelraro.mpop.token", null);

        Intent login = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals("ru.pelraro.auth.LOGIN", login.getAction());
        assertEquals(account.name, login.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertNull(result.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void theServiceBindsTheAuthenticatorOnlyForTheAuthenticatorAction() {
        AccountAuthenticatorService service = Robolectric.setupService(AccountAuthenticatorService.class);

        // Robolectric creates the service; an intent with any other action gets null from onBind.
        assertNotNull(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        assertNull(service.onBind(new Intent("other")));
    }
}
