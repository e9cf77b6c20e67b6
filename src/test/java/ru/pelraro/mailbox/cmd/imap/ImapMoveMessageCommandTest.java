/*
 * Checks the IMAP move command against a stub IMAP server. setUp starts the server, adds one user,
 * delivers one message to its INBOX and opens a JavaMail IMAPStore logged in as that user on the
 * loopback address. tearDown closes the store before it stops the server. Each test reads that
 * message's UID, runs the command over the same store with the UID and the source and target
 * folder names, and then counts the messages in each folder.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.stub.server.ImapSmtpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Moving messages between the folders of an IMAP account (GreenMail): the message leaves its
 * folder and arrives in the target; a move to the folder it is in changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ImapMoveMessageCommandTest {

    private static final String LOGIN = "user@example.test";

    private ImapSmtpServer server;
    private IMAPStore store;

    @Before
    public void setUp() throws Exception {
        server = ImapSmtpServer.start();
        server.addUser(LOGIN, "secret");
        // The only message in the INBOX; inboxUid reads it as message number 1, so both tests move
        // this message.
        server.deliver(LOGIN, "friend@example.test", "Hello", "hi");
        Properties props = new Properties();
        props.put("mail.imap.host", "127.0.0.1");
        props.put("mail.imap.port", String.valueOf(server.imapPort()));
        store = (IMAPStore) Session.getInstance(props).getStore("imap");
        // Host and port are given here explicitly, as well as in the properties above.
        store.connect("127.0.0.1", server.imapPort(), LOGIN, "secret");
    }

    @After
    public void tearDown() throws Exception {
        store.close();
        server.stop();
    }

    /**
     * Opens the INBOX read-only just to read a UID. The finally block closes it without expunging,
     * even when getMessage fails on an empty folder, so the command can later open the folder
     * itself.
     */
    private long inboxUid() throws Exception {
        IMAPFolder inbox = (IMAPFolder) store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        try {
            return inbox.getUID(inbox.getMessage(1));
        } finally {
            inbox.close(false);
        }
    }

    private int count(String folder) throws Exception {
        // getMessageCount also works on a closed folder, so the count needs no open or close.
        return store.getFolder(folder).getMessageCount();
    }

    @Test
    public void movedMessageLeavesTheInboxForTheTarget() throws Exception {
        ImapMoveMessageCommand command = new ImapMoveMessageCommand(
                new ImapMoveMessageCommand.MoveParams(new long[]{inboxUid()}, "INBOX", "Trash"), store);

        // The command runs synchronously with a null argument; its status comes back untyped and
        // is checked with instanceof.
        Object status = command.onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        assertEquals(0, count("INBOX"));
        // INBOX 0 and Trash 1: the message was moved, not copied.
        assertEquals(1, count("Trash"));
    }

    @Test
    public void moveToTheSameFolderLeavesTheMessage() throws Exception {
        Object status = new ImapMoveMessageCommand(
                new ImapMoveMessageCommand.MoveParams(new long[]{inboxUid()}, "INBOX", "INBOX"), store).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        // A move onto its own folder neither deletes the message nor duplicates it, so the count
        // stays 1.
        assertEquals(1, count("INBOX"));
    }
}
