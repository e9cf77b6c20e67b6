package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.UndoParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs database requests against a DAO and wraps their outcome, an SQL error included, in a
 * {@link CommonResponse}.
 */
@LogConfig(logLevel = Level.D, logTag = "AsyncDbHandler")
public class AsyncDbHandler {

    private static final Log LOG = Log.getLog(AsyncDbHandler.class);

    /**
     * Runs the request on the calling thread, which waits for its answer; an interrupted thread
     * runs nothing.
     */
    public <T, ID> CommonResponse<T, ID> customRequestBlocking(Dao<T, ID> dao, CustomRequest<T, ID> request)
            throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("Database request interrupted before it started");
        }
        try {
            return request.request(dao);
        } catch (SQLException e) {
            LOG.e("Database request failed", e);
            return new CommonResponse<T, ID>(e);
        }
    }

    /**
     * A request that works on the DAO of its entity type.
     */
    public interface CustomRequest<T, ID> {
        CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException;
    }

    /**
     * The answer of a database request: a single item or a list of items, a count of the rows
     * touched, an extra result object, the undo data of the change, or the error that ended it.
     */
    public static class CommonResponse<T, ID> {
        private T mItem;
        private List<T> mList;
        private int mCount;
        private Object mObj;
        private Throwable mError;
        private UndoParams mUndoHolder;

        public CommonResponse(int count) {
            mCount = count;
        }

        public CommonResponse(int count, UndoParams undoHolder) {
            mCount = count;
            mUndoHolder = undoHolder;
        }

        public CommonResponse(Throwable error) {
            mError = error;
        }

        public CommonResponse(List<T> list) {
            this(list, list == null ? 0 : list.size(), null);
        }

        public CommonResponse(List<T> list, int count, Object obj) {
            mList = list;
            mCount = count;
            mObj = obj;
        }

        public CommonResponse(T item, int count) {
            mItem = item;
            mCount = count;
        }

        public CommonResponse(Object obj) {
            mObj = obj;
        }

        public CommonResponse(Object obj, UndoParams undoHolder) {
            mObj = obj;
            mUndoHolder = undoHolder;
        }

        public T getItem() {
            return mItem;
        }

        public List<T> getList() {
            return mList;
        }

        public int getCount() {
            return mCount;
        }

        /**
         * The extra result object, typed as the caller expects it.
         */
        @SuppressWarnings("unchecked")
        public <O> O getObj() {
            return (O) mObj;
        }

        public Throwable getError() {
            return mError;
        }

        public boolean isFailed() {
            return mError != null;
        }

        public UndoParams getUndoHolder() {
            return mUndoHolder;
        }
    }
}
