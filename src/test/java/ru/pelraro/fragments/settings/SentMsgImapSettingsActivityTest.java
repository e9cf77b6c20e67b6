/*
 * Signs an account of a stub IMAP provider in through the app's start screen, then opens the
 * save-sent-messages entry and flips its box. The stub IMAP server is registered with the main
 * stub server under the domain imap.test before any sign-in, so the login resolves to it. The test
 * checks the preference box and the static reader isSaveSentEnabled together, before and after the
 * tap.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;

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

import ru.pelraro.stub.server.ImapSmtpServer;
import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * "Save sent messages on the server" for a mailbox of another provider (an IMAP account signed in
 * from the app's start), from settings: the account's box is on until the user taps it; off, the
 * IMAP sending reads that sent letters are not to be saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SentMsgImapSettingsActivityTest {

    private static final String LOGIN = "user@imap.test";

    private MailServer server;
    private ImapSmtpServer imap;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        imap = ImapSmtpServer.start();
        imap.registerWith(server, "imap.test");
        imap.addUser(LOGIN, "secret");
        app = RuntimeEnvironment.getApplication();
        // Setup leaves the app pointed at the stub server with its configuration loaded but signed
        // out; signing in is part of the test itself.
        server.pointApp(app);
        SignedInApp.loadConfiguration(app);
    }

    @After
    public void tearDown() {
        // Shut down in reverse order of start: the app's requests first, then both stub servers.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        imap.stop();
        server.stop();
    }

    @Test
    public void savingSentLettersTurnedOffIsWhatTheImapSendingReads() throws Exception {
        Launch.signIn(Launch.start(app), LOGIN, "secret");
        // Sign-in counts as done only when the system account exists and the app's data manager
        // also knows the login.
        assertTrue(SignedInApp.waitFor(() -> {
            Account[] accounts = AccountManager.get(app).getAccountsByType("com.my.mail");
            return accounts.length > 0 && ru.pelraro.mailbox.content.impl.CommonDataManager.from(app).getAccount(LOGIN) != null;
        }));

        Activity next = FromDrawer.entry(app, "save_sent_messages_imap");
        assertTrue(String.valueOf(next), next instanceof SentMsgImapSettingsActivity);
        SentMsgImapSettingsActivity screen = (SentMsgImapSettingsActivity) next;
        // The preference key is built from the login, so each IMAP account has its own box.
        String key = SentMsgImapSettingsActivity.buildKeyForLogin(LOGIN);
        CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
        assertTrue(box.isChecked());
        assertTrue(SentMsgImapSettingsActivity.isSaveSentEnabled(app, LOGIN));

        SignedInApp.tapPreference(screen, key);

        assertFalse(box.isChecked());
        assertFalse(SentMsgImapSettingsActivity.isSaveSentEnabled(app, LOGIN));
    }
}
