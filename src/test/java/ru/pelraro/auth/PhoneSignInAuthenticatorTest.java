package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.stub.server.MailServer;

/**
 * The login activity's sign-in fragment signs in by phone: asked without a code it has a code
 * sent and tells the form its length; with the right code the account of the phone is added and
 * the sign-in succeeds with it; a wrong code is a failure the form can show.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignInAuthenticatorTest {

    /** The login activity's side: it records what the sign-in fragment reports. */
    public static class LoginHost extends FragmentActivity implements AuthController {
        final List<Message> messages = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onMessageHandle(Message message) {
            messages.add(message);
        }
    }

    private static MailServer server;
    private LoginHost host;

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
        host = Robolectric.buildActivity(LoginHost.class).setup().get();
        server.pointApp(host.getApplicationContext());
    }

    private Message signIn(String phone, String code) throws Exception {
        Bundle extra = new Bundle();
        extra.putString("sms_phone", phone);
        Bundle args = new Bundle();
        args.putString("password", code);
        args.putString("mailru_accountType", Authenticator.Type.SMS.toString());
        args.putBundle("extra_bundle", extra);
        BaseAuthenticatorFragment fragment = new BaseAuthenticatorFragment();
        fragment.initArguments(null, args);
        host.messages.clear();
        fragment.start(host);
        assertEquals(Message.Id.STARTED, host.messages.get(0).getId());
        ((ObservableAsyncTask<?, ?>) host.messages.get(0).getData()).get();
        shadowOf(Looper.getMainLooper()).idle();
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        return host.messages.get(1);
    }

    @Test
    public void aCodeIsSentAndThenTheRightCodeSignsInTheAccountOfThePhone() throws Exception {
        Message sent = signIn("+79123456789", null);
        assertEquals(Message.Id.SUCCESS, sent.getId());
        assertNull(sent.getArguments());
        assertEquals(MailServer.CODE_LENGTH, ((Bundle) sent.getData()).getInt("sms_code_size"));

        Message signedIn = signIn("+79123456789", server.lastCode("+79123456789"));

        assertEquals(Message.Id.SUCCESS, signedIn.getId());
        assertEquals("owner@my.com", signedIn.getArguments().getString(AccountManager.KEY_ACCOUNT_NAME));
        Account account = new Account("owner@my.com", Authenticator.ACCOUNT_TYPE);
        assertEquals("SMS", AccountManager.get(host).getUserData(account, "type"));
    }

    @Test
    public void aWrongCodeIsAFailureWithItsErrorCode() throws Exception {
        signIn("+79123456780", null);

        Message refused = signIn("+79123456780", "0000");

        assertEquals(Message.Id.FAILURE, refused.getId());
        assertEquals(22, ((Bundle) refused.getData()).getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(0, AccountManager.get(host).getAccountsByType(Authenticator.ACCOUNT_TYPE).length);
    }
}
