/*
 * Runs on the "DATABASE" executor and builds two filters, one over the folder's messages and one
 * over its thread representations, then uses them in a fixed order. First both sets of rows are
 * saved for undo and the representations' counters are summed; only then are the messages and
 * representations updated. The folder's unread counter changes only for the operation with bit
 * index 0. The response carries the number of messages changed and the undo information.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.MessageChanges;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Marks threads of an account in a folder read, unread, flagged or unflagged: their messages in
 * the folder and the threads' counters there (and, for read and unread, the folder's unread
 * counter), each with the operation's change bit set for the sync. The rows are saved for undo
 * first; the count is the number of messages changed.
 */
public class MarkThreadsDbCmd extends BaseThreadsAndMailsDbCmd<MarkThreadsDbCmd.MarkThreadsParams, MailThreadRepresentation, Integer> {

    public MarkThreadsDbCmd(Context context, MarkThreadsParams params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        MarkThreadsParams params = getParams();
        MarkOperation operation = params.getOperation();
        boolean value = operation.getOperationResult();

        Dao<MailMessage, Integer> messages = getDao(MailMessage.class);
        String messageField = operation.getMarkableFieldName(MailMessage.stub());
        QueryBuilder<MailMessage, Integer> markedMessages = messages.queryBuilder();
        // ne(messageField, value) leaves out messages already in the target state, so the count
        // covers only real changes and such messages get no change bit.
        Where<MailMessage, Integer> messagesWhere = markedMessages.where().in(MailMessage.COL_NAME_THREAD_ID, params.getThreadIds())
                .and().eq(MailMessage.COL_NAME_ACCOUNT, params.getLogin())
                .and().eq(MailMessage.COL_NAME_FOLDER, params.getFolderId())
                .and().ne(messageField, value);
        QueryBuilder<MailThreadRepresentation, Integer> representations = dao.queryBuilder();
        // Representations are matched through the generated ids of their thread rows, which
        // threadRows finds from the server ids and the account.
        Where<MailThreadRepresentation, Integer> representationsWhere = representations.where().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, threadRows(params))
                .and().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, params.getFolderId());
        // Undo is saved before any update, while both filters still match the rows; after the
        // update the ne condition would match no message.
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, representations);
        saveUndo("mail_message", MailMessage.class, markedMessages);
        // the threads' counters tell how many of their messages in the folder the mark changes; the
        // messages may not be stored yet
        int unread = 0;
        for (MailThreadRepresentation representation : representations.query()) {
            // Example: a thread with 5 messages, 2 of them unread, adds 5 - 2 = 3 when value is
            // true and 2 when it is false. The sum is taken before the counters are overwritten.
            unread += value ? representation.getMessagesCount() - representation.getUnreadCount() : representation.getUnreadCount();
        }

        UpdateBuilder<MailMessage, Integer> updateMessages = messages.updateBuilder();
        updateMessages.setWhere(messagesWhere);
        updateMessages.updateColumnValue(messageField, value);
        // The change bit is ORed into the column in SQL, so other pending bits stay set.
        updateMessages.updateColumnExpression(MailMessage.COL_NAME_CHANGES, setBit(MailMessage.COL_NAME_CHANGES, operation.getBitIndex()));
        int changed = updateMessages.update();

        UpdateBuilder<MailThreadRepresentation, Integer> updateThreads = dao.updateBuilder();
        updateThreads.setWhere(representationsWhere);
        String counter = operation.getBitIndex() == 0
                ? MailThreadRepresentation.COL_NAME_UNREAD_COUNT : MailThreadRepresentation.COL_NAME_FLAGGED_COUNT;
        // The counter is set in SQL to the thread's message count when value is true and to 0
        // otherwise, so the example thread gets 5 or 0.
        updateThreads.updateColumnExpression(counter, value ? MailThreadRepresentation.COL_NAME_MESSAGES_COUNT : "0");
        updateThreads.updateColumnExpression(MailThreadRepresentation.COL_NAME_CHANGES,
                setBit(MailThreadRepresentation.COL_NAME_CHANGES, operation.getBitIndex()));
        updateThreads.update();
        if (operation.getBitIndex() == 0) {
            // the folder's unread counter follows the threads marked, as a mark of single messages does
            MessageChanges changes = new MessageChanges();
            // The delta takes its sign from value: +3 or -2 for the example thread.
            changes.getUnreadChanges().add(null, params.getFolderId(), value ? unread : -unread);
            updateFolders(changes, params.getLogin());
        }
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(changed, getUndoInfo());
    }

    /**
     * Builds an SQL expression such as (`col` | 4) for bit 2: the column name is quoted with
     * backticks and the mask is 1 shifted left by the bit.
     */
    private static String setBit(String column, int bit) {
        return "(`" + column + "` | " + (1 << bit) + ")";
    }

    /**
     * Returns a subquery, not rows. It selects only the generated id column of the account's
     * thread rows with the given server ids, as the IN on representations needs a single column.
     */
    private QueryBuilder<MailThread, Integer> threadRows(MarkThreadsParams params) throws SQLException {
        QueryBuilder<MailThread, Integer> threads = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder()
                .selectColumns(MailThread.COL_NAME_ID);
        threads.where().in(MailThread._ID, params.getThreadIds())
                .and().eq(MailThread.COL_NAME_ACCOUNT, params.getLogin());
        return threads;
    }

    /**
     * The operation, the server ids of the threads, the account and the folder they are marked in.
     */
    public static class MarkThreadsParams {
        private final MarkOperation mOperation;
        private final List<String> mThreadIds;
        private final String mLogin;
        private final long mFolderId;

        public MarkThreadsParams(MarkOperation operation, List<String> threadIds, String login, long folderId) {
            mOperation = operation;
            // The ids are copied, so later changes to the caller's list do not reach the params;
            // getThreadIds returns this copy itself.
            mThreadIds = new ArrayList<>(threadIds);
            mLogin = login;
            mFolderId = folderId;
        }

        public MarkOperation getOperation() {
            return mOperation;
        }

        public List<String> getThreadIds() {
            return mThreadIds;
        }

        public String getLogin() {
            return mLogin;
        }

        public long getFolderId() {
            return mFolderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MarkThreadsParams)) return false;
            MarkThreadsParams that = (MarkThreadsParams) o;
            // Thread ids compare in list order, so the same ids in another order make different
            // params; the login may be null on both sides.
            return mFolderId == that.mFolderId && mOperation == that.mOperation && mThreadIds.equals(that.mThreadIds)
                    && (mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null);
        }

        @Override
        public int hashCode() {
            int result = mOperation != null ? mOperation.hashCode() : 0;
            result = 31 * result + mThreadIds.hashCode();
            result = 31 * result + (mLogin != null ? mLogin.hashCode() : 0);
            // The folder id's two 32-bit halves are XORed into the hash, the same way
            // Long.hashCode does.
            return 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
        }
    }
}
