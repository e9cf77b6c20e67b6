/*
 * Signs a user in against the stub server, opens the feedback screen from the drawer, and then
 * sends either a body the test has changed or the untouched one. openFeedback climbs from a drawer
 * row up to its ListView and scrolls that list to its last item so the feedback entry is laid out.
 * It then builds FeedbackActivity from the intent the tap started. A successful send is checked in
 * the sender's sent folder on the server, and a refused one by the absence of a recorded
 * SendMailService start.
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
import org.robolectric.annotation.Config;

import java.util.List;

import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.writemail.FeedbackActivity;
import ru.pelraro.ui.writemail.SignedInApp;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * Feedback: the drawer's feedback entry opens the feedback screen; what the user writes goes to
 * the support address through the same send path, with the device and account details the screen
 * adds; an untouched body is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class FeedbackFragmentTest {

    private static final String LOGIN = "user@example.test";

    private MailServer server;
    private Application app;
    private Activity mailList;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        server.addAccount(LOGIN, "secret");
        // The mail list returned here is where openFeedback finds the drawer.
        mailList = SignedInApp.signIn(app, server, LOGIN, "secret");
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void feedbackGoesToTheSupportAddress() throws Exception {
        WriteActivity feedback = openFeedback();
        EditText body = feedback.findViewById(R.id.mailbox_create_new_body);
        // The new text goes in front of what the body already holds, so anything the screen
        // prefilled stays in the message; the refusal test sends that prefilled body unchanged.
        body.setText("The app is great\n" + body.getText());
        shadowOf(feedback).clickMenuItem(R.id.toolbar_action_send);
        Intent send = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(send);
        // The service is created and its command delivered by hand, because Robolectric only
        // records the start.
        Robolectric.buildService(SendMailService.class, send).create().startCommand(0, 1);

        // The sent folder is read again on every pass, for up to 60 seconds, with the main looper
        // idled between reads.
        List<Mailbox.Message> sent = server.mailbox().account(LOGIN).sent();
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && sent.isEmpty(); ) {
            Thread.sleep(50);
            SignedInApp.idle();
            sent = server.mailbox().account(LOGIN).sent();
        }
        assertEquals(1, sent.size());
        // The recipients print as a one-element collection in brackets, so this checks that the
        // feedback_email string is the one and only recipient.
        assertEquals("[" + app.getString(R.string.feedback_email) + "]", sent.get(0).to.toString());
        // Text and html are joined so the check holds whichever part carries the body; the login
        // in it shows the account details were added.
        String text = sent.get(0).text + sent.get(0).html;
        assertTrue(text, text.contains("The app is great") && text.contains(LOGIN));
    }

    @Test
    public void untouchedFeedbackIsRefused() throws Exception {
        WriteActivity feedback = openFeedback();
        shadowOf(feedback).clickMenuItem(R.id.toolbar_action_send);
        SignedInApp.idle();

        // A null result means no SendMailService start was recorded within the wait bound of 1
        // passed here.
        assertEquals(null, SignedInApp.awaitStartedService(app, SendMailService.class, 1));
        assertTrue(server.mailbox().account(LOGIN).sent().isEmpty());
    }

    /** As the drawer's feedback entry opens it (FoldersPresenter). */
    private WriteActivity openFeedback() throws InterruptedException {
        // the folder drawer's feedback entry
        com.my.mail.SignedInApp.openDrawer(mailList);
        // The Spam row serves only as a row known to sit in the drawer's list, so the list itself
        // can be found from it.
        com.my.mail.SignedInApp.awaitShown(mailList, "Spam");
        android.view.View row = com.my.mail.SignedInApp.find(mailList, "Spam");
        // Climbs from the row's view through its parents until it reaches the ListView that holds
        // the drawer rows.
        while (!(row instanceof android.widget.ListView)) {
            row = (android.view.View) row.getParent();
        }
        // scrolled down to the entries under the folders
        ((android.widget.ListView) row).setSelection(((android.widget.ListView) row).getCount() - 1);
        // Waits for the feedback entry to be shown after the scroll before tapping it.
        com.my.mail.SignedInApp.awaitShown(mailList, app.getString(R.string.contactlistmenu_feedback));
        com.my.mail.SignedInApp.tap(mailList, app.getString(R.string.contactlistmenu_feedback));
        Intent started = shadowOf(mailList).getNextStartedActivity();
        // The started intent is resolved against the manifest to check that the entry opens
        // FeedbackActivity.
        assertEquals(FeedbackActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        WriteActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        // Idles the main looper so the work the setup posted has run before the caller edits or
        // sends.
        SignedInApp.idle();
        return feedback;
    }
}
