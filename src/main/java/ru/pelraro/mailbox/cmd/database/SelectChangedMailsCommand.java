/*
 * Loads every message of the current account whose changes column shares at least one bit with a
 * requested mask, and returns them in a ChangedMailsResult that also lists their ids. Params
 * builds the mask once from the given change values. request reads that mask to build a raw SQL
 * bit test, combines it with an account match and an optional subclass filter, and runs the query
 * on the database executor.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SelectChangedMailsCommand")
public class SelectChangedMailsCommand extends DatabaseCommand<SelectChangedMailsCommand.Params, MailMessage, Integer> {

    private static final Log LOG = Log.getLog(SelectChangedMailsCommand.class);

    public SelectChangedMailsCommand(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    /**
     * Hook for subclasses to add clauses after the account match and before the change-bit test is
     * and-ed on; it is empty here, so by default only those two conditions apply.
     */
    protected void addExtraFilter(Where<MailMessage, Integer> where) throws SQLException {

    }

    /**
     * Formats the mask as a raw SQL bitwise test on the changes column; for example, a mask value
     * of 6 gives "(changes & 6) != 0", which matches rows whose changes are 2, 4 or 7 but not 1 or
     * 8.
     */
    private String buildChangesSelection() {
        return String.format("(%s & %d) != 0", "changes", getParams().getBitmask().getValue());
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        final List<MailMessage> mails = new ArrayList<>();

        String changeSelection = buildChangesSelection();
        final QueryBuilder<MailMessage, Integer> builder = dao.queryBuilder();
        final Where<MailMessage, Integer> where = builder.where();
        where.eq("account", getParams().getMailboxContext().getProfile().getLogin());
        addExtraFilter(where);
        where.and().raw(changeSelection);
        final List<MailMessage> mailBoxFolders = builder.query();
        // Copying into a list created by this call means the result wraps a list that no other
        // code holds.
        mails.addAll(mailBoxFolders);
        return new AsyncDbHandler.CommonResponse<>(new ChangedMailsResult(mails));
    }

    public static class Params extends BaseParams {

        private final ChangesBitmask mBitmask;

        public Params(MailboxContext mailboxContext, int... changes) {
            super(mailboxContext);
            // The mask is fixed at construction, and equals and hashCode include it, so params
            // whose masks differ are never equal.
            mBitmask = new ChangesBitmask.Builder().setBits(changes, true).build();
        }

        public ChangesBitmask getBitmask() {
            return mBitmask;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return mBitmask.equals(params.mBitmask);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mBitmask.hashCode();
            return result;
        }
    }

    /**
     * Exposes the matched messages and their ids in the same order as read-only lists; the id list
     * is built once in the constructor, so getIds does no work per call.
     */
    public static class ChangedMailsResult {

        private final List<String> ids;
        private final List<MailMessage> mails;

        public ChangedMailsResult(List<MailMessage> mails) {
            this.mails = Collections.unmodifiableList(mails);
            List<String> list = new ArrayList<>();
            for (MailMessage msg : this.mails) {
                list.add(msg.getId());
            }
            ids = Collections.unmodifiableList(list);
        }

        public List<String> getIds() {
            return ids;
        }

        public List<MailMessage> getMails() {
            return mails;
        }
    }
}
