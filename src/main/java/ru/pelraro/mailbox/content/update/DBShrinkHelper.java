package ru.pelraro.mailbox.content.update;

import android.content.Context;

import java.io.File;
import java.sql.SQLException;

import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Shrinks the mail database: its content is transferred into a new file, which then takes the
 * old file's place. The helper is closed when the file is replaced; the caller opens the database
 * again (MailContentProvider.reopenDatabase). A shrink that stops or fails leaves the old file.
 */
@LogConfig(logLevel = Level.D, logTag = "DBShrinkHelper")
public class DBShrinkHelper {

    private static final Log LOG = Log.getLog(DBShrinkHelper.class);

    private static final String SHRINK_SUFFIX = ".shrink";

    /**
     * How a shrink ended.
     */
    public enum ShrinkResult {
        SHRUNK,
        INTERRUPTED,
        FAILED
    }

    private final Context mContext;
    private final Transfer<TransferResult, SqliteHelper> mTransfer;

    public DBShrinkHelper(Context context, Transfer<TransferResult, SqliteHelper> transfer) {
        mContext = context;
        mTransfer = transfer;
    }

    public ShrinkResult shrink(SqliteHelper database, ShrinkTerminationCondition condition) {
        File file = mContext.getDatabasePath(database.getDatabaseName());
        File shrunk = new File(file.getPath() + SHRINK_SUFFIX);
        deleteDatabaseFiles(shrunk);
        long sizeBefore = file.length();
        try {
            TransferResult result = mTransfer.transfer(database, shrunk, condition);
            if (!result.isComplete()) {
                deleteDatabaseFiles(shrunk);
                return ShrinkResult.INTERRUPTED;
            }
        } catch (SQLException | RuntimeException e) {
            LOG.e("Transfer failed", e);
            deleteDatabaseFiles(shrunk);
            return ShrinkResult.FAILED;
        }
        database.close();
        deleteJournalFiles(file);
        if (!shrunk.renameTo(file)) {
            LOG.e("Unable to replace " + file);
            return ShrinkResult.FAILED;
        }
        LOG.i("Shrunk " + file.getName() + " from " + sizeBefore + " to " + file.length() + " bytes");
        return ShrinkResult.SHRUNK;
    }

    private static void deleteDatabaseFiles(File file) {
        deleteJournalFiles(file);
        if (file.exists() && !file.delete()) {
            LOG.w("Unable to delete " + file);
        }
    }

    /**
     * Deletes the journal files SQLite keeps beside a database file.
     */
    private static void deleteJournalFiles(File file) {
        for (String suffix : new String[]{"-journal", "-wal", "-shm"}) {
            File part = new File(file.getPath() + suffix);
            if (part.exists() && !part.delete()) {
                LOG.w("Unable to delete " + part);
            }
        }
    }
}
