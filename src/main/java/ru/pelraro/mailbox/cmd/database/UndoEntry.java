package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Rows of one entity's table as they were before a change, kept as raw column strings, with the
 * statements that write them back. Every statement takes the row's values as parameters.
 */
public class UndoEntry<T> {

    private final Class<T> mEntityClass;
    private final String mExplanation;
    private final String[] mColumnNames;
    private final List<String[]> mRows;
    private final String mTableName;

    public UndoEntry(Class<T> entityClass, String explanation, String[] columnNames, List<String[]> rows) {
        mEntityClass = entityClass;
        mExplanation = explanation;
        mColumnNames = Arrays.copyOf(columnNames, columnNames.length);
        mRows = new ArrayList<>(rows);
        mTableName = DatabaseTableConfig.extractTableName(entityClass);
    }

    public Class<T> getEntityClass() {
        return mEntityClass;
    }

    public List<String[]> getRows() {
        return mRows;
    }

    /**
     * @return the position of the column in every row, or -1 if the rows do not hold it
     */
    public int getColumnIndex(String columnName) {
        for (int i = 0; i < mColumnNames.length; i++) {
            if (mColumnNames[i].equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * UPDATE of every column but the key, found by the key; the key's value is the last
     * parameter.
     */
    public String getUpdateStatement(String pkColumnName) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(mTableName)).append(" SET ");
        boolean first = true;
        for (String column : mColumnNames) {
            if (column.equalsIgnoreCase(pkColumnName)) {
                continue;
            }
            if (!first) {
                sql.append(", ");
            }
            sql.append(quote(column)).append(" = ?");
            first = false;
        }
        return sql.append(" WHERE ").append(quote(pkColumnName)).append(" = ?").toString();
    }

    public String getInsertStatement() {
        return buildInsert("INSERT INTO ");
    }

    /**
     * INSERT that replaces the row already holding one of the row's unique values.
     */
    public String getFallbackInsertStatement() {
        return buildInsert("INSERT OR REPLACE INTO ");
    }

    /**
     * SELECT of the key of the row whose columns hold the given values. The query is run without
     * arguments, so the values are written into it as quoted SQL string literals.
     */
    public String getSelectIdQuery(String pkColumnName, Map<String, String> predicate) {
        StringBuilder sql = new StringBuilder("SELECT ").append(quote(pkColumnName))
                .append(" FROM ").append(quote(mTableName)).append(" WHERE ");
        boolean first = true;
        for (Map.Entry<String, String> condition : predicate.entrySet()) {
            if (!first) {
                sql.append(" AND ");
            }
            sql.append(quote(condition.getKey()));
            if (condition.getValue() == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = '").append(condition.getValue().replace("'", "''")).append('\'');
            }
            first = false;
        }
        return sql.toString();
    }

    private String buildInsert(String verb) {
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < mColumnNames.length; i++) {
            if (i > 0) {
                columns.append(", ");
                values.append(", ");
            }
            columns.append(quote(mColumnNames[i]));
            values.append('?');
        }
        return verb + quote(mTableName) + " (" + columns + ") VALUES (" + values + ")";
    }

    @Override
    public String toString() {
        return "UndoEntry{" + mExplanation + ", " + mTableName + ", " + mRows.size() + " rows}";
    }

    private static String quote(String name) {
        return '`' + name + '`';
    }
}
