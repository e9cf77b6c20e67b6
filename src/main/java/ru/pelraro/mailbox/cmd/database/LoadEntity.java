package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Loads the stored entity of an account by its server id (the "_id" column). The response holds
 * it as its item, with a count of 1, or no item and a count of 0.
 */
public abstract class LoadEntity<T, ID> extends DatabaseCommand<AccountIdParams<ID>, T, Integer> {

    protected LoadEntity(Context context, Class<T> entityType, AccountIdParams<ID> params) {
        super(context, entityType, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, Integer> request(Dao<T, Integer> dao) throws SQLException {
        T entity = dao.queryBuilder().where()
                .eq("_id", getParams().getId())
                .and().eq("account", getParams().getAccount())
                .queryForFirst();
        return new AsyncDbHandler.CommonResponse<T, Integer>(entity, entity == null ? 0 : 1);
    }
}
