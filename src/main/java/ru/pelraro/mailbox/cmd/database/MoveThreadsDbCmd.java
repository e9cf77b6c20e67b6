/*
 * Builds two queries: the account's messages of the chosen threads in the source folder, and those
 * threads' representations in the source and target folders. Both sets are saved for undo before
 * any write. Then the messages are deleted or moved with one statement, and each source
 * representation is folded into the target folder's representation, moved there, or deleted. The
 * response carries the message count and the undo info.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Moves threads of an account from one folder to another: their messages there get the new
 * folder and the move change bit (4) for the sync, and each thread's place in the old folder joins
 * its place in the new one (or moves there). To folder -1 the threads are removed from the old
 * folder with their messages there. The rows are saved for undo first; the count is the number of
 * messages moved or removed.
 */
public class MoveThreadsDbCmd extends DatabaseCommand<MoveThreadsDbCmd.MoveThreadsParams, MailThreadRepresentation, Integer> {

    /**
     * Bit position, not a mask: 1 << 4 gives 16, the value ORed into the change columns.
     */
    private static final int MOVE_BIT = 4;

    public MoveThreadsDbCmd(Context context, MoveThreadsParams params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        MoveThreadsParams params = getParams();
        // A target folder of -1 turns the move into a removal.
        boolean remove = params.getDestFolderId() == -1L;
        Dao<MailMessage, Integer> messages = getDao(MailMessage.class);
        QueryBuilder<MailMessage, Integer> moved = messages.queryBuilder();
        Where<MailMessage, Integer> movedWhere = moved.where().in(MailMessage.COL_NAME_THREAD_ID, params.getThreadIds())
                .and().eq(MailMessage.COL_NAME_ACCOUNT, params.getLogin())
                .and().eq(MailMessage.COL_NAME_FOLDER, params.getSrcFolderId());
        QueryBuilder<MailThreadRepresentation, Integer> touched = dao.queryBuilder();
        // threadRows maps the server thread ids to the account's generated ids, which the
        // representations reference.
        touched.where().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, threadRows(params))
                .and().in(MailThreadRepresentation.COL_NAME_FOLDER_ID, Arrays.asList(params.getSrcFolderId(), params.getDestFolderId()));
        // Saved before the writes below, so undo gets the rows as they were; the touched query
        // covers both folders, including any target rows that will be changed.
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, touched);
        saveUndo("mail_message", MailMessage.class, moved);

        int count;
        if (remove) {
            DeleteBuilder<MailMessage, Integer> delete = messages.deleteBuilder();
            delete.setWhere(movedWhere);
            count = delete.delete();
        } else {
            UpdateBuilder<MailMessage, Integer> update = messages.updateBuilder();
            update.setWhere(movedWhere);
            update.updateColumnValue(MailMessage.COL_NAME_FOLDER, params.getDestFolderId());
            // The OR runs in SQL on each row's current value, so other change bits stay: a value
            // of 1 becomes 17.
            update.updateColumnExpression(MailMessage.COL_NAME_CHANGES,
                    "(`" + MailMessage.COL_NAME_CHANGES + "` | " + (1 << MOVE_BIT) + ")");
            count = update.update();
        }
        // The representations are read again with the same query; only those in the source folder
        // are handled, while target rows are reached through moveRepresentation.
        for (MailThreadRepresentation source : dao.query(touched.prepare())) {
            if (source.getFolderId() == params.getSrcFolderId()) {
                moveRepresentation(dao, source, remove);
            }
        }
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(count, getUndoInfo());
    }

    private void moveRepresentation(Dao<MailThreadRepresentation, Integer> dao, MailThreadRepresentation source,
                                    boolean remove) throws SQLException {
        // When removing there is no target; otherwise the target is the same thread's
        // representation in the target folder, if it has one.
        MailThreadRepresentation target = remove ? null : dao.queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_MAIL_THREAD, source.getMailThread().getGeneratedId())
                .and().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, getParams().getDestFolderId())
                .queryForFirst();
        if (remove || target != null) {
            if (target != null) {
                // Counts are summed: a target with 3 messages and 1 unread, taking a source with 2
                // messages and 2 unread, ends with 5 and 3.
                target.setMessagesCount(target.getMessagesCount() + source.getMessagesCount());
                target.setUnreadCount(target.getUnreadCount() + source.getUnreadCount());
                target.setFlaggedCount(target.getFlaggedCount() + source.getFlaggedCount());
                target.setLocalChangesBitmask(target.getLocalChangesBitmask() | (1 << MOVE_BIT));
                dao.update(target);
                // Both histories are kept, the target's first: "10" and "5" join to "10,5", and
                // recordMove then appends the source folder.
                String own = target.getLocalChangesPayload(), carried = source.getLocalChangesPayload();
                recordMove(dao, target, own == null || own.isEmpty() ? carried
                        : carried == null || carried.isEmpty() ? own : own + "," + carried);
            }
            // The source row goes after its counts and history have been merged into the target;
            // when removing it is simply deleted.
            dao.delete(source);
        } else {
            // With no representation in the target folder yet, the source row itself moves there
            // and keeps its counts.
            source.setFolderId(getParams().getDestFolderId());
            source.setLocalChangesBitmask(source.getLocalChangesBitmask() | (1 << MOVE_BIT));
            dao.update(source);
            recordMove(dao, source, source.getLocalChangesPayload());
        }
    }

    /**
     * Appends the folder left to the representation's move history (the payload the sync of moved
     * threads reads: the folders passed through, oldest first, separated by commas).
     */
    private void recordMove(Dao<MailThreadRepresentation, Integer> dao, MailThreadRepresentation row, String history) throws SQLException {
        // With history "10,5" and source folder 7 the payload is "10,5,7"; with no history it is
        // just "7".
        String folders = (history == null || history.isEmpty() ? "" : history + ",") + getParams().getSrcFolderId();
        UpdateBuilder<MailThreadRepresentation, Integer> update = dao.updateBuilder();
        update.where().eq(MailThreadRepresentation.COL_NAME_ID, row.getGeneratedId());
        update.updateColumnValue(MailThreadRepresentation.COL_NAME_PAYLOAD, folders);
        update.update();
        // The payload is written by an update statement, so the row is reloaded to bring the
        // object in line with the database.
        dao.refresh(row);
    }

    private QueryBuilder<MailThread, Integer> threadRows(MoveThreadsParams params) throws SQLException {
        // Selects only the id column for use as an IN subquery, restricted to the given server ids
        // of this account.
        QueryBuilder<MailThread, Integer> threads = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder()
                .selectColumns(MailThread.COL_NAME_ID);
        threads.where().in(MailThread._ID, params.getThreadIds())
                .and().eq(MailThread.COL_NAME_ACCOUNT, params.getLogin());
        return threads;
    }

    /**
     * The account, the server ids of the threads, the folder they leave and the one they go to.
     */
    public static class MoveThreadsParams {
        private final String mLogin;
        private final List<String> mThreadIds;
        private final long mSrcFolderId;
        private final long mDestFolderId;

        public MoveThreadsParams(String login, List<String> threadIds, long srcFolderId, long destFolderId) {
            mLogin = login;
            // Copies the list, so later changes to the caller's list do not alter these params.
            mThreadIds = new ArrayList<>(threadIds);
            mSrcFolderId = srcFolderId;
            mDestFolderId = destFolderId;
        }

        public String getLogin() {
            return mLogin;
        }

        public List<String> getThreadIds() {
            return mThreadIds;
        }

        public long getSrcFolderId() {
            return mSrcFolderId;
        }

        public long getDestFolderId() {
            return mDestFolderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MoveThreadsParams)) return false;
            MoveThreadsParams that = (MoveThreadsParams) o;
            // List equality depends on order, so the same threads given in a different order make
            // different params.
            return mSrcFolderId == that.mSrcFolderId && mDestFolderId == that.mDestFolderId
                    && mThreadIds.equals(that.mThreadIds)
                    && (mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null);
        }

        @Override
        public int hashCode() {
            int result = mLogin != null ? mLogin.hashCode() : 0;
            result = 31 * result + mThreadIds.hashCode();
            result = 31 * result + (int) (mSrcFolderId ^ (mSrcFolderId >>> 32));
            return 31 * result + (int) (mDestFolderId ^ (mDestFolderId >>> 32));
        }
    }

    /**
     * Move params for threads given by their representations.
     */
    public static class Params extends MoveThreadsParams {

        public Params(String login, List<MailThreadRepresentation> threads, long srcFolderId, long destFolderId) {
            super(login, threadIds(threads), srcFolderId, destFolderId);
        }

        private static List<String> threadIds(List<MailThreadRepresentation> threads) {
            List<String> ids = new ArrayList<>();
            for (MailThreadRepresentation thread : threads) {
                // Each representation contributes its thread's server id, in list order.
                ids.add(thread.getMailThreadId());
            }
            return ids;
        }
    }
}
