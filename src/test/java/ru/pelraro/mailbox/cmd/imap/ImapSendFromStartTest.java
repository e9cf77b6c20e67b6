/*
 * Tests the compose path of an IMAP account. The first test fills the To, subject and body fields
 * of a WriteActivity built from the list's new-mail intent and presses send. It then picks up the
 * SendMailService intent that the press started and runs the service itself, since Robolectric
 * does not run started services. It polls the stub's received SMTP mail and then the IMAP Sent
 * folder. The second test opens the address book from the To field's icon and checks that no
 * loading dialog stays on. sent() finds a received message by recipient.
 */
package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.my.mail.Launch;
import com.my.mail.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.writemail.SignedInApp;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * A mail written from an IMAP account goes out through the provider's SMTP server and is kept in
 * the Sent folder of its IMAP server.
 */
public class ImapSendFromStartTest extends ImapFromStart {

    @Test
    public void aWrittenMailIsSentOverSmtp() throws Exception {
        Activity list = signIn();
        // SignedInApp here is the writemail helper imported above, not the com.my.mail one used by
        // the other tests.
        WriteActivity write = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(list)).setup().get();
        ((CompoundLetterView) write.findViewById(R.id.to)).getAutoCompleteView().setText("friend@example.test");
        ((EditText) write.findViewById(R.id.subject)).setText("Tickets");
        ((EditText) write.findViewById(R.id.mailbox_create_new_body)).setText("Two for Saturday");
        // Pressing send only starts the sending service; nothing is delivered until that service
        // runs.
        shadowOf(write).clickMenuItem(R.id.toolbar_action_send);
        Intent send = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(send);
        // Runs the captured service intent with flags 0 and start id 1.
        Robolectric.buildService(SendMailService.class, send).create().startCommand(0, 1);

        // Polls the SMTP side until a message for the recipient arrives.
        assertTrue("delivered over SMTP", Launch.await(() -> sent("friend@example.test") != null));
        MimeMessage mail = sent("friend@example.test");
        assertEquals("Tickets", mail.getSubject());
        // The sender is the account's own login.
        assertEquals(LOGIN, ((InternetAddress) mail.getFrom()[0]).getAddress());
        // The copy in Sent is polled separately, because the check above covers only the SMTP
        // delivery.
        assertTrue("kept in Sent " + imap.subjects(LOGIN, "Sent"),
                Launch.await(() -> imap.subjects(LOGIN, "Sent").contains("Tickets")));
    }

    @Test
    public void theAddressBookOpenedFromTheToFieldShowsNoEndlessProgress() throws Exception {
        Activity list = signIn();
        WriteActivity write = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(list)).setup().get();
        write.findViewById(R.id.to).findViewById(R.id.users_icon).performClick();
        // Takes the intent that the icon click started, which must target the address book.
        Intent book = shadowOf(write).getNextStartedActivity();
        assertEquals(AddressBookActivity.class.getName(), book.getComponent().getClassName());
        // Builds the address book activity from that intent and takes it through setup.
        Robolectric.buildActivity(AddressBookActivity.class, book).setup();
        // Runs the pending main-thread work, so any dialog the screen would show is already up.
        shadowOf(Looper.getMainLooper()).idle();

        // an IMAP account has no address book on the server, so no load is waited for
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Fails only for a LoadingDialog that is still showing; any other dialog, or no dialog
            // at all, passes.
            assertTrue("a progress dialog stays on", !(dialog instanceof LoadingDialog) || !dialog.isShowing());
        }
    }

    /** The message the SMTP server received for the address, or null. */
    private MimeMessage sent(String to) {
        try {
            // Messages are scanned in the order the server received them, and the first one whose
            // recipients match wins.
            for (MimeMessage message : imap.received()) {
                for (Address address : message.getAllRecipients()) {
                    // A substring match accepts the address whether it prints bare or with a
                    // personal name.
                    if (address.toString().contains(to)) {
                        return message;
                    }
                }
            }
            // Null keeps the callers' polling going until the message turns up.
            return null;
        } catch (MessagingException e) {
            // Wrapped in an unchecked exception so the polling lambdas can call this method.
            throw new IllegalStateException(e);
        }
    }
}
