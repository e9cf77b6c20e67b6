package ru.pelraro.mailbox.content.update;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Copies the tables of the given entities, with their indexes and every row, into a new database
 * file attached to the mail database. The new file holds no free pages, so it is as small as the
 * content allows.
 */
@LogConfig(logLevel = Level.D, logTag = "TransferImpl")
public class TransferImpl implements Transfer<TransferResult, SqliteHelper> {

    private static final Log LOG = Log.getLog(TransferImpl.class);

    private static final String TARGET_SCHEMA = "shrink";

    private final List<Class<?>> mEntities;

    public TransferImpl(List<Class<?>> entities) {
        mEntities = new ArrayList<>(entities);
    }

    @Override
    public TransferResult transfer(SqliteHelper source, File target, ShrinkTerminationCondition condition) {
        SQLiteDatabase database = source.getWritableDatabase();
        database.execSQL("ATTACH DATABASE ? AS " + TARGET_SCHEMA, new Object[]{target.getPath()});
        long copied = 0;
        try {
            for (Class<?> entity : mEntities) {
                if (!condition.shouldContinueShrink()) {
                    LOG.i("Transfer stopped after " + copied + " rows");
                    return new TransferResult(false, copied);
                }
                copied += copyTable(database, entity.getAnnotation(DatabaseTable.class).tableName());
            }
        } finally {
            database.execSQL("DETACH DATABASE " + TARGET_SCHEMA);
        }
        return new TransferResult(true, copied);
    }

    /**
     * Creates the table and its indexes in the new file from the statements that created them in
     * the old one, then copies the rows.
     */
    private static long copyTable(SQLiteDatabase database, String table) {
        for (String statement : schemaStatements(database, table)) {
            // The statements start with "CREATE TABLE " or "CREATE [UNIQUE] INDEX "; the new
            // object goes into the attached schema.
            database.execSQL(statement.replaceFirst("^(CREATE (?:UNIQUE )?(?:TABLE|INDEX) )", "$1" + TARGET_SCHEMA + "."));
        }
        database.execSQL("INSERT INTO " + TARGET_SCHEMA + ".`" + table + "` SELECT * FROM main.`" + table + "`");
        long rows = count(database, TARGET_SCHEMA + ".`" + table + "`");
        LOG.d("Copied " + rows + " rows of " + table);
        return rows;
    }

    /**
     * The table's own statement first, then those of its indexes; the indexes SQLite makes
     * itself for unique columns have none.
     */
    private static List<String> schemaStatements(SQLiteDatabase database, String table) {
        List<String> statements = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT sql FROM main.sqlite_master WHERE tbl_name = ? AND sql IS NOT NULL"
                + " ORDER BY type = 'table' DESC", new String[]{table});
        try {
            while (cursor.moveToNext()) {
                statements.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return statements;
    }

    private static long count(SQLiteDatabase database, String table) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
