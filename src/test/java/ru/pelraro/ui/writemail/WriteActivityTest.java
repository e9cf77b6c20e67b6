/*
 * Drives the compose screen end to end against an in-process mail server. Each test signs a user
 * in through SignedInApp, opens the compose screen from the mail list's toolbar entry, types into
 * it and then reads the result from the server's mailbox. Sending and saving a draft both reach
 * the server through SendMailService, which the tests create and start themselves from the intent
 * the app started, because Robolectric only records a started service. The server, the application
 * and the landed mail list are set in setUp for every test; tearDown stops the app's request
 * arbiter, waiting up to ten seconds, and only then the server.
 */
package ru.pelraro.ui.writemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;

/**
 * Composing a new mail: typed into the compose screen and sent, it reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class WriteActivityTest {

    /**
     * A fresh server per test, stopped in tearDown; its mailbox is where every test reads what the
     * app did.
     */
    private MailServer server;
    private Application app;
    /**
     * The mail list the first account lands on; compose screens are opened from its toolbar, so
     * each test gets the intent the app itself builds.
     */
    private Activity mailList;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        // Both accounts must exist on the server before any sign-in: the second is the recipient
        // in typedMailIsSent and the account signed in later in the copy-to-self test.
        server.addAccount("user@example.test", "secret");
        server.addAccount("friend@example.test", "secret2");
        // Throws AssertionError unless the app lands on its mail list with this login as the
        // current profile.
        mailList = SignedInApp.signIn(app, server, "user@example.test", "secret");
    }

    @After
    public void tearDown() {
        // Stopped before the server, so the server is still up while the arbiter winds down.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void typedMailIsSent() throws Exception {
        // newMail taps the list's New mail entry and returns the intent that tap started; setup
        // and visible lay the window out so Launch.drawn can judge the Send item.
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(mailList)).setup().visible().get();
        // Runs the main-looper tasks the screen posted while it was created.
        SignedInApp.idle();
        CompoundLetterView to = activity.findViewById(R.id.to);
        assertNotNull(to);
        to.getAutoCompleteView().setText("friend@example.test");
        ((EditText) activity.findViewById(R.id.subject)).setText("Lunch");
        ((EditText) activity.findViewById(R.id.mailbox_create_new_body)).setText("On Friday?");
        // the user taps the toolbar's Send item, drawn inside the window
        android.widget.TextView item = activity.findViewById(R.id.toolbar_action_send);
        // Tapping through performClick only counts if the item is on screen where a user could
        // reach it.
        assertTrue("the Send item is drawn inside the window", com.my.mail.Launch.drawn(item));
        item.performClick();
        // Polls in 50 ms steps for up to a minute, as the app queues the mail from its own
        // threads; null here means no send was started.
        Intent send = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(send);
        assertTrue("the compose screen closes once the mail is queued", activity.isFinishing());
        // The recorded start is delivered by hand: the service is created and given the intent
        // with start id 1.
        Robolectric.buildService(SendMailService.class, send).create().startCommand(0, 1);
        // Polls the sender's sent folder for up to 60 s, idling the main looper each round so
        // main-thread work of the send can run.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && server.mailbox().account("user@example.test").sent().isEmpty(); ) {
            Thread.sleep(50);
            SignedInApp.idle();
        }
        List<Mailbox.Message> sent = server.mailbox().account("user@example.test").sent();
        // Exactly one: a repeated send would fail here.
        assertEquals(1, sent.size());
        assertEquals("Lunch", sent.get(0).subject);
        // The recipients are matched as text, so a display name next to the address still passes.
        assertTrue(sent.get(0).to.toString(), sent.get(0).to.toString().contains("friend@example.test"));
        // The body may land in either the text or the html part, so both are searched together.
        assertTrue(sent.get(0).text + sent.get(0).html, (sent.get(0).text + sent.get(0).html).contains("On Friday?"));
        // The message in the second account's inbox shows the server delivered it, not just stored
        // it as sent.
        List<Mailbox.Message> inbox = server.mailbox().account("friend@example.test").inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        assertEquals(1, inbox.size());
        assertEquals("Lunch", inbox.get(0).subject);
    }

    @Test
    public void aTypedPrefixSuggestsTheContactWhichBecomesTheRecipient() throws Exception {
        // The contact lives on the server first; only the sync below brings it to the device.
        server.mailbox().account("user@example.test").addContact("ann@other.test", "Ann Smith");
        // The adapter is forgotten so that the sync below runs with a new one.
        ru.pelraro.sync.SyncServiceTest.forgetAdapter();
        ru.pelraro.sync.SyncServiceTest.sync(app, new android.accounts.Account("user@example.test",
                ru.pelraro.auth.Authenticator.ACCOUNT_TYPE));
        // Granted before the compose screen is built, so the screen starts with the permission in
        // place.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(mailList)).setup().visible().get();
        SignedInApp.idle();
        CompoundLetterView to = activity.findViewById(R.id.to);
        android.widget.AutoCompleteTextView field = to.getAutoCompleteView();
        field.requestFocus();
        field.setText("ann");
        // Waits up to 30 s for the field's adapter to exist and hold at least one row; the adapter
        // can still be null right after the text is set.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                && (field.getAdapter() == null || field.getAdapter().getCount() == 0); ) {
            Thread.sleep(50);
            SignedInApp.idle();
        }
        assertTrue("the contact is suggested", field.getAdapter().getCount() > 0);
        // the user taps the suggestion in the drop-down
        field.getOnItemClickListener().onItemClick(null, null, 0, field.getAdapter().getItemId(0));
        SignedInApp.idle();
        // The message shows the recipients text when the check fails.
        assertTrue(to.getRecipientsText(), to.getRecipientsText().contains("ann@other.test"));
    }

    /** With a copy to oneself on, the copy goes to the account picked in the toolbar, not to the one picked before. */
    @Test
    public void theCopyToSelfFollowsTheAccountPickedInTheToolbar() throws Exception {
        // Written before the second sign-in and before the compose screen reads it.
        ru.pelraro.fragments.settings.BaseSettingsActivity.getSettings(app).edit().putBoolean("prefs_key_copy_to_self", true).commit();
        // Signing the friend in makes that account the current one, so the compose screen opens
        // with it.
        Activity friendsList = SignedInApp.signIn(app, server, "friend@example.test", "secret2");
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(friendsList)).setup().visible().get();
        SignedInApp.idle();
        CompoundLetterView bcc = activity.findViewById(R.id.blind_copy);
        // With the setting on, the blind copy starts out as the current account's own address.
        assertEquals("friend@example.test", bcc.getRecipientsText());
        // the user picks the other account in the toolbar's spinner
        android.widget.Spinner accounts = activity.findViewById(R.id.spinner);
        // Finds the spinner position whose profile has the user's login; the order of profiles is
        // not assumed.
        int user = 0;
        while (!"user@example.test".equals(((ru.pelraro.mailbox.content.MailboxProfile) accounts.getItemAtPosition(user)).getLogin())) {
            user++;
        }
        // Calls the listener as a pick in the spinner would, with the position also as the id; the
        // blind copy must switch to the picked account.
        accounts.getOnItemSelectedListener().onItemSelected(accounts, null, user, user);
        assertEquals("user@example.test", bcc.getRecipientsText());
    }

    @Test
    public void mailWithNoRecipientIsRefused() throws Exception {
        // No visible(): this test sends through the menu, not by tapping a drawn view.
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(mailList)).setup().get();
        SignedInApp.idle();
        ((EditText) activity.findViewById(R.id.subject)).setText("Lunch");
        // Dispatches the Send menu item while the To field is empty.
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        SignedInApp.idle();

        // shownTexts keeps only text views that are shown and drawn, so the refusal must be on
        // screen, not just in the layout.
        String shown = SignedInApp.shownTexts(activity);
        assertTrue(shown, shown.contains(activity.getString(R.string.newmail_no_recipients)));
        assertFalse(activity.isFinishing());
        // One 50 ms step is enough here: no send service may have been started at all.
        assertNull(SignedInApp.awaitStartedService(app, SendMailService.class, 1));
        assertTrue(server.mailbox().account("user@example.test").sent().isEmpty());
    }

    @Test
    public void leftMailIsSavedAsDraft() throws Exception {
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(mailList)).setup().get();
        SignedInApp.idle();
        ((CompoundLetterView) activity.findViewById(R.id.to)).getAutoCompleteView().setText("friend@example.test");
        ((EditText) activity.findViewById(R.id.subject)).setText("Plans");
        ((EditText) activity.findViewById(R.id.mailbox_create_new_body)).setText("To be continued");
        // Back with typed content asks before leaving instead of closing at once.
        activity.onBackPressed();
        SignedInApp.idle();
        // The question is a dialog fragment found by the tag "save_draft".
        android.support.v4.app.DialogFragment ask = (android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("save_draft");
        assertNotNull("asks whether to save the draft", ask);
        ((android.support.v7.app.AlertDialog) ask.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.idle();

        // Saving a draft also goes through SendMailService, delivered by hand as in
        // typedMailIsSent.
        Intent save = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(save);
        Robolectric.buildService(SendMailService.class, save).create().startCommand(0, 1);
        List<Mailbox.Message> drafts = server.mailbox().account("user@example.test").inFolder(Mailbox.DRAFTS);
        // Polls up to 60 s, reading the Drafts folder again each round; the list read before the
        // loop is not assumed to change.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && drafts.isEmpty(); ) {
            Thread.sleep(50);
            SignedInApp.idle();
            drafts = server.mailbox().account("user@example.test").inFolder(Mailbox.DRAFTS);
        }
        assertEquals(1, drafts.size());
        assertEquals("Plans", drafts.get(0).subject);
        // and the mail list's Drafts folder shows it
        com.my.mail.SignedInApp.openFolder(mailList, "Drafts");
        String shown = com.my.mail.SignedInApp.awaitShown(mailList, "Plans");
        assertTrue(shown, shown.contains("Plans"));
        // Only a draft: nothing was sent, and nothing reached the recipient's inbox.
        assertTrue(server.mailbox().account("user@example.test").sent().isEmpty());
        assertTrue(server.mailbox().account("friend@example.test").inFolder(MailBoxFolder.FOLDER_ID_INBOX).isEmpty());
    }
}
