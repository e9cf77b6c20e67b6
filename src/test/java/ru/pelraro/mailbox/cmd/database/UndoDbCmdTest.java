/*
 * Stores two folders, then runs a test command that saves the folders for undo and afterwards
 * renames one and deletes the other. The command's undo holder is then fed to UndoDbCmd. Rows are
 * looked up by generated id before and after, so the deleted folder must come back under its old
 * key with its fields.
 */
package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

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
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * A change that saved the rows it touches is undone by UndoDbCmd: changed rows get their old
 * values back by key, deleted rows are inserted again.
 */
@RunWith(RobolectricTestRunner.class)
public class UndoDbCmdTest {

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

    private Context context;
    private Dao<MailBoxFolder, Integer> folders;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        folders = MailContentProvider.getDao(context, MailBoxFolder.class);
    }

    @Test
    public void undoRestoresChangedAndDeletedFolders() throws Exception {
        // The ids 0 and 950 are the ones the command's SQL targets: 0 is renamed and 950 is
        // deleted.
        MailBoxFolder inbox = folder(0, "Inbox", 3);
        MailBoxFolder spam = folder(950, "Spam", 1);

        RenameAndDropSpam change = new RenameAndDropSpam(context);
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> changed = change.execute(NOW).get();
        // 1 renamed row + 1 deleted row = 2.
        assertEquals(2, changed.getCount());
        assertEquals("Renamed", folders.queryForId(inbox.getGeneratedId()).getName());
        // Only the inbox is left after the delete.
        assertEquals(1, folders.countOf());

        // The holder in the response is the one that saveUndo filled inside the command.
        UndoParams undo = changed.getUndoHolder();
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> undone =
                new UndoDbCmd<MailBoxFolder, Integer>(context, MailBoxFolder.class, undo).execute(NOW).get();

        // Undo reports a count of 2, matching the two rows the change touched.
        assertEquals(2, undone.getCount());
        MailBoxFolder restoredInbox = folders.queryForId(inbox.getGeneratedId());
        assertEquals("Inbox", restoredInbox.getName());
        // Fields the change did not touch keep their values.
        assertEquals(3, restoredInbox.getUnreadMessagesCount());
        MailBoxFolder restoredSpam = folders.queryForId(spam.getGeneratedId());
        // The spam folder is found under its old generated id, so the reinsert keeps the key.
        assertNotNull(restoredSpam);
        assertEquals("Spam", restoredSpam.getName());
        // The account name comes back with the reinserted row.
        assertEquals("user@example.test", restoredSpam.getAccountName());
    }

    /**
     * Creates a folder of the test account with the given unread count. create fills in the
     * generated id, and the test later looks rows up by it.
     */
    private MailBoxFolder folder(long id, String name, int unread) throws SQLException {
        MailBoxFolder folder = new MailBoxFolder(name, id);
        folder.setAccountName("user@example.test");
        folder.setUnreadMessagesCount(unread);
        folders.create(folder);
        return folder;
    }

    /**
     * Saves the account's folders for undo, then renames the inbox and deletes the spam folder.
     */
    private static class RenameAndDropSpam extends DatabaseCommand<Void, MailBoxFolder, Integer> {

        /**
         * This command takes no params, so null is passed.
         */
        RenameAndDropSpam(Context context) {
            super(context, MailBoxFolder.class, null);
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
            // The save runs first, while both folders still exist, so the undo data holds the spam
            // row deleted below. The builder has no where clause, so all folder rows are saved.
            saveUndo("rename inbox, drop spam", MailBoxFolder.class, dao.queryBuilder());
            // Raw SQL renames the folder with _id 0. The number of rows it updated starts the
            // count.
            int changed = dao.updateRaw("UPDATE `folder` SET `name` = ? WHERE `_id` = ?", "Renamed", "0");
            DeleteBuilder<MailBoxFolder, Integer> delete = dao.deleteBuilder();
            // Deletes folder 950. delete returns the number of rows it removed, which is added to
            // the count.
            delete.where().eq(MailBoxFolder._ID, 950L);
            changed += delete.delete();
            // The count and the undo info go back together, so the caller can undo with the
            // holder.
            return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(changed, getUndoInfo());
        }
    }
}
