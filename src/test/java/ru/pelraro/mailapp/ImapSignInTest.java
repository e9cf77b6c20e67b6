/*
 * Checks sign-in from the launch screen with an address whose domain is served by a stub IMAP/SMTP
 * server registered with the stub mail server. `setUp` starts both servers, registers "imap.test",
 * adds the user, points the app at the mail server and loads the configuration, in that order.
 * `tearDown` stops the request arbiter first, then the IMAP server, then the mail server. Each
 * test drives the `Launch` helpers and then idles the main looper until the account manager shows
 * the outcome.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import ru.pelraro.stub.server.ImapSmtpServer;
import ru.pelraro.stub.server.MailServer;

/**
 * Signing in from the app's start with the mailbox of another provider, whose domain the
 * configuration's provider info maps to an IMAP and SMTP server: the credentials are checked over
 * IMAP and the account is added as an IMAP account; a wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ImapSignInTest {

    private static final String LOGIN = "user@imap.test";

    private MailServer server;
    private ImapSmtpServer imap;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        imap = ImapSmtpServer.start();
        // "imap.test" is the domain part of LOGIN, so a sign-in with LOGIN is looked up under this
        // registration.
        imap.registerWith(server, "imap.test");
        imap.addUser(LOGIN, "secret");
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        // Loaded after `pointApp`, so the configuration is read with the app already pointed at
        // the stub server.
        SignedInApp.loadConfiguration(app);
    }

    @After
    public void tearDown() {
        // Stopped first, waiting up to 10 seconds, so that no queued request still runs while the
        // servers below are stopped.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        imap.stop();
        server.stop();
    }

    @Test
    public void signingInWithAnImapMailboxAddsAnImapAccount() throws Exception {
        Activity landed = Launch.start(app);
        landed = Launch.signIn(landed, LOGIN, "secret");
        Account account = awaitAccount();

        // The null guard makes a missed sign-in fail here, with the landed screen's description as
        // the message, rather than with a NullPointerException.
        assertEquals(Launch.describe(landed), LOGIN, account == null ? null : account.name);
        assertEquals("IMAP", AccountManager.get(app).getUserData(account, "transport_type"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        Activity landed = Launch.signIn(Launch.start(app), LOGIN, "wrong");
        // No account should appear, so there is nothing to poll for: the loop makes a fixed 100
        // rounds of idling plus 20 ms sleeps (about 2 seconds) to let the refused attempt finish.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(0, AccountManager.get(app).getAccountsByType("com.my.mail").length);
        // `Launch.follow` gives the screen the app ends on, which must still be the login
        // activity.
        assertEquals(MailLoginActivity.class, Launch.follow(app, landed).getClass());
    }

    /**
     * Polls for up to 60 seconds. Each round returns the first "com.my.mail" account if one
     * exists; otherwise it runs the callbacks posted to the main looper and sleeps 20 ms. Returns
     * null on timeout.
     */
    private Account awaitAccount() throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            Account[] accounts = AccountManager.get(app).getAccountsByType("com.my.mail");
            if (accounts.length > 0) {
                return accounts[0];
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return null;
    }
}
