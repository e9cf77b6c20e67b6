/*
 * Computes one number for the current account by adding four counts: messages whose changes value
 * is above zero, and thread representations with non-zero changes whose thread belongs to the
 * account. It also counts every stored push filter action and every account folder with a pending
 * move or mark time. Each count is narrowed from long to int before adding, and any SQL error
 * makes the whole result 0 after the stack trace is printed.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SelectChangedMailsCommand")
public class SelectOfflineChangesCount extends DatabaseCommand<BaseParams, MailMessage, Integer> {

    private static final Log LOG = Log.getLog(SelectOfflineChangesCount.class);

    public SelectOfflineChangesCount(Context context, BaseParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response;
        try {
            final String accountLogin = getParams().getMailboxContext().getProfile().getLogin();
            int result = countChangedMessages(dao, accountLogin)
                    + countChangedRepresentations(accountLogin)
                    + countPushFilterActions()
                    + countFoldersWithPendingActions(accountLogin);
            response = new AsyncDbHandler.CommonResponse<>(result);
        } catch (SQLException e) {
            // A failure in any one count discards the others, so the caller cannot tell an error
            // from having no pending changes.
            e.printStackTrace();
            response = new AsyncDbHandler.CommonResponse<>(0);
        }
        return response;
    }

    private int countChangedRepresentations(String accountLogin) throws SQLException {
        final Dao<MailThreadRepresentation, Integer> accountRepresentations = getDao(MailThreadRepresentation.class);
        return (int) accountRepresentations.queryBuilder().where()
                .ne("changes", 0)
                .and().in("mail_thread", buildAccountThreadsQuery(accountLogin))
                .countOf();
    }

    private QueryBuilder<MailThread, String> buildAccountThreadsQuery(String accountLogin) throws SQLException {
        final QueryBuilder<MailThread, String> queryBuilder = this.<MailThread, String>getDao(MailThread.class).queryBuilder();
        queryBuilder.selectColumns("id")
                .where().eq("account", accountLogin);
        return queryBuilder;
    }

    private int countChangedMessages(Dao<MailMessage, Integer> dao, String accountLogin) throws SQLException {
        // setCountOf(true) turns the prepared statement into a count query, which dao.countOf runs
        // and returns as a long.
        return (int) dao.countOf(dao.queryBuilder()
                .setCountOf(true).where()
                .gt("changes", 0)
                .and().eq("account", accountLogin)
                .prepare());
    }

    private int countPushFilterActions() throws SQLException {
        // Counts the whole table with no account filter, so actions of all accounts add to this
        // result.
        return (int) getDao(PushFilterActionEntity.class).countOf();
    }

    private int countFoldersWithPendingActions(String accountLogin) throws SQLException {
        final Dao<MailBoxFolder, Integer> dao = getDao(MailBoxFolder.class);
        final QueryBuilder<MailBoxFolder, Integer> queryBuilder = dao.queryBuilder();
        // ORMLite keeps clauses on a stack, and and/or combine the most recent ones. Java
        // evaluates the arguments first, so the two gt clauses are pushed and or-ed before and
        // joins them with the account clause. The result is account = login AND (move_time > 0 OR
        // mark_time > 0).
        final Where<MailBoxFolder, Integer> where = queryBuilder.where();
        where.eq("account", accountLogin);
        where.and(where,
                where.or(where.gt("move_time", 0),
                        where.gt("mark_time", 0)));
        return (int) queryBuilder.countOf();
    }
}
