/*
 * The test signs into a stub server directly rather than through SignedInApp.serve, shares a note
 * and a file to the "Send to myself" target and follows the letter through SendMailService to the
 * server's sent folder. setUp has to wait until the mailbox context holds a profile, since the
 * sign-in finishes in the background and sharing needs a current account. tearDown stops the
 * request arbiter, waiting up to 10 seconds, before it stops the server.
 */
package ru.pelraro.ui.writemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;

/**
 * Send to myself: what another app shares to "Send to myself" is kept out of sight and sent
 * to the account's own address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class MailToMySelfActivityTest {

    private Application app;
    private MailServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        server.addAccount("user@example.test", "secret");
        SignedInApp.signIn(app, server, "user@example.test", "secret");
        com.my.mail.Launch.await(() -> CommonDataManager.from(app).getMailboxContext().getProfile() != null);
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void sharedNoteAndFileGoToTheAccountItself() throws Exception {
        // The shared file lives in external storage; ShareIntoAppTest shows that a file from the
        // app's own data directory is not attached.
        java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "memo.txt");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "remember".getBytes("UTF-8"));
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "memo")
                .putExtra(Intent.EXTRA_TEXT, "note to self")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(file));
        // The target is found by its label, the "Send to myself" string, among the app's
        // activities that accept the intent.
        Activity activity = ShareIntoAppTest.share(app, intent, app.getString(R.string.send_to_myself));
        assertTrue(activity instanceof MailToMySelfActivity);
        // The compose container stays hidden: this target sends what was shared without showing
        // the editor.
        assertFalse(activity.findViewById(R.id.write_message_container).isShown());

        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        // Tapping send only asks for SendMailService to start; Robolectric records that start
        // without running the service, so the test builds the service itself and delivers the
        // recorded intent with start id 1.
        Intent send = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(send);
        Robolectric.buildService(SendMailService.class, send).create().startCommand(0, 1);
        List<Mailbox.Message> sent = server.mailbox().account("user@example.test").sent();
        // The sent folder is polled every 50 ms for up to 60 seconds, idling the app between
        // reads, until the server has stored a letter; on timeout the size check below fails.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && sent.isEmpty(); ) {
            Thread.sleep(50);
            SignedInApp.idle();
            sent = server.mailbox().account("user@example.test").sent();
        }
        assertEquals(1, sent.size());
        // The recipient list's text must be exactly one address, the account's own.
        assertEquals("[user@example.test]", sent.get(0).to.toString());
        // The note may land in the plain or the HTML body, so both are joined before the check.
        assertTrue(sent.get(0).text + sent.get(0).html, (sent.get(0).text + sent.get(0).html).contains("note to self"));
        assertEquals("memo.txt", sent.get(0).attachments.get(0).name);
    }
}
