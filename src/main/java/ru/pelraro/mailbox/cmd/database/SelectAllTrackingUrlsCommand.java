/*
 * Reads every AdvertisingUrl row on the "DATABASE" single-command executor and returns them in one
 * response, logging the list at debug level. The command takes no parameters, so its params are
 * Void.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SelectAllTrackingUrlsCommand")
public class SelectAllTrackingUrlsCommand extends DatabaseCommand<Void, AdvertisingUrl, Integer> {

    private static final Log LOG = Log.getLog(SelectAllTrackingUrlsCommand.class);

    public SelectAllTrackingUrlsCommand(Context context, Void aVoid) {
        super(context, AdvertisingUrl.class, aVoid);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> response;
        try {
            // A query builder with no where clause returns all rows of the table.
            final List<AdvertisingUrl> urls = dao.queryBuilder().query();
            // The whole list is converted to an array just for this debug log line.
            LOG.d("AdvertisingUrls : " + Arrays.toString(urls.toArray()));
            response = new AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer>(urls);
        } catch (SQLException e) {
            response = new AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer>(e);
        } catch (IllegalStateException e) {
            response = new AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer>(e);
        }
        return response;
    }
}
