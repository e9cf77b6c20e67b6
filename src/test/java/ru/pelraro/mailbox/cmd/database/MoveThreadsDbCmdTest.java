/*
 * Builds thread t1 with a representation in the inbox (2 messages, 1 unread) and one in the
 * archive (1 message, none unread), plus messages that match those counts. It then moves the
 * thread with MoveThreadsDbCmd. The first test checks the merged archive representation and the
 * moved message's folder and change bitmask. It then feeds the move's undo holder to UndoDbCmd and
 * checks that both representations and the message are back. The second test moves the thread
 * twice into a third folder and checks the payload of the one remaining representation.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * A thread moved to a folder where it already is joins its place there and its messages carry
 * the move for the sync; UndoDbCmd puts everything back.
 */
@RunWith(RobolectricTestRunner.class)
public class MoveThreadsDbCmdTest {

    private static final String ACCOUNT = "user@example.test";
    private static final long INBOX = 0L;
    private static final long ARCHIVE = 500009L;
    /**
     * A third folder, where t1 has no representation at the start.
     */
    private static final long OTHER = 7L;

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
    private Dao<MailMessage, Integer> messages;
    private Dao<MailThreadRepresentation, Integer> representations;

    @Before
    public void setUp() throws SQLException {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        messages = MailContentProvider.getMailsDao(context);
        representations = MailContentProvider.getDao(context, MailThreadRepresentation.class);
        Dao<MailThread, Integer> threads = MailContentProvider.getDao(context, MailThread.class);
        MailThread thread = new MailThread();
        thread.setId("t1");
        thread.setAccountName(ACCOUNT);
        threads.create(thread);
        // The counters match the messages written below: the inbox holds 11 (unread) and 12, and
        // the archive holds 10 (read).
        representation(thread, INBOX, 2, 1);
        representation(thread, ARCHIVE, 1, 0);
        message("11", INBOX, true);
        message("12", INBOX, false);
        message("10", ARCHIVE, false);
    }

    @Test
    public void movedThreadJoinsItsPlaceInTheDestinationAndUndoRestoresIt() throws Exception {
        // Moves only t1 of ACCOUNT from INBOX to ARCHIVE, where t1 already has a representation.
        AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> moved = new MoveThreadsDbCmd(context,
                new MoveThreadsDbCmd.MoveThreadsParams(ACCOUNT, Collections.singletonList("t1"), INBOX, ARCHIVE))
                .execute(NOW).get();

        // The command reports a count of 2 for this move of the two inbox messages.
        assertEquals(2, moved.getCount());
        List<MailThreadRepresentation> places = representations.queryForAll();
        // Only one representation is left: the inbox one was merged into the existing archive one
        // rather than added as a second archive row.
        assertEquals(1, places.size());
        assertEquals(ARCHIVE, places.get(0).getFolderId());
        // The counters add up: 2 + 1 = 3 messages and 1 + 0 = 1 unread.
        assertEquals(3, places.get(0).getMessagesCount());
        assertEquals(1, places.get(0).getUnreadCount());
        // Message 11 was one of the inbox messages; its folder is now the archive.
        MailMessage movedMessage = messages.queryBuilder().where().eq(MailMessage._ID, "11").queryForFirst();
        assertEquals(ARCHIVE, movedMessage.getFolderId());
        // After the move, the local change bitmask is expected to be exactly 1 << 4 (16) and no
        // other bit.
        assertEquals(1 << 4, movedMessage.getLocalChangesBitmask());

        // Undo runs for the representation class with the holder the move returned. The checks
        // below show that it restores messages as well as representations.
        new UndoDbCmd<MailThreadRepresentation, Integer>(context, MailThreadRepresentation.class, moved.getUndoHolder())
                .execute(NOW).get();

        // Both rows exist again with their old counts: 2 in the inbox and 1 in the archive.
        assertEquals(2, representations.queryBuilder().where().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, INBOX)
                .queryForFirst().getMessagesCount());
        assertEquals(1, representations.queryBuilder().where().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, ARCHIVE)
                .queryForFirst().getMessagesCount());
        MailMessage restored = messages.queryBuilder().where().eq(MailMessage._ID, "11").queryForFirst();
        assertEquals(INBOX, restored.getFolderId());
        // The bitmask is back to 0, as it was before the move.
        assertEquals(0, restored.getLocalChangesBitmask());
    }

    @Test
    public void joiningAPlaceReachedByAnEarlierMoveKeepsThatMoveForTheSync() throws Exception {
        // The first move has no OTHER representation to join, so it takes t1 from ARCHIVE to
        // OTHER. The second move then merges INBOX's representation into that one.
        move(ARCHIVE, OTHER);
        move(INBOX, OTHER);

        List<MailThreadRepresentation> places = representations.queryForAll();
        assertEquals(1, places.size());
        // The payload names both source folders, so the earlier move from ARCHIVE is kept when
        // INBOX's representation joins.
        assertTrue(places.get(0).getPayloadAsFoldersList().containsAll(Arrays.asList(ARCHIVE, INBOX)));
    }

    /**
     * Moves only t1 of ACCOUNT and fetches the command's result before returning, so the next step
     * sees the change.
     */
    private void move(long from, long to) throws Exception {
        new MoveThreadsDbCmd(context, new MoveThreadsDbCmd.MoveThreadsParams(ACCOUNT, Collections.singletonList("t1"), from, to))
                .execute(NOW).get();
    }

    /**
     * Stores a representation of t1 in the given folder with counters set directly.
     */
    private void representation(MailThread thread, long folderId, int messagesCount, int unreadCount) throws SQLException {
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setMailThread(thread);
        representation.setFolderId(folderId);
        representation.setMessagesCount(messagesCount);
        representation.setUnreadCount(unreadCount);
        representations.create(representation);
    }

    /**
     * Stores a message of t1 for ACCOUNT in the given folder with the given unread flag.
     */
    private void message(String id, long folderId, boolean unread) throws SQLException {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setAccountName(ACCOUNT);
        message.setMailThreadId("t1");
        message.setFolderId(folderId);
        message.setUnread(unread);
        messages.create(message);
    }
}
