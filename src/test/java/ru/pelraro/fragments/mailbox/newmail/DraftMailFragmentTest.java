/*
 * Signs a user in against a local MailServer stub, puts a message in the stub's drafts folder and
 * opens it from the mail list. Each test taps the draft in Drafts, takes the intent the list
 * started and builds DraftMailActivity from it with Robolectric. The views are then polled while
 * the main looper is idled, because loading finishes on later looper turns. The send test starts
 * SendMailService by hand from the intent the send action queued, then polls the stub server's
 * folders for the result.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.writemail.DraftMailActivity;
import ru.pelraro.ui.writemail.SignedInApp;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * A saved draft reopened (as the mail list opens a message of the drafts folder, action_draft
 * with the message's header) shows what was saved; sent, it leaves the drafts and reaches the
 * recipient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class DraftMailFragmentTest {

    /**
     * LOGIN is the account signed in; FRIEND is a second account, so the server has an inbox where
     * the sent draft can land.
     */
    private static final String LOGIN = "user@example.test";
    private static final String FRIEND = "friend@example.test";

    private MailServer server;
    private Application app;
    private Activity mailList;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh stub server, and the app is pointed at it before any account is
        // added or signed in.
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        server.addAccount(LOGIN, "secret");
        server.addAccount(FRIEND, "secret2");
        // Signs LOGIN in and keeps the mail list activity that every test starts from.
        mailList = SignedInApp.signIn(app, server, LOGIN, "secret");
    }

    @After
    public void tearDown() {
        // the app's commands stop (as SignedInApp.stop does), so none reaches the next test's app
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void reopenedDraftIsSent() throws Exception {
        // The recipient is added to the message the server holds, so the draft header the app
        // loads carries FRIEND.
        Mailbox.Message saved = server.addMessage(LOGIN, Mailbox.DRAFTS, LOGIN, "Plans", "To be continued");
        saved.to.add(FRIEND);
        // the user opens Drafts in the folder drawer and taps the draft
        com.my.mail.SignedInApp.openFolder(mailList, "Drafts");
        com.my.mail.SignedInApp.awaitShown(mailList, "Plans");
        com.my.mail.SignedInApp.tap(mailList, "Plans");
        // Robolectric does not launch a started activity, so the intent is taken from the list's
        // shadow and resolved to see which activity the manifest maps it to.
        Intent open = shadowOf(mailList).getNextStartedActivity();
        assertNotNull("the draft opens in the compose screen", open);
        assertEquals(DraftMailActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so the draft
        // fragment begins loading the message.
        WriteActivity draft = Robolectric.buildActivity(DraftMailActivity.class, open).setup().get();

        EditText subject = draft.findViewById(R.id.subject);
        // The subject fills in later; the loop sleeps 50 ms and idles between checks until the
        // field is non-empty or 60 seconds pass, and the assertion below then reports whatever the
        // field held.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && subject.getText().length() == 0; ) {
            Thread.sleep(50);
            SignedInApp.idle();
        }
        assertEquals("Plans", subject.getText().toString());
        CompoundLetterView to = draft.findViewById(R.id.to);
        assertTrue(to.getRecipientsText(), to.getRecipientsText().contains(FRIEND));

        // Send only queues a service start that Robolectric records; the test then creates the
        // service and delivers the command itself, with flags 0 and start id 1.
        shadowOf(draft).clickMenuItem(R.id.toolbar_action_send);
        Intent send = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(send);
        Robolectric.buildService(SendMailService.class, send).create().startCommand(0, 1);
        // The friend's inbox is fetched again on every pass of the loop below, for up to 60
        // seconds, until the sent message shows up.
        List<Mailbox.Message> inbox = server.mailbox().account(FRIEND).inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && inbox.isEmpty(); ) {
            Thread.sleep(50);
            SignedInApp.idle();
            inbox = server.mailbox().account(FRIEND).inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        }
        assertEquals(1, inbox.size());
        assertEquals("Plans", inbox.get(0).subject);
        // Sending the reopened draft must also remove it from the sender's drafts on the server.
        assertTrue(server.mailbox().account(LOGIN).inFolder(Mailbox.DRAFTS).isEmpty());
    }

    /**
     * A reopened draft that holds only its signature, left untouched and turned (the screen
     * recreated), closes on back without asking to save it.
     */
    @Test
    public void anUntouchedDraftTurnedClosesWithoutAsking() throws Exception {
        // The body holds only a "--" signature block; addMessage returns the message, so the
        // recipient is added in the same statement.
        server.addMessage(LOGIN, Mailbox.DRAFTS, LOGIN, "Plans", "--\nBest, me").to.add(FRIEND);
        com.my.mail.SignedInApp.openFolder(mailList, "Drafts");
        com.my.mail.SignedInApp.awaitShown(mailList, "Plans");
        com.my.mail.SignedInApp.tap(mailList, "Plans");
        // The controller is kept, not just the activity, so the screen can be recreated later.
        ActivityController<DraftMailActivity> screen = Robolectric.buildActivity(DraftMailActivity.class, shadowOf(mailList).getNextStartedActivity()).setup();
        EditText body = screen.get().findViewById(R.id.mailbox_create_new_body);
        com.my.mail.SignedInApp.await(screen.get(), () -> body.getText().toString().contains("Best, me"));

        // recreate() destroys the activity and builds a new one from saved state, as a rotation
        // does, so the fragment is looked up again on the new instance.
        WriteActivity turned = screen.recreate().get();
        AbstractNewMailFragment draft = (AbstractNewMailFragment) turned.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Back is pressed only once the recreated fragment has its message content, so the check
        // covers the restored state and not a half-loaded one.
        com.my.mail.SignedInApp.await(turned, () -> draft.getMailMessageContent() != null);
        turned.onBackPressed();
        SignedInApp.idle();
        // isFinishing shows the screen closed straight away; the latest dialog goes into the
        // failure message to name any save prompt that appeared.
        assertTrue("no question to save the draft: " + ShadowDialog.getLatestDialog(), turned.isFinishing());
    }

    /** A draft saved as html only reopens with the text of its html in the body. */
    @Test
    public void aReopenedHtmlDraftKeepsItsBody() throws Exception {
        // The plain text is empty and the html is set afterwards, so any body text can come only
        // from the html.
        Mailbox.Message saved = server.addMessage(LOGIN, Mailbox.DRAFTS, LOGIN, "Shopping", "");
        saved.html = "<html><body><p>Buy <b>milk</b> and bread</p></body></html>";
        com.my.mail.SignedInApp.openFolder(mailList, "Drafts");
        com.my.mail.SignedInApp.awaitShown(mailList, "Shopping");
        com.my.mail.SignedInApp.tap(mailList, "Shopping");
        WriteActivity draft = Robolectric.buildActivity(DraftMailActivity.class, shadowOf(mailList).getNextStartedActivity()).setup().get();

        EditText body = draft.findViewById(R.id.mailbox_create_new_body);
        // Waits until the tags are stripped to plain text; trim() then ignores whitespace the
        // conversion may leave around it.
        com.my.mail.SignedInApp.await(draft, () -> body.getText().toString().contains("Buy milk and bread"));
        assertEquals("Buy milk and bread", body.getText().toString().trim());
    }
}
