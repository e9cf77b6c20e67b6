/*
 * Writes a plain-text dump of six banner and advertising tables into the file given as the
 * command's params. DatabaseDumper handles the file and calls back dumpTables with a PrintWriter.
 * Each table is written as a name line, a column-name line and tab-separated rows, followed by an
 * empty line. An IOException becomes an error response. A failed query writes "Query failed" and
 * moves on to the next table.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MakeDatabaseDumpCommand")
class MakeDatabaseDumpCommand extends DatabaseCommand<File, BannersContent, Integer>
        implements DatabaseDumper.Dumpable {

    private final static Log log = Log.getLog(MakeDatabaseDumpCommand.class);
    /**
     * Per-command dumper; writeDump receives this command as the Dumpable and calls dumpTables on
     * it.
     */
    private final DatabaseDumper dumper = new DatabaseDumper();

    /**
     * Order here is the order tables appear in the dump; every class must carry a DatabaseTable
     * annotation or the table-name lookup fails with a NullPointerException.
     */
    private final static Class<?>[] dumpedTables = new Class[]{BannersContent.class,
            Interstitial.class, AdvertisingSettingsImpl.class, AdvertisingBanner.class,
            AdsProvider.class, AdsStatistic.class};

    MakeDatabaseDumpCommand(Context context, File dumpPath) {
        super(context, BannersContent.class, dumpPath);
    }

    @Override
    public AsyncDbHandler.CommonResponse<BannersContent, Integer> request(Dao<BannersContent, Integer> dao)
            throws SQLException {
        try {
            // getParams() is the target File from the constructor; the response wraps whatever
            // writeDump returns.
            return new AsyncDbHandler.CommonResponse<>(dumper.writeDump(getParams(), this));
        } catch (IOException e) {
            log.e("Cannot dumb database", e);
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }

    @Override
    public void dumpTables(PrintWriter out) {
        for (Class<?> item : dumpedTables) {
            @SuppressWarnings("unchecked")
            Dao<BannersContent, Integer> dao = (Dao<BannersContent, Integer>) (Dao) getDao(item);
            String tablename = item.getAnnotation(DatabaseTable.class).tableName();
            GenericRawResults<String[]> result;
            try {
                result = dao.queryRaw("select * from " + tablename);
            } catch (SQLException e) {
                // The failure line does not name the table, and no blank separator follows it.
                writeRow(out, "Query failed");
                continue;
            }

            writeRow(out, tablename);
            writeRow(out, result.getColumnNames());
            for (String[] row : result) {
                writeRow(out, row);
            }

            // An empty row makes writeRow emit just a newline, leaving a blank line between
            // tables.
            writeRow(out, new String[0]);
        }
    }

    // writes one tab-separated line; tabs inside values are replaced by spaces
    private void writeRow(PrintWriter out, String... row) {
        // Example: {"a", null, "x\ty"} becomes "a\tnull\tx y\n": null prints as "null", inner tabs
        // become spaces, and no tab follows the last value.
        for (int i = 0; i < row.length; i++) {
            out.append(row[i] == null ? "null" : row[i].replace('\t', ' '));
            if (i < row.length - 1) {
                out.append('\t');
            }
        }
        out.append('\n');
    }
}
