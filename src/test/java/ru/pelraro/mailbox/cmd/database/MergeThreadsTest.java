/*
 * Stores one thread placed in the inbox, then runs MergeThreads with a two-thread list for that
 * inbox and checks that only the listed threads remain, each with one inbox representation. setUp
 * writes the old thread and its representation through the content provider's DAOs, and the test
 * reads the same DAOs back after fetching the command's result. Every thread built here has
 * exactly one inbox representation, so the counts of threads and of representations can be checked
 * against each other.
 */
package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * A folder's whole thread list from the server replaces the stored one: new threads take their
 * place in the folder, and a stored thread the list no longer has goes.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeThreadsTest {

    /**
     * Every thread built by thread() belongs to this account.
     */
    private static final String ACCOUNT = "user@example.test";
    private static final long INBOX = 0L;

    /**
     * Returns a new CommandGroupExecutor for both the group and the single-command request,
     * whatever type is asked for, so every command in this test runs through that executor.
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
    private Dao<MailThread, Integer> threads;
    private Dao<MailThreadRepresentation, Integer> representations;

    @Before
    public void setUp() throws SQLException {
        context = RuntimeEnvironment.getApplication();
        // Registered before any DAO is fetched, so the getDao calls below find a provider under
        // AUTHORITY.
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        threads = MailContentProvider.getDao(context, MailThread.class);
        representations = MailContentProvider.getDao(context, MailThreadRepresentation.class);
        // The representation built by thread() is written by its own create call after the thread
        // is stored, with its link back to the stored thread set first.
        MailThread old = thread("old", "5");
        threads.create(old);
        MailThreadRepresentation placed = old.getMailThreadRepresentations().get(0);
        placed.setMailThread(old);
        representations.create(placed);
    }

    @Test
    public void wholeListReplacesTheFolderThreads() throws Exception {
        // The ArrayList copy hands MergeThreads a resizable list, unlike the fixed-size list that
        // Arrays.asList returns.
        List<MailThread> chunk = new ArrayList<>(Arrays.asList(thread("t1", "9"), thread("t2", "7")));
        LoadMailsParams<Long> load = new LoadMailsParams<>(new BaseMailboxContext(new MailboxProfile(ACCOUNT)), INBOX, 0, 60);

        // The result is fetched before any check, so the reads below see the merged state.
        new MergeThreads(context, new MergeThreads.Params(chunk, load, 0)).execute(NOW).get();

        List<String> stored = new ArrayList<>();
        for (MailThread thread : threads.queryForAll()) {
            stored.add(thread.getId());
        }
        // The count is two, not three: "old" was stored in the inbox but is not in the list, so
        // the merge removed it.
        assertEquals(2, stored.size());
        assertTrue(stored.containsAll(Arrays.asList("t1", "t2")));
        // There is one inbox representation for each listed thread, 2 in all, and the old thread's
        // representation is gone.
        assertEquals(2, representations.queryForEq(MailThreadRepresentation.COL_NAME_FOLDER_ID, INBOX).size());
    }

    /**
     * Builds an unsaved thread of ACCOUNT with a single inbox representation that carries the
     * given last message id and a message count of 1. setUp reads that representation back with
     * get(0).
     */
    private static MailThread thread(String id, String lastMessageId) {
        MailThread thread = new MailThread();
        thread.setId(id);
        thread.setAccountName(ACCOUNT);
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setFolderId(INBOX);
        representation.setLastMessageId(lastMessageId);
        representation.setMessagesCount(1);
        thread.getMailThreadRepresentations().add(representation);
        return thread;
    }
}
