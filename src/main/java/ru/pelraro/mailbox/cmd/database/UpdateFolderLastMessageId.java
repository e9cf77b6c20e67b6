/*
 * Sets a folder's last message id for the current profile's login, subject to an ordering check.
 * The folder is looked up by id and account. The new id is written when the caller forces it, when
 * no id is stored yet, or when the stored id sorts after the new one as a string. Undo data is
 * saved before the write. The response carries the updated row count, or 0 when nothing changed,
 * along with the undo info; an SQLException is returned inside the response rather than thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "UpdateFolderLastMessageId")
public class UpdateFolderLastMessageId extends DatabaseCommand<UpdateFolderLastMessageId.Params, MailBoxFolder, Integer> {

    private static final Log log = Log.getLog(UpdateFolderLastMessageId.class);

    public UpdateFolderLastMessageId(Context context, Params params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> response;
        try {
            QueryBuilder<MailBoxFolder, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder
                    .where().eq("_id", getParams().folderId)
                    .and().eq("account", getParams().getMailboxContext().getProfile().getLogin());
            MailBoxFolder folder = queryBuilder.queryForFirst();
            if (folder != null) {
                log.d("update folder id=" + folder.getId());
                if (getParams().getForceSet() || folder.getLastMessageId() == null || isNewerMessageId(folder.getLastMessageId(), getParams().lastMessageId)) {
                    // saveUndo receives the same query that found the folder and runs before the
                    // row is changed.
                    saveUndo("folder", MailBoxFolder.class, queryBuilder);
                    folder.setLastMessageId(getParams().lastMessageId);
                    int result = dao.update(folder);
                    log.d("set new last MessageId=" + getParams().lastMessageId);
                    response = new AsyncDbHandler.CommonResponse<>(result, getUndoInfo());
                } else {
                    response = new AsyncDbHandler.CommonResponse<>(0, getUndoInfo());
                }
            } else {
                response = new AsyncDbHandler.CommonResponse<>(0, getUndoInfo());
            }
        } catch (SQLException e) {
            response = new AsyncDbHandler.CommonResponse<>(e);
        }
        return response;
    }

    /**
     * True when storedId is lexicographically greater than currentId. For example, "200" against
     * "150" gives true, so "150" is written. The comparison is character by character, so stored
     * "9" against new "10" also gives true.
     */
    private boolean isNewerMessageId(String storedId, String currentId) {
        return storedId.compareTo(currentId) > 0;
    }

    /**
     * Holds the folder id, the candidate last message id and the force flag. Equality and the hash
     * add all three to the base params' fields, and the long id is hashed by folding its high and
     * low 32 bits together.
     */
    public static class Params extends BaseParams {

        final long folderId;
        final String lastMessageId;
        final boolean forceSet;

        public Params(MailboxContext mailboxContext, long folderId, String lastMessageId, boolean forceSet) {
            super(mailboxContext);
            this.folderId = folderId;
            this.lastMessageId = lastMessageId;
            this.forceSet = forceSet;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (folderId != params.folderId) return false;
            if (forceSet != params.forceSet) return false;
            return !(lastMessageId != null ? !lastMessageId.equals(params.lastMessageId) : params.lastMessageId != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            result = 31 * result + (lastMessageId != null ? lastMessageId.hashCode() : 0);
            result = 31 * result + (forceSet ? 1 : 0);
            return result;
        }

        public boolean getForceSet() {
            return forceSet;
        }
    }
}
