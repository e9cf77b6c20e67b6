package ru.pelraro.registration.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering a new mailbox from the start of the app: the chooser's register button, the form,
 * the phone confirmed by its code; the server then holds the mailbox and the device its account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class RegistrationActivityTest {

    private MailServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
    }

    @After
    public void stop() {
        // the signed-in mailbox's work stops, as at a sign-out, before the next test's app starts
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    private Activity chooser;
    private ShadowActivity.IntentForResult registration;

    private Activity openRegistration() throws Exception {
        chooser = SignedInApp.start(app);
        chooser.findViewById(R.id.registration_button).performClick();
        registration = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals("ru.pelraro.auth.REGISTRATION", registration.intent.getAction());
        android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(registration.intent, 0);
        assertEquals(RegistrationActivity.class.getName(), info.activityInfo.name);
        return SignedInApp.open(RegistrationActivity.class, new Intent(registration.intent).setClassName(app, info.activityInfo.name));
    }

    private static void fill(Activity form, String first, String last, String login) {
        ((EditText) form.findViewById(R.id.username)).setText(first);
        ((EditText) form.findViewById(R.id.last_name)).setText(last);
        ((EditText) form.findViewById(R.id.email)).setText(login);
        form.findViewById(R.id.next).performClick();
    }

    /** The last started activity of the class among those the app started, or null. */
    private Intent started(Class<?> cls) {
        Intent found = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && cls.getName().equals(started.getComponent().getClassName())) {
                found = started;
            }
        }
        return found;
    }

    private boolean onDevice(String login) {
        for (Account account : Authenticator.getAccountStore(app).getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
            if (account.name.equals(login)) {
                return true;
            }
        }
        return false;
    }

    /** J10: ... and, back on the chooser, the new mailbox signs in and its mail list opens. */
    @Test
    public void aFreeNameWithAConfirmedPhoneBecomesAMailbox() throws Exception {
        Activity form = openRegistration();
        fill(form, "Anna", "Petrova", "anna.petrova");

        Intent[] confirmIntent = new Intent[1];
        assertTrue(SignedInApp.waitFor(() -> (confirmIntent[0] = started(RegistrationConfirmActivity.class)) != null));
        RegistrationConfirmActivity confirm = SignedInApp.open(RegistrationConfirmActivity.class, confirmIntent[0]);
        ((EditText) confirm.findViewById(R.id.reg_confirm_phone)).setText("+79161112233");
        confirm.findViewById(R.id.reg_confirm_next).performClick();
        assertTrue(SignedInApp.waitFor(() -> confirm.findViewById(R.id.reg_confirm_code).isShown()));
        ((EditText) confirm.findViewById(R.id.reg_confirm_code)).setText(server.lastCode("+79161112233"));
        confirm.findViewById(R.id.reg_confirm_next).performClick();

        String email = "anna.petrova@" + app.getString(R.string.main_domain);
        assertTrue(SignedInApp.describe(confirm), SignedInApp.waitFor(() -> confirm.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertNotNull(server.mailbox().account(email));
        assertEquals("Anna", server.mailbox().account(email).firstName);
        assertTrue(onDevice(email));

        shadowOf(form).receiveResult(confirmIntent[0], Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        assertTrue(form.isFinishing());
        shadowOf(chooser).receiveResult(registration.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Activity list = Launch.awaitLeaving(chooser, chooser.getClass());
        assertEquals(Launch.describe(list), ru.pelraro.ui.SlideStackActivity.class, list.getClass());
    }

    @Test
    public void aTakenNameIsRefusedWithTheFormsMessage() throws Exception {
        server.addAccount("taken@" + RuntimeEnvironment.getApplication().getString(R.string.main_domain), "secret1");
        Activity form = openRegistration();

        fill(form, "Anna", "Petrova", "taken");

        String message = app.getString(R.string.reg_err_email_already_exists);
        assertTrue(SignedInApp.waitFor(() -> SignedInApp.describe(form).contains(message)));
        assertNull(started(RegistrationConfirmActivity.class));
        assertNull(server.lastRequest("/api/v1/user/signup"));
    }
}
