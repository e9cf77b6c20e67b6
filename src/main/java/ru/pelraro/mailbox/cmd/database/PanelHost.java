package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads one row of a table with only some of its columns: the header columns asked for, mapped
 * onto the entity (its foreign collections asked for by their column names, too), and the content fields (large text columns such as the bodies), each read as
 * text and handed to its field. Columns the entity does not map are left out.
 */
public class PanelHost<T, ID> {

    private final Dao<T, ID> mDao;
    private final String mTableName;
    private final List<? extends ContentField<T>> mContentFields;
    private final List<String> mColumns;
    private final Where<T, ID> mWhere;

    public PanelHost(Dao<T, ID> dao, String tableName, List<? extends ContentField<T>> contentFields,
                     List<String> columns, Where<T, ID> where) {
        mDao = dao;
        mTableName = tableName;
        mContentFields = contentFields;
        mColumns = columns;
        mWhere = where;
    }

    /**
     * @return the first matching row, or null when none matches
     */
    public T load() throws SQLException {
        Set<String> mapped = mappedColumns();
        List<String> header = new ArrayList<>();
        for (String column : mColumns) {
            if (mapped.contains(column)) {
                header.add(column);
            }
        }
        QueryBuilder<T, ID> query = mDao.queryBuilder().selectColumns(header);
        query.setWhere(mWhere);
        T item = query.queryForFirst();
        if (item == null) {
            return null;
        }
        List<ContentField<T>> fields = new ArrayList<>();
        List<String> fieldColumns = new ArrayList<>();
        for (ContentField<T> field : mContentFields) {
            if (mapped.contains(field.getColumnName())) {
                fields.add(field);
                fieldColumns.add(field.getColumnName());
            }
        }
        if (!fields.isEmpty()) {
            QueryBuilder<T, ID> content = mDao.queryBuilder().selectColumns(fieldColumns);
            content.setWhere(mWhere);
            GenericRawResults<String[]> rows = content.queryRaw();
            try {
                String[] row = rows.getFirstResult();
                for (int i = 0; row != null && i < fields.size(); i++) {
                    fields.get(i).setToContent(item, row[i]);
                }
            } finally {
                rows.close();
            }
        }
        return item;
    }

    private Set<String> mappedColumns() throws SQLException {
        Set<String> columns = new HashSet<>();
        TableInfo<T, ID> info = new TableInfo<>(mDao.getConnectionSource(), null, mDao.getDataClass());
        for (FieldType field : info.getFieldTypes()) {
            columns.add(field.getColumnName());
        }
        return columns;
    }

    @Override
    public String toString() {
        return "PanelHost{" + mTableName + ", " + mColumns.size() + " columns}";
    }

    /**
     * A large text column of the row and where its value goes in the loaded entity.
     */
    public interface ContentField<T> {

        String getColumnName();

        void setToContent(T content, String value);
    }
}
