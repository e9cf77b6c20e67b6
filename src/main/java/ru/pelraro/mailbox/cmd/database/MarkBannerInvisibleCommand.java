/*
 * Runs one UPDATE on the banner table from the "DATABASE" executor, setting the close time of each
 * banner whose id is in the list the constructor built.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Hides banners the user closed: each keeps the time it was closed, and the lists leave it out
 * from then on. The count is the number of banners hidden.
 */
public class MarkBannerInvisibleCommand extends DatabaseCommand<List<Long>, AdvertisingBanner, Long> {

    public MarkBannerInvisibleCommand(Context context, AdvertisingBanner... banners) {
        // Only the ids travel as params, read from the banners when the command is built.
        super(context, AdvertisingBanner.class, idsOf(banners));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingBanner, Long> request(Dao<AdvertisingBanner, Long> dao) throws SQLException {
        UpdateBuilder<AdvertisingBanner, Long> update = dao.updateBuilder();
        update.where().in(AdvertisingBanner.COL_NAME_ID, getParams());
        // The time stored is the device's wall clock in milliseconds at the moment the command
        // runs, not when it was built.
        update.updateColumnValue(AdvertisingBanner.COL_NAME_CLOSE_TIMESTAMP, System.currentTimeMillis());
        // update() returns the number of rows changed, so a banner passed twice is counted once
        // and an id with no row adds nothing.
        return new AsyncDbHandler.CommonResponse<AdvertisingBanner, Long>(update.update());
    }

    private static List<Long> idsOf(AdvertisingBanner... banners) {
        List<Long> ids = new ArrayList<>();
        for (AdvertisingBanner banner : banners) {
            ids.add(banner.getId());
        }
        return ids;
    }
}
