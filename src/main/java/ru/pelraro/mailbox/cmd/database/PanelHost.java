package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads one row of a table with only some of its columns: the plain columns asked for (those the
 * table has) through the DAO, then the content columns (large bodies) one raw select, each value
 * handed to its field to put into the loaded row. Both selects use the same WHERE clause, whose
 * values ormlite passes as arguments.
 *
 * @param <T>  the row type
 * @param <ID> its id type
 */
class PanelHost<T, ID> {

    /**
     * A content column and how its value is put into a loaded row.
     */
    interface ContentField<T> {

        String getColumnName();

        void setToContent(T content, String value);
    }

    private final Dao<T, ID> mDao;
    private final String mTableName;
    private final List<? extends ContentField<T>> mFields;
    private final List<String> mColumns;
    private final Where<T, ID> mWhere;

    PanelHost(Dao<T, ID> dao, String tableName, List<? extends ContentField<T>> fields, List<String> columns,
              Where<T, ID> where) {
        mDao = dao;
        mTableName = tableName;
        mFields = fields;
        mColumns = columns;
        mWhere = where;
    }

    /**
     * @return the row, or null when none matches
     */
    T load() throws SQLException {
        QueryBuilder<T, ID> rowQuery = mDao.queryBuilder();
        rowQuery.selectColumns(existingColumns());
        rowQuery.setWhere(mWhere);
        T row = rowQuery.queryForFirst();
        if (row != null && !mFields.isEmpty()) {
            loadContent(row);
        }
        return row;
    }

    private List<String> existingColumns() {
        TableInfo<T, ID> tableInfo = ((com.j256.ormlite.dao.BaseDaoImpl<T, ID>) mDao).getTableInfo();
        List<String> columns = new ArrayList<>();
        for (String column : mColumns) {
            if (tableInfo.hasColumnName(column)) {
                columns.add(column);
            }
        }
        return columns;
    }

    private void loadContent(T row) throws SQLException {
        QueryBuilder<T, ID> contentQuery = mDao.queryBuilder();
        String[] names = new String[mFields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mFields.get(i).getColumnName();
        }
        contentQuery.selectRaw(quoted(names));
        contentQuery.setWhere(mWhere);
        contentQuery.limit(1L);
        GenericRawResults<String[]> results = mDao.queryRaw(contentQuery.prepareStatementString());
        try {
            String[] values = results.getFirstResult();
            if (values != null) {
                for (int i = 0; i < names.length; i++) {
                    mFields.get(i).setToContent(row, values[i]);
                }
            }
        } finally {
            results.close();
        }
    }

    private String quoted(String[] names) {
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append('`').append(name).append('`');
        }
        return builder.toString();
    }
}
