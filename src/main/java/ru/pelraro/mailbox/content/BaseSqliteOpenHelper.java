/*
 * An ormlite helper that builds its tables from the entity classes a subclass lists. The same list
 * drives both creating and dropping, so a class added to it gets its table on the next create or
 * upgrade. On a version change every listed table is dropped and rebuilt through onCreate, so
 * stored rows do not survive an upgrade. The helper also reports the size of its database file.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * An ormlite database file that holds one table for each of its entity classes. An upgrade
 * starts the tables afresh: the content is a cache of the server's.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseSqliteOpenHelper")
public abstract class BaseSqliteOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final Log LOG = Log.getLog(BaseSqliteOpenHelper.class);

    private final Context mContext;
    private final String mDatabaseName;

    protected BaseSqliteOpenHelper(Context context, String databaseName, int databaseVersion) {
        // The null cursor factory makes SQLite use its default cursor.
        super(context, databaseName, null, databaseVersion);
        mContext = context;
        mDatabaseName = databaseName;
    }

    protected abstract List<Class<?>> getEntityClasses();

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A checked SQLException cannot leave this override, so it is rethrown unchecked with the
        // database name attached.
        try {
            for (Class<?> entity : getEntityClasses()) {
                // The "if not exists" form lets onUpgrade call onCreate again without failing on
                // any table that survived the drop loop.
                TableUtils.createTableIfNotExists(connectionSource, entity);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to create the tables of " + mDatabaseName, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        LOG.i("Upgrade of " + mDatabaseName + " from " + oldVersion + " to " + newVersion + " recreates the tables");
        try {
            for (Class<?> entity : getEntityClasses()) {
                // The ignoreErrors flag set to true means a table that was never created does not
                // stop the loop.
                TableUtils.dropTable(connectionSource, entity, true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to drop the tables of " + mDatabaseName, e);
        }
        // Recreates the tables only after all drops have succeeded; if a drop throws, nothing is
        // recreated.
        onCreate(database, connectionSource);
    }

    /**
     * @return the size of the database file, 0 when it is not there yet
     */
    public long getSizeInBytes() {
        // Resolves the file from the name given to the constructor, so it matches the file the
        // helper opens.
        File file = mContext.getDatabasePath(mDatabaseName);
        return file.exists() ? file.length() : 0;
    }
}
