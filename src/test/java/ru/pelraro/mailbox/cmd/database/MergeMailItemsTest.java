/*
 * Stores loaded inbox messages with MergeMailItems, reads them back with LoadMails, and merges
 * folder lists with MergeFoldersGetChanged, all against a Robolectric database and run through the
 * NOW context. setUp creates the account row and the inbox LoadMailsParams shared by the merge and
 * the load. merge() checks that the response carries no error and returns its MergeChunkResult.
 * The message tests merge twice to see what a second load keeps, changes and deletes.
 */
package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * Loaded messages of a folder are stored by MergeMailItems and read back by LoadMails newest
 * first; a later load deletes what the server no longer has and keeps pending local changes.
 * MergeFoldersGetChanged stores the folder list and deletes the folders gone from the server.
 * (Held in pending-test/ until MailboxContext, MailboxProfile and MailMessageContent compile:
 * SqliteHelper then lists the accounts and message contents, MailContentProvider gets back
 * getAccountDao and getMailsContentDao.)
 */
@RunWith(RobolectricTestRunner.class)
public class MergeMailItemsTest {

    private static final String ACCOUNT = "user@example.test";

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
    private LoadMailsParams<Long> inbox;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        // The account row is created before any merge; the inbox params wrap it in a
        // BaseMailboxContext.
        MailboxProfile profile = new MailboxProfile(ACCOUNT);
        MailContentProvider.getAccountDao(context).create(profile);
        inbox = new LoadMailsParams<Long>(new BaseMailboxContext(profile), MailBoxFolder.FOLDER_ID_INBOX, 0, 60);
    }

    @Test
    public void storedMessagesAreReadBackNewestFirst() throws Exception {
        merge(message("102", true), message("105", false), message("101", true));

        List<MailMessage> loaded = new LoadMails(context, inbox).execute(NOW).get().getList();

        // Order is by id, highest first, whatever the order of the merge.
        assertEquals(Arrays.asList("105", "102", "101"), ids(loaded));
    }

    @Test
    public void laterLoadDeletesVanishedMessagesAndKeepsLocalChanges() throws Exception {
        merge(message("102", true), message("105", false), message("101", true));
        Dao<MailMessage, Integer> messages = MailContentProvider.getMailsDao(context);
        MailMessage readLocally = messages.queryBuilder().where().eq(MailMessage._ID, "101").queryForFirst();
        // Marks 101 read on the device and sets a local-changes bit, so the stored row differs
        // from what the next load says.
        readLocally.setUnread(false);
        readLocally.setLocalChangesBitmask(1);
        messages.update(readLocally);

        // The second load drops 105, brings 103, reports 102 as read and 101 still unread.
        MergeChunkResult<MailMessage> result = merge(message("103", true), message("102", false), message("101", true));

        // Expected true here, where the new chunk shares 102 and 101 with the rows already stored.
        assertTrue(result.isIntersected());
        List<MailMessage> loaded = new LoadMails(context, inbox).execute(NOW).get().getList();
        // 105, absent from the second load, is deleted, and 103 is added.
        assertEquals(Arrays.asList("103", "102", "101"), ids(loaded));
        // 102 takes the server's read state.
        assertFalse(loaded.get(1).isUnread());
        // 101 stays read: its pending local change outweighs the server's unread.
        assertFalse(loaded.get(2).isUnread());
    }

    @Test
    public void folderMergeDeletesFoldersGoneFromTheServer() throws Exception {
        MailBoxFolder spam = new MailBoxFolder("Spam", MailBoxFolder.FOLDER_ID_SPAM);
        mergeFolders(new MailBoxFolder("Inbox", MailBoxFolder.FOLDER_ID_INBOX), spam);
        MailBoxFolder renamed = new MailBoxFolder("Incoming", MailBoxFolder.FOLDER_ID_INBOX);
        renamed.setUnreadMessagesCount(7);

        // The second list holds only the inbox, renamed and with 7 unread.
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> changed = mergeFolders(renamed);

        assertEquals(1, changed.getList().size());
        List<MailBoxFolder> stored = MailContentProvider.<MailBoxFolder, Integer>getDao(context, MailBoxFolder.class).queryForAll();
        // Spam, missing from the second list, is deleted, and the inbox row is updated in place
        // with the new name and count.
        assertEquals(1, stored.size());
        assertEquals("Incoming", stored.get(0).getName());
        assertEquals(7, stored.get(0).getUnreadMessagesCount());
    }

    private MergeChunkResult<MailMessage> merge(MailMessage... loaded) throws Exception {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response = new MergeMailItems<Long>(context,
                new MergeMailItems.Params<Long>(new ArrayList<>(Arrays.asList(loaded)), inbox, 0)).execute(NOW).get();
        // A merge error fails the test here rather than surfacing later as a null result.
        assertNull(response.getError());
        return response.getObj();
    }

    private AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> mergeFolders(MailBoxFolder... folders) throws Exception {
        return new MergeFoldersGetChanged(context, new MergeChunkToDb.MergeChunkParams<MailBoxFolder>(
                new ArrayList<>(Arrays.asList(folders)), ACCOUNT)).execute(NOW).get();
    }

    /**
     * Every test message is put in the inbox folder, matching the inbox params the merge and the
     * load use.
     */
    private static MailMessage message(String id, boolean unread) {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        message.setUnread(unread);
        return message;
    }

    private static List<String> ids(List<MailMessage> messages) {
        List<String> ids = new ArrayList<>();
        for (MailMessage message : messages) {
            ids.add(message.getId());
        }
        return ids;
    }
}
