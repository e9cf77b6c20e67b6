/*
 * Drives the whole app against a local MailServer: a login is signed in until the mail list shows,
 * the drawer's sign-out row is tapped, and the ExitDialog confirmation is accepted. The app must
 * then land on MailLoginActivity. The tests check the device account store, the server's logout
 * request and what the credentials API kept.
 */
package ru.pelraro.ctrl.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.SlideStackActivity;

/**
 * Signing out from the folder drawer: the confirmation, the sign-out at the server, the account
 * gone from the device and the app back on the login screen; Smart Lock keeps only the login.
 */
@RunWith(RobolectricTestRunner.class)
// a tall screen, so that the drawer shows its whole list down to the sign-out row
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "w360dp-h1600dp")
public class ExitDialogTest {

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, and pointApp sends the app's requests to it.
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
    }

    @After
    public void tearDown() {
        // Stops the app's request arbiter, allowing up to ten seconds, before the server it talks
        // to goes down.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void signOutOfLastAccountReturnsToLogin() throws Exception {
        Activity landed = signInAndOut("user@example.test");
        assertEquals(Launch.describe(landed), MailLoginActivity.class, landed.getClass());
        // The account of the app's type must be removed from the device as part of the sign-out.
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.my.mail").length);
        // The logout call is asynchronous, so the test polls for the server's record of it instead
        // of checking once.
        assertTrue("the server was not told", Launch.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return server.lastRequest("/api/v1/user/logout") != null;
            }
        }));
    }

    /** The signed-out login stays in Smart Lock without its password, and auto sign-in is off. */
    @Test
    public void signOutKeepsTheLoginInSmartLockWithoutThePassword() throws Exception {
        // Nothing is stored for this login beforehand, so anything found afterwards comes from
        // this sign-in and sign-out.
        assertNull(Auth.CredentialsApi.saved("kept@example.test"));
        signInAndOut("kept@example.test");
        Credential kept = Auth.CredentialsApi.saved("kept@example.test");
        assertNotNull("nothing saved to Smart Lock", kept);
        assertNull(kept.getPassword());
        assertFalse(Auth.CredentialsApi.isAutoSignInEnabled());
    }

    private Activity signInAndOut(String login) throws Exception {
        server.addAccount(login, "secret");
        Activity mailList = Launch.awaitLanding(Launch.signIn(Launch.start(app), login, "secret"), SlideStackActivity.class);
        // There is exactly one device account after signing in, so the zero checked later is due
        // to the sign-out.
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.my.mail").length);

        ((DrawerLayout) mailList.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The drawer opens without animation; idling lays out its rows so the sign-out row can be
        // found and tapped by its text.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Launch.describe(mailList), Launch.tap(mailList.getWindow().getDecorView(), app.getString(R.string.contactlistmenu_quit)));
        // The confirmation is found by its fragment tag; if it is missing, the next check fails
        // with a message.
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) mailList).getSupportFragmentManager().findFragmentByTag("ExitDialog");
        assertNotNull("no confirmation", confirm);
        assertTrue(Launch.tap(confirm.getDialog().getWindow().getDecorView(), app.getString(R.string.ok)));

        // Waits until the login screen is in front and returns it.
        return Launch.awaitLanding(mailList, MailLoginActivity.class);
    }
}
