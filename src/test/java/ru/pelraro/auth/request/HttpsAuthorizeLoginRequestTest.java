package ru.pelraro.auth.request;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.arbiter.ExecutorFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The first step of a password sign-in against the stand-in server: the account's tokens, or,
 * for an account with a second step, the address of the second step's page kept for that step.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpsAuthorizeLoginRequestTest {

    private static final String LOGIN = "user@inbox.test";
    private static final String SECOND_STEP_KEY = "prefs_key_auth_second_step_url";

    private MailServer server;
    private Context context;
    private CommandCallback host;
    private Mailbox.Account account;
    private RequestArbiter arbiter;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(context);
        account = server.addAccount(LOGIN, "secret");
        host = new BaseCommand.RegistrationApiFactory().createHostProvider(context);
        arbiter = new RequestArbiter(context, new ExecutorFactory());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private CommandStatus<?> signIn(String password) throws Exception {
        HttpsAuthorizeLoginRequest request = new HttpsAuthorizeLoginRequest(context, host, LOGIN, password, null);
        return (CommandStatus<?>) request.execute(arbiter).get(30, TimeUnit.SECONDS);
    }

    private String savedSecondStep() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SECOND_STEP_KEY, null);
    }

    @Test
    public void rightPasswordGivesTheAccountsTokens() throws Exception {
        CommandStatus<?> status = signIn("secret");

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        HttpsAuthorizeLoginCommand.Result result = (HttpsAuthorizeLoginCommand.Result) status.getData();
        assertEquals(account.mpopToken(), result.getTokens().getMpopToken());
        assertNull(savedSecondStep());
    }

    @Test
    public void accountWithASecondStepKeepsTheSecondStepsPage() throws Exception {
        account.secondStep = true;

        CommandStatus<?> status = signIn("secret");

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        assertEquals(server.baseUrl() + "/auth/second_step?login=" + LOGIN, savedSecondStep());
    }

    @Test
    public void wrongPasswordIsAnInvalidLogin() throws Exception {
        CommandStatus<?> status = signIn("wrong");

        assertTrue(String.valueOf(status), status instanceof AuthCommandStatus.ERROR_INVALID_LOGIN);
        assertNull(savedSecondStep());
    }
}
