/*
 * Checks that marking one message read through UpdateMailMessageFlag updates the message and its
 * counters. The setup registers the mail content provider and seeds one inbox folder, one thread
 * with its inbox representation, and two unread messages of that thread, with both counters set to
 * 2. The test runs the command on message "11" with the NOW context and blocks on the returned
 * future. It then checks the response status, the undo entries, the stored message's flags, and
 * that the representation and folder each dropped from 2 to 1.
 */
package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * A message read in the list carries the read for the sync, and its thread and folder each count
 * one unread message less.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateMailMessageFlagTest {

    private static final String ACCOUNT = "user@example.test";
    private static final long INBOX = 0L;

    /**
     * Both executor lookups return a new CommandGroupExecutor and ignore the requested type, so
     * each command in this test gets an executor of its own.
     */
    private static final CommandContext NOW = new CommandContext() {
        @Override
        public CommandExecutor getCommandGroupExecutor() {
            return new CommandGroupExecutor();
        }

        @Override
        public CommandExecutor getSingleCommandExecutor(String type) {
            return new CommandGroupExecutor();
        }
    };

    private Context context;
    private Dao<MailMessage, Integer> messages;

    @Before
    public void setUp() throws SQLException {
        context = RuntimeEnvironment.getApplication();
        // The provider must be registered under its authority before any DAO is fetched below,
        // because every DAO here comes through MailContentProvider.
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        messages = MailContentProvider.getMailsDao(context);
        MailBoxFolder inbox = new MailBoxFolder("Inbox", INBOX);
        inbox.setAccountName(ACCOUNT);
        // The folder starts at 2 unread to match the two unread messages created at the end of
        // setUp, so reading one should leave exactly 1.
        inbox.setUnreadMessagesCount(2);
        MailContentProvider.<MailBoxFolder, Integer>getDao(context, MailBoxFolder.class).create(inbox);
        MailThread thread = new MailThread();
        thread.setId("t1");
        thread.setAccountName(ACCOUNT);
        MailContentProvider.<MailThread, Integer>getDao(context, MailThread.class).create(thread);
        MailThreadRepresentation representation = new MailThreadRepresentation();
        // The representation ties thread "t1" to folder INBOX; the unread counter that the command
        // lowers is the one on this pair.
        representation.setMailThread(thread);
        representation.setFolderId(INBOX);
        representation.setMessagesCount(2);
        // The thread's counters start equal to the two messages created below, both of which are
        // unread.
        representation.setUnreadCount(2);
        MailContentProvider.<MailThreadRepresentation, Integer>getDao(context, MailThreadRepresentation.class).create(representation);
        // Two messages are created but only "11" is marked read, so the counters should fall by
        // one and not to zero.
        message("11");
        message("12");
    }

    @Test
    public void readMessageCountsOffItsThreadAndFolder() throws Exception {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response = new UpdateMailMessageFlag(context,
                new UpdateMailMessageFlag.Params(new BaseMailboxContext(new MailboxProfile(ACCOUNT)),
                        MarkOperation.UNREAD_UNSET, new String[]{"11"})).execute(NOW).get();

        assertTrue(DatabaseCommand.statusOK(response));
        // A non-empty undo holder means the command recorded how to reverse the change.
        assertTrue(response.getUndoHolder().getEntries().size() > 0);
        MailMessage read = messages.queryForEq(MailMessage._ID, "11").get(0);
        assertFalse(read.isUnread());
        // A non-zero local changes bitmask shows the read is kept as a local change for the sync
        // to carry.
        assertTrue(read.getLocalChangesBitmask() != 0);
        // queryForAll().get(0) depends on setUp creating exactly one representation row; its
        // unread count should go from 2 to 1.
        assertEquals(1, MailContentProvider.<MailThreadRepresentation, Integer>getDao(context, MailThreadRepresentation.class)
                .queryForAll().get(0).getUnreadCount());
        assertEquals(1, MailContentProvider.<MailBoxFolder, Integer>getDao(context, MailBoxFolder.class)
                .queryForAll().get(0).getUnreadMessagesCount());
    }

    /**
     * Every message made here is unread, in thread "t1", in INBOX and in the same account, so any
     * of them counts toward both counters.
     */
    private void message(String id) throws SQLException {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setAccountName(ACCOUNT);
        message.setMailThreadId("t1");
        message.setFolderId(INBOX);
        message.setUnread(true);
        messages.create(message);
    }
}
