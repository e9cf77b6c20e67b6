/*
 * Checks the local side of marking a meta thread read and the change flow that feeds the sync. The
 * setup seeds two folders, with three unread messages split two and one between them, and a meta
 * thread over the SOCIAL folder with unread count 2 and date SEEN_UP_TO. The test runs
 * MarkAsReadMetaThreadDbCmd on that meta thread and checks messages, folder counters, the folder's
 * local mark time and the meta thread's own count. It then asks SelectChangedMetaThreadsDbCmd for
 * MARK and MOVE changes, clears the MARK flag with ClearChangesFlagMetaThreadsDbCmd, and expects
 * the MARK selection to be empty afterwards.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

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
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * A meta thread marked read makes its folder read and leaves the folder's mark time for the sync,
 * which finds the folder, and after the server took the mark clears the time.
 */
@RunWith(RobolectricTestRunner.class)
public class MetaThreadsDbCmdTest {

    private static final String ACCOUNT = "user@example.test";
    private static final long INBOX = 0L;
    private static final long SOCIAL = 500011L;
    /**
     * The meta thread's date, which the mark is expected to copy into the folder's local mark
     * time.
     */
    private static final long SEEN_UP_TO = 1700000000000L;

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
    private Dao<MailBoxFolder, Integer> folders;
    /**
     * Built in setUp and passed to the command in the test, so both see the same stored entity.
     */
    private MetaThread social;

    @Before
    public void setUp() throws SQLException {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        messages = MailContentProvider.getMailsDao(context);
        folders = MailContentProvider.getDao(context, MailBoxFolder.class);
        // Each folder's unread count matches the messages created in it: 1 for INBOX and 2 for
        // SOCIAL.
        folder(INBOX, 1);
        folder(SOCIAL, 2);
        message("11", SOCIAL);
        message("12", SOCIAL);
        // Message "13" lies in INBOX, outside the meta thread, and the test expects it to stay
        // unread.
        message("13", INBOX);
        social = new MetaThread();
        social.setAccount(ACCOUNT);
        social.setFolderId(SOCIAL);
        social.setDate(SEEN_UP_TO);
        // The unread count of 2 matches the two unread SOCIAL messages; the mark should bring it
        // to 0.
        social.setUnreadCount(2);
        social.setPriority(MailPriority.NORMAL);
        MailContentProvider.<MetaThread, Integer>getDao(context, MetaThread.class).create(social);
    }

    @Test
    public void markedReadFolderWaitsForTheSyncUntilItsMarkIsCleared() throws Exception {
        AsyncDbHandler.CommonResponse<MetaThread, Integer> marked = new MarkAsReadMetaThreadDbCmd(context,
                MetaThreadsParams.from(Collections.singletonList(social))).execute(NOW).get();

        // The count of 2 is the two SOCIAL messages, "11" and "12", which the command marked read.
        assertEquals(2, marked.getCount());
        assertTrue(marked.getUndoHolder().getEntries().size() > 0);
        assertFalse(stored("11").isUnread());
        assertTrue(stored("13").isUnread());
        MailBoxFolder folder = folder(SOCIAL);
        assertEquals(0, folder.getUnreadMessagesCount());
        // The folder keeps SEEN_UP_TO as its local mark time, which is what lets the MARK
        // selection below find it.
        assertEquals(SEEN_UP_TO, folder.getLocalMarkTime());
        // INBOX keeps its 1 unread, so the mark is confined to the meta thread's folder.
        assertEquals(1, folder(INBOX).getUnreadMessagesCount());
        // get(0) relies on setUp creating exactly one meta thread.
        assertEquals(0L, MailContentProvider.<MetaThread, Integer>getDao(context, MetaThread.class)
                .queryForAll().get(0).getUnreadCount());

        // Exactly one folder, SOCIAL, waits for a MARK sync; nothing was moved, so the MOVE
        // selection is empty.
        List<MailBoxFolder> toMark = changed(SelectChangedMetaThreadsDbCmd.ChangeType.MARK);
        assertEquals(1, toMark.size());
        assertEquals(SOCIAL, toMark.get(0).getId().longValue());
        assertTrue(changed(SelectChangedMetaThreadsDbCmd.ChangeType.MOVE).isEmpty());

        // The params give the account, the ids of the folders the server took, and the change type
        // to clear; after this, SOCIAL no longer shows up for MARK.
        new ClearChangesFlagMetaThreadsDbCmd(context, new ClearChangesFlagMetaThreadsDbCmd.Params(ACCOUNT,
                Collections.singletonList(SOCIAL), ClearChangesFlagMetaThreadsDbCmd.ChangeType.MARK)).execute(NOW).get();
        assertTrue(changed(SelectChangedMetaThreadsDbCmd.ChangeType.MARK).isEmpty());
    }

    /**
     * Runs the selection for one change type and returns the folders it lists.
     */
    private List<MailBoxFolder> changed(SelectChangedMetaThreadsDbCmd.ChangeType type) throws Exception {
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> response = new SelectChangedMetaThreadsDbCmd(context,
                new SelectChangedMetaThreadsDbCmd.Params(ACCOUNT, type)).execute(NOW).get();
        return response.getList();
    }

    private MailMessage stored(String id) throws SQLException {
        // queryForFirst returns null when no message has the id.
        return messages.queryBuilder().where().eq(MailMessage._ID, id).queryForFirst();
    }

    /**
     * This one-argument overload reads a folder back; the two-argument one below creates one.
     */
    private MailBoxFolder folder(long id) throws SQLException {
        return folders.queryBuilder().where().eq(MailBoxFolder._ID, id).queryForFirst();
    }

    private void folder(long id, int unread) throws SQLException {
        // The name "f" plus the id only needs to differ between the two folders.
        MailBoxFolder folder = new MailBoxFolder("f" + id, id);
        folder.setAccountName(ACCOUNT);
        folder.setUnreadMessagesCount(unread);
        folders.create(folder);
    }

    private void message(String id, long folderId) throws SQLException {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setAccountName(ACCOUNT);
        message.setFolderId(folderId);
        message.setUnread(true);
        messages.create(message);
    }
}
