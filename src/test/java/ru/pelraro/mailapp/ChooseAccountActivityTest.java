/*
 * Signs two accounts in against a stub mail server and opens the per-account "folders" settings
 * entry. With two accounts, that entry shows ChooseAccountActivity instead of a folders screen.
 * The test checks that both logins are listed, taps the ANNA row, and follows the activity that
 * row starts. It then checks that the FoldersSettingsActivity carries that login in
 * "account_login" and shows a folder only that account has.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.fragments.settings.FromDrawer;
import ru.pelraro.stub.server.MailServer;

/**
 * A per-account settings entry with two accounts signed in asks which account it is for,
 * listing both, and opens its screen for the account picked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class ChooseAccountActivityTest {

    /**
     * The second account, signed in next to SignedInApp.LOGIN so that the settings entry has two
     * accounts to choose between.
     */
    private static final String ANNA = "anna@example.test";

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        // The server is started first because both sign-ins below go through it.
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, SignedInApp.LOGIN, SignedInApp.PASSWORD);
        SignedInApp.signIn(app, server, ANNA, "secret2");
        // "Travel" is added to the ANNA mailbox only, so seeing it later proves the folders screen
        // loaded that account and not the default one.
        server.mailbox().account(ANNA).addFolder("Travel", -1, null);
    }

    @After
    public void stop() {
        // The request arbiter is stopped, waiting at most ten seconds, before the server it sends
        // requests to is stopped.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void bothAccountsAreListedAndThePickedOnesFoldersOpen() throws Exception {
        // With two accounts signed in, the "folders" drawer entry must land on the chooser rather
        // than straight on a folders screen.
        Activity chooser = FromDrawer.entry(app, "folders");
        assertTrue(String.valueOf(chooser), chooser instanceof ChooseAccountActivity);
        String listed = SignedInApp.describe(chooser);
        assertTrue(listed, listed.contains(SignedInApp.LOGIN) && listed.contains(ANNA));

        // The row is picked by login text, and SignedInApp.next returns the activity that the tap
        // started.
        SignedInApp.tap(chooser, ANNA);
        Activity folders = SignedInApp.next(chooser);

        assertTrue(String.valueOf(folders), folders instanceof FoldersSettingsActivity);
        // The chosen account reaches the folders screen only through the "account_login" extra.
        assertEquals(ANNA, folders.getIntent().getStringExtra("account_login"));
        // The assertion is made only after waiting, because the folder list of the picked account
        // loads from the server.
        String shown = SignedInApp.awaitShown(folders, "Travel");
        assertTrue(shown, shown.contains("Travel"));
    }
}
