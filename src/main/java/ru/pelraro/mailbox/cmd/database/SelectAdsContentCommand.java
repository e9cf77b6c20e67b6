/*
 * Loads one advertising content row of a given class. An AdsQuery applies its conditions to a
 * where clause ordered by ascending id and can reach other tables through a DAO resolver. A
 * ContentFilter narrows the rows, ClassContentFilter for the class by default, and the first
 * survivor is returned. request wraps the outcome: nothing gives a count of 0, a result first
 * passes through the onContentLoaded hook and is returned with count 1, and SQL or illegal-state
 * errors become an error response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SelectAdsContentCommand")
public abstract class SelectAdsContentCommand<RESULT extends AdvertisingContent<RESULT>> extends DatabaseCommand<SelectAdsContentCommand.AdsContentParams<RESULT>, RESULT, Integer> {

    private static final Log LOG = Log.getLog(SelectAdsContentCommand.class);

    SelectAdsContentCommand(Context context, Class<RESULT> clazz, AdsQuery paramQuery) {
        // Without an explicit filter, rows are filtered by ClassContentFilter for the requested
        // class.
        this(context, clazz, paramQuery, new ClassContentFilter(clazz));
    }

    SelectAdsContentCommand(Context context, Class<RESULT> clazz, AdsQuery paramQuery, ContentFilter<RESULT> filter) {
        super(context, clazz, new AdsContentParams<RESULT>(paramQuery, filter));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<RESULT, Integer> request(Dao<RESULT, Integer> dao) {
        AsyncDbHandler.CommonResponse<RESULT, Integer> response;
        try {
            RESULT result = loadContent(dao);
            LOG.d("BannersContent : " + result);
            // An empty result is not an error: the response carries a count of 0.
            if (result == null) {
                response = new AsyncDbHandler.CommonResponse<RESULT, Integer>(0);
            } else {
                // The hook runs before the response is built, so an SQLException it throws turns
                // the whole request into an error response.
                onContentLoaded(result);
                response = new AsyncDbHandler.CommonResponse<RESULT, Integer>(result, 1);
            }
        } catch (SQLException | IllegalStateException e) {
            response = new AsyncDbHandler.CommonResponse<RESULT, Integer>(e);
        }
        return response;
    }

    /**
     * Does nothing by default; subclasses in this package can override it to act on a loaded
     * result.
     */
    void onContentLoaded(RESULT result) throws SQLException {}

    protected RESULT loadContent(Dao<RESULT, Integer> dao) throws SQLException {
        // The resolver forwards to this command's getDao, letting the query reach DAOs of other
        // classes while building its conditions.
        AdsQuery.DaoResolver resolver = new AdsQuery.DaoResolver() {

            @Override
            public <T, ID> Dao<T, ID> getDao(Class<T> clazz) {
                return SelectAdsContentCommand.this.getDao(clazz);
            }
        };
        QueryBuilder<RESULT, Integer> queryBuilder = dao.queryBuilder().orderBy("id", true);
        final Where<RESULT, Integer> where = queryBuilder.where();
        AdsQuery query = getParams().getQuery();
        query.applyTo(resolver, where);
        // where.query() runs the query, and the filter decides which rows remain. The first
        // element its collection yields is returned, or null when none remain.
        final Collection<RESULT> resultCollection = getParams().getFilter().filterCollection(where.query());
        return resultCollection.isEmpty() ? null : resultCollection.iterator().next();
    }

    /**
     * Pairs the query with the filter, and compares and hashes null-safely on both.
     */
    public static class AdsContentParams<R> {
        private final AdsQuery query;
        private final ContentFilter<R> filter;

        public AdsContentParams(AdsQuery query, ContentFilter<R> filter) {
            this.query = query;
            this.filter = filter;
        }

        AdsQuery getQuery() {
            return query;
        }

        ContentFilter<R> getFilter() {
            return filter;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AdsContentParams that = (AdsContentParams) o;

            return !(query != null ? !query.equals(that.query) : that.query != null) &&
                    !(filter != null ? !filter.equals(that.filter) : that.filter != null);
        }

        @Override
        public int hashCode() {
            int result = query != null ? query.hashCode() : 0;
            result = 31 * result + (filter != null ? filter.hashCode() : 0);
            return result;
        }
    }
}
