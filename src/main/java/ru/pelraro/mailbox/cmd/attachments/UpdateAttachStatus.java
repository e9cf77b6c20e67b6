/*
 * Updates the download statistics for one attachment row after an AttachRequestCommand has run.
 * The command runs on the executor stored under the key "DATABASE". request first reloads the row
 * by its generated id and hands it, with the finished command, to AttachmentsLogger to report
 * errors. It then issues a single UPDATE that increments the counters and returns the number of
 * rows changed. Although the row type is declared only as AttachInformation, the code casts the
 * attachment to AttachStatus and RawId, so the stored type must implement both.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.BaseServerCommand;
import ru.pelraro.mailbox.cmd.AttachmentsLogger;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachStatus;
import ru.pelraro.mailbox.content.RawId;

public class UpdateAttachStatus<T extends AttachInformation> extends DatabaseCommand<AttachRequestCommand, T, Integer> {

    public UpdateAttachStatus(Context context, Class<T> clazz, AttachRequestCommand params) {
        super(context, clazz, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, Integer> request(Dao<T, Integer> dao) throws SQLException {
        // The wrapped command's params must be AttachRequestCommand.Params, and the attachment
        // inside them must be an AttachStatus.
        AttachRequestCommand.Params attachParams = (AttachRequestCommand.Params) getParams().getParams();
        AttachStatus attach = queryAttachStatus(dao, (AttachStatus) attachParams.getAttach());
        AttachmentsLogger logger = new AttachmentsLogger(getParams(), attach);
        logger.reportErrors();
        return new AsyncDbHandler.CommonResponse<>(updateCounters(dao, attach));
    }

    private AttachStatus queryAttachStatus(Dao<T, Integer> dao, AttachStatus attach) throws SQLException {
        return (AttachStatus) dao.queryBuilder().where().eq(attach.getIdColumn(), ((RawId) attach).getGeneratedId()).queryForFirst();
    }

    private int updateCounters(Dao<T, Integer> dao, AttachStatus attach) throws SQLException {
        int updated = 0;
        // If the request never ran, no statement is issued and 0 is returned.
        if (getParams().isExecuted()) {
            UpdateBuilder<T, Integer> updateBuilder = dao.updateBuilder();
            // Counts every executed request, whether it succeeded or failed.
            addIncrement(updateBuilder, "times_requested");
            if (CommandStatusUtils.statusOK(getParams().getResult())) {
                BaseServerCommand.AttachResult data =
                        ((CommandStatus.OK<BaseServerCommand.AttachResult>) getParams().getResult()).getData();
                // A download counts only when the request succeeded and the resulting file is
                // actually present on disk.
                if (data.getFile().exists()) {
                    addIncrement(updateBuilder, "times_downloaded");
                }
            }
            addStatusCondition(updateBuilder.where(), attach);
            // Both increments go out in one statement, restricted to this attachment's row.
            updated = updateBuilder.update();
        }
        return updated;
    }

    private StatementBuilder<T, ?> addIncrement(UpdateBuilder<T, ?> builder, String columnName) throws SQLException {
        // The database adds 1 to the stored value itself, for example " ( times_requested + 1 )",
        // so no value is read and written back from Java. The column name is inserted into the SQL
        // as is, and the only callers pass fixed names.
        return builder.updateColumnExpression(columnName, " ( " + columnName + " + 1 )");
    }

    /**
     * Restricts the update to the row whose id column equals this attachment's generated id.
     */
    private void addStatusCondition(Where<T, ?> where, AttachStatus attach) throws SQLException {
        where.eq(attach.getIdColumn(), ((RawId) attach).getGeneratedId());
    }
}
