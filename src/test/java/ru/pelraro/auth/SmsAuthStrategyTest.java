package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.stub.server.MailServer;

/**
 * Signing in by phone through the account authenticator's SMS strategy: a code is sent to the
 * phone and the login screen is told its length; the right code signs in the account of that
 * phone, which is added with the tokens the server gave; a wrong code is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsAuthStrategyTest {

    private static MailServer server;
    private Context context;
    private SmsAuthStrategy strategy;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MailServer.start();
        server.addAccount("owner@my.com", "secret").phone = "+7 912 345-67-89";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server.pointApp(context);
        strategy = new SmsAuthStrategy(new Authenticator.AuthenticatorConfig());
    }

    private Bundle signIn(String phone, String code) throws Exception {
        Bundle options = new Bundle();
        options.putString("sms_phone", phone);
        if (code != null) {
            options.putString("BUNDLE_PARAM_PASSWORD", code);
        }
        return strategy.buildSmsAuthResult(context, new AuthParams(null, Authenticator.ACCOUNT_TYPE), options);
    }

    @Test
    public void aCodeIsSentAndTheLoginScreenIsToldItsLength() throws Exception {
        Bundle result = signIn("+7 900 000-00-01", null);

        Intent screen = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals("ru.pelraro.auth.LOGIN", screen.getAction());
        assertEquals(MailServer.CODE_LENGTH, screen.getIntExtra("sms_code_size", 0));
        assertEquals(MailServer.SMS_WAIT, screen.getIntExtra("sms_code_wait", 0));
        assertEquals("79000000001", screen.getStringExtra("normalized_phone"));
        MailServer.Request sent = server.lastRequest("/api/v1/auth/sms/send");
        assertEquals("+7 900 000-00-01", sent.param("phone"));
        assertNotNull(sent.param("DeviceSecret"));
    }

    @Test
    public void theRightCodeSignsInTheAccountOfThePhone() throws Exception {
        signIn("+79123456789", null);

        Bundle result = signIn("+79123456789", server.lastCode("+79123456789"));

        assertEquals("owner@my.com", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(Authenticator.ACCOUNT_TYPE, result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        Account account = new Account("owner@my.com", Authenticator.ACCOUNT_TYPE);
        AccountManager accounts = AccountManager.get(context);
        assertEquals("SMS", accounts.getUserData(account, "type"));
        assertEquals(server.mailbox().account("owner@my.com").mpopToken(), accounts.peekAuthToken(account, "ru.pelraro"));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        signIn("+79123456780", null);

        Bundle result = signIn("+79123456780", "0000");

        assertEquals(22, result.getInt(AccountManager.KEY_ERROR_CODE));
        assertNull(result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(AccountManager.get(context).getAccountsByType(Authenticator.ACCOUNT_TYPE).length == 0);
    }
}
