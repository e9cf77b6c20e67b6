package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;

/**
 * A database command whose subclass gives the conditions and whose {@link StatementBuilderProvider}
 * gives the statement that runs on the rows they select.
 */
public abstract class BaseRequestExecutorDbCmd<P, T, ID, B extends StatementBuilder<T, ID>> extends DatabaseCommand<P, T, ID> {

    private final StatementBuilderProvider<T, ID, B> mProvider;

    public BaseRequestExecutorDbCmd(Context context, Class<T> entityType, P params,
                                    StatementBuilderProvider<T, ID, B> provider) {
        super(context, entityType, params);
        mProvider = provider;
    }

    @Override
    public CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException {
        mProvider.addDao(dao);
        mProvider.addWhere(createWhere());
        return mProvider.execute(mProvider.getStatementBuilder());
    }

    protected abstract Where<T, ID> createWhere() throws SQLException;
}
