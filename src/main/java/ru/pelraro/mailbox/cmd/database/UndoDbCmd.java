/*
 * Reverts recorded database changes by replaying saved rows, taking undo entries from last to
 * first. For each entry it finds the id column of the entity table among the entry's columns. Each
 * saved row is written back with an update keyed by that id, or with an insert when the update
 * touches nothing; the DAO's object cache is then refreshed for those ids. When an insert fails,
 * the cached object that clashes on the unique-combo columns is evicted and a fallback insert is
 * tried. The sum of affected rows is returned.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.FieldType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.impl.UpdatableObjectsDao;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Database command that reverts recorded modifications,
 * replaying the saved rows of each entry in reverse order.
 */
@LogConfig(logLevel = Level.V, logTag = "UndoDbCmd")
public class UndoDbCmd<T, ID> extends DatabaseCommand<UndoParams, T, ID> {

    private static final Log log = Log.getLog(UndoDbCmd.class);

    public UndoDbCmd(Context context, Class<T> objectClass, UndoParams params) {
        super(context, objectClass, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException {
        int result = 0;
        List<UndoEntry> undoEntries = getParams().getEntries();
        // Starting the iterator at size and walking with previous applies the entries in reverse
        // of their order in the list.
        for (ListIterator<UndoEntry> iterator = undoEntries.listIterator(undoEntries.size()); iterator.hasPrevious(); ) {
            UndoEntry<?> undoEntry = iterator.previous();
            Dao<?, ?> entryDao = getDao(undoEntry.getEntityClass());
            String columnName = ((BaseDaoImpl) entryDao).getTableInfo().getIdField().getColumnName();
            // A negative index means the saved rows lack the id column, so they can only be
            // inserted and no cache refresh follows.
            int refreshColumnIndex = undoEntry.getColumnIndex(columnName);
            for (String[] values : undoEntry.getRows()) {
                result += executeUndoStatement(entryDao, undoEntry, values, refreshColumnIndex, columnName);
            }
            if (refreshColumnIndex >= 0) {
                refreshColumnValues(entryDao, undoEntry.getRows(), refreshColumnIndex);
            }
        }
        return new AsyncDbHandler.CommonResponse<>(result);
    }

    private int executeUndoStatement(Dao<?, ?> dao, UndoEntry<?> undoEntry, String[] values, int refreshColumnIndex, String pkColumnName) throws SQLException {
        int affected = 0;
        // The update statement binds the id value last, so the row is reordered with
        // moveColumnToEnd; if it matches zero rows, control falls through to the insert.
        if (refreshColumnIndex >= 0) {
            String updateStatement = undoEntry.getUpdateStatement(pkColumnName);
            String[] updateValues = moveColumnToEnd(values, refreshColumnIndex);
            affected = dao.executeRaw(updateStatement, updateValues);
            log.d("updated " + affected + " " + updateStatement);
            log.d("values " + Arrays.toString(updateValues));
        }
        if (affected == 0) {
            String insertStatement = undoEntry.getInsertStatement();
            try {
                affected = dao.executeRaw(insertStatement, values);
            } catch (SQLException e) {
                removeDuplicateFromCache(undoEntry, values, pkColumnName);
                affected = dao.executeRaw(undoEntry.getFallbackInsertStatement(), values);
            }
            log.d("inserted " + affected + " " + insertStatement);
            log.d("values " + Arrays.toString(values));
        }
        return affected;
    }

    private void removeDuplicateFromCache(UndoEntry undoEntry, String[] values, String pkColumnName) {
        // Evicts the cached object that shares the unique columns of the given row
        BaseDaoImpl dao = (BaseDaoImpl) getDao(undoEntry.getEntityClass());
        if (!(dao instanceof UpdatableObjectsDao && dao.getObjectCache() != null)) {
            return;
        }
        // Only unique-combo columns form the lookup predicate, so with none the method returns
        // early. A failed lookup is only logged, so the fallback insert in the caller still runs.
        FieldType[] fieldTypes = dao.getTableInfo().getFieldTypes();
        HashMap<String, String> predicate = new HashMap<>();
        for (FieldType fieldType : fieldTypes) {
            if (fieldType.isUniqueCombo()) {
                predicate.put(fieldType.getColumnName(), values[undoEntry.getColumnIndex(fieldType.getColumnName())]);
            }
        }
        if (predicate.isEmpty()) {
            return;
        }
        String selectPkQuery = undoEntry.getSelectIdQuery(pkColumnName, predicate);
        try {
            GenericRawResults<String[]> results = dao.queryRaw(selectPkQuery);
            String[] firstResult = results.getFirstResult();
            if (firstResult == null) {
                return;
            }
            String pkValue = firstResult[0];
            // The id comes back as a string and is converted to the id field's Java type so it
            // matches the object cache's key.
            dao.getObjectCache().remove(undoEntry.getEntityClass(), dao.getTableInfo().getIdField().convertStringToJavaField(pkValue, 0));
        } catch (SQLException e) {
            log.e("Failed to get duplicate entry", e);
        }
    }

    /**
     * Returns a copy with the chosen column moved to the end and the others kept in order. For [a,
     * b, c] with index 0, a is skipped, b and c fill slots 0 and 1, and a goes into slot 2, giving
     * [b, c, a]. The index must be valid; request only calls this when it is non-negative.
     */
    private String[] moveColumnToEnd(String[] input, int refreshColumnIndex) {
        String[] output = new String[input.length];
        for (int i = 0, targetIndex = 0; i < input.length; ++i) {
            if (i == refreshColumnIndex)
                continue;
            output[targetIndex++] = input[i];
        }
        output[input.length - 1] = input[refreshColumnIndex];
        return output;
    }

    /**
     * Collects the id value of every saved row as a string and passes the list to the
     * UpdatableObjectsDao's refresh; DAOs of other types, or without an object cache, are skipped.
     */
    private void refreshColumnValues(Dao dao, List<String[]> list, int refreshColumnIndex) throws SQLException {
        if (!(dao instanceof UpdatableObjectsDao && dao.getObjectCache() != null)) {
            return;
        }
        List<String> updatedEntries = new ArrayList<>();
        for (String[] tableValues : list) {
            updatedEntries.add(tableValues[refreshColumnIndex]);
        }
        ((UpdatableObjectsDao) dao).refresh(updatedEntries);
    }
}
