/*
 * Counts stored messages with one ORMLite COUNT query that joins three equality conditions with
 * AND, and runs on the executor that the context registers under "DATABASE". The nested Params
 * object carries the whole key of the query. Its equals and hashCode cover the same three fields,
 * so two Params objects with equal values compare equal and hash alike.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Counts the stored messages of a thread (by server id) of an account in one folder.
 */
public class CountThreadMessagesInFolderDbCmd extends DatabaseCommand<CountThreadMessagesInFolderDbCmd.Params, MailMessage, Integer> {

    public CountThreadMessagesInFolderDbCmd(Context context, Params params) {
        // MailMessage.class picks the entity whose DAO request receives.
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        // Every condition must hold, so a thread with the same server id in another folder or
        // account is not counted.
        long count = dao.queryBuilder().where()
                .eq(MailMessage.COL_NAME_THREAD_ID, getParams().mThreadId)
                .and().eq(MailMessage.COL_NAME_ACCOUNT, getParams().mAccount)
                .and().eq(MailMessage.COL_NAME_FOLDER, getParams().mFolderId)
                .countOf();
        // countOf yields a long, which is narrowed to the int that the response takes.
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>((int) count);
    }

    public static class Params {
        private final String mAccount;
        private final String mThreadId;
        /**
         * The folder id is a local numeric id, while the thread id is the server's string.
         */
        private final long mFolderId;

        public Params(String account, String threadId, long folderId) {
            mAccount = account;
            mThreadId = threadId;
            mFolderId = folderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            // The null-aware tests make two Params objects with null accounts, or with null thread
            // ids, equal instead of throwing.
            return mFolderId == that.mFolderId
                    && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null)
                    && (mThreadId != null ? mThreadId.equals(that.mThreadId) : that.mThreadId == null);
        }

        @Override
        public int hashCode() {
            int result = mAccount != null ? mAccount.hashCode() : 0;
            result = 31 * result + (mThreadId != null ? mThreadId.hashCode() : 0);
            // The long folder id is folded into an int by XOR-ing its high half into its low half.
            // For example, folder 5 gives 5 ^ 0 = 5, so the hash is 31 * (previous result) + 5.
            return 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
        }
    }
}
