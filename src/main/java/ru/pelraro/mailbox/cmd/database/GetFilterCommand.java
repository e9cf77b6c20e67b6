/*
 * Fetches a single filter by account and id on the "DATABASE" executor. It takes the first row
 * matching both fields and wraps it with a count of 1, or null with 0 when none matches.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;

public class GetFilterCommand extends DatabaseCommand<AccountIdParams<String>, Filter, Integer>
{
    public GetFilterCommand(Context context, AccountIdParams<String> params)
    {
        super(context, Filter.class, params);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> manager) throws SQLException {
        QueryBuilder<Filter, Integer> builder = manager.queryBuilder();
        builder.where().eq("account", getParams().getAccount()).and().eq("_id", getParams().getId());
        Filter f = builder.queryForFirst();
        // The raw CommonResponse constructor is used in both branches, so the result is unchecked
        // against the Filter type.
        return f != null ? new AsyncDbHandler.CommonResponse(f, 1) : new AsyncDbHandler.CommonResponse(null, 0);
    }
}
