package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;

/**
 * Decides what a database command does with the rows its conditions select: the subclass builds
 * the statement (a query, a delete) on the command's DAO and runs it. The command hands over its
 * DAO first, builds its conditions on {@link #getStatementBuilder()} and then runs
 * {@link #execute(StatementBuilder)}.
 */
public abstract class StatementBuilderProvider<T, ID, B extends StatementBuilder<T, ID>> {

    private Dao<T, ID> mDao;
    private B mStatementBuilder;

    public StatementBuilderProvider<T, ID, B> addDao(Dao<T, ID> dao) {
        mDao = dao;
        mStatementBuilder = null;
        return this;
    }

    public StatementBuilderProvider<T, ID, B> addWhere(Where<T, ID> where) {
        getStatementBuilder().setWhere(where);
        return this;
    }

    protected Dao<T, ID> getDao() {
        return mDao;
    }

    /**
     * @return the statement of the DAO last handed over, built on first use
     */
    @SuppressWarnings("unchecked")
    public B getStatementBuilder() {
        if (mStatementBuilder == null) {
            mStatementBuilder = (B) createBuilder();
        }
        return mStatementBuilder;
    }

    protected abstract StatementBuilder<T, ID> createBuilder();

    protected abstract CommonResponse<T, ID> execute(B builder) throws SQLException;
}
