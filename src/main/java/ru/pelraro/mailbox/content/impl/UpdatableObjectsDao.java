package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.cache.DoubledObjectCache;

/**
 * A DAO whose cached objects can be read again from their rows after the rows were written
 * around the DAO (e.g. by raw statements), so that every holder of such an object sees the new
 * values.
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
            }
        }
    }

    /**
     * Rows written by a statement (an update builder's) no longer match the objects cached from
     * them, so those are read again from the rows the next time.
     */
    @Override
    public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
        int changed = super.update(preparedUpdate);
        if (changed > 0 && getObjectCache() instanceof DoubledObjectCache) {
            ((DoubledObjectCache) getObjectCache()).forget(getDataClass());
        }
        return changed;
    }
}
