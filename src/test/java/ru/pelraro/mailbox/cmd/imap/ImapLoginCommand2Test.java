/*
 * Checks that the login command builds IMAP credentials from the account kept in the app's account
 * store. setUp stores an account named LOGIN with the password "secret" and IMAP user data, then
 * matches the provider entry for its domain from a stub server that is stopped right away. Each
 * test runs the command through login(), which passes the same login, the app's account manager
 * and that provider entry. One test expects the stored password back in OK credentials; the other
 * clears the password first and expects NO_AUTH plus the signed-out marker in the account's user
 * data.
 */
package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.AccountManagerProvider;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.stub.server.ImapSmtpServer;

/**
 * The credentials an IMAP account logs in with, read from the app's account: the password stored
 * with the account at sign-in; once the password is cleared (a logout) the account is refused and
 * marked as signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class ImapLoginCommand2Test {

    /**
     * Names the stored account and is also passed to the command as the login; the first test
     * expects this exact value back as the credentials' login.
     */
    private static final String LOGIN = "user@imap.test";

    private Application app;
    private AccountStore store;
    private Account account;
    private ProviderInfo provider;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = Authenticator.getAccountStore(app);
        account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
        new AddAccountRequest(store, account, "secret")
                .putUserData("type", Authenticator.Type.DEFAULT.toString())
                .putUserData("transport_type", "IMAP")
                .execute();
        // the servers themselves are not contacted: only their entry is read
        ImapSmtpServer server = ImapSmtpServer.start();
        // The domain matched here is the part of LOGIN after the "@". The server is stopped on the
        // next line, so the tests get only the matched entry and never a live server.
        provider = new ProviderInfoMatcher().match(server.providersInfo("imap.test"), "imap.test");
        server.stop();
    }

    @Test
    public void theStoredPasswordIsSentWithTheProvidersServers() {
        CommandStatus<ImapCredentials> status = login();

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        assertEquals("secret", status.getData().getPassword());
        assertEquals(LOGIN, status.getData().getLogin());
    }

    @Test
    public void aClearedPasswordIsRefusedAndTheAccountMarkedSignedOut() {
        // A null password is the cleared state that a logout leaves behind.
        store.setPassword(account, null);

        CommandStatus<ImapCredentials> status = login();

        assertTrue(String.valueOf(status), status instanceof CommandStatus.NO_AUTH);
        // The command records the refusal as this key and value pair in the account's user data,
        // so other code can read the account as signed out.
        assertEquals("value_unauthorized", store.getUserData(account, "key_unauthorized"));
    }

    private CommandStatus<ImapCredentials> login() {
        // The command is built anew for each call and run at once through onExecute with a null
        // argument, so the result comes back directly.
        return new ImapLoginCommand2(LOGIN, AccountManagerProvider.get(app), provider).onExecute(null);
    }
}
