package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;

/**
 * Reads the rows that the conditions of another statement (a delete, say) select, before that
 * statement changes them.
 */
public class WhereCollector<T, ID> {

    private Dao<T, ID> mDao;
    private Where<T, ID> mWhere;

    public WhereCollector<T, ID> addDao(Dao<T, ID> dao) {
        mDao = dao;
        return this;
    }

    public WhereCollector<T, ID> addWhere(Where<T, ID> where) {
        mWhere = where;
        return this;
    }

    /**
     * @return the selected rows as the response's list
     */
    public CommonResponse<T, ID> getResults() throws SQLException {
        QueryBuilder<T, ID> query = mDao.queryBuilder();
        if (mWhere != null) {
            query.setWhere(mWhere);
        }
        return new CommonResponse<T, ID>(query.query());
    }
}
