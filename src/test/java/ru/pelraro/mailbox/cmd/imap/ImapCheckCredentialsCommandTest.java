/*
 * Runs ImapCheckCredentialsCommand against a local IMAP server to check a right and a wrong
 * password. One server with one user serves the whole class, while each test gets a fresh
 * RequestArbiter over the application. For each check, a provider is matched from the server's
 * provider info for the domain. The typed password goes into a SignInForm account manager, which
 * both the check command and the ImapLoginCommand2 it wraps receive. The result is the status data
 * string, waited on for up to 30 seconds.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.ExecutorFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.stub.server.ImapSmtpServer;

import static org.junit.Assert.assertEquals;

/**
 * The IMAP account check (provider from the configuration's provider info, credentials, then a
 * real IMAP login) against GreenMail.
 */
@RunWith(RobolectricTestRunner.class)
public class ImapCheckCredentialsCommandTest {

    private static final String DOMAIN = "example.test";
    private static final String LOGIN = "user@" + DOMAIN;

    /**
     * Static because it is started once in startServer and stopped once in stopServer, so both
     * tests share the same server and user.
     */
    private static ImapSmtpServer server;
    private RequestArbiter arbiter;

    @BeforeClass
    public static void startServer() {
        server = ImapSmtpServer.start();
        // "secret" is the only password this user accepts; rightPasswordLogsIn passes it and
        // wrongPasswordIsInvalidCredentials does not.
        server.addUser(LOGIN, "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // A new arbiter per test, so no queued work carries over from one check to the next.
        arbiter = new RequestArbiter(RuntimeEnvironment.getApplication(), new ExecutorFactory());
    }

    @Test
    public void rightPasswordLogsIn() throws Exception {
        assertEquals("check_result_ok", check("secret"));
    }

    @Test
    public void wrongPasswordIsInvalidCredentials() throws Exception {
        assertEquals("check_result_invalid_credentials", check("wrong"));
    }

    private String check(String password) throws Exception {
        // The matcher picks the entry for DOMAIN from the server's provider info; both the account
        // manager and the login command use that provider.
        ProviderInfo provider = new ProviderInfoMatcher().match(server.providersInfo(DOMAIN), DOMAIN);
        ImapAccountManager accounts = new SignInForm(password, provider);
        ImapCheckCredentialsCommand check = new ImapCheckCredentialsCommand(accounts, new ImapLoginCommand2(LOGIN, accounts, provider));
        // Future.get with a timeout throws TimeoutException if the command has not finished within
        // 30 seconds.
        Object status = check.execute(arbiter).get(30, TimeUnit.SECONDS);
        // The status data is expected to be a String such as "check_result_ok"; any other type
        // fails the cast.
        return (String) ((CommandStatus<?>) status).getData();
    }

    /**
     * What the sign-in form holds: the typed password and the provider found for the domain.
     */
    private static class SignInForm implements ImapAccountManager {

        private final String password;
        private final ProviderInfo provider;

        SignInForm(String password, ProviderInfo provider) {
            this.password = password;
            this.provider = provider;
        }

        @Override
        public String getAccountToken(Account account, boolean isOAuth) {
            // The typed password is returned for any account, whether or not OAuth is asked for.
            return password;
        }

        @Override
        public Authenticator.Type getAccountType(Account account) {
            // DEFAULT for any account, so the check takes the plain password path.
            return Authenticator.Type.DEFAULT;
        }

        /**
         * Registration and deletion do nothing; the check does not rely on stored accounts.
         */
        @Override
        public void registerAccount(Account account) {
        }

        @Override
        public void deleteAccount(Account account) {
        }

        @Override
        public ProviderInfo getProviderInfo(Account account) {
            return provider;
        }
    }
}
