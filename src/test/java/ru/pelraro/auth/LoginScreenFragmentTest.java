package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.util.AnalyticsDispatcher;
import ru.pelraro.util.MapEnricher;
import ru.pelraro.utils.Locator;

/**
 * Signing in from the sign-in form: the login and password go to the sign-in server and the
 * account is added with its tokens, or the form says the login or password is wrong.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginScreenFragmentTest.TestApplication.class)
public class LoginScreenFragmentTest {

    /** The app's service locator, holding the analytics the form reports to. */
    public static class TestApplication extends Application implements Locator.Host {
        /**
         * One Locator per application instance; setUp registers the analytics listener in it.
         */
        private final Locator locator = new Locator();

        @Override
        public Locator getLocator() {
            return locator;
        }
    }

    private static MailServer server;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        // Shared by all tests in the class and never reset between them, so requests and the
        // account stay on the server.
        server = MailServer.start();
        server.addAccount("user@mail.test", "secret");

    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Called per test, because each test has its own application context to point at the
        // server.
        server.pointApp(context);
        Locator.from(context).register(AnalyticsListener.class, new AnalyticsDispatcher(new MapEnricher()));
        // Runs AsyncTask work synchronously on the calling thread. tearDown resets this so the
        // executor does not leak into other tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void signingInAddsTheAccountWithItsTokens() {
        SignInActivity activity = signIn("user@mail.test", "secret");

        Account account = new Account("user@mail.test", Authenticator.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(context);
        assertEquals("secret", accountManager.getPassword(account));
        assertEquals("DEFAULT", accountManager.getUserData(account, "type"));
        // The mpop token the stub issued is stored as the "ru.pelraro" auth token.
        assertEquals(server.mailbox().account("user@mail.test").mpopToken(), accountManager.peekAuthToken(account, "ru.pelraro"));
        // The token type is built by CookieFormatter.format from the app package and the oauth2
        // access scope. Only a non-empty value is required.
        assertTrue(accountManager.peekAuthToken(account, CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access")).length() > 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("user@mail.test", shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void aWrongPasswordAddsNoAccount() {
        SignInActivity activity = signIn("user@mail.test", "wrong");

        // Nothing is added on a refused password, and the screen stays open with the login-failed
        // toast.
        assertEquals(0, AccountManager.get(context).getAccountsByType(Authenticator.ACCOUNT_TYPE).length);
        assertEquals(context.getString(R.string.login_failed_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAddedAccountIsNotSignedInAgain() {
        // Adding the account first makes the form refuse this login as already present.
        AccountManager.get(context).addAccountExplicitly(new Account("user@mail.test", Authenticator.ACCOUNT_TYPE), "secret", null);

        // Requests are counted now, so the check below shows the refusal sent nothing to the
        // server.
        int requests = server.requests().size();

        SignInActivity activity = signIn("user@mail.test", "secret");

        assertEquals(context.getString(R.string.login_screen_account_exists, "user@mail.test"),
                ((TextView) activity.findViewById(R.id.error_login)).getText().toString());
        assertEquals(requests, server.requests().size());
    }

    private SignInActivity signIn(String login, String password) {
        // No intent is passed. setup() runs onCreate, which adds the fragment at once.
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.login_screen_login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_screen_sign_in).performClick();
        // Runs work posted to the main thread, so the result of sign-in is applied before the test
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A login screen hosting the form, as the login activity does. */
    public static class SignInActivity extends BaseAuthActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only on a fresh create, because after recreation the fragment manager restores the
            // fragment and a second add would duplicate it.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, new MailLoginScreen(), "login_fragment_tag").commitNow();
            }
        }

        @Override
        public void handleIntent(Intent intent) {
        }

        @Override
        public void onMessageHandle(Message message) {
            super.onMessageHandle(message);
            // Messages are passed on to the fragment found by the tag used when adding it. Before
            // it is added, the lookup gives null and nothing is forwarded.
            AuthController fragment = (AuthController) getSupportFragmentManager().findFragmentByTag("login_fragment_tag");
            if (fragment != null) {
                fragment.onMessageHandle(message);
            }
        }
    }

    public static class MailLoginScreen extends LoginScreenFragment {

        @Override
        protected String getAppPackage() {
            // The fragment's app package is the account type string itself.
            return Authenticator.ACCOUNT_TYPE;
        }
    }
}
