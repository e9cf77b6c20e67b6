package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Drops every stored ad (banners and full-screen ads) and the parameters of the answer they came
 * with, so the next request asks the server again. The count is the number of rows dropped.
 */
public class ClearAdsContentCommand extends DatabaseCommand<Void, BannersContent, Long> {

    public ClearAdsContentCommand(Context context) {
        super(context, BannersContent.class, null);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<BannersContent, Long> request(Dao<BannersContent, Long> dao) throws SQLException {
        int cleared = dao.deleteBuilder().delete()
                + this.<Interstitial, Long>getDao(Interstitial.class).deleteBuilder().delete()
                + this.<AdvertisingParameters, Long>getDao(AdvertisingParameters.class).deleteBuilder().delete();
        return new AsyncDbHandler.CommonResponse<BannersContent, Long>(cleared);
    }
}
