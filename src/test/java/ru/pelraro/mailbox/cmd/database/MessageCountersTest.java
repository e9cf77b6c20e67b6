/*
 * Sets up an inbox and an archive folder and one thread placed in both. It records in
 * MessageChanges a move of one unread message from the inbox to the archive. It then runs a small
 * command that carries those changes over to the thread and folder counters. The command calls
 * updateThreads and then updateFolders, and returns the undo info they gathered. The test checks
 * the counters in both tables and expects two saved undo entries.
 */
package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.cmd.MessageChanges;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * The counters of threads and folders follow the messages a change moved or marked, and are
 * saved for undo first.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCountersTest {

    private static final String ACCOUNT = "user@example.test";
    private static final long INBOX = 0L;
    private static final long ARCHIVE = 500009L;

    /**
     * Returns a new CommandGroupExecutor for both the group and the single-command request,
     * whatever type is asked for.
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

    @Test
    public void countersFollowTheMovedUnreadMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        Dao<MailBoxFolder, Integer> folders = MailContentProvider.getDao(context, MailBoxFolder.class);
        Dao<MailThreadRepresentation, Integer> representations = MailContentProvider.getDao(context, MailThreadRepresentation.class);
        // The inbox starts with 3 messages, 2 of them unread, and the archive starts empty. The
        // representations below are given the same numbers, so folder and thread counters agree.
        folder(folders, INBOX, 3, 2);
        folder(folders, ARCHIVE, 0, 0);
        MailThread thread = new MailThread();
        thread.setId("t1");
        thread.setAccountName(ACCOUNT);
        MailContentProvider.<MailThread, Integer>getDao(context, MailThread.class).create(thread);
        representation(representations, thread, INBOX, 3, 2);
        representation(representations, thread, ARCHIVE, 0, 0);
        // Both counters move one message of t1 from the inbox to the archive: one on the total,
        // one on the unread count.
        MessageChanges changes = new MessageChanges();
        changes.getMessagesCounter().move("t1", INBOX, ARCHIVE, 1);
        changes.getUnreadCounter().move("t1", INBOX, ARCHIVE, 1);

        // The response of CountersCmd carries the undo entries saved by its update calls.
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response = new CountersCmd(context, changes).execute(NOW).get();

        // Two undo entries are expected after the two update calls.
        assertEquals(2, response.getUndoHolder().getEntries().size());
        // Inbox: 3 - 1 = 2 messages and 2 - 1 = 1 unread. Archive: 0 + 1 = 1 message and 0 + 1 = 1
        // unread.
        assertEquals(2, placed(representations, INBOX).getMessagesCount());
        assertEquals(1, placed(representations, INBOX).getUnreadCount());
        assertEquals(1, placed(representations, ARCHIVE).getMessagesCount());
        assertEquals(1, placed(representations, ARCHIVE).getUnreadCount());
        // Folder unread counters move the same way: inbox 2 - 1 = 1, archive 0 + 1 = 1. Only the
        // folders' unread counts are checked.
        assertEquals(1, folders.queryForEq(MailBoxFolder._ID, INBOX).get(0).getUnreadMessagesCount());
        assertEquals(1, folders.queryForEq(MailBoxFolder._ID, ARCHIVE).get(0).getUnreadMessagesCount());
    }

    /**
     * Returns the first representation in the given folder. In this test each folder holds only
     * t1's representation, so get(0) is the one wanted.
     */
    private static MailThreadRepresentation placed(Dao<MailThreadRepresentation, Integer> dao, long folder) throws SQLException {
        return dao.queryForEq(MailThreadRepresentation.COL_NAME_FOLDER_ID, folder).get(0);
    }

    /**
     * Creates a folder of ACCOUNT named "f" followed by its id, with the given total and unread
     * counters.
     */
    private static void folder(Dao<MailBoxFolder, Integer> dao, long id, int messages, int unread) throws SQLException {
        MailBoxFolder folder = new MailBoxFolder("f" + id, id);
        folder.setAccountName(ACCOUNT);
        folder.setMessagesCount(messages);
        folder.setUnreadMessagesCount(unread);
        dao.create(folder);
    }

    /**
     * Creates a representation of the stored thread in the given folder, with counters set
     * directly rather than derived from messages.
     */
    private static void representation(Dao<MailThreadRepresentation, Integer> dao, MailThread thread, long folder,
                                       int messages, int unread) throws SQLException {
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setMailThread(thread);
        representation.setFolderId(folder);
        representation.setMessagesCount(messages);
        representation.setUnreadCount(unread);
        dao.create(representation);
    }

    /**
     * Carries given changes over to the counters, as a message change does after writing the
     * messages.
     */
    private static class CountersCmd extends BaseThreadsAndMailsDbCmd<MessageChanges, MailMessage, Integer> {

        /**
         * MailMessage is passed as the entity class, so request receives the message DAO. It does
         * not use that DAO: only the counter updates run.
         */
        CountersCmd(Context context, MessageChanges changes) {
            super(context, MailMessage.class, changes);
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
            // Both updates take the same changes and account. The response count is 0, and
            // getUndoInfo returns the undo data gathered by these calls.
            updateThreads(getParams(), ACCOUNT);
            updateFolders(getParams(), ACCOUNT);
            return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0, getUndoInfo());
        }
    }
}
