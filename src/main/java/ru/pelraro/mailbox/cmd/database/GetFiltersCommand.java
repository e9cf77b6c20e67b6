/*
 * Loads every filter stored for the account name given as params, on the "DATABASE" executor, and
 * returns them as a list. An account with no filters gives an empty list.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;

public class GetFiltersCommand extends DatabaseCommand<String, Filter, Integer> {

    public GetFiltersCommand(Context context, String accountName) {
        super(context, Filter.class, accountName);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
        QueryBuilder<Filter, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("account", getParams());
        List<Filter> filters = queryBuilder.query();
        return new AsyncDbHandler.CommonResponse<Filter, Integer>(filters);
    }
}
