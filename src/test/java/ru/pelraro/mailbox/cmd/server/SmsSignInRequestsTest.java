/*
 * Drives the three phone sign-in commands in order against a MailServer: SendSmsCode, then
 * SmsCodeCheck with the code the server recorded, then AuthPhoneToken with the token the check
 * returned. setUp creates two accounts and gives only the first a phone number. So only that
 * account should be listed by the check, and signing in to the second with the phone token must
 * fail. One host provider from RegistrationApiFactory is shared by every command in a test.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.auth.request.AuthPhoneToken;
import ru.pelraro.auth.request.BaseCommand;
import ru.pelraro.auth.request.SendSmsCode;
import ru.pelraro.auth.request.SmsCodeCheck;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Signing in by phone against the stand-in server: a code goes to the phone, the checked code
 * names the phone's accounts, and the phone token signs in to one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSignInRequestsTest {

    /**
     * The formatted number with spaces, brackets and dashes reduces to the digits "79001112233",
     * which equal account.phone.
     */
    private static final String PHONE = "+7 (900) 111-22-33";

    private MailServer server;
    private Context context;
    private CommandCallback host;
    private Mailbox.Account account;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(context);
        account = server.addAccount("user@inbox.test", "secret");
        // The phone is set after the account is created and is stored as digits only.
        account.phone = "79001112233";
        server.addAccount("other@inbox.test", "secret");
        host = new BaseCommand.RegistrationApiFactory().createHostProvider(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void codeFromThePhoneSignsInToItsAccount() {
        CommandStatus<?> sent = new SendSmsCode(context, host, PHONE, false).onExecute(null);
        assertTrue(String.valueOf(sent), sent instanceof CommandStatus.OK);
        SendSmsCode.SmsCodeInfo info = (SendSmsCode.SmsCodeInfo) sent.getData();
        assertEquals("79001112233", info.getNormalizedPhone());
        // The reported code size must equal the server's CODE_LENGTH.
        assertEquals(MailServer.CODE_LENGTH, info.getSize());

        // lastCode reads the code the server generated for this phone, which a user would receive
        // by SMS.
        CommandStatus<?> checked = new SmsCodeCheck(context, host, PHONE, server.lastCode(PHONE)).onExecute(null);
        SmsCodeCheck.Data data = (SmsCodeCheck.Data) checked.getData();
        assertEquals(Arrays.asList("user@inbox.test"), data.getEmails());

        CommandStatus<?> signedIn = new AuthPhoneToken(context, host, "user@inbox.test", data.getToken()).onExecute(null);
        AuthPhoneToken.Tokens tokens = (AuthPhoneToken.Tokens) signedIn.getData();
        // The phone token must yield the account's own MPOP and access tokens.
        assertEquals(account.mpopToken(), tokens.getMpopToken());
        assertEquals(account.accessToken(), tokens.getAccessToken());
    }

    @Test
    public void askingForAnotherCodeTooSoonIsRateLimited() {
        // This first send is what makes the immediate second one too soon.
        new SendSmsCode(context, host, PHONE, false).onExecute(null);

        // The last argument is true here, where the first send passed false.
        CommandStatus<?> again = new SendSmsCode(context, host, PHONE, true).onExecute(null);

        assertTrue(String.valueOf(again), again instanceof AuthCommandStatus.ERROR_RATE_LIMIT);
        AuthCommandStatus.ERROR_RATE_LIMIT limited = (AuthCommandStatus.ERROR_RATE_LIMIT) again;
        assertEquals("rate_limit", limited.getData().getErrorString());
        // Only a positive wait is required, not a particular length.
        assertTrue(limited.getInfo().getWait() > 0);
    }

    @Test
    public void phoneWithoutDigitsIsAnError() {
        // "call me" contains no digits, so there is no number to normalize.
        CommandStatus<?> status = new SendSmsCode(context, host, "call me", false).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.ERROR);
        // The server's error string reaches the caller inside a SendSmsError.
        assertEquals("invalid", ((SendSmsCode.SendSmsError) status.getData()).getErrorString());
    }

    @Test
    public void wrongCodeIsAnInvalidLogin() {
        new SendSmsCode(context, host, PHONE, false).onExecute(null);

        // A fixed "0000" is sent in place of the code lastCode would give.
        CommandStatus<?> status = new SmsCodeCheck(context, host, PHONE, "0000").onExecute(null);

        assertTrue(String.valueOf(status), status instanceof AuthCommandStatus.ERROR_INVALID_LOGIN);
    }

    @Test
    public void phoneTokenDoesNotSignInToAnotherAccount() {
        new SendSmsCode(context, host, PHONE, false).onExecute(null);
        // The token comes from a genuine send-and-check run for the phone, so only the target
        // account is wrong below.
        String token = ((SmsCodeCheck.Data) new SmsCodeCheck(context, host, PHONE, server.lastCode(PHONE)).onExecute(null).getData()).getToken();

        CommandStatus<?> status = new AuthPhoneToken(context, host, "other@inbox.test", token).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.ERROR_INVALID_LOGIN);
    }
}
