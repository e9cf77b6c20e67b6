/*
 * Counts the messages of one account in one folder, on the "DATABASE" executor. It matches
 * "mFolder" against the folder id and "account" against the account, then wraps countOf() in the
 * response. FolderParams carries these two values and defines equality on them.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class GetMessagesSizeInFolderDbCmd extends DatabaseCommand<GetMessagesSizeInFolderDbCmd.FolderParams, MailMessage, Integer> {

    public GetMessagesSizeInFolderDbCmd(Context context, FolderParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("mFolder", getParams().getFolderId()).and().eq("account", getParams().getAccount());
        // countOf returns a long and is narrowed to int here.
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>((int) queryBuilder.countOf());
    }

    public static class FolderParams {

        private final String account;
        private final long folderId;

        public FolderParams(String account, long folderId) {
            this.account = account;
            this.folderId = folderId;
        }

        public String getAccount() {
            return account;
        }

        public long getFolderId() {
            return folderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses instanceof rather than a class comparison, so a subclass instance with the same
            // account and folderId compares equal.
            if (!(o instanceof FolderParams)) return false;

            FolderParams that = (FolderParams) o;

            if (folderId != that.folderId) return false;
            if (account != null ? !account.equals(that.account) : that.account != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = account != null ? account.hashCode() : 0;
            // Folds the 64-bit id into 32 bits. For folderId 0x100000002, the shift gives 1, XOR
            // gives 0x100000003, and the int cast keeps 3.
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            return result;
        }
    }
}
