/*
 * Runs the app against the mail server that SignedInApp.serve starts, seeded with one inbox
 * message, and stops it after each test. Both tests start with pullRefused: it opens the list,
 * waits for the seeded subject, expires the account's tokens on the server, pulls to refresh and
 * waits for a dialog. The first test then checks the flag written into the platform account and
 * follows the dialog's positive button to MailLoginActivity. The second starts the app again from
 * its launcher intent, accepts the splash's dialog, signs in on the form and expects the list with
 * the same message.
 */
package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * A session the server refuses marks the account and asks the user to sign in again; the
 * dialog's "Sign in" opens the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class RefusedSessionFromStartTest {

    /**
     * Built fresh in setUp and stopped in tearDown, so server state and tokens never carry over
     * between tests.
     */
    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
        // Both tests wait on this subject to know the list has loaded from the server before they
        // break the session.
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "See you");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The list's pull, once the server no longer takes the account's token: the sign-in dialog shows. */
    private SlideStackActivity pullRefused() throws Exception {
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        // Expired only after the list has shown, so the first load succeeds and only the following
        // pull is refused.
        app.server.mailbox().account(SignedInApp.LOGIN).expireTokens();
        SignedInApp.pull(list);
        // Waits for any dialog at all; the callers then check that it is an AlertDialog that is
        // showing.
        SignedInApp.await(list, () -> ShadowDialog.getLatestDialog() != null);
        return list;
    }

    @Test
    public void aRefusedPullLeadsToTheSignInScreen() throws Exception {
        SlideStackActivity list = pullRefused();
        // The refusal is recorded as user data "key_unauthorized" = "value_unauthorized" on the
        // account with the login and type "com.my.mail".
        assertEquals("value_unauthorized", AccountManager.get(app.app)
                .getUserData(new Account(SignedInApp.LOGIN, "com.my.mail"), "key_unauthorized"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(SignedInApp.describe(list), dialog != null && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the main looper must
        // run before the activity started by the click can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Activity next = SignedInApp.next(list);
        assertTrue(String.valueOf(next), next instanceof ru.pelraro.mailapp.MailLoginActivity);
    }

    /**
     * At the next start the splash asks to sign in again; signed in on the form it opens, the
     * account's list opens.
     */
    @Test
    public void signingInAgainAtTheNextStartOpensTheList() throws Exception {
        pullRefused();
        // Clears the dialog left by the refused pull; without it the await below would return at
        // once on that old dialog.
        ShadowDialog.reset();

        // The package's launch intent makes this a start as from the launcher, not a return to the
        // list.
        Activity splash = SignedInApp.open(ru.pelraro.mailapp.SplashScreenActivity.class,
                app.app.getPackageManager().getLaunchIntentForPackage(app.app.getPackageName()));
        SignedInApp.await(splash, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(SignedInApp.describe(splash), dialog != null && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity the splash started once its positive button was pressed, expected to be the
        // sign-in form.
        Activity form = Launch.follow(app.app, splash);

        // Signs in with the valid password, then waits until the started activity is the account's
        // list.
        Activity landed = Launch.awaitLanding(Launch.signIn(form, SignedInApp.LOGIN, SignedInApp.PASSWORD), SlideStackActivity.class);
        assertEquals(SignedInApp.describe(landed), SlideStackActivity.class, landed.getClass());
        SignedInApp.awaitShown(landed, "Lunch on Friday");
        assertTrue(SignedInApp.describe(landed), SignedInApp.find(landed, "Lunch on Friday") != null);
    }
}
