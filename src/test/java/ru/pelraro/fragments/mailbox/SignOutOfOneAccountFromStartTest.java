/*
 * Signs two accounts in against a test mail server, using the helpers from the account-switching
 * test. The test opens the drawer, taps quit and confirms the ExitDialog with OK. It then expects
 * the list to show only the remaining account's letter while the activity stays open. It also
 * expects the device to keep one account of the app's type and the server to have received a
 * logout request. tearDown stops the request arbiter, waiting up to 10 seconds, before stopping
 * the server, so that no requests are still under way when the server goes.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.stub.server.MailServer;

/**
 * Signing out (the drawer's quit, confirmed) of one of two accounts signs it out at the
 * server and from the device and leaves the app on the mail list of the other one (signing out of
 * the last one is ExitDialogTest's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "w360dp-h1600dp")
public class SignOutOfOneAccountFromStartTest {

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        // Registers both accounts and their letters on the server before any sign-in.
        SwitchAccountFromStartTest.serveBoth(server, app);
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void signingOutOfOneAccountLeavesTheOther() throws Exception {
        Activity list = SwitchAccountFromStartTest.signInBoth(app);
        // The first text is the one to wait for and the second is the other account's letter.
        SwitchAccountFromStartTest.awaitListing(list, "Letter to Boris", "Letter to Anna");

        SwitchAccountFromStartTest.openDrawer(list);
        assertTrue(Launch.tap(list.getWindow().getDecorView(), app.getString(R.string.contactlistmenu_quit)));
        // The confirmation is found by its fragment tag; without it there is nothing to confirm.
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag("ExitDialog");
        assertNotNull("no confirmation", confirm);
        assertTrue(Launch.tap(confirm.getDialog().getWindow().getDecorView(), app.getString(R.string.ok)));

        // The wait ends once the remaining account's letter is listed and the signed-out account's
        // letter is gone.
        String anna = SwitchAccountFromStartTest.awaitListing(list, "Letter to Anna", "Letter to Boris");
        assertTrue(anna, anna.contains("Letter to Anna"));
        assertFalse(anna, anna.contains("Letter to Boris"));
        assertFalse(list.isFinishing());
        // Exactly one account of the app's type must remain on the device, and it must be the
        // remaining account.
        Account[] left = AccountManager.get(app).getAccountsByType("com.my.mail");
        assertEquals(1, left.length);
        assertEquals(SwitchAccountFromStartTest.ANNA, left[0].name);
        // Polls until the server has recorded a logout request, because the request may arrive
        // after the list has already changed.
        assertTrue("the server was not told", Launch.await(() -> server.lastRequest("/api/v1/user/logout") != null));
    }
}
