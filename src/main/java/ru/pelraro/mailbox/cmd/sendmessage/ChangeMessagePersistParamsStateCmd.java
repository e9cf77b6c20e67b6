/*
 * Updates one row of the sending queue. request builds an ORMLite UPDATE that sets the state
 * column and the error-message column from Params. It limits the update to the row whose id equals
 * Params.id and returns the number of changed rows in the response. Like the queue delete
 * commands, it runs on the single command executor named "DATABASE".
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Writes the state of a queued message and, for a failure, the message shown to the user; the
 * count is the number of messages changed.
 */
@LogConfig(logLevel = Level.D, logTag = "ChangeMessagePersistParamsStateCmd")
public class ChangeMessagePersistParamsStateCmd extends DatabaseCommand<ChangeMessagePersistParamsStateCmd.Params, SendMessagePersistParamsImpl, Long> {

    private static final Log LOG = Log.getLog(ChangeMessagePersistParamsStateCmd.class);

    public ChangeMessagePersistParamsStateCmd(Context context, Params params) {
        super(context, SendMessagePersistParamsImpl.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        Params params = getParams();
        // reason appears only in this log line; it is not written to the database.
        LOG.d("Message " + params.id + " goes to " + params.state + " (" + params.reason + ")");
        UpdateBuilder<SendMessagePersistParamsImpl, Long> update = dao.updateBuilder();
        update.updateColumnValue(SendMessagePersistParamsImpl.COL_NAME_STATE, params.state);
        // Both columns are set on every call. With the two-argument constructor stateTitle is
        // null, so any error text stored earlier is replaced by null.
        update.updateColumnValue(SendMessagePersistParamsImpl.COL_NAME_SENDING_ERROR_MESSAGE, params.stateTitle);
        // idEq matches at most one row, so the count is 1, or 0 when no queued message has that
        // id.
        update.where().idEq(params.id);
        int changed = update.update();
        return new AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long>(changed);
    }

    /**
     * The message, its new state, the text the user sees for it and why it is set.
     */
    public static class Params {

        private final long id;
        private final SendMessageState state;
        private final String stateTitle;
        private final String reason;

        public Params(long id, SendMessageState state) {
            // Leaves title and reason null; the update then clears the stored error message for
            // this row.
            this(id, state, null, null);
        }

        public Params(long id, SendMessageState state, String stateTitle, String reason) {
            this.id = id;
            this.state = state;
            this.stateTitle = stateTitle;
            this.reason = reason;
        }
    }
}
