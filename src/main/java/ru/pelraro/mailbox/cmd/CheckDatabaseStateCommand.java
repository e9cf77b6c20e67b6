/*
 * Probes whether account profiles can be read by fetching the first row, on the "DATABASE" single
 * executor. If that query throws SQLException, the whole accounts table is dumped as text and sent
 * to the integrity reporter, and the response carries 0. A successful read returns a response
 * carrying 1.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.DbIntegrityReporter;
import ru.pelraro.util.ErrorInfo;

public class CheckDatabaseStateCommand extends DatabaseCommand<Void, MailboxProfile, String> {
    public CheckDatabaseStateCommand(Context context) {
        super(context, MailboxProfile.class, null);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        try {
            dao.queryForFirst(dao.queryBuilder().prepare());
        } catch (SQLException e) {
            // An SQLException thrown by the dump itself escapes request instead of producing the 0
            // response.
            logDatabaseDump(dao);
            return new AsyncDbHandler.CommonResponse<>(0);
        }
        return new AsyncDbHandler.CommonResponse<>(1);
    }

    private void logDatabaseDump(Dao<MailboxProfile, String> dao) throws SQLException {
        StringBuilder result = new StringBuilder();
        final String newLine = System.getProperty("line.separator");
        String query = "SELECT * FROM `accounts`";
        final GenericRawResults<String[]> res = dao.queryRaw(query);
        final String[] columnNames = res.getColumnNames();
        // Column names go on the first line and each row on its own line, with values separated by
        // single spaces, e.g. "id login" then "1 x".
        for (String s : columnNames) {
            result.append(s).append(" ");
        }
        result.append(newLine);
        for (String[] resultArray : res.getResults()) {
            for (String s : resultArray) {
                result.append(s).append(" ");
            }
            result.append(newLine);
        }

        DbIntegrityReporter reporter = DbIntegrityReporter.create(getContext(), "db_integrity");
        // The report combines a heading, the dumped rows and context details into one entry.
        reporter.report("MailboxProfiles select fail", ErrorInfo.combine(ErrorInfo.text("MailboxProfiles in database"), ErrorInfo.text(result.toString()), ErrorInfo.fromContext(getContext())));
    }
}
