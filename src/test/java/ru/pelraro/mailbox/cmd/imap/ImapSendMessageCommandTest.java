/*
 * Tests the SMTP send command against the stub server under the "copy to self" preference. setUp
 * starts the server with two users, the sender and a recipient. send() writes the preference,
 * builds a plain text message from the sender to the recipient on a session aimed at the stub's
 * SMTP port, and runs the command with the sender's credentials. Each test then counts the
 * messages the server received: two with the copy, one without.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.stub.server.ImapSmtpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sending over SMTP as the user's settings ask: with "copy to self" on, the sender gets the
 * message too.
 */
@RunWith(RobolectricTestRunner.class)
public class ImapSendMessageCommandTest {

    private ImapSmtpServer server;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = ImapSmtpServer.start();
        server.addUser("me@other.test", "secret");
        server.addUser("friend@other.test", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private CommandStatus<?> send(boolean copyToSelf) throws Exception {
        // commit() writes the preference synchronously, so the command that runs next reads the
        // new value.
        BaseSettingsActivity.getSettings(context).edit().putBoolean("prefs_key_copy_to_self", copyToSelf).commit();
        Properties props = new Properties();
        props.put("mail.smtp.host", "127.0.0.1");
        props.put("mail.smtp.port", String.valueOf(server.smtpPort()));
        // SMTP authentication is on; the stub accepts it because the credentials below match a
        // user added in setUp.
        props.put("mail.smtp.auth", "true");
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress("me@other.test"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("friend@other.test"));
        message.setSubject("Hello");
        message.setText("hi");
        // Login and password are those of the sender added in setUp.
        ImapCredentials credentials = ImapCredentials.builder().login("me@other.test").password("secret").build();
        // The command runs at once with a null argument and returns its status.
        return new ImapSendMessageCommand(context, message, credentials).onExecute(null);
    }

    @Test
    public void copyToSelfAlsoDeliversToTheSender() throws Exception {
        CommandStatus<?> status = send(true);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        // Two messages: one to the recipient and the copy to the sender.
        assertEquals(2, server.received().length);
    }

    @Test
    public void withoutCopyToSelfOnlyTheRecipientGetsIt() throws Exception {
        // Only the delivery count is checked here, not the status.
        send(false);

        // Only the recipient's message reaches the server.
        assertEquals(1, server.received().length);
    }
}
