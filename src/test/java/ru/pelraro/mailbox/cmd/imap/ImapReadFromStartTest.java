/*
 * UI tests over the stub IMAP server, built on the inherited signIn helper and the imap, app and
 * LOGIN members. Both tests sign in, wait for a subject in the inbox, tap it and follow the
 * activity that the tap started. The first waits for the message body and then polls the server
 * until the message is flagged SEEN. The second places a message with a separate Reply-To address
 * straight into the server's inbox, opens it, presses reply and waits for that address on the
 * compose screen.
 */
package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.my.mail.Launch;

import org.junit.Test;

import javax.mail.Flags;

/**
 * A message of an IMAP account tapped in the inbox opens with its body, loaded from the IMAP
 * server, which then holds it as seen.
 */
public class ImapReadFromStartTest extends ImapFromStart {

    @Test
    public void aTappedMessageOpensWithItsBodyAndIsSeenOnTheServer() throws Exception {
        Activity list = signIn();
        Launch.awaitContaining(list, "Lunch on Friday");

        assertTrue(Launch.describe(list), Launch.tap(list.getWindow().getDecorView(), "Lunch on Friday"));
        Activity read = Launch.follow(app, list);

        assertNotNull(Launch.describe(read), Launch.awaitContaining(read, "See you by the river"));
        // The SEEN flag is polled rather than checked once; only the first message of the INBOX is
        // read.
        assertTrue("the message is marked seen on the server",
                Launch.await(() -> imap.messages(LOGIN, "INBOX").get(0).isSet(Flags.Flag.SEEN)));
    }

    @Test
    public void aReplyGoesToTheReplyToAddressOfTheMessage() throws Exception {
        com.icegreen.greenmail.user.GreenMailUser user = imap.greenMail().getManagers().getUserManager().getUser(LOGIN);
        // A plain text message from a friend to the account's user, built for the stub's IMAP
        // server setup.
        javax.mail.internet.MimeMessage message = com.icegreen.greenmail.util.GreenMailUtil.createTextEmail(
                LOGIN, "friend@example.test", "Concert tickets", "Row 5", imap.greenMail().getImap().getServerSetup());
        // The Reply-To differs from the From address, so the final check can tell which address
        // the reply screen took.
        message.setReplyTo(new javax.mail.Address[]{new javax.mail.internet.InternetAddress("box-office@example.test")});
        // Appended straight into the user's inbox with empty flags (unread) and no SMTP delivery.
        // This happens before signIn so the first list load already holds it.
        imap.greenMail().getManagers().getImapHostManager().getInbox(user).appendMessage(message, new Flags(), new java.util.Date());
        Activity list = signIn();
        Launch.awaitContaining(list, "Concert tickets");

        assertTrue(Launch.describe(list), Launch.tap(list.getWindow().getDecorView(), "Concert tickets"));
        Activity read = Launch.follow(app, list);
        assertNotNull(Launch.describe(read), Launch.awaitContaining(read, "Row 5"));
        ((ru.pelraro.ui.ReadActivity) read).getFloatingMenu().getReplyButton().performClick();
        Activity reply = Launch.follow(app, read);

        // The reply screen must show the Reply-To address, not the sender.
        assertNotNull(Launch.describe(reply), Launch.awaitContaining(reply, "box-office@example.test"));
    }
}
