/*
 * Deletes the cached messages of one account and container whose _id is below a cutoff, on the
 * "DATABASE" executor. request() matches three things: the container column named in Params, _id
 * below the cutoff, and the account. It loads the matching rows and passes them to the DAO's
 * delete, then returns the deleted count in a CommonResponse. Params adds the cutoff and the
 * container column name to LoadMailsParams, and both take part in equals and hashCode.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;

public class DeleteObsoleteMessages extends DatabaseCommand<DeleteObsoleteMessages.Params<?>, MailMessage, Integer> {
    private static final Log log = Log.getLog(DeleteObsoleteMessages.class);

    public DeleteObsoleteMessages(Context context, Params<?> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        // The same "DATABASE" key is chosen by every command in this document except
        // GetEmailsInAddressbookBase, which picks "NETWORK".
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        QueryBuilder<MailMessage, Integer> prepare = dao.queryBuilder();
        log.d("delete getContainerId: " + getParams().getContainerId() + " lastItemId: "+getParams().mLastItemId);
        int deleted;
        // Rows are selected first with query(), and that list is handed to dao.delete, so deleted
        // is the number of entities removed. The comparison is strict: with mLastItemId "500", a
        // row with _id 500 stays and rows below it in the same container and account go. An empty
        // match deletes nothing and yields 0.
        deleted = dao.delete(prepare.where().eq(getParams().mContainerField, getParams().getContainerId()).and().lt("_id", getParams().mLastItemId).and().eq("account", getParams().getAccount()).query());
        log.d("deleted count: "+deleted);
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(deleted);
    }

    /**
     * Because the container column is a constructor argument, one command can prune by whichever
     * column the caller names, compared against getContainerId().
     */
    public static class Params<ID> extends LoadMailsParams<ID> {

        private final String mLastItemId;
        private final String mContainerField;

        /**
         * folderField is stored as mContainerField and used as a column name in the where clause,
         * not as a value.
         */
        public Params(LoadMailsParams<ID> params, String lastItemId, String folderField) {
            super(params);
            mLastItemId = lastItemId;
            mContainerField = folderField;
        }

        /**
         * Two Params are equal only when the inherited fields, the column name and the cutoff all
         * match, with null matching only null.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params<?> params = (Params<?>) o;

            if (mContainerField != null ? !mContainerField.equals(params.mContainerField) : params.mContainerField != null)
                return false;
            return !(mLastItemId != null ? !mLastItemId.equals(params.mLastItemId) : params.mLastItemId != null);

        }

        /**
         * Mixes the same fields as equals, with multiplier 31, so equal Params always produce
         * equal hashes.
         */
        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mContainerField != null ? mContainerField.hashCode() : 0);
            result = 31 * result + (mLastItemId != null ? mLastItemId.hashCode() : 0);
            return result;
        }
    }
}
