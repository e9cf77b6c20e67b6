package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.stub.server.ImapSmtpServer;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.SlideStackActivity;

/**
 * A mailbox of another provider from the app's start: the stand-in IMAP and SMTP server holds the
 * account with a message in its inbox, the configuration's provider info maps the account's domain
 * to that server, and the user signs in on the app's login screen. The test of each job extends
 * this, one job a class (each starts the app in a JVM of its own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public abstract class ImapFromStart {

    static final String LOGIN = "user@imap.test";
    static final String PASSWORD = "secret";

    MailServer server;
    ImapSmtpServer imap;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        imap = ImapSmtpServer.start();
        imap.registerWith(server, "imap.test");
        imap.addUser(LOGIN, PASSWORD);
        imap.deliver(LOGIN, "friend@example.test", "Lunch on Friday", "See you by the river");
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        SignedInApp.loadConfiguration(app);
    }

    @After
    public void tearDown() {
        // the signed-in mailbox's work stops, as at a sign-out, before the next test's app starts
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        imap.stop();
        server.stop();
    }

    /** Puts a message from a friend into the user's folder on the IMAP server (made if missing). */
    void append(String folder, String subject) throws Exception {
        append(folder, subject, new java.util.Date());
    }

    /** As {@link #append(String, String)}, the message sent and received at the date. */
    void append(String folder, String subject, java.util.Date date) throws Exception {
        com.icegreen.greenmail.imap.ImapHostManager host = imap.greenMail().getManagers().getImapHostManager();
        com.icegreen.greenmail.user.GreenMailUser user = imap.greenMail().getManagers().getUserManager().getUser(LOGIN);
        com.icegreen.greenmail.store.MailFolder box = host.getFolder(user, folder);
        javax.mail.internet.MimeMessage message = com.icegreen.greenmail.util.GreenMailUtil.createTextEmail(
                LOGIN, "friend@example.test", subject, "text of " + subject, imap.greenMail().getImap().getServerSetup());
        message.setSentDate(date);
        (box != null ? box : host.createMailbox(user, folder)).appendMessage(message, new javax.mail.Flags(), date);
    }

    /** Starts the app and signs in on its login screen, as a user does; the mail list. */
    Activity signIn() throws Exception {
        Activity login = Launch.awaitLanding(Launch.start(app), MailLoginActivity.class);
        Activity list = Launch.awaitLanding(Launch.signIn(login, LOGIN, PASSWORD), SlideStackActivity.class);
        assertEquals(Launch.describe(list), SlideStackActivity.class, list.getClass());
        return list;
    }
}
