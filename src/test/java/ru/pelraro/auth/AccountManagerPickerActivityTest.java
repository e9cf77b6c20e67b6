/*
 * Robolectric tests that start AccountManagerPickerActivity with an "accounts" string array and
 * check the result it finishes with. Each result has code 14 and a login intent whose action and
 * extras name the service type, the account type and the login. A test Application supplies a
 * Locator, and setUp registers an AnalyticsListener in it before any activity is built. Two
 * accounts give a list in which a click picks one. A single account is answered during setup, with
 * no click.
 */
package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.util.AnalyticsDispatcher;
import ru.pelraro.util.MapEnricher;
import ru.pelraro.utils.Locator;

import ru.pelraro.resources.R;

/**
 * Re-login of a known account: the picker answers with the login screen for the account's
 * service and sign-in kind, with the service chooser skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountManagerPickerActivityTest.TestApplication.class)
public class AccountManagerPickerActivityTest {

    /** The app's service locator, holding the analytics the chooser reports to. */
    public static class TestApplication extends Application implements Locator.Host {
        /**
         * One Locator per application instance. getLocator hands out this same object, so whatever
         * setUp registers is what the activity finds.
         */
        private final Locator locator = new Locator();

        @Override
        public Locator getLocator() {
            return locator;
        }
    }

    @Before
    public void setUp() {
        // Runs before each test builds the activity, so the analytics dependency is already
        // registered when the picker is created.
        Locator.from(RuntimeEnvironment.getApplication())
                .register(AnalyticsListener.class, new AnalyticsDispatcher(new MapEnricher()));
    }

    private static Intent pickerFor(String... accounts) {
        // The logins travel as one String[] extra under "accounts". Called with no arguments, it
        // sends an empty array.
        return new Intent(Intent.ACTION_MAIN).putExtra("accounts", accounts);
    }

    @Test
    public void pickingAGmailAccountOpensTheGoogleSignIn() {
        // setup() drives create, start and resume, so the list is filled before the adapter is
        // counted.
        ActivityController<AccountManagerPickerActivity> controller = Robolectric
                .buildActivity(AccountManagerPickerActivity.class, pickerFor("Someone@my.com", "user@gmail.com"))
                .setup();
        AccountManagerPickerActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // Clicking the gmail row finishes the picker at once, so the assertions read its result
        // straight from the shadow.
        shadowOf(list).performItemClick(1);

        assertTrue(activity.isFinishing());
        assertEquals(14, shadowOf(activity).getResultCode());
        Intent login = shadowOf(activity).getResultIntent();
        assertEquals("ru.pelraro.auth.LOGIN", login.getAction());
        assertEquals(activity.getPackageName(), login.getPackage());
        // A gmail.com login maps to the Google domain and the OAUTH account type. The login is
        // passed on as given, and the service chooser is skipped.
        assertEquals("LOGIN_TO_GOOGLE_DOMAIN", login.getStringExtra("EMAIL_SERVICE_TYPE"));
        assertEquals("OAUTH", login.getStringExtra("mailru_accountType"));
        assertEquals("user@gmail.com", login.getStringExtra("add_account_login"));
        assertTrue(login.getBooleanExtra("skip_service_chooser", false));
    }

    @Test
    public void aSingleMyComAccountGoesStraightToThePhoneSignIn() {
        // With one my.com account, the result is already set after setup() and nothing is clicked.
        AccountManagerPickerActivity activity = Robolectric
                .buildActivity(AccountManagerPickerActivity.class, pickerFor("someone@my.com"))
                .setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(14, shadowOf(activity).getResultCode());
        Intent login = shadowOf(activity).getResultIntent();
        // The my.com domain gets a different action, an SMS login, and the SMS account type.
        assertEquals("com.my.auth.LOGIN_SMS", login.getAction());
        assertEquals("SMS", login.getStringExtra("mailru_accountType"));
        assertEquals("LOGIN_TO_MYCOM_DOMAIN", login.getStringExtra("EMAIL_SERVICE_TYPE"));
        assertEquals("someone@my.com", login.getStringExtra("add_account_login"));
    }

    @Test
    public void anAccountOfAnotherDomainSignsInWithItsPassword() {
        AccountManagerPickerActivity activity = Robolectric
                .buildActivity(AccountManagerPickerActivity.class, pickerFor("user@example.test"))
                .setup().get();

        // An unknown domain such as example.test falls back to the plain LOGIN action, DEFAULT
        // type and OTHER domain.
        Intent login = shadowOf(activity).getResultIntent();
        assertEquals("ru.pelraro.auth.LOGIN", login.getAction());
        assertEquals("DEFAULT", login.getStringExtra("mailru_accountType"));
        assertEquals("LOGIN_TO_OTHER_DOMAIN", login.getStringExtra("EMAIL_SERVICE_TYPE"));
    }
}
