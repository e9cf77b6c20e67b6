package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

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

import ru.pelraro.fragments.mailbox.ThreadHeaderInfo;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.writemail.ForwardMailActivity;
import ru.pelraro.ui.writemail.ReplyMailActivity;
import ru.pelraro.ui.writemail.SignedInApp;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * Answering and forwarding a message: the read screen's reply opens the compose screen addressed
 * to the sender, with the subject marked as a reply; sent, the answer reaches the sender with the
 * original quoted. Forwarded, the original goes to the address typed, under its header lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ReplyForwardTest {

    private static final String LOGIN = "user@example.test";
    private static final String FRIEND = "friend@example.test";

    private MailServer server;
    private Application app;
    private Activity mailList;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        server.addAccount(LOGIN, "secret");
        server.addAccount(FRIEND, "secret2");
        server.addMessage(LOGIN, MailBoxFolder.FOLDER_ID_INBOX, FRIEND, "Lunch on Friday", "See you there");
        mailList = SignedInApp.signIn(app, LOGIN, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void replyGoesToTheSenderWithReSubject() throws Exception {
        MailThreadRepresentation original = awaitStored("Lunch on Friday");
        // as the read screen's reply button starts it (MailViewFragment.reply) for the message the
        // list shows

        mailList.startActivity(new Intent(app.getString(R.string.action_reply))
                .putExtra("reply_all", false)
                .putExtra("extra_new_mail_params", new NewMailParameters.Builder()
                        .setHeaderInfo(new ThreadHeaderInfo(original)).build()));
        Intent started = shadowOf(mailList).getNextStartedActivity();
        assertEquals(ReplyMailActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        WriteActivity reply = Robolectric.buildActivity(ReplyMailActivity.class, started).setup().get();

        EditText subject = reply.findViewById(R.id.subject);
        for (int i = 0; i < 100 && !subject.getText().toString().contains("Lunch"); i++) {
            Thread.sleep(50);
            SignedInApp.idle();
        }
        assertEquals("Re: Lunch on Friday", subject.getText().toString());
        CompoundLetterView to = reply.findViewById(R.id.to);
        assertTrue(to.getRecipientsText(), to.getRecipientsText().contains(FRIEND));

        ((EditText) reply.findViewById(R.id.mailbox_create_new_body)).setText("Yes, at noon");
        shadowOf(reply).clickMenuItem(R.id.toolbar_action_send);
        Intent send = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(send);
        Robolectric.buildService(SendMailService.class, send).create().startCommand(0, 1);

        List<Mailbox.Message> inbox = server.mailbox().account(FRIEND).inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        for (int i = 0; i < 100 && inbox.isEmpty(); i++) {
            Thread.sleep(50);
            SignedInApp.idle();
            inbox = server.mailbox().account(FRIEND).inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        }
        assertEquals(1, inbox.size());
        assertEquals("Re: Lunch on Friday", inbox.get(0).subject);
        String body = inbox.get(0).text + inbox.get(0).html;
        assertTrue(body, body.contains("Yes, at noon"));
        assertTrue("the reply quotes the original: " + body, body.contains("See you there"));
    }

    @Test
    public void forwardCarriesTheOriginalToTheTypedAddress() throws Exception {
        server.addAccount("boss@example.test", "secret3");
        MailThreadRepresentation original = awaitStored("Lunch on Friday");
        // as the read screen's forward button starts it (MailViewFragment.forward)
        mailList.startActivity(new Intent(app.getString(R.string.action_forward))
                .putExtra("extra_new_mail_params", new NewMailParameters.Builder()
                        .setHeaderInfo(new ThreadHeaderInfo(original)).build()));
        Intent started = shadowOf(mailList).getNextStartedActivity();
        assertEquals(ForwardMailActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        WriteActivity forward = Robolectric.buildActivity(ForwardMailActivity.class, started).setup().get();

        EditText subject = forward.findViewById(R.id.subject);
        for (int i = 0; i < 100 && !subject.getText().toString().contains("Lunch"); i++) {
            Thread.sleep(50);
            SignedInApp.idle();
        }
        assertEquals("Fwd: Lunch on Friday", subject.getText().toString());
        ((CompoundLetterView) forward.findViewById(R.id.to)).getAutoCompleteView().setText("boss@example.test");
        shadowOf(forward).clickMenuItem(R.id.toolbar_action_send);
        Intent send = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(send);
        Robolectric.buildService(SendMailService.class, send).create().startCommand(0, 1);

        List<Mailbox.Message> inbox = server.mailbox().account("boss@example.test").inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        for (int i = 0; i < 100 && inbox.isEmpty(); i++) {
            Thread.sleep(50);
            SignedInApp.idle();
            inbox = server.mailbox().account("boss@example.test").inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        }
        assertEquals(1, inbox.size());
        assertEquals("Fwd: Lunch on Friday", inbox.get(0).subject);
        String body = inbox.get(0).text + inbox.get(0).html;
        assertTrue(body, body.contains("See you there") && body.contains(FRIEND));
    }

    /** The thread of the mail list that shows the subject, as the list stored it. */
    private MailThreadRepresentation awaitStored(String subject) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (MailThreadRepresentation m : MailContentProvider.<MailThreadRepresentation, Integer>getDao(app, MailThreadRepresentation.class).queryForAll()) {
                if (subject.equals(m.getSubject())) {
                    return m;
                }
            }
            Thread.sleep(50);
            SignedInApp.idle();
        }
        throw new AssertionError("the mail list did not store " + subject);
    }
}
