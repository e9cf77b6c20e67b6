/*
 * Carries message changes over to stored counters. updateThreads and updateFolders each gather the
 * ids a MessageChanges touches, save the matching rows through saveUndo, and then run one raw
 * UPDATE per thread and folder pair, or per folder, that adds the deltas. The SQL clamps counters
 * at zero, so a delta larger than the stored count leaves zero, not a negative value. Static
 * helpers build SQL expressions that set or clear bits of an integer column.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.cmd.MessageChanges;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.UpdatableObjectsDao;

/**
 * Base of the commands that change messages: once the messages are written, it carries their
 * {@link MessageChanges} over to the counters of the thread representations and folders, saving
 * each row for undo before it changes.
 */
public abstract class BaseThreadsAndMailsDbCmd<P, T, ID> extends DatabaseCommand<P, T, ID> {

    /**
     * The bind order is messages delta, unread delta, flagged delta, folder id, thread id,
     * account. Rows are found through the ids of the thread table. For example, a stored count of
     * 2 with a delta of -5 becomes MAX(0, -3) = 0.
     */
    private static final String UPDATE_REPRESENTATION = "UPDATE `" + MailThreadRepresentation.TABLE_NAME + "` SET `"
            + MailThreadRepresentation.COL_NAME_MESSAGES_COUNT + "` = MAX(0, `" + MailThreadRepresentation.COL_NAME_MESSAGES_COUNT + "` + ?), `"
            + MailThreadRepresentation.COL_NAME_UNREAD_COUNT + "` = MAX(0, `" + MailThreadRepresentation.COL_NAME_UNREAD_COUNT + "` + ?), `"
            + MailThreadRepresentation.COL_NAME_FLAGGED_COUNT + "` = MAX(0, `" + MailThreadRepresentation.COL_NAME_FLAGGED_COUNT + "` + ?)"
            + " WHERE `" + MailThreadRepresentation.COL_NAME_FOLDER_ID + "` = ? AND `" + MailThreadRepresentation.COL_NAME_MAIL_THREAD
            + "` IN (SELECT `" + MailThread.COL_NAME_ID + "` FROM `" + MailThread.TABLE_NAME + "` WHERE `" + MailThread._ID
            + "` = ? AND `" + MailThread.COL_NAME_ACCOUNT + "` = ?)";

    /**
     * The bind order is messages delta, unread delta, folder id, account.
     */
    private static final String UPDATE_FOLDER = "UPDATE `" + MailBoxFolder.TABLE_NAME + "` SET `"
            + MailBoxFolder.COL_NAME_MESSAGES_COUNT + "` = MAX(0, `" + MailBoxFolder.COL_NAME_MESSAGES_COUNT + "` + ?), `"
            + MailBoxFolder.COL_NAME_UNREAD_COUNT + "` = MAX(0, `" + MailBoxFolder.COL_NAME_UNREAD_COUNT + "` + ?)"
            + " WHERE `" + MailBoxFolder._ID + "` = ? AND `" + MailBoxFolder.COL_NAME_ACCOUNT + "` = ?";

    public BaseThreadsAndMailsDbCmd(Context context, Class<T> entityType, P params) {
        super(context, entityType, params);
    }

    protected void updateThreads(MessageChanges changes, String account) throws SQLException {
        MessageChanges.Counter moved = changes.getMessagesCounter();
        MessageChanges.Counter unread = changes.getUnreadTotal();
        MessageChanges.Counter flagged = changes.getFlaggedTotal();
        // This is the union of the threads any counter touches, so a thread with only an unread
        // change is still updated.
        Set<String> threads = new HashSet<>(moved.getChanges().keySet());
        threads.addAll(unread.getChanges().keySet());
        threads.addAll(flagged.getChanges().keySet());
        // a message of no thread (an IMAP mailbox's) changes no thread
        threads.remove(null);
        if (threads.isEmpty()) {
            return;
        }
        Dao<MailThreadRepresentation, Object> dao = getDao(MailThreadRepresentation.class);
        // Undo is saved before any UPDATE runs, so it covers every representation of these threads
        // in this account, in all folders.
        saveUndo(MailThreadRepresentation.TABLE_NAME, MailThreadRepresentation.class,
                buildRepresentationsQuery(dao, threads, account));
        for (String thread : threads) {
            // For example, thread t1 with moved {5: -1} and unread {5: -1, 7: 1} gives folders {5,
            // 7}. Folder 5 is updated with -1, -1, 0 and folder 7 with 0, 1, 0.
            Set<Long> folders = new HashSet<>();
            addFolders(folders, moved, thread);
            addFolders(folders, unread, thread);
            addFolders(folders, flagged, thread);
            for (Long folder : folders) {
                dao.updateRaw(UPDATE_REPRESENTATION, String.valueOf(changeOf(moved, thread, folder)),
                        String.valueOf(changeOf(unread, thread, folder)), String.valueOf(changeOf(flagged, thread, folder)),
                        String.valueOf(folder), thread, account);
            }
        }
    }

