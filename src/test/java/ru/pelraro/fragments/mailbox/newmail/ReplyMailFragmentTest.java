/*
 * Drives the app's reply flow end to end against a stub mail server started fresh for each test.
 * setUp creates two accounts, puts one message from FRIEND in LOGIN's inbox and signs LOGIN in,
 * keeping the resulting mail list activity in mailList. Each test goes through pressOnReadScreen,
 * which opens that message and presses a reply button, and then builds ReplyMailActivity from the
 * intent the read screen started. Sending is driven by hand: the send menu item queues
 * SendMailService, the test builds and starts that service itself, then polls the server's
 * mailboxes until the mail arrives. tearDown stops the app's request arbiter and then the server.
 */
package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.my.mail.Launch;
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
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.writemail.ReplyMailActivity;
import ru.pelraro.ui.writemail.SignedInApp;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * Answering a message: the read screen's reply opens the compose screen addressed to the sender,
 * with the subject marked as a reply; sent, the answer reaches the sender with the original quoted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ReplyMailFragmentTest {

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
        // The one message every test replies to: from FRIEND, in LOGIN's inbox, with a subject and
        // body that the tests later match by text.
        server.addMessage(LOGIN, MailBoxFolder.FOLDER_ID_INBOX, FRIEND, "Lunch on Friday", "See you there");
        mailList = SignedInApp.signIn(app, server, LOGIN, "secret");
    }

    @After
    public void tearDown() {
        // Waits up to 10 seconds for the app's request arbiter to stop, and only then shuts the
        // server down.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void replyGoesToTheSenderWithReSubject() throws Exception {
        // Only the intent is returned here. Resolving it through the package manager checks which
        // activity the manifest maps it to, rather than relying on the class the test builds next.
        Intent started = pressOnReadScreen("Lunch on Friday", R.string.tag_reply_to_sender);
        assertEquals(ReplyMailActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        WriteActivity reply = Robolectric.buildActivity(ReplyMailActivity.class, started).setup().get();

        EditText subject = reply.findViewById(R.id.subject);
        // The subject may still be empty when setup returns, so it is polled every 50 ms for up to
        // a minute. The exact value is checked once afterwards, so a wrong subject fails showing
        // its real text.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !subject.getText().toString().contains("Lunch"); ) {
            Thread.sleep(50);
            SignedInApp.idle();
        }
        assertEquals("Re: Lunch on Friday", subject.getText().toString());
        CompoundLetterView to = reply.findViewById(R.id.to);
        assertTrue(to.getRecipientsText(), to.getRecipientsText().contains(FRIEND));
        // The address must also be rendered as a chip that is drawn, not only held in the field's
        // text. On failure, the message describes the whole screen.
        View chip = Launch.find(to, FRIEND);
        assertTrue(Launch.describe(reply), chip != null && Launch.drawn(chip));

        ((EditText) reply.findViewById(R.id.mailbox_create_new_body)).setText("Yes, at noon");
        // Robolectric records a service start without running it. The test therefore fetches the
        // queued intent and creates and starts the service itself, with start id 1.
        shadowOf(reply).clickMenuItem(R.id.toolbar_action_send);
        Intent send = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(send);
        Robolectric.buildService(SendMailService.class, send).create().startCommand(0, 1);

        // FRIEND's inbox starts empty, so the loop waits for the first arrival, and the size check
        // then proves exactly one mail came.
        List<Mailbox.Message> inbox = server.mailbox().account(FRIEND).inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && inbox.isEmpty(); ) {
            Thread.sleep(50);
            SignedInApp.idle();
            inbox = server.mailbox().account(FRIEND).inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        }
        assertEquals(1, inbox.size());
        assertEquals("Re: Lunch on Friday", inbox.get(0).subject);
        // The text and HTML parts are joined so the checks pass whichever part carries the
        // content.
        String body = inbox.get(0).text + inbox.get(0).html;
        assertTrue(body, body.contains("Yes, at noon"));
        assertTrue("the reply quotes the original: " + body, body.contains("See you there"));
    }

    @Test
    public void replyAllGoesToTheSenderAndTheOthersOnIt() throws Exception {
        server.addAccount("boss@example.test", "secret3");
        // Adds boss to the Cc of the stored original, the only message in LOGIN's inbox, before
        // the read screen opens it. This gives reply-all a third party to address.
        server.mailbox().account(LOGIN).inFolder(MailBoxFolder.FOLDER_ID_INBOX).get(0).cc.add("boss@example.test");
        Intent started = pressOnReadScreen("Lunch on Friday", R.string.tag_reply_to_all);
        WriteActivity reply = Robolectric.buildActivity(ReplyMailActivity.class, started).setup().get();
        CompoundLetterView to = reply.findViewById(R.id.to);
        // Waits for the To field to be filled in. No body is typed; the reply goes out as
        // prefilled.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !to.getRecipientsText().contains(FRIEND); ) {
            Thread.sleep(50);
            SignedInApp.idle();
        }
        shadowOf(reply).clickMenuItem(R.id.toolbar_action_send);
        Robolectric.buildService(SendMailService.class, SignedInApp.awaitStartedService(app, SendMailService.class)).create().startCommand(0, 1);

        // Polls boss's inbox, which starts empty, for up to a minute.
        List<Mailbox.Message> inbox = server.mailbox().account("boss@example.test").inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && inbox.isEmpty(); ) {
            Thread.sleep(50);
            SignedInApp.idle();
            inbox = server.mailbox().account("boss@example.test").inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        }
        assertEquals(1, inbox.size());
        assertEquals("Re: Lunch on Friday", inbox.get(0).subject);
        // FRIEND, the original sender, also gets exactly one copy. LOGIN's inbox still holds only
        // the original, so the reply left the account's own address out.
        assertEquals(1, server.mailbox().account(FRIEND).inFolder(MailBoxFolder.FOLDER_ID_INBOX).size());
        assertEquals("none to the account itself", 1, server.mailbox().account(LOGIN).inFolder(MailBoxFolder.FOLDER_ID_INBOX).size());
    }

    @Test
    public void theQuoteShowsOnTapUnderTheFields() throws Exception {
        WriteActivity reply = Robolectric.buildActivity(ReplyMailActivity.class,
                pressOnReadScreen("Lunch on Friday", R.string.tag_reply_to_sender)).setup().get();
        // Views are searched from the decor view, so text anywhere in the window counts. The
        // subject being shown is taken as the sign that the screen has loaded before the
        // show-quote button is looked for.
        View decor = reply.getWindow().getDecorView();
        String show = app.getString(R.string.newmail_show_quote_button);
        assertTrue(Launch.describe(reply), Launch.await(() -> Launch.find(decor, "Re: Lunch on Friday") != null));
        View button = Launch.find(decor, show);
        assertTrue(Launch.describe(reply), button != null && Launch.drawn(button));
        assertTrue(Launch.tap(decor, show));
        // the host's web view takes no frame: its place in the container, under the fields
        View quote = Launch.awaitContaining(reply, "See you there");
        // The quote's top must fall within its parent's height, that is, it must be placed inside
        // the container rather than beyond it.
        assertTrue(Launch.describe(reply), quote != null && quote.getY() < ((View) quote.getParent()).getHeight());
    }

    /**
     * Taps the message in the mail list, waits for the read screen to show it and presses the
     * button with the tag there; the compose screen it starts.
     */
    private Intent pressOnReadScreen(String subject, int tag) throws Exception {
        // Waits for the mail list to show the subject. The match may be the text view rather than
        // the clickable row.
        View row = Launch.awaitContaining(mailList, subject);
        assertNotNull(Launch.describe(mailList), row);
        // Climbs to the nearest ancestor that has a click listener. The loop also stops at the
        // root, whose parent is not a View.
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Launch.follow yields the activity started from the mail list, the read screen. Its body
        // text confirms the message is shown before the button is looked for.
        Activity read = Launch.follow(app, mailList);
        assertNotNull(Launch.describe(read), Launch.awaitContaining(read, "See you there"));
        // Buttons are found by a tag taken from a string resource, so the same helper serves both
        // reply and reply-all.
        View button = read.getWindow().getDecorView().findViewWithTag(app.getString(tag));
        assertNotNull(Launch.describe(read), button);
        button.performClick();
        SignedInApp.idle();
        // Takes the read screen's next started-activity intent, after idling so the click has been
        // processed.
        Intent started = shadowOf(read).getNextStartedActivity();
        assertNotNull("the read screen starts the compose screen", started);
        return started;
    }
}
