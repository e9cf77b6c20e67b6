package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.cache.DoubledObjectCache;

/**
 * A DAO whose cached objects can be read again from their rows after the rows were written
 * around the DAO (e.g. by raw statements), so that every holder of such an object sees the new
 * values. After a built statement (an update or delete builder) changed rows, the cached objects
 * are read again the same way, and the cache hears of each, so that whatever shows them is told.
 */
public class UpdatableObjectsDao<T, ID> extends BaseDaoImpl<T, ID> {

    public UpdatableObjectsDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Reads again the cached objects with the given ids, written as text; ids not in the cache
     * are left alone.
     */
    @SuppressWarnings("unchecked")
    public void refresh(List<String> ids) throws SQLException {
        ObjectCache cache = getObjectCache();
        if (cache == null) {
            return;
        }
        FieldType idField = getTableInfo().getIdField();
        for (String id : ids) {
            ID key = (ID) idField.convertStringToJavaField(id, 0);
            T cached = cache.get(getDataClass(), key);
            if (cached != null) {
                refresh(cached);
                cache.put(getDataClass(), key, cached);
            }
        }
    }

    @Override
    public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
        int updated = super.update(preparedUpdate);
        if (updated > 0) {
            refreshCached();
        }
        return updated;
    }

    @Override
    public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
        int deleted = super.delete(preparedDelete);
        if (deleted > 0) {
            refreshCached();
        }
        return deleted;
    }

    /**
     * A built statement names its rows by a condition, not by ids: every cached object of the
     * class that still has its row is read again.
     */
    @SuppressWarnings("unchecked")
    private void refreshCached() throws SQLException {
        ObjectCache cache = getObjectCache();
        if (!(cache instanceof DoubledObjectCache)) {
            return;
        }
        for (Map.Entry<Object, Object> cached : ((DoubledObjectCache) cache).getAll(getDataClass()).entrySet()) {
            T object = (T) cached.getValue();
            if (refresh(object) > 0) {
                cache.put(getDataClass(), cached.getKey(), object);
            }
        }
    }
}
