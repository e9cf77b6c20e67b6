/*
 * Replaces every stored set of advertising parameters with the one given, on the executor named
 * "DATABASE".
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Keeps the parameters of a new advertising answer in place of those of the previous one; the
 * response's item is the parameters stored.
 */
public class UpdateAdsParametersCommand extends DatabaseCommand<AdvertisingParameters, AdvertisingParameters, Long> {

    public UpdateAdsParametersCommand(Context context, AdvertisingParameters parameters) {
        super(context, AdvertisingParameters.class, parameters);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingParameters, Long> request(Dao<AdvertisingParameters, Long> dao) throws SQLException {
        // A delete with no where clause removes all rows of the table, so after create only the
        // new parameters remain; the response's count is the number of rows create reports
        // inserted, 1 when it succeeds.
        dao.deleteBuilder().delete();
        return new AsyncDbHandler.CommonResponse<AdvertisingParameters, Long>(getParams(), dao.create(getParams()));
    }
}
