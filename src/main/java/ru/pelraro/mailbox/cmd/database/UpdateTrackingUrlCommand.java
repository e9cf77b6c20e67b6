/*
 * Writes the given AdvertisingUrl back to its table on the DATABASE executor. The response holds
 * the number of updated rows, or the exception if the update fails with an SQLException or an
 * IllegalStateException.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "IncrementTrackingUrlAttemptCountCommand", logLevel = Level.D)
public class UpdateTrackingUrlCommand extends DatabaseCommand<AdvertisingUrl, AdvertisingUrl, Integer> {

    private final static Log log = Log.getLog(UpdateTrackingUrlCommand.class);

    public UpdateTrackingUrlCommand(Context context, AdvertisingUrl params) {
        super(context, AdvertisingUrl.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        try {
            log.d("ATTEMPT COUNT will be updated : " + getParams());
            // The DAO update matches the row by the id of params, so a result of 0 means no stored
            // row had that id.
            int result = dao.update(getParams());
            log.d("success ATTEMPT COUNT updated : " + getParams());
            return new AsyncDbHandler.CommonResponse<>(result);
        } catch (SQLException | IllegalStateException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }
}
