/*
 * Loads message headers for one login through a two-level query. An inner query picks the ids of
 * that account's newest messages, capped by the limit, and the outer query keeps those ids that
 * also pass a filter supplied by the subclass. Errors are only logged, so a failure and a search
 * with no matches both yield an empty list.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SelectMailHeadersCmd", logLevel = Level.D)
public abstract class SelectMailHeadersCmd extends DatabaseCommand<SelectMailHeadersCmd.HeaderParams, MailMessage, Integer> {

    private static final Log log = Log.getLog(SelectMailHeadersCmd.class);

    public SelectMailHeadersCmd(Context context, HeaderParams headerParams) {
        super(context, MailMessage.class, headerParams);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        final List<MailMessage> res = new LinkedList<MailMessage>();
        try {
            final QueryBuilder<MailMessage, Integer> builder = dao.queryBuilder();
            final QueryBuilder<MailMessage, Integer> innerBuilder = dao.queryBuilder();
            //we set result size limit: no more than 'limit' messages
            innerBuilder.selectColumns("id").limit(getParams().getLimit()).orderBy("_id", false).where()
                    .eq("account", getParams().getLogin());
            final Where<MailMessage, Integer> topWhere = builder.where();
            // The subclass clauses are added first and the id restriction is ANDed after them.
            addFilter(topWhere);
            topWhere.and().in("id", innerBuilder);
            res.addAll(builder.query());
        } catch (SQLException e) {
            log.d(e.toString());
        } catch (IllegalStateException e) {
            log.d(e.toString());
        }
        // Wrapped read-only; after a caught error res is still empty, since addAll runs only when
        // the query returns.
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(Collections.unmodifiableList(res));
    }

    /**
     * Query parameters; equality and hash cover both login and limit and accept nulls, so two
     * params with the same values are equal.
     */
    public static class HeaderParams {
        private final String login;
        private final Long limit;

        public HeaderParams(String login, Long limit) {
            this.login = login;
            this.limit = limit;
        }

        public String getLogin() {
            return login;
        }

        public Long getLimit() {
            return limit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof HeaderParams)) return false;

            HeaderParams params = (HeaderParams) o;

            if (login != null ? !login.equals(params.login) : params.login != null) return false;
            if (limit != null ? !limit.equals(params.limit) : params.limit != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = login != null ? login.hashCode() : 0;
            result = 31 * result + (limit != null ? limit.hashCode() : 0);
            return result;
        }
    }

    /**
     * A SQLException thrown here is caught in request and gives an empty result.
     */
    protected abstract void addFilter(Where<MailMessage, Integer> where) throws SQLException;

}
