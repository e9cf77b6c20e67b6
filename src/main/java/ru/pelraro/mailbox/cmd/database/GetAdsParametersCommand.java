/*
 * Takes the row with the highest id as the latest advertising answer. The count is 1 when such a
 * row exists and 0 when the table is empty.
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
 * Loads the parameters of the last advertising answer; the item is null before the first answer.
 */
public class GetAdsParametersCommand extends DatabaseCommand<Void, AdvertisingParameters, Long> {

    public GetAdsParametersCommand(Context context) {
        // The command needs no input, so its params are null.
        super(context, AdvertisingParameters.class, null);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingParameters, Long> request(Dao<AdvertisingParameters, Long> dao) throws SQLException {
        // Sorting by id descending and taking the first row picks the newest without loading the
        // others.
        AdvertisingParameters parameters = dao.queryBuilder()
                .orderBy(AdvertisingParameters.COL_NAME_ID, false)
                .queryForFirst();
        // The count mirrors whether an item was found, so callers can test it without checking the
        // item for null.
        return new AsyncDbHandler.CommonResponse<AdvertisingParameters, Long>(parameters, parameters == null ? 0 : 1);
    }
}
