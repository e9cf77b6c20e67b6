/*
 * Reads the stored recent searches, newest date first. With a null filter, every row of every
 * account is returned; otherwise only rows whose text begins with the filter are returned.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.RecentMailboxSearch;

/**
 * The searches made before, newest first, as the response's list; with a filter, only those
 * whose text starts with it.
 */
public class SelectRecentSearchesCommand extends DatabaseCommand<String, RecentMailboxSearch, Integer> {

    public SelectRecentSearchesCommand(Context context, String filter) {
        super(context, RecentMailboxSearch.class, filter);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<RecentMailboxSearch, Integer> request(Dao<RecentMailboxSearch, Integer> dao) throws SQLException {
        QueryBuilder<RecentMailboxSearch, Integer> query = dao.queryBuilder().orderBy(RecentMailboxSearch.COL_NAME_DATE, false);
        if (getParams() != null) {
            // The filter is bound as an argument with a % appended, so filter "inb" gives LIKE
            // 'inb%', matching "inbox" but not "my inbox". An empty filter matches every non-null
            // text, and a % or _ inside the filter acts as a wildcard.
            query.where().like(RecentMailboxSearch.COL_NAME_TEXT, new SelectArg(getParams() + "%"));
        }
        return new AsyncDbHandler.CommonResponse<RecentMailboxSearch, Integer>(query.query());
    }
}