    protected void updateFolders(MessageChanges changes, String account) throws SQLException {
        MessageChanges.Counter moved = changes.getMessagesCounter();
        MessageChanges.Counter unread = changes.getUnreadTotal();
        // Flagged changes are not read here, because the folder statement sets only the messages
        // and unread counters.
        Set<Long> folders = new HashSet<>(moved.getFolders());
        folders.addAll(unread.getFolders());
        if (folders.isEmpty()) {
            return;
        }
        Dao<MailBoxFolder, Object> dao = getDao(MailBoxFolder.class);
        QueryBuilder<MailBoxFolder, Object> affected = dao.queryBuilder();
        affected.where().in(MailBoxFolder._ID, folders).and().eq(MailBoxFolder.COL_NAME_ACCOUNT, account);
        // saveUndo gets this query before the updates change the counters and before selectColumns
        // below narrows it to one column.
        saveUndo(MailBoxFolder.TABLE_NAME, MailBoxFolder.class, affected);
        for (Long folder : folders) {
            dao.updateRaw(UPDATE_FOLDER, String.valueOf(moved.getChange(folder)), String.valueOf(unread.getChange(folder)),
                    String.valueOf(folder), account);
        }
        // the cached folders are read again with their new counters, so whoever counts the unread mail hears of it
        if (dao instanceof UpdatableObjectsDao) {
            List<String> rows = new ArrayList<>();
            // Reuses the same conditions after the updates have run, and keeps the first selected
            // column of each row as the id to refresh.
            for (String[] row : affected.selectColumns(MailBoxFolder.COL_NAME_ID).queryRaw().getResults()) {
                rows.add(row[0]);
            }
            ((UpdatableObjectsDao<MailBoxFolder, Object>) dao).refresh(rows);
        }
    }

    /**
     * Hook for what the change means to the account's own row; the stored account keeps no
     * counters of its own (its unread total is that of its folders), so by default nothing changes.
     */
    protected void updateAccount(String account) throws SQLException {
    }

    /**
     * @return an SQL expression of the column with the bit {@code bitIndex} set or cleared
     */
    public static String buildBitExpression(String column, int bitIndex, boolean set) {
        // Backquotes the column name. For example, ("flags", 3, true) gives "(`flags` | 8)", and
        // with false it gives "(`flags` & -9)".
        return applyBit("`" + column + "`", bitIndex, set);
    }

    /**
     * @param bits bit index to whether it is set or cleared
     * @return an SQL expression of the column with every given bit set or cleared
     */
    public static String buildBitsExpression(String column, Map<Integer, Boolean> bits) {
        String expression = "`" + column + "`";
        // Each bit wraps the previous expression. For example, {0: true, 2: false} in that
        // iteration order gives "((`c` | 1) & -5)"; distinct bits give the same value in any
        // order.
        for (Map.Entry<Integer, Boolean> bit : bits.entrySet()) {
            expression = applyBit(expression, bit.getKey(), bit.getValue());
        }
        return expression;
    }

    private static String applyBit(String expression, int bitIndex, boolean set) {
        // Java's int shift uses only the low five bits of bitIndex, so only indices 0 to 31 are
        // distinct, and index 31 yields a negative mask.
        int mask = 1 << bitIndex;
        return set ? "(" + expression + " | " + mask + ")" : "(" + expression + " & " + ~mask + ")";
    }

    private QueryBuilder<MailThreadRepresentation, Object> buildRepresentationsQuery(
            Dao<MailThreadRepresentation, Object> dao, Set<String> threads, String account) throws SQLException {
        // Subquery of the thread ids for the given thread keys in this account. It is the same
        // match UPDATE_REPRESENTATION uses, but without its folder condition.
        QueryBuilder<MailThread, Object> threadIds = this.<MailThread, Object>getDao(MailThread.class).queryBuilder()
                .selectColumns(MailThread.COL_NAME_ID);
        threadIds.where().in(MailThread._ID, threads).and().eq(MailThread.COL_NAME_ACCOUNT, account);
        QueryBuilder<MailThreadRepresentation, Object> query = dao.queryBuilder();
        query.where().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, threadIds);
        return query;
    }

    private static void addFolders(Set<Long> folders, MessageChanges.Counter counter, String thread) {
        // A thread absent from this counter adds no folders.
        Map<Long, Integer> changes = counter.getChanges().get(thread);
        if (changes != null) {
            folders.addAll(changes.keySet());
        }
    }

    private static int changeOf(MessageChanges.Counter counter, String thread, long folder) {
        Map<Long, Integer> changes = counter.getChanges().get(thread);
        Integer change = changes == null ? null : changes.get(folder);
        // A thread or folder missing from the counter counts as a zero delta. The UPDATE then
        // leaves that column unchanged when it is not negative.
        return change == null ? 0 : change;
    }
}
